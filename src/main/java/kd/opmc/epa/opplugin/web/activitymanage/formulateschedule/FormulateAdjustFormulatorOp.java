/*
 * Operation plugin for adjusting a formulator. It has the flowruproc, taskstatus, handler,
 * flowrunode and flowrurole fields loaded on each selected record, and registers
 * FormulateAdjustFormulatorValidator to check them before the operation proceeds.
 */
package kd.opmc.epa.opplugin.web.activitymanage.formulateschedule;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.opplugin.web.activitymanage.formulateschedule.validator.FormulateAdjustFormulatorValidator;

public final class FormulateAdjustFormulatorOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs evt) {
        // Only the field keys listed here are loaded on the records, so a validator reading an
        // unlisted field would not see its value.
        evt.getFieldKeys().add("flowruproc");
        evt.getFieldKeys().add("taskstatus");
        evt.getFieldKeys().add("handler");
        evt.getFieldKeys().add("flowrunode");
        evt.getFieldKeys().add("flowrurole");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs evt) {
        evt.addValidator(new FormulateAdjustFormulatorValidator());
    }
}
