/*
 * Replacement of the performance base-settings application (workflow runtime), not this project's
 * code.
 */
package kd.opmc.pbs.business.application.service.workflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuntime;

public class FlowRuProcApplicationService {
    /** The runtime processes with these ids. */
    public DynamicObject[] queryProcByProcIds(List<Long> ruProcIds) {
        return DataStore.get().query(FlowRuntime.PROC, new QFilter[]{new QFilter("id", "in", ruProcIds)});
    }

    /** Each run node id to its live tasks (an empty list when it has none). */
    public Map<Long, List<DynamicObject>> queryTaskByNodeIds(List<Long> ruNodeIds) {
        Map<Long, List<DynamicObject>> result = new HashMap<>(16);
        for (Long nodeId : ruNodeIds) {
            result.put(nodeId, new ArrayList<>());
        }
        for (DynamicObject task : FlowRuntime.liveTasks("flowrunode", ruNodeIds)) {
            result.get(task.getLong("flowrunode.id")).add(task);
        }
        return result;
    }

    public String getTaskStatus(long taskId) {
        DynamicObject task = DataStore.get().loadById(taskId);
        return task == null ? null : task.getString("taskstatus");
    }
}
