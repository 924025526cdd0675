/*
 * Stand-in of the host platform's event argument, not this project's code: the field keys are load
 * hints, and the schemaless store loads whole rows anyway.
 */
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class PreparePropertysEventArgs {
    private final List<String> fieldKeys = new ArrayList<>();

    public List<String> getFieldKeys() {
        return this.fieldKeys;
    }
}
