/*
 * Guards deletion of calibration activity objects: it loads only actevalobj.id and leaves all
 * checking to CalibActivityObjDeleteValidator, adding no transaction logic of its own.
 */
package kd.opmc.epa.opplugin.web.calibration;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.opplugin.web.calibration.validator.CalibActivityObjDeleteValidator;

public final class CalibActivityObjDeleteOp extends HRDataBaseOp {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("actevalobj.id");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new CalibActivityObjDeleteValidator());
    }

}
