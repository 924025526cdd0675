/*
 * Stand-in of the host platform's error code, not this project's code.
 */
package kd.bos.exception;

import java.io.Serializable;

public class ErrorCode implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String code;
    private final String message;

    public ErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return this.code;
    }

    public String getMessage() {
        return this.message;
    }
}
