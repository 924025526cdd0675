/*
 * Resets evaluation objects that are currently being evaluated. Rows whose node is the
 * eval-process node with status EVALUATING are collected by id and passed to resetEval. Rows
 * outside that state get a "not found in the evaluating list" error. Rows that were reset get the
 * service's message when it is not blank.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evalschedule.validate;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;

public class ResetEvalValidator extends AbstractValidator {

    @Override
    public void validate() {
        ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
        ExtendedDataEntity[] dataEntities = getDataEntities();
        List<Long> objIds = Arrays.stream(dataEntities).filter(dataEntity -> {
            DynamicObject objDy = dataEntity.getDataEntity();
            return NodeTabMapEnum.EVAL_PROCESS.getNodeId().equals(objDy.getLong("assessnode.id")) &&
                    AssessNodeStatusEnum.EVALUATING.getStatus().equals(objDy.getString("nodestatus"));
        }).map(dataEntity -> dataEntity.getDataEntity().getLong("id")).collect(Collectors.toList());
        // The call is made even when no row qualified, in which case the list is empty.
        Map<Long,String> resultMap = actEvalObjManageApplicationService.resetEval(objIds);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject objDy = dataEntity.getDataEntity();
            // This repeats the filter condition above, so every row left out of the reset gets the
            // error below. Both copies must stay identical.
            boolean inEval = NodeTabMapEnum.EVAL_PROCESS.getNodeId().equals(objDy.getLong("assessnode.id")) && AssessNodeStatusEnum.EVALUATING.getStatus().equals(objDy.getString("nodestatus"));
            if (!inEval){
                addErrorMessage(dataEntity, ResManager.loadKDString("{0}（{1}）：“绩效评估>评估中”列表中找不到该评估对象，请检查后再执行。",
                        "ResetEvalOp_0", "opmc-epa-opplugin",
                        dataEntity.getDataEntity().getString("employee.name"),
                        dataEntity.getDataEntity().getString("employee.empnumber")));
            }else if(!resultMap.isEmpty()){
                String message = resultMap.get(dataEntity.getBillPkId());
                if(StringUtils.isNotBlank(message)){
                    addErrorMessage(dataEntity, message);
                }
            }
        }
    }
}
