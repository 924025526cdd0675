package kd.opmc.epa.business.domain.activity.entityservice;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Entity service of the assessment activity (epa_activity).
 */
public class AssessActivityEntityService {
    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("epa_activity");

    /** Whether the activity's performance workflow shows the node. */
    public boolean judgeIsExistSpecifiedActivity(Long activityId, Long nodeId) {
        DynamicObject activity = this.queryActivityPAssessNode(activityId);
        return activity != null && shownNodeIds(activity).contains(nodeId);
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

    public DynamicObject queryActivityPAssessNode(long activityId) {
        return this.helper.queryOne(activityId);
    }

    /** The ids of the activity's shown assessment nodes in order. */
    public static List<Long> shownNodeIds(DynamicObject activity) {
        return activity.getDynamicObjectCollection("perfworkflow.entryentity").stream()
                .filter(row -> row.getBoolean("isshow")).map(row -> row.getLong("node.id")).collect(Collectors.toList());
    }

    public int queryMaxNodeIndexByActivityId(Long activityId) {
        DynamicObject activity = this.queryActivityPAssessNode(activityId);
        return activity == null ? 0 : shownNodeIds(activity).size();
    }

    /** The index of the activity's last shown assessment node (their count). */
    public int queryMaxNodeIndexByActivity(DynamicObject activity) {
        return activity == null ? 0 : shownNodeIds(activity).size();
    }

    /** The activity with its assessment form (assessform), or null when the activity is unknown. */
    public DynamicObject queryAssessFormByActivity(Long activityId) {
        return this.queryActivityPAssessNode(activityId);
    }

    /** The id of the activity's last shown assessment node; 0 when there is none. */
    public Long queryLastNodeIdByActivityId(Long activityId) {
        DynamicObject activity = this.queryActivityPAssessNode(activityId);
        List<Long> nodeIds = activity == null ? null : shownNodeIds(activity);
        return nodeIds == null || nodeIds.isEmpty() ? Long.valueOf(0L) : nodeIds.get(nodeIds.size() - 1);
    }
}
