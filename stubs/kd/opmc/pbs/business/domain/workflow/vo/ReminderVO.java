/*
 * Replacement of the performance base-settings application (workflow), not this project's code.
 */
package kd.opmc.pbs.business.domain.workflow.vo;

/** The result of a reminder on one task; errorType 2: the handler is disabled or the task suspended. */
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
