/*
 * Replacement of the performance base-settings application (workflow), not this project's code.
 */
package kd.opmc.pbs.business.domain.workflow.enums;

/** The status of a runtime process (procstatus) and of its runtime nodes (nodestatus). */
public enum FlowRuProcStatusEnum {
    NOTACTIVE("10"),
    RUNNING("20"),
    FINISHED("30");

    private final String code;

    FlowRuProcStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return this.code;
    }
}
