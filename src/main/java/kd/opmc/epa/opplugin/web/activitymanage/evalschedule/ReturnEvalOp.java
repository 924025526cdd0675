/*
 * Return operation for evaluation tasks. Before the transaction, it collects the ids of all
 * selected tasks and rolls them back in one batch call with the reason taken from the operation
 * option. If the result code is not "1", the whole operation is cancelled with a localized
 * message.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evalschedule;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.sdk.opmc.pbs.business.workflow.model.FlowValidateResultBo;

/**
 * 考评任务-退回-前端操作插件
 *
 */
public final class ReturnEvalOp extends HRDataBaseOp {

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // The reason comes from the operation option named reason; when none is set, the default
        // given here is used.
        String reason = this.getOption().getVariableValue("reason", "");
        ActEvalObjManageApplicationService actEvalObjManageApplicationService = new ActEvalObjManageApplicationService();
        DynamicObject[] dataEntities = e.getDataEntities();
        // 获取taskids
        List<Long> taskIds = Arrays.stream(dataEntities).map(dy -> dy.getLong("id")).collect(Collectors.toList());
        // Rolls back every selected task in a single call, so one result code covers the whole
        // batch.
        FlowValidateResultBo resultBo = actEvalObjManageApplicationService.batchRollbackTasks(taskIds, reason);
        String code = resultBo.getCode();
        // Any result other than "1" cancels the operation for every selected record, not only for
        // the tasks that failed.
        if (!HRStringUtils.equals(code, "1")) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("退回失败，评估对象已不在评估业务活动中。",
                    "ReturnEvalOp_0", "opmc-epa-opplugin", new Object[0]));
        }
    }
}
