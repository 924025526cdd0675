/*
 * Replacement of another application of the suite (the performance workflow), not this project's
 * code: the status codes of a flow-run task (taskstatus).
 */
package kd.opmc.pbs.business.domain.workflow.enums;

public enum FlowRuTaskStatusEnum {
    NOT_ACTIVE("10"),
    PENDING("20"),
    PROCESSED("30"),
    RETURNED("40"),
    EXPIRED("50");

    private final String code;

    FlowRuTaskStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return this.code;
    }
}
