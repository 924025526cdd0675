/*
 * Replacement of the performance base-settings application (workflow), not this project's code.
 */
package kd.opmc.pbs.common.utils;

/** The result of a service call: code 1 done, 0 refused, with a message. */
public class CommonResultBo {
    private final int code;
    private final String message;

    public CommonResultBo(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return this.code;
    }

    public String getMessage() {
        return this.message;
    }
}
