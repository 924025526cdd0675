/*
 * Replacement of the performance base-settings application (workflow), not this project's code.
 */
package kd.opmc.pbs.business.domain.workflow.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.sdk.opmc.pbs.business.workflow.model.FlowValidateResultBo;
import kd.sdk.opmc.pbs.business.workflow.model.RollbackParamBo;

/** Changes to running processes: delete and return (see FlowRuntime). */
public class FlowRuSecondDomainService {

    public void deleteRunProc(List<Long> procIds) {
        FlowRuntime.deleteProcs(procIds);
    }

    /** Reopens each handled task; a task not handled yet fails for its object. */
    public FlowValidateResultBo rollbackToSpecifiedTask(List<RollbackParamBo> params) {
        FlowValidateResultBo result = new FlowValidateResultBo();
        for (RollbackParamBo param : params) {
            DynamicObject task = param.getRuTaskId() == null ? null : FlowRuntime.findTask(param.getRuTaskId());
            if (task == null) {
                throw new KDBizException("退回的任务" + param.getRuTaskId() + "不存在。");
            }
            if (!FlowRuTaskStatusEnum.PROCESSED.getCode().equals(task.getString("taskstatus"))) {
                result.getValidateMap().put(task.getLong("flowruproc.actevalobj"), "任务状态为“"
                        + FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(task.getString("taskstatus")).getText() + "”，不能退回");
                continue;
            }
            FlowRuntime.reopenTask(task, param.getReason());
        }
        result.setCode(result.getValidateMap().isEmpty() ? "1" : "0");
        return result;
    }
}
