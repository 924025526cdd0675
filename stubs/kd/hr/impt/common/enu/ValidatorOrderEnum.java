/*
 * Stand-in of the host platform's entry import/export framework, not this project's code.
 */
package kd.hr.impt.common.enu;

/** Whether a custom row validator runs before or after the built-in checks. */
public enum ValidatorOrderEnum {
    BEFORE,
    AFTER
}
