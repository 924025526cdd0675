/*
 * Stand-in of the host platform's entry import/export framework, not this project's code.
 */
package kd.hrmp.hies.multientry.common.plugin.impt;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.hrmp.hies.multientry.common.plugin.EntryPluginEventArgs;

/** Before the template (the imported columns) is checked: the plug-in names the fields not checked. */
public class BeforeTemplateValidateEventArgs extends EntryPluginEventArgs {
    private Map<String, List<String>> ignoreValidateField = new HashMap<>();

    public BeforeTemplateValidateEventArgs(IFormView formView) {
        super(formView);
    }

    public Map<String, List<String>> getIgnoreValidateField() {
        return this.ignoreValidateField;
    }

    public void setIgnoreValidateField(Map<String, List<String>> ignoreValidateField) {
        this.ignoreValidateField = ignoreValidateField;
    }
}
