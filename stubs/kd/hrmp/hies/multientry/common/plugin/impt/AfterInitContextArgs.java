/*
 * Stand-in of the host platform's entry import/export framework, not this project's code.
 */
package kd.hrmp.hies.multientry.common.plugin.impt;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.hrmp.hies.multientry.common.plugin.EntryPluginEventArgs;

/** The import context is made: the plug-in names the row key fields and the fields not checked. */
public class AfterInitContextArgs extends EntryPluginEventArgs {
    private Map<String, List<String>> uniqueFields = new HashMap<>();
    private Map<String, List<String>> ignoreValidateField = new HashMap<>();

    public AfterInitContextArgs(IFormView formView) {
        super(formView);
    }

    public Map<String, List<String>> getUniqueFields() {
        return this.uniqueFields;
    }

    public void setUniqueFields(Map<String, List<String>> uniqueFields) {
        this.uniqueFields = uniqueFields;
    }

    public Map<String, List<String>> getIgnoreValidateField() {
        return this.ignoreValidateField;
    }

    public void setIgnoreValidateField(Map<String, List<String>> ignoreValidateField) {
        this.ignoreValidateField = ignoreValidateField;
    }
}
