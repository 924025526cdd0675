/*
 * Stand-in of the host platform's entry import/export framework, not this project's code.
 */
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

/** How a form was opened: its custom parameters. */
public class FormShowParameter {
    private final Map<String, Object> customParams = new HashMap<>();

    public Object getCustomParam(String key) {
        return this.customParams.get(key);
    }

    public void setCustomParam(String key, Object value) {
        this.customParams.put(key, value);
    }
}
