package kd.opmc.epa.business.application.service.evaluating;

import java.util.List;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuntime;
import kd.sdk.opmc.pbs.business.workflow.model.FlowValidateResultBo;
import kd.sdk.opmc.pbs.business.workflow.model.RollbackParamBo;

/**
 * The workbench of an evaluation object's tasks: the view locks a handler holds on a task's page
 * (epa_taskviewlock rows: task, user) and the return of handled tasks.
 */
public class ActEvalObjDetailApplicationService {
    public static final String VIEW_LOCK = "epa_taskviewlock";

    /** Releases the lock the handler holds on the task's page; nothing when there is none. */
    public void releaseViewLock(long taskId, long handlerId) {
        for (DynamicObject lock : DataStore.get().query(VIEW_LOCK, new QFilter[]{new QFilter("task", "=", taskId),
                new QFilter("user", "=", handlerId)})) {
            DataStore.get().delete(VIEW_LOCK, lock.getPkValue());
        }
    }

    /**
     * Returns each handled target task to its handler with the reason (the task waits again and the
     * process goes back to its node); a task not handled fails with validateMap task id to message.
     */
    public FlowValidateResultBo rollBackTargetTask(List<RollbackParamBo> params) {
        FlowValidateResultBo result = new FlowValidateResultBo();
        for (RollbackParamBo param : params) {
            DynamicObject task = param.getRuTaskId() == null ? null : FlowRuntime.findTask(param.getRuTaskId());
            if (task == null) {
                result.getValidateMap().put(param.getRuTaskId(), "退回的任务不存在。");
            } else if (!FlowRuTaskStatusEnum.PROCESSED.getCode().equals(task.getString("taskstatus"))) {
                result.getValidateMap().put(param.getRuTaskId(), "任务状态为“"
                        + FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(task.getString("taskstatus")).getText() + "”，不能退回。");
            } else {
                FlowRuntime.reopenTask(task, param.getReason());
            }
        }
        result.setCode(result.getValidateMap().isEmpty() ? "1" : "0");
        return result;
    }
}
