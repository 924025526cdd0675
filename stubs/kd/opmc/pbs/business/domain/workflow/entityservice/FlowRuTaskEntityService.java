/*
 * Replacement of the performance base-settings application (workflow), not this project's code.
 */
package kd.opmc.pbs.business.domain.workflow.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuntime;

/** The runtime tasks of all workflow types. */
public class FlowRuTaskEntityService {
    /** The task with this id, or null. */
    public DynamicObject queryOne(Long taskId) {
        return taskId == null ? null : FlowRuntime.findTask(taskId);
    }
}
