/*
 * Operation plugin for withdrawing assisted formulation (撤销协助制定). It loads flowruproc, taskstatus,
 * handler, flowrunode and flowrurole on each selected record, and registers
 * FormulateDelCooperatorValidator so that validator can check those fields before the withdrawal
 * runs.
 */
package kd.opmc.epa.opplugin.web.activitymanage.formulateschedule;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.opplugin.web.activitymanage.formulateschedule.validator.FormulateDelCooperatorValidator;

/**
 * @业务描述 撤销协助制定.
 */
public final class FormulateDelCooperatorOp extends HRDataBaseOp {
    private static final Log LOG = LogFactory.getLog(FormulateDelCooperatorOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs evt) {
        // Same five field keys as the other formulator operations that load taskstatus, so every
        // record the validator sees carries these values.
        evt.getFieldKeys().add("flowruproc");
        evt.getFieldKeys().add("taskstatus");
        evt.getFieldKeys().add("handler");
        evt.getFieldKeys().add("flowrunode");
        evt.getFieldKeys().add("flowrurole");
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs evt) {
        evt.addValidator(new FormulateDelCooperatorValidator());
    }

}
