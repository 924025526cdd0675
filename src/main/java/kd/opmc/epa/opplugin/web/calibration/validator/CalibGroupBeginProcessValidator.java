/*
 * Refuses to start the workflow of a calibration group unless its datastatus is "10", its workflow
 * reference is set and it has at least one calibration group object. The checks run in that order
 * and stop at the first that fails, so each group gets at most one error, named by its number.
 */
package kd.opmc.epa.opplugin.web.calibration.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.opmc.epa.business.application.service.calibration.CalibGroupApplicationService;

/**
 * Checks calibration groups whose workflow starts: the group must not have started (datastatus
 * "10"; the start sets "20"), must have a calibration workflow and objects.
 */
public class CalibGroupBeginProcessValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            DynamicObject group = dataEntity.getDataEntity();
            String number = group.getString("number");
            if (!"10".equals(group.getString("datastatus"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("校准组“{0}”已启动，不能重复启动。",
                        "CalibGroupBeginProcessValidator_0", "opmc-epa-opplugin", number));
            } else if (group.getLong("workflow") == 0L) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("校准组“{0}”未设置校准流程。",
                        "CalibGroupBeginProcessValidator_1", "opmc-epa-opplugin", number));
            } else if (new CalibGroupApplicationService().queryCalibGroupObjsByCalibGroupId((Long) group.getPkValue()).length == 0) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("校准组“{0}”没有校准对象。",
                        "CalibGroupBeginProcessValidator_2", "opmc-epa-opplugin", number));
            }
        }
    }
}
