/*
 * Registers CalibGroupObjPushValidator for pushing calibration group objects. Field loading is
 * left to the parent class, and the transaction hook is overridden with an empty body, so
 * validation is the only behavior it adds.
 */
package kd.opmc.epa.opplugin.web.calibration;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.opplugin.web.calibration.validator.CalibGroupObjPushValidator;

public final class CalibGroupObjPushOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new CalibGroupObjPushValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }
}
