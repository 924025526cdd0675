package kd.opmc.epa.business.domain.activity.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Reads of assessment activities (epa_activity).
 */
public class AssessActivityEntityService {

    /** Whether the activity's performance workflow shows the given assessment node. */
    public boolean judgeIsExistSpecifiedActivity(Long activityId, Long nodeId) {
        DynamicObject activity = activityId == null ? null : BusinessDataServiceHelper.loadSingle(activityId, "epa_activity");
        if (activity == null) {
            return false;
        }
        return activity.getDynamicObjectCollection("perfworkflow.entryentity").stream()
                .anyMatch(node -> node.getBoolean("isshow") && nodeId.equals(node.getLong("node.id")));
    }
}
