/*
 * Replacement of the performance base-settings application (workflow), not this project's code.
 */
package kd.opmc.pbs.business.domain.workflow.vo;

/** The result of a handler change on one task (or run role): success, else the message why not. */
public class AssignHandlerVO {
    private final Long taskId;
    private final boolean success;
    private final String errorMessage;

    public AssignHandlerVO(Long taskId, boolean success, String errorMessage) {
        this.taskId = taskId;
        this.success = success;
        this.errorMessage = errorMessage;
    }

    public Long getTaskId() {
        return this.taskId;
    }

    public boolean isSuccess() {
        return this.success;
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }
}
