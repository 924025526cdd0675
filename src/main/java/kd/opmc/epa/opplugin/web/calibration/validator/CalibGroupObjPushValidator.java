/*
 * Refuses to push a calibration group object unless the group it references has datastatus "20";
 * the error names the object by its perffilev number.
 */
package kd.opmc.epa.opplugin.web.calibration.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/** Checks pushed calibration group objects: only objects of a group in calibration (status "20") may be pushed. */
public class CalibGroupObjPushValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject groupObj = dataEntity.getDataEntity();
            // The status is read through the calibgroup reference, so a missing group or status
            // also gives the error.
            if (!"20".equals(groupObj.getString("calibgroup.datastatus"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("{0}：所在的校准组不在校准中，不能推送。",
                        "CalibGroupObjPushValidator_0", "opmc-epa-opplugin", groupObj.getString("perffilev.number")));
            }
        }
    }
}
