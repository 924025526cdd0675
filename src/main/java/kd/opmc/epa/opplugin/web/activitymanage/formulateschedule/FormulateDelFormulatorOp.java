/*
 * Operation plugin for removing a formulator. It loads flowruproc, taskstatus, handler, flowrunode
 * and flowrurole on each selected record, and registers FormulateDelFormulatorValidator, which
 * checks those loaded records before the removal goes ahead.
 */
package kd.opmc.epa.opplugin.web.activitymanage.formulateschedule;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.opplugin.web.activitymanage.formulateschedule.validator.FormulateDelFormulatorValidator;

public final class FormulateDelFormulatorOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs evt) {
        evt.getFieldKeys().add("flowruproc");
        evt.getFieldKeys().add("taskstatus");
        evt.getFieldKeys().add("handler");
        evt.getFieldKeys().add("flowrunode");
        evt.getFieldKeys().add("flowrurole");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs evt) {
        evt.addValidator(new FormulateDelFormulatorValidator());
    }
}
