/*
 * Rejects assess objects whose performance file has already joined the activity named by the
 * "activityId" option. The joined performance file ids are fetched once for that activity, and
 * each data entity's "perfile.id" is checked against them.
 */
package kd.opmc.epa.opplugin.web.scheme.assessobject.validate;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.opmc.epa.business.utils.ActivityManageUtils;

/**
 * @Description 新增到考核对象校验--参与考核活动校验
 */
public class AssessObjectAddToActObjJoinedValidator extends AbstractValidator {

    @Override
    public boolean isAddBillNoForContent() {
        return false;
    }

    @Override
    public void validate() {
        String activityId = getOption().getVariableValue("activityId", "");
        DynamicObject curActivity = ActivityManageUtils.getActivityDy(activityId);
        Set<Long> joinObjIds = ActivityManageUtils.getJoinedObjIdsByAct(curActivity);

        ExtendedDataEntity[] dataEntities = getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject assessObj = dataEntity.getDataEntity();
            long perffileId = assessObj.getLong("perfile.id");
            // The test is inverted: objects not yet joined pass, and only a match produces the
            // participation message built from the object and the activity.
            if (!joinObjIds.contains(perffileId)) {
                continue;
            }
            addErrorMessage(dataEntity, ActivityManageUtils.recordPartInValidateMessage(assessObj, curActivity));
        }
    }
}
