/*
 * Stand-in of the host platform's exception, not this project's code: the message is the error
 * code's text with {n} filled from the arguments, else the cause's message.
 */
package kd.bos.exception;

import java.text.MessageFormat;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public KDException(String message) {
        super(message);
    }

    public KDException(Throwable cause, ErrorCode code, Object... args) {
        super(message(code, cause, args), cause);
    }

    public KDException(ErrorCode code, Object... args) {
        super(message(code, null, args));
    }

    private static String message(ErrorCode code, Throwable cause, Object... args) {
        String text = code.getMessage();
        if (cause != null && (text == null || "{0}".equals(text) && args.length == 0)) {
            return String.valueOf(cause.getMessage());
        }
        return args.length == 0 ? text : MessageFormat.format(text, args);
    }
}
