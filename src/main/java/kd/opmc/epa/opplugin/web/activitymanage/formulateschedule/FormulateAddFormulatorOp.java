/*
 * Operation plugin for adding a formulator. It asks the platform to load the flowruproc, handler,
 * flowrunode and flowrurole fields of each selected record, then registers
 * FormulateAddFormulatorValidator to check those records before the operation goes ahead.
 */
package kd.opmc.epa.opplugin.web.activitymanage.formulateschedule;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.opplugin.web.activitymanage.formulateschedule.validator.FormulateAddFormulatorValidator;

public final class FormulateAddFormulatorOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs evt) {
        evt.getFieldKeys().add("flowruproc");
        evt.getFieldKeys().add("handler");
        evt.getFieldKeys().add("flowrunode");
        evt.getFieldKeys().add("flowrurole");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs evt) {
        evt.addValidator(new FormulateAddFormulatorValidator());
    }
}
