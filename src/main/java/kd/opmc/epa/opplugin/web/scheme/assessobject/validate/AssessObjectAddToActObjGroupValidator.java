/*
 * Rejects assess objects whose assess group is not one of the groups listed on the target
 * activity. The activity id comes from the operation option "activityId". The activity is loaded
 * once and its "assgroupentry" rows are reduced to a set of group ids. Each data entity's
 * "assgroup" id is then looked up in that set.
 */
package kd.opmc.epa.opplugin.web.scheme.assessobject.validate;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.opmc.epa.business.utils.ActivityManageUtils;

/**
 * @Description 考核对象新增到考核对象之前，检查所属活动中是否存在该组
 */
public class AssessObjectAddToActObjGroupValidator extends AbstractValidator {

    @Override
    public boolean isAddBillNoForContent() {
        return false;
    }

    @Override
    public void validate() {
        String activityId = getOption().getVariableValue("activityId", "");
        DynamicObject curActivity = ActivityManageUtils.getActivityDy(activityId);
        DynamicObjectCollection assGroupsEntry = curActivity.getDynamicObjectCollection("assgroupentry");
        // Collecting into a set drops duplicate group rows and gives fast lookups in the loop
        // below; every entry row is expected to carry a non-null assgroup.
        Set<Long> actGroupIdSet = assGroupsEntry.stream()
                .map(group -> group.getDynamicObject("assgroup").getLong("id")).collect(
                        Collectors.toSet());

        ExtendedDataEntity[] dataEntities = getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject assessObj = dataEntity.getDataEntity();

            long groupId = assessObj.getDynamicObject("assgroup").getLong("id");
            if (actGroupIdSet.contains(groupId)) {
                continue;
            }
            // The placeholders are filled with the employee's name, the employee number and the
            // missing group's name, in that order.
            addErrorMessage(dataEntity,
                    ResManager.loadKDString("{0}（{1}）：考核活动中无考核组“{2}”。",
                            "AssessObjectAddToActObjGroupValidator_0",
                            "opmc-epa-opplugin", new Object[] { assessObj.getString(
                                    "employee.name"),
                            assessObj.getString("employee.empnumber"),
                            assessObj.getString("assgroup.name") }));
        }
    }
}
