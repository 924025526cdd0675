/*
 * Validator that reads a task id from the option variable taskId and asks the workflow service for
 * that task's status. When the status is expired or not active, it adds the same fatal error to
 * every entity in the batch.
 */
package kd.opmc.epa.opplugin.web.activitymanage.indicator.validate;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.pbs.business.application.service.workflow.FlowRuProcApplicationService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;

/**
 * 单个指标评分任务状态校验
 */
public class IndSingleTaskStatusValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // When no entities are selected, there is nothing to attach a message to, so no lookup is
        // made.
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }

        OperateOption option = this.getOption();
        // 任务 id
        String taskIdStr = option.getVariableValue("taskId", "");
        // An empty, non-numeric or zero task id skips the check, so the operation is let through
        // rather than blocked.
        if (HRStringUtils.isEmpty(taskIdStr)) {
            return;
        }
        long taskId;
        try {
            taskId = Long.parseLong(taskIdStr);
        } catch (NumberFormatException ex) {
            return;
        }
        if (taskId == 0) {
            return;
        }

        String status = new FlowRuProcApplicationService().getTaskStatus(taskId);
        // 已失效和未生效的任务
        if (HRStringUtils.equals(status, FlowRuTaskStatusEnum.EXPIRED.getCode())
            || HRStringUtils.equals(status, FlowRuTaskStatusEnum.NOT_ACTIVE.getCode())) {
            String errMsg = ResManager.loadKDString("任务已失效。",
                "IndSingleTaskStatusValidator_0", "opmc-epa-opplugin", new Object[] {});

            // Every entity gets the same message because the status belongs to one task shared by
            // the whole batch, not to the individual records.
            for (ExtendedDataEntity ede : dataEntities) {
                this.addFatalErrorMessage(ede, errMsg);
            }
        }
    }
}
