/*
 * Deletes calibration activities in two passes through the same application service call. The
 * validator hands every selected activity to deleteCalibActivity with true and turns each returned
 * primary-key-to-message entry into an error on the matching record. After the transaction, the
 * entities the hook receives go to the service again with false. Both passes read the status, name
 * and number fields requested in onPreparePropertys.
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
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.calibration.CalibActivityApplicationService;

public final class CalibActivityDeleteOp extends HRDataBaseOp {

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
                Map<Object, String> resultMap = calibActivityApplicationService.deleteCalibActivity(activitys, true);
                // Records whose primary key is absent from the returned map pass; an empty map
                // skips the loop, so every record passes.
                if (!resultMap.isEmpty()) {
                    for (ExtendedDataEntity dataEntity : dataEntities) {
                        Object billPkId = dataEntity.getBillPkId();
                        if (resultMap.containsKey(billPkId)) {
                            String errorMessage = resultMap.get(billPkId);
                            this.addErrorMessage(dataEntity, errorMessage);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        List<DynamicObject> activitys = Arrays.stream(dataEntities).collect(Collectors.toList());
        // Unlike the validator's call, this one passes false and its returned map is discarded, so
        // any messages from this pass never reach the user.
        new CalibActivityApplicationService().deleteCalibActivity(activitys, false);
    }
}
