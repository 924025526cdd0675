/*
 * Starts calibration activities from inside a validator. Records whose datastatus equals the
 * to-be-started value are collected by primary key and started in one service call. Every other
 * record is rejected with a localized message that names the activity and the display text of its
 * current status. The name and status fields loaded in onPreparePropertys feed both the filter and
 * the message.
 */
package kd.opmc.epa.opplugin.web.calibration;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.calibration.CalibActivityApplicationService;
import kd.opmc.epa.business.domain.calibration.enums.CalibActivityDataStatusEnum;
import kd.opmc.pbs.common.utils.EntityMetaDataUtils;

public final class CalibActivityStartOp extends HRDataBaseOp {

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
                // For example, with three selected records of which two are to be started, both
                // keys go to startCalibActivity and the third gets the error below.
                List<Object> pkValues = Arrays.stream(dataEntities)
                        .filter(dy -> CalibActivityDataStatusEnum.TO_BE_START.getValue().equals(dy.getDataEntity().getString("datastatus")))
                        .map(dy -> dy.getDataEntity().getPkValue()).collect(Collectors.toList());
                CalibActivityApplicationService calibActivityApplicationService = new CalibActivityApplicationService();
                calibActivityApplicationService.startCalibActivity(pkValues);
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    Object billPkId = dataEntity.getBillPkId();
                    if (!pkValues.contains(billPkId)) {
                        String status = dataEntity.getDataEntity().getString("datastatus");
                        // The stored status code becomes the label users see by reading the
                        // datastatus combo items of epa_calibactivity.
                        String statusStr = EntityMetaDataUtils.getEntityComboFieldItemName("epa_calibactivity", "datastatus", status);
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("{0}：校准活动的状态为“{1}”，不支持启动。", "CalibActivityStartOp_0", "opmc-epa-opplugin",
                                new Object[]{dataEntity.getDataEntity().getString("name"), statusStr}));
                    }
                }
            }
        });
    }
}
