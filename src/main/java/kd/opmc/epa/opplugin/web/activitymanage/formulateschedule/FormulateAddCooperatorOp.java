/*
 * Loads five extra fields into the operation's entities and registers
 * FormulateAddCooperatorValidator, which checks the entities before the operation runs.
 */
package kd.opmc.epa.opplugin.web.activitymanage.formulateschedule;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.opplugin.web.activitymanage.formulateschedule.validator.FormulateAddCooperatorValidator;

/**
 * @业务描述 新增协办人
 */
public final class FormulateAddCooperatorOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs evt) {
        // Fields not listed here are not loaded into the entities, so the validator cannot read
        // them; add any field it comes to need.
        evt.getFieldKeys().add("flowruproc");
        evt.getFieldKeys().add("handler");
        evt.getFieldKeys().add("flowrunode");
        evt.getFieldKeys().add("flowrurole");
        evt.getFieldKeys().add("taskstatus");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs evt) {
        // A new validator instance is created for each run of the operation.
        evt.addValidator(new FormulateAddCooperatorValidator());
    }
}
