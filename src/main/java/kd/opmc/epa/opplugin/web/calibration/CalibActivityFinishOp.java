/*
 * Finishes calibration activities by calling the application service from inside a validator. All
 * selected activities go to finishCalibActivity in one call. The returned map, keyed by primary
 * key, decides which records fail and with what message, and records absent from the map raise no
 * error. No transaction hook is overridden, so this validator is the only place the class calls
 * the service.
 */
package kd.opmc.epa.opplugin.web.calibration;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.calibration.CalibActivityApplicationService;

public final class CalibActivityFinishOp extends HRDataBaseOp {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("datastatus");
        e.getFieldKeys().add("name");
        e.getFieldKeys().add("number");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = getDataEntities();
                List<DynamicObject> activitys = Arrays.stream(dataEntities).map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());
                CalibActivityApplicationService calibActivityApplicationService = new CalibActivityApplicationService();
                Map<Object, String> resultMap = calibActivityApplicationService.finishCalibActivity(activitys);
                if (!resultMap.isEmpty()) {
                    for (ExtendedDataEntity dataEntity : dataEntities) {
                        Object billPkId = dataEntity.getBillPkId();
                        // Map keys are looked up with getBillPkId, so a message only lands on a
                        // record when the service keys it by that same primary key value and type;
                        // any other key is silently ignored.
                        if (resultMap.containsKey(billPkId)) {
                            String errorMessage = resultMap.get(billPkId);
                            this.addErrorMessage(dataEntity, errorMessage);
                        }
                    }
                }
            }
        });
    }
}
