/*
 * Checks an indicator submit. Without a task ("0", from the management page) an object whose
 * indicator formulation has started cannot be submitted there; with a task (from the task page) the
 * formulation task must exist and be handled by the current user.
 */
package kd.opmc.epa.opplugin.web.activitymanage.assignindicator.validate;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;

/**
 * 【EvaluationObjectSubmitValidator：指定指标提交校验器】
 */
public class EvaluationObjectSubmitValidator extends AbstractValidator {
    /**
     * The task id is given by the operation; null, empty or "0" means the submit comes without a
     * task.
     */
    private final String taskId;

    public EvaluationObjectSubmitValidator(String taskId) {
        this.taskId = taskId;
    }

    @Override
    public void validate() {
        // This path handles each entity on its own, and the return skips the task lookup below.
        if (HRStringUtils.isEmpty(this.taskId) || "0".equals(this.taskId)) {
            for (ExtendedDataEntity ede : this.getDataEntities()) {
                // Only the status code is compared, without the node. No other node in
                // AssessNodeStatusEnum uses "20", so a match means formulation is under way.
                if (HRStringUtils.equals(ede.getDataEntity().getString("nodestatus"), AssessNodeStatusEnum.TARGET_FORMULATING.getStatus())) {
                    this.addFatalErrorMessage(ede, ResManager.loadKDString("该制定对象已启动或完成了指标制定，不支持提交指标。",
                            "EvaluationObjectSubmitValidator_0", "opmc-epa-opplugin"));
                }
            }
            return;
        }
        DynamicObject task = null;
        // A non-numeric id skips the query, so task stays null and the not-found message is used.
        if (HRStringUtils.isNumeric(this.taskId)) {
            task = new HRBaseServiceHelper("epa_formulateflowrutask").queryOne(Long.parseLong(this.taskId));
        }
        String msg = null;
        if (task == null) {
            msg = ResManager.loadKDString("指标制定任务不存在。", "EvaluationObjectSubmitValidator_1", "opmc-epa-opplugin");
        } else if (task.getLong("handler") != RequestContext.get().getCurrUserId()) {
            msg = ResManager.loadKDString("您不是该指标制定任务的处理人，不支持提交。", "EvaluationObjectSubmitValidator_2", "opmc-epa-opplugin");
        }
        // The task check applies to the whole batch, so the same fatal message is added to every
        // entity.
        if (msg != null) {
            for (ExtendedDataEntity ede : this.getDataEntities()) {
                this.addFatalErrorMessage(ede, msg);
            }
        }
    }
}
