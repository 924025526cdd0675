/*
 * Replacement of the performance base-settings application (workflow), not this project's code.
 */
package kd.sdk.opmc.pbs.business.workflow.model;

/** A request to return a runtime task: the task, the reason and the kind ("1" formulate). */
public class RollbackParamBo {
    private Long ruTaskId;
    private String reason;
    private String rollbackType;

    public Long getRuTaskId() {
        return this.ruTaskId;
    }

    public void setRuTaskId(Long ruTaskId) {
        this.ruTaskId = ruTaskId;
    }

    public String getReason() {
        return this.reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getRollbackType() {
        return this.rollbackType;
    }

    public void setRollbackType(String rollbackType) {
        this.rollbackType = rollbackType;
    }
}
