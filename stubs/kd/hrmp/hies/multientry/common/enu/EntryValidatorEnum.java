/*
 * Stand-in of the host platform's entry import/export framework, not this project's code.
 */
package kd.hrmp.hies.multientry.common.enu;

/** The kinds of row validators an import plug-in may set. */
public enum EntryValidatorEnum {
    CUSTOM_VALIDATOR
}
