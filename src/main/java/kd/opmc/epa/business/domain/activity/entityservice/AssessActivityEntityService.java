package kd.opmc.epa.business.domain.activity.entityservice;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Entity service of the activities (epa_activity). The assessment nodes of an activity are the
 * shown rows (isshow) of its performance workflow's entryentity, in order; a node's index is its
 * 1-based position among them.
 */
public class AssessActivityEntityService {

    public DynamicObject queryActivityPAssessNode(long activityId) {
        return DataStore.get().load("epa_activity", activityId);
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

    public boolean judgeIsExistSpecifiedActivity(Long activityId, Long nodeId) {
        DynamicObject activity = this.queryActivityPAssessNode(activityId);
        return activity != null && shownNodeIds(activity).contains(nodeId);
    }

    /** The index of the activity's last shown assessment node (their count). */
    public int queryMaxNodeIndexByActivity(DynamicObject activity) {
        return activity == null ? 0 : shownNodeIds(activity).size();
    }

    /** The activity with its assessment form (assessform), or null when the activity is unknown. */
    public DynamicObject queryAssessFormByActivity(Long activityId) {
        return this.queryActivityPAssessNode(activityId);
    }
}
