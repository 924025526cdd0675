/*
 * Stand-in of the host platform's entry import/export framework, not this project's code.
 */
package kd.hrmp.hies.multientry.common.plugin;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/** What every import/export callback gets: the form view and its data model. */
public class EntryPluginEventArgs {
    private final IFormView formView;

    public EntryPluginEventArgs(IFormView formView) {
        this.formView = formView;
    }

    public IFormView getFormView() {
        return this.formView;
    }

    public IDataModel getDataModel() {
        return this.formView.getModel();
    }
}
