/*
 * Replacement of the performance base-settings application (workflow), not this project's code.
 */
package kd.opmc.pbs.business.domain.workflow.enums;

/** The status of a runtime task (taskstatus of the *flowrutask entities). */
public enum FlowRuTaskStatusEnum {
    WAITING("10"),
    PROCESSED("30"),
    NOT_ACTIVE("50"),
    EXPIRED("90");

    private final String code;

    FlowRuTaskStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return this.code;
    }
}
