/*
 * Validator run before returning a single-indicator scoring task. It parses the task id from the
 * option variable indBackConfirm_taskId and loads the task through a shared domain service. If the
 * task's taskstatus is processed or returned, it adds a fatal error with the matching message to
 * every entity. Any other status, a task that is not found, or an empty, non-numeric or zero id
 * lets the operation pass.
 */
package kd.opmc.epa.opplugin.web.activitymanage.indicator.validate;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;

/**
 * 单个指标评分流程，退回前索权判断
 */
public class IndicatorBackConfirmValidator extends AbstractValidator {

    /**
     * Held as a static field, so all instances of this validator share one domain service
     * instance.
     */
    private static final ActivityEvaluationObjectDomainService
        DOMAIN_SERVICE = new ActivityEvaluationObjectDomainService();

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }

        OperateOption option = this.getOption();
        // 任务 id
        String taskIdStr = option.getVariableValue("indBackConfirm_taskId", "");
        // A missing, non-numeric or zero task id means there is no task to check, so validation
        // ends without adding errors.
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

        DynamicObject task = DOMAIN_SERVICE.getTask(taskId);
        // A task that cannot be found is not treated as an error; the method returns without
        // adding messages.
        if (HRObjectUtils.isEmpty(task)) {
            return;
        }
        String taskStatus = task.getString("taskstatus");
        // 已处理的任务
        if (HRStringUtils.equals(taskStatus, FlowRuTaskStatusEnum.PROCESSED.getCode())) {
            String errMsg = ResManager.loadKDString("该任务已处理，请确认后再重试。",
                "IndicatorBackConfirmValidator_0", "opmc-epa-opplugin", new Object[] {});

            for (ExtendedDataEntity ede : dataEntities) {
                this.addFatalErrorMessage(ede, errMsg);
            }
        }
        // 已退回的任务
        else if (HRStringUtils.equals(taskStatus, FlowRuTaskStatusEnum.RETURNED.getCode())) {
            String errMsg = ResManager.loadKDString("该任务已退回，请确认后再重试。",
                "IndicatorBackConfirmValidator_1", "opmc-epa-opplugin", new Object[] {});

            for (ExtendedDataEntity ede : dataEntities) {
                this.addFatalErrorMessage(ede, errMsg);
            }
        }
    }
}
