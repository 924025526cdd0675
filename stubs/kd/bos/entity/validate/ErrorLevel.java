/*
 * Stand-in of the host platform's message levels, not this project's code.
 */
package kd.bos.entity.validate;

public enum ErrorLevel {
    Warning, Error, FatalError
}
