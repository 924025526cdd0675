/*
 * Walks every entity of the operation and adds one error for each entity whose activitystatus is
 * not the executing code.
 */
package kd.opmc.epa.opplugin.web.activity.validator;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.opmc.epa.business.domain.activity.enums.ActivityStatusEnum;

/**
 * Only an executing assessment activity can be ended: one not yet started or already ended is refused.
 */
public class ActivityStatusValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            String activityStatus = extendedDataEntity.getDataEntity().getString("activitystatus");
            // The comparison starts from the constant, so a null or empty status is refused with
            // the message instead of throwing.
            if (!ActivityStatusEnum.EXECUTING.getValue().equals(activityStatus)) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("只有“执行中”的考核活动才能结束。",
                        "ActivityStatusValidator_0", "opmc-epa-opplugin"));
            }
        }
    }
}
