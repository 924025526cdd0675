/*
 * Replacement of the performance workflow runtime, not this project's code: the outcome of
 * assigning a handler to a runtime task.
 */
package kd.opmc.pbs.business.domain.workflow.vo;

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
