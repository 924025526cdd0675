/*
 * Lists the fields to load for performance-result records before this operation runs, so that its
 * validators and handlers can read those properties from the loaded data entities.
 */
package kd.opmc.epa.opplugin.web.perfresult;

import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

public final class PrefResultRequiredOp extends HRDataBaseOp {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        args.getFieldKeys().add("activity");
        args.getFieldKeys().add("score");
        args.getFieldKeys().add("perflevel");
        args.getFieldKeys().add("assesslevel");
        // The dotted keys load fields of rows in the overallresultentity entry, not header fields.
        args.getFieldKeys().add("overallresultentity.roletype");
        args.getFieldKeys().add("overallresultentity.handler");
        args.getFieldKeys().add("overallresultentity.eval");
        args.getFieldKeys().add("datasource");
        args.getFieldKeys().add("scheme");
        args.getFieldKeys().add("employee");
        args.getFieldKeys().add("perffile");
    }
}
