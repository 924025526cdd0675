/*
 * Replacement of the performance base-settings application (workflow), not this project's code.
 */
package kd.opmc.pbs.business.domain.workflow.entityservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuntime;

/** The runtime tasks (the task entities of FlowRuntime). */
public class FlowRuTaskEntityService {
    /** The tasks of these run roles, of any flow type, that have not expired. */
    public DynamicObject[] queryTasksByRunRoleIds(List<Long> ruRoleIds) {
        return FlowRuntime.liveTasksOfRoles(ruRoleIds).toArray(new DynamicObject[0]);
    }

    /** The live tasks of these run nodes. */
    public DynamicObject[] queryTaskByNodeIds(List<Long> ruNodeIds) {
        return FlowRuntime.liveTasks("flowrunode", ruNodeIds).toArray(new DynamicObject[0]);
    }

    /** The task with this id, or null. */
    public DynamicObject queryOne(Long taskId) {
        return taskId == null ? null : FlowRuntime.findTask(taskId);
    }
}
