/*
 * Loads actevalobj, employee, affiliateadminorg, perffilev, calibactivity, incalibgroup and status
 * so CalibAddGroupValidator can check them when objects are added to a group; the class only
 * registers that validator and adds no save logic.
 */
package kd.opmc.epa.opplugin.web.calibration;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.opplugin.web.calibration.validator.CalibAddGroupValidator;

public final class CalibAddGroupOp extends HRDataBaseOp {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("actevalobj");
        e.getFieldKeys().add("employee");
        e.getFieldKeys().add("affiliateadminorg");
        e.getFieldKeys().add("perffilev");
        e.getFieldKeys().add("calibactivity");
        e.getFieldKeys().add("incalibgroup");
        e.getFieldKeys().add("status");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new CalibAddGroupValidator());
    }
}
