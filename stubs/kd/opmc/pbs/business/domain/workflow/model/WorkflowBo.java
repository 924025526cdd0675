/*
 * Replacement of the performance base-settings application (workflow), not this project's code.
 */
package kd.opmc.pbs.business.domain.workflow.model;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/** A flow definition (pbs_workflow row) with its nodes in order. */
public class WorkflowBo {
    private final DynamicObject workflowDyn;
    private final List<FlowDefNodeBo> flowdefNodeBoList;

    public WorkflowBo(DynamicObject workflowDyn, List<FlowDefNodeBo> flowdefNodeBoList) {
        this.workflowDyn = workflowDyn;
        this.flowdefNodeBoList = flowdefNodeBoList;
    }

    public List<FlowDefNodeBo> getFlowdefNodeBoList() {
        return this.flowdefNodeBoList;
    }
}
