package kd.opmc.epa.business.domain.activity.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Entity service of the assessment activity (epa_activity).
 */
public class AssessActivityEntityService {

    /**
     * Whether the activity's performance workflow shows the node (a perfworkflow.entryentity row
     * with that node and isshow).
     */
    public boolean judgeIsExistSpecifiedActivity(Long activityId, Long nodeId) {
        DynamicObject activity = new HRBaseServiceHelper("epa_activity").queryOne(activityId);
        if (activity == null) {
            return false;
        }
        return activity.getDynamicObjectCollection("perfworkflow.entryentity").stream()
                .anyMatch(row -> row.getLong("node.id") == nodeId && row.getBoolean("isshow"));
    }
}
