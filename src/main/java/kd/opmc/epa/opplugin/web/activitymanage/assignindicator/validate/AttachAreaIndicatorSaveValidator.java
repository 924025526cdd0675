/*
 * Blocks saving attached area indicators when the owning evaluation object is already in the
 * target-formulating node status. The decision depends only on the attachAreaInd_ option variables
 * and not on any entity's content. So it is made once per operation, and when it blocks, every
 * data entity in the batch gets the same fatal error.
 */
package kd.opmc.epa.opplugin.web.activitymanage.assignindicator.validate;

import java.util.Collections;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.activitymanage.service.ActEvalObjManageDomainService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;

/**
 * 【AttachAreaIndicatorSaveValidator：区域表格设置指标（挂接区域指标）保存校验器】
 *
 * <p>校验规则口径：</p>
 * <ol>
 *     <li>任务ID（{@code attachAreaInd_saveTaskId}）非空时，直接放行。</li>
 *     <li>所属活动评核对象（{@code attachAreaInd_saveObjId}）的节点状态为
 *         {@link AssessNodeStatusEnum#TARGET_FORMULATING}时 —— 不能保存指标，给出错误提示
 *         “该制定对象已启动或完成了指标制定，不支持保存指标。”</li>
 * </ol>
 */
public class AttachAreaIndicatorSaveValidator extends AbstractValidator {

    /**
     * A single domain service instance is held in a static field and shared by all validator
     * instances and calls.
     */
    private final static ActEvalObjManageDomainService DOMAIN_SERVICE = new ActEvalObjManageDomainService();

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // An empty batch has nothing to mark, so the status lookup is skipped.
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        OperateOption option = this.getOption();
        // 1. 任务ID非空：直接放行
        String taskIdStr = option.getVariableValue("attachAreaInd_saveTaskId", "");
        // A save started from a task page is always allowed, whatever the object status is.
        if (!HRStringUtils.isEmpty(taskIdStr)) {
            return;
        }
        // 2. 获取所属活动评核对象ID
        String objIdStr = option.getVariableValue("attachAreaInd_saveObjId", "");
        if (HRStringUtils.isEmpty(objIdStr)) {
            return;
        }
        long objId;
        // An unparseable or zero object id is treated as "no object" and lets the save through
        // instead of failing.
        try {
            objId = Long.parseLong(objIdStr);
        } catch (NumberFormatException ex) {
            return;
        }
        if (objId == 0L) {
            return;
        }
        // 3. 查询对象节点状态，处于“制定目标”时不可保存
        DynamicObject[] objs = DOMAIN_SERVICE.queryActEvalObjByIds(Collections.singletonList(objId));
        if (objs == null || objs.length == 0) {
            return;
        }
        String nodeStatus = objs[0].getString("nodestatus");
        if (HRStringUtils.equals(nodeStatus, AssessNodeStatusEnum.TARGET_FORMULATING.getStatus())) {
            String errMsg = ResManager.loadKDString("该制定对象已启动或完成了指标制定，不支持保存指标。",
                    "AttachAreaIndicatorSaveValidator_1", "opmc-epa-opplugin");
            // The status belongs to the whole operation, so the same message is attached to each
            // entity rather than to any one of them.
            for (ExtendedDataEntity ede : dataEntities) {
                this.addFatalErrorMessage(ede, errMsg);
            }
        }
    }
}
