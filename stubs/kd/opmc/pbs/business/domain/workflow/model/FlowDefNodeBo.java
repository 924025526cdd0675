/*
 * Replacement of the performance base-settings application (workflow), not this project's code.
 */
package kd.opmc.pbs.business.domain.workflow.model;

import kd.bos.dataentity.entity.DynamicObject;

/** One node of a flow definition: a pbs_workflow.nodeentry row. */
public class FlowDefNodeBo {
    private final DynamicObject flowdefNodeDyn;

    public FlowDefNodeBo(DynamicObject flowdefNodeDyn) {
        this.flowdefNodeDyn = flowdefNodeDyn;
    }

    public DynamicObject getFlowdefNodeDyn() {
        return this.flowdefNodeDyn;
    }
}
