/*
 * Replacement of the performance base-settings application (workflow), not this project's code.
 */
package kd.opmc.pbs.common.constants;

/** Ids of the flow-definition node types (pbs_workflow.nodeentry.nodetype). */
public final class NodeTypeConstants {
    public static final Long INDICATOR_CONFIRM = 1030L;

    private NodeTypeConstants() {
    }
}
