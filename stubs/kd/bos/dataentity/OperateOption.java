/*
 * Stand-in of the host platform's operation option, not this project's code: named String variables.
 */
package kd.bos.dataentity;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class OperateOption implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Map<String, String> variables = new LinkedHashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public String getVariableValue(String name) {
        return this.variables.get(name);
    }

    public String getVariableValue(String name, String defaultValue) {
        return this.variables.getOrDefault(name, defaultValue);
    }

    public void setVariableValue(String name, String value) {
        this.variables.put(name, value);
    }

    public boolean containsVariable(String name) {
        return this.variables.containsKey(name);
    }
}
