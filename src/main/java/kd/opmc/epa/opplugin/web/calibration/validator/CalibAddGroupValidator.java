/*
 * Refuses to add a calibration activity object to a calibration group when its incalibgroup flag
 * is set or its calibration activity's datastatus equals the FINISHED value. Each entity gets at
 * most one error, named by employee, and the flag is checked first.
 */
package kd.opmc.epa.opplugin.web.calibration.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.opmc.epa.business.domain.calibration.enums.CalibActivityDataStatusEnum;

/**
 * Checks calibration activity objects added to a calibration group: an object already in a group,
 * or of a finished calibration activity, cannot be added.
 */
public class CalibAddGroupValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject actObj = dataEntity.getDataEntity();
            String name = actObj.getString("employee.name");
            if (actObj.getBoolean("incalibgroup")) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("{0}：已在校准组中，不能重复添加。",
                        "CalibAddGroupValidator_0", "opmc-epa-opplugin", name));
            } else if (CalibActivityDataStatusEnum.FINISHED.getValue().equals(actObj.getString("calibactivity.datastatus"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("{0}：校准活动已结束，不能添加到校准组。",
                        "CalibAddGroupValidator_1", "opmc-epa-opplugin", name));
            }
        }
    }
}
