/*
 * Replacement of the performance base-settings application (workflow), not this project's code.
 */
package kd.opmc.pbs.business.domain.flowscan.enums;

/** The kind of a batch flow-start task: which process it starts. */
public enum TaskTypeEnum {
    INDICATOR_START("10"),
    EVAL_START("20"),
    CALIBRATION_START("30");

    private final String value;

    TaskTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
