/*
 * Stand-in of the host platform's entry import/export framework, not this project's code.
 */
package kd.hrmp.hies.multientry.common.plugin.expt;

import java.util.LinkedHashMap;
import java.util.List;

import kd.bos.form.IFormView;
import kd.hr.hies.common.dto.KeyValue;
import kd.hrmp.hies.multientry.common.plugin.EntryPluginEventArgs;

/** Before the header is written: the columns of each entry, which the plug-in may change in place. */
public class BeforeCreateHeaderColumnEventArgs extends EntryPluginEventArgs {
    private final LinkedHashMap<String, List<KeyValue>> fieldCaptions;

    public BeforeCreateHeaderColumnEventArgs(IFormView formView, LinkedHashMap<String, List<KeyValue>> fieldCaptions) {
        super(formView);
        this.fieldCaptions = fieldCaptions;
    }

    public LinkedHashMap<String, List<KeyValue>> getFieldCaptions() {
        return this.fieldCaptions;
    }
}
