/*
 * Replacement of another application of the suite (the performance workflow), not this project's
 * code: reads flow-run tasks, whichever task entity holds them.
 */
package kd.opmc.pbs.business.application.service.workflow;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;

public class FlowRuProcApplicationService {

    public String getTaskStatus(long taskId) {
        DynamicObject task = DataStore.get().loadById(taskId);
        return task == null ? null : task.getString("taskstatus");
    }
}
