/*
 * Replacement of the performance base-settings application (workflow), not this project's code.
 */
package kd.opmc.pbs.business.domain.workflow.enums;

/** How the cooperators of a main task change: added to, replaced by the given list, or all removed. */
public enum FlowCooperatorEnum {
    ADD_COOPERATOR,
    ADJUST_COOPERATOR,
    DEL_COOPERATOR
}
