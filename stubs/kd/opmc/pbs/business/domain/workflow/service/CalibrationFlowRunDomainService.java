/*
 * Replacement of the performance base-settings application (workflow), not this project's code.
 */
package kd.opmc.pbs.business.domain.workflow.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.model.CalibrationRuNodeBo;
import kd.opmc.pbs.business.domain.workflow.model.CalibrationWFRunBo;
import kd.opmc.pbs.common.utils.CommonResultBo;

/** The calibration workflows (workflow type "4", tasks in epa_calibflowrutask) of calibration groups. */
public class CalibrationFlowRunDomainService {

    /**
     * Gives each listed task to its new handlers: the first takes the task, each further one gets
     * a copy. Nothing changes (code 0) when a listed task is missing or no longer open.
     */
    public CommonResultBo adjustCalibrationWFHandler(List<CalibrationWFRunBo> runs) {
        List<CalibrationRuNodeBo> nodes = new ArrayList<>();
        runs.forEach(run -> nodes.addAll(run.getCalibrationRuNodeBoList()));
        List<DynamicObject> tasks = new ArrayList<>();
        for (CalibrationRuNodeBo node : nodes) {
            DynamicObject task = node.getTaskId() == null ? null : FlowRuntime.findTask(node.getTaskId());
            String status = task == null ? "" : task.getString("taskstatus");
            if (!FlowRuTaskStatusEnum.WAITING.getCode().equals(status) && !FlowRuTaskStatusEnum.PROCESSING.getCode().equals(status)) {
                return new CommonResultBo(0, "task " + node.getTaskId() + " is not open");
            }
            tasks.add(task);
        }
        for (int i = 0; i < nodes.size(); i++) {
            DynamicObject task = tasks.get(i);
            List<Long> users = nodes.get(i).getUserIdList();
            for (int u = 0; u < users.size(); u++) {
                DynamicObject target = task;
                if (u > 0) {
                    target = DynamicObject.of(task.getDataEntityType().getName());
                    target.values().putAll(task.values());
                    target.set("id", 0L);
                }
                target.set("handler", users.get(u));
                DataStore.get().save(target);
            }
        }
        return new CommonResultBo(1, "");
    }

    /** Ends the calibration processes (ids 0 are skipped): their open tasks expire. */
    public void endCalibrationProcess(List<Long> ruProcIds) {
        FlowRuntime.endProcs(ruProcIds);
    }
}
