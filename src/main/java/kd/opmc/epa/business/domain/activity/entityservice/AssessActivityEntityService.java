package kd.opmc.epa.business.domain.activity.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Entity service of the assessment activity (epa_activity).
 */
public class AssessActivityEntityService {
    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("epa_activity");

    /**
     * Whether the activity's performance workflow shows the node (a perfworkflow.entryentity row
     * with that node and isshow).
     */
    public boolean judgeIsExistSpecifiedActivity(Long activityId, Long nodeId) {
        DynamicObject activity = this.helper.queryOne(activityId);
        if (activity == null) {
            return false;
        }
        return activity.getDynamicObjectCollection("perfworkflow.entryentity").stream()
                .anyMatch(row -> row.getLong("node.id") == nodeId && row.getBoolean("isshow"));
    }

    /** The activity with this id, or null. */
    public DynamicObject queryOne(Object pk) {
        return this.helper.queryOne(pk);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return this.helper.query(selectFields, filters);
    }

    public DynamicObject[] save(DynamicObject[] activities) {
        this.helper.save(activities);
        return activities;
    }
}
