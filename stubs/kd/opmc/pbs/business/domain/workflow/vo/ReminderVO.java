/*
 * Replacement of the performance base-settings application (workflow), not this project's code.
 */
package kd.opmc.pbs.business.domain.workflow.vo;

/**
 * The result of a reminder to a task's handler. errorType 1: the task cannot be reminded in its
 * status; 2: the handler's account is disabled or the task is suspended.
 */
public class ReminderVO {
    private final boolean success;
    private final int errorType;

    public ReminderVO(boolean success, int errorType) {
        this.success = success;
        this.errorType = errorType;
    }

    public boolean isSuccess() {
        return this.success;
    }

    public int getErrorType() {
        return this.errorType;
    }
}
