/*
 * Refuses to save a new coorganizer record, one with id 0, whose business text is blank once
 * commas and spaces are removed.
 */
package kd.opmc.epa.opplugin.web.activitymanage.coorganizer.validate;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 协办人保存校验：新增记录必须填写协办业务
 */
public class CoorganizerValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            // Commas are removed before trimming, so a value such as " , ," counts as blank.
            // Records that already exist (id not 0) are never checked.
            if (dataEntity.getDataEntity().getLong("id") == 0
                    && HRStringUtils.isEmpty(dataEntity.getDataEntity().getString("business").replace(",", "").trim())) {
                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("请填写协办业务。",
                        "CoorganizerValidator_0", "opmc-epa-opplugin"));
            }
        }
    }
}
