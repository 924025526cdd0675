/*
 * Stand-in of the host platform's entry import/export framework, not this project's code.
 */
package kd.hrmp.hies.multientry.common.plugin.expt;

/** A plug-in of an entry export; the framework calls the callbacks in the order they are listed. */
public interface HREntryExportPlugin {
    default void afterInitContext(AfterInitContextArgs args) {
    }

    default void beforeCreateHeaderColumn(BeforeCreateHeaderColumnEventArgs args) {
    }

    default void beforeWriteData(BeforeWriteDataEventArgs args) {
    }
}
