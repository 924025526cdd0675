/*
 * Operation plugin for returning formulation (退回制定). It loads flowruproc, taskstatus, handler,
 * flowrunode and flowrurole on each selected record, and registers ReturnFormulateValidator so
 * that validator sees these fields before the return proceeds.
 */
package kd.opmc.epa.opplugin.web.activitymanage.formulateschedule;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.opplugin.web.activitymanage.formulateschedule.validator.ReturnFormulateValidator;

/**
 * @业务描述 退回制定.
 */
public final class ReturnFormulateOp extends HRDataBaseOp {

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
        evt.addValidator(new ReturnFormulateValidator());
    }
}
