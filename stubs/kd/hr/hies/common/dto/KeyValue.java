/*
 * Stand-in of the host platform's entry import/export framework, not this project's code.
 */
package kd.hr.hies.common.dto;

/** A column of an export: field key, caption, extension (the header format) and order. */
public class KeyValue {
    private final String key;
    private final String value;
    private final Object[] extend;
    private final int seq;

    public KeyValue(String key, String value, Object[] extend, int seq) {
        this.key = key;
        this.value = value;
        this.extend = extend;
        this.seq = seq;
    }

    public String getKey() {
        return this.key;
    }

    public String getValue() {
        return this.value;
    }

    public Object[] getExtend() {
        return this.extend;
    }

    public int getSeq() {
        return this.seq;
    }
}
