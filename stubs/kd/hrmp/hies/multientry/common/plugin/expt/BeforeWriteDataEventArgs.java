/*
 * Stand-in of the host platform's entry import/export framework, not this project's code.
 */
package kd.hrmp.hies.multientry.common.plugin.expt;

import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.hrmp.hies.multientry.common.plugin.EntryPluginEventArgs;

/** Before the rows are written: each row is "obj" (the entry row) and "cells" (column key to {"val": value}). */
public class BeforeWriteDataEventArgs extends EntryPluginEventArgs {
    private final List<Map<String, Object>> rows;

    public BeforeWriteDataEventArgs(IFormView formView, List<Map<String, Object>> rows) {
        super(formView);
        this.rows = rows;
    }

    public List<Map<String, Object>> getRows() {
        return this.rows;
    }
}
