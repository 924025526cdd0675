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
 * The evaluation object's detail (workbench) page. A handler who opens a task's page holds a view
 * lock on it (epa_taskviewlock: task, user).
 */
public class ActEvalObjDetailApplicationService {
    /** Releases the locks the handler holds on the task's page; nothing when there is none. */
    public void releaseViewLock(long taskId, long handlerId) {
        QFilter[] filters = {new QFilter("task", "=", taskId), new QFilter("user", "=", handlerId)};
        for (DynamicObject lock : DataStore.get().query("epa_taskviewlock", filters)) {
            DataStore.get().delete("epa_taskviewlock", lock.getPkValue());
        }
    }

    public static final String VIEW_LOCK = "epa_taskviewlock";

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
