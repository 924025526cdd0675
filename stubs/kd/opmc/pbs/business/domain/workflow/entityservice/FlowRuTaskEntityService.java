/*
 * Replacement of the performance base-settings application (workflow runtime), not this project's
 * code: the runtime tasks of every task entity (see FlowRuntime).
 */
package kd.opmc.pbs.business.domain.workflow.entityservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuntime;

public class FlowRuTaskEntityService {

    /** The live (not expired) tasks, main and cooperating, of these run roles. */
    public DynamicObject[] queryTasksByRunRoleIds(List<Long> ruRoleIds) {
        return FlowRuntime.liveTasks("flowrurole", ruRoleIds).toArray(new DynamicObject[0]);
    }

    /** The live tasks of these run nodes. */
    public DynamicObject[] queryTaskByNodeIds(List<Long> ruNodeIds) {
        return FlowRuntime.liveTasks("flowrunode", ruNodeIds).toArray(new DynamicObject[0]);
    }
}
