/*
 * Stand-in of the host platform's multilingual text, not this project's code: language code to text.
 */
package kd.bos.dataentity.entity;

import java.util.HashMap;

public class LocaleString extends HashMap<String, String> {
    private static final long serialVersionUID = 1L;
    public static final String CURRENT_LANGUAGE = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String text) {
        this.put(CURRENT_LANGUAGE, text);
    }

    public String getLocaleValue() {
        String text = this.get(CURRENT_LANGUAGE);
        return text != null || this.isEmpty() ? text : this.values().iterator().next();
    }

    @Override
    public String toString() {
        String text = this.getLocaleValue();
        return text == null ? "" : text;
    }
}
