/*
 * Stops an evaluation from going ahead when its workflow task, named by the "flowrutask" option,
 * is already processed, returned or expired. The check runs only when no earlier validator has
 * reported an error and the option is present. The task is queried once, and its status decides
 * the same fatal message for every data entity in the batch.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evaluate.validate;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;

/**
 * @Description: 评估任务状态校验器
 */

public class EvalTaskStatusValidator extends AbstractValidator {
    @Override
    public void validate() {
        ValidateContext validateContext = this.getValidateContext();
        ValidateResultCollection validateResults = validateContext.getValidateResults();
        List<ValidateResult> validateErrors = validateResults.getValidateErrors();
        if (!validateErrors.isEmpty()) {
            return;
        }
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // When no task id is passed in the options, the status check is skipped.
        String flowRuTaskStr = this.getOption().getVariableValue("flowrutask");
        if(!HRStringUtils.isNotEmpty(flowRuTaskStr)){
            return;
        }
        // The option must hold a numeric id, because Long.parseLong throws on any other text.
        Long flowRuTaskId = Long.parseLong(flowRuTaskStr);
        //判断任务流动是否为已提交、已退回、已失效状态
        ActEvalObjDetailApplicationService actEvalObjDetailApplicationService = new ActEvalObjDetailApplicationService();
        DynamicObject flowRuTask = actEvalObjDetailApplicationService.queryTaskInfo(flowRuTaskId);
        // The status is read once outside the loop because all entities share the same task.
        String taskStatus = flowRuTask.getString("taskstatus");
        // The same status message is attached to each entity, so every row in the batch is
        // rejected together.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            if(FlowRuTaskStatusEnum.PROCESSED.getCode().equals(taskStatus)){
                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("当前任务已提交。","EvalFlowRuTaskStatusValidator_0","opmc-epa-opplugin", new Object[]{}));
            }else if(FlowRuTaskStatusEnum.RETURNED.getCode().equals(taskStatus)){
                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("当前任务已退回。","EvalFlowRuTaskStatusValidator_1","opmc-epa-opplugin", new Object[]{}));
            }else if(FlowRuTaskStatusEnum.EXPIRED.getCode().equals(taskStatus)){
                // Any other status, such as one still pending, adds no message and lets the
                // operation continue.
                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("当前任务已失效。","EvalFlowRuTaskStatusValidator_2","opmc-epa-opplugin", new Object[]{}));
            }
        }
    }
}
