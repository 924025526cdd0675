/*
 * Operation plugin for assisted formulation (协助制定). It loads flowruproc, handler, flowrunode,
 * flowrurole and taskstatus on each selected record, and registers FormulateSetCooperatorValidator
 * to check them before the operation proceeds.
 */
package kd.opmc.epa.opplugin.web.activitymanage.formulateschedule;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.opplugin.web.activitymanage.formulateschedule.validator.FormulateSetCooperatorValidator;

/**
 * @业务描述 协助制定
 */
public final class FormulateSetCooperatorOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs evt) {
        evt.getFieldKeys().add("flowruproc");
        evt.getFieldKeys().add("handler");
        evt.getFieldKeys().add("flowrunode");
        evt.getFieldKeys().add("flowrurole");
        // The order of the field keys does not matter; only their presence in the set does.
        evt.getFieldKeys().add("taskstatus");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs evt) {
        evt.addValidator(new FormulateSetCooperatorValidator());
    }
}
