/*
 * Replacement of the performance base-settings application (workflow), not this project's code.
 */
package kd.opmc.pbs.business.domain.workflow.vo;

/** The result of a change of handlers on one runtime task (or row): success, or the error text. */
public class AssignHandlerVO {
    private Long taskId;
    private boolean success;
    private String errorMessage;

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
