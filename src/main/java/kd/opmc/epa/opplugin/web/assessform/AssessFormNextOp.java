/*
 * Registers the arithmetic-sum validator for the assessment form's next-step operation, so its
 * checks run on every entity the operation handles.
 */
package kd.opmc.epa.opplugin.web.assessform;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.opplugin.web.assessform.validator.AssessFormArithmeticSumValidator;

public final class AssessFormNextOp extends HRDataBaseOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AssessFormArithmeticSumValidator());
    }
}
