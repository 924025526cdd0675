/*
 * Stand-in of the host platform's stored multilingual field value, not this project's code.
 */
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {
    private static final long serialVersionUID = 1L;
}
