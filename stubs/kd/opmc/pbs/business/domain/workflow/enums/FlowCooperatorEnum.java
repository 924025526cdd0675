/*
 * Replacement of the performance base-settings application (workflow), not this project's code.
 */
package kd.opmc.pbs.business.domain.workflow.enums;

/** What a change of the cooperators (协办人) of main tasks does: add, replace all, or remove all. */
public enum FlowCooperatorEnum {
    ADD_COOPERATOR,
    ADJUST_COOPERATOR,
    DEL_COOPERATOR
}
