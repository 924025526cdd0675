/*
 * Replacement of the performance base-settings application (workflow), not this project's code.
 */
package kd.opmc.pbs.business.domain.workflow.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.pbs.business.domain.workflow.model.FlowDefNodeBo;
import kd.opmc.pbs.business.domain.workflow.model.WorkflowBo;

/** Reads the flow definitions (see FlowRuntime). */
public class FlowDefProcDomainService {

    /** The handler setting mode of an assessment node of a performance workflow, or null. */
    public String getHandlerSettingMode(long perfWorkflowId, String nodeType) {
        DynamicObject perfWorkflow = DataStore.get().load("epa_perfworkflow", perfWorkflowId);
        if (perfWorkflow == null) {
            return null;
        }
        for (DynamicObject node : perfWorkflow.getDynamicObjectCollection("entryentity")) {
            if (String.valueOf(node.getLong("node.id")).equals(nodeType)) {
                String mode = node.getString("settingmode");
                return mode.isEmpty() ? null : mode;
            }
        }
        return null;
    }

    /** The definitions of the flows (the keys) that exist, each with its nodes in order. */
    public List<WorkflowBo> getWorkflowDefByID(Map<Long, Long> flowVidToPerfWorkflowId) {
        List<WorkflowBo> result = new ArrayList<>();
        for (Long flowId : flowVidToPerfWorkflowId.keySet()) {
            DynamicObject flow = flowId == null ? null : DataStore.get().load(FlowRuntime.WORKFLOW, flowId);
            if (flow != null) {
                result.add(new WorkflowBo(flow, FlowRuntime.defNodes(flowId).stream()
                        .map(FlowDefNodeBo::new).collect(Collectors.toList())));
            }
        }
        return result;
    }
}
