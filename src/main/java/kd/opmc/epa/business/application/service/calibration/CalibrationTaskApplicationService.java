/*
 * Moves calibration tasks along their workflow. Both returning and submitting first require that
 * the task exists and is waiting; otherwise a business exception stops the call. A submit that
 * completes the task updates the linked calibration group and hands it to the domain service for
 * finishing.
 */
package kd.opmc.epa.business.application.service.calibration;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.calibration.service.CalibGroupDomainService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuntime;

/** The calibration tasks of the calibration groups' workflows. */
public class CalibrationTaskApplicationService {

    /** Returns the waiting task to the previous node of its workflow. */
    public void rollbackTask(long taskId, String reason) {
        // A false result from returnTask is reported as the task being on the first node.
        if (!FlowRuntime.returnTask(waitingTask(taskId), reason)) {
            throw new KDBizException(ResManager.loadKDString("第一个环节的校准任务不能退回。", "CalibrationTaskApplicationService_1", "opmc-epa-business"));
        }
    }

    /** Submits the waiting task; when its workflow ends, the group ends too. */
    public void submitTask(long taskId) {
        DynamicObject task = waitingTask(taskId);
        if (FlowRuntime.completeTask(task)) {
            HRBaseServiceHelper groups = new HRBaseServiceHelper("epa_calibgroup");
            // The group is looked up by the task's flowruproc.actevalobj id. When none is found,
            // the submit still stands and nothing else changes.
            DynamicObject group = groups.queryOne(task.getLong("flowruproc.actevalobj.id"));
            if (group != null) {
                // The group's datastatus is saved as "30" before finishCalibGroup receives its id.
                group.set("datastatus", "30");
                groups.save(new DynamicObject[]{group});
                new CalibGroupDomainService().finishCalibGroup(Collections.singletonList((Long) group.getPkValue()));
            }
        }
    }

    private static DynamicObject waitingTask(long taskId) {
        DynamicObject task = FlowRuntime.findTask(taskId);
        // A missing task and a task in any status other than waiting give the same message.
        if (task == null || !FlowRuTaskStatusEnum.WAITING.getCode().equals(task.getString("taskstatus"))) {
            throw new KDBizException(ResManager.loadKDString("只有待处理的校准任务可以提交或退回。", "CalibrationTaskApplicationService_0", "opmc-epa-business"));
        }
        return task;
    }
}
