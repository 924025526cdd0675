/*
 * Replacement of the performance base-settings application's constants, not this project's code:
 * the ids of the preset node types of a formulation workflow.
 */
package kd.opmc.pbs.common.constants;

public final class NodeTypeConstants {
    /** The indicator audit node: a reviewer checks the indicators. */
    public static final Long INDICATOR_AUDIT = 1020L;
    /** The indicator confirm node: the evaluated person confirms the indicators. */
    public static final Long INDICATOR_CONFIRM = 1030L;

    private NodeTypeConstants() {
    }
}
