/*
 * Stand-in of the host platform's logger, not this project's code.
 */
package kd.bos.logging;

public interface Log {
    void info(String message, Object... args);

    void warn(String message, Object... args);

    void error(String message, Object... args);

    void error(Throwable error);

    void error(String message, Throwable error);
}
