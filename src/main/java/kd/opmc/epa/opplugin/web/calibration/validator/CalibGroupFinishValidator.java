/*
 * Refuses to end a calibration group by hand unless its datastatus is exactly "20"; any other
 * value, a missing one included, adds an error naming the group's number.
 */
package kd.opmc.epa.opplugin.web.calibration.validator;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/** Checks calibration groups ended by hand: only a group in calibration (datastatus "20") can end. */
public class CalibGroupFinishValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            if (!"20".equals(dataEntity.getDataEntity().getString("datastatus"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("校准组“{0}”不在校准中，不能结束。",
                        "CalibGroupFinishValidator_0", "opmc-epa-opplugin", dataEntity.getDataEntity().getString("number")));
            }
        }
    }
}
