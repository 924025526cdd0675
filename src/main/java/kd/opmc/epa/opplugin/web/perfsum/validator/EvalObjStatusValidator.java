/*
 * Lets only evaluation objects of the pending-summary list be put into or taken out of a
 * performance-summary group: the object must be at the performance-summary node, waiting for or in
 * the summary, and its assessment neither completed nor exited.
 */
package kd.opmc.epa.opplugin.web.perfsum.validator;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;

/**
 * 评估对象状态校验器
 */
public class EvalObjStatusValidator extends AbstractValidator {

    @Override
    public void validate() {
        List<String> nodeStatusList = Arrays.asList(AssessNodeStatusEnum.TO_BE_MP.getStatus(), AssessNodeStatusEnum.MPING.getStatus());
        List<String> endStatusList = Arrays.asList(AssessStausEnum.COMPLETED.getStatus(), AssessStausEnum.Exited.getStatus());
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject objDy = dataEntity.getDataEntity();
            boolean atPerfSum = NodeTabMapEnum.PERF_SUM.getNodeId().longValue() == objDy.getLong("assessnode.id")
                    && nodeStatusList.contains(objDy.getString("nodestatus"));
            if (!atPerfSum || endStatusList.contains(objDy.getString("assessstaus"))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("评估对象不在“结果汇总>待汇总”列表中，不能设置或取消分组。",
                        "EvalObjStatusValidator_0", "opmc-epa-opplugin"));
            }
        }
    }
}
