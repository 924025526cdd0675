/*
 * Stand-in of the host platform's entry import/export framework, not this project's code.
 */
package kd.hrmp.hies.multientry.common.plugin.expt;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.hrmp.hies.multientry.common.plugin.EntryPluginEventArgs;

/** The export context is made: the plug-in may set custom parameters and the file name. */
public class AfterInitContextArgs extends EntryPluginEventArgs {
    private Map<String, Object> customParams = new HashMap<>();
    private String fileName;

    public AfterInitContextArgs(IFormView formView) {
        super(formView);
    }

    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = customParams;
    }

    public String getFileName() {
        return this.fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
