/*
 * Stand-in of the host platform's entry import/export framework, not this project's code.
 */
package kd.hrmp.hies.multientry.common.plugin.impt;

import java.util.List;

import kd.bos.form.IFormView;
import kd.hrmp.hies.multientry.common.dto.EntryImptBillData;
import kd.hrmp.hies.multientry.common.plugin.EntryPluginEventArgs;

/** The rows passed every check and are about to be written into the form. */
public class BeforeBackFillDataEventArgs extends EntryPluginEventArgs {
    private final List<EntryImptBillData> rowData;

    public BeforeBackFillDataEventArgs(IFormView formView, List<EntryImptBillData> rowData) {
        super(formView);
        this.rowData = rowData;
    }

    public List<EntryImptBillData> getRowData() {
        return this.rowData;
    }
}
