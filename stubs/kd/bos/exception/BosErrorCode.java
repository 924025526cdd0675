/*
 * Stand-in of the host platform's error codes, not this project's code.
 */
package kd.bos.exception;

public final class BosErrorCode {
    public static final ErrorCode systemError = new ErrorCode("bos.systemError", "{0}");

    private BosErrorCode() {
    }
}
