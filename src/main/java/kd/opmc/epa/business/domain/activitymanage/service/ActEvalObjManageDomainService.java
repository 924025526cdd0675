package kd.opmc.epa.business.domain.activitymanage.service;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;

/** Rules on the assessment nodes of an activity's evaluation objects. */
public class ActEvalObjManageDomainService {

    /** The 1-based position of the node among the activity's shown nodes; 0 when it is not shown. */
    public int getNodeIndexByActId(long activityId, NodeTabMapEnum tab) {
        DynamicObject activity = DataStore.get().load("epa_activity", activityId);
        return activity == null ? 0 : AssessActivityEntityService.shownNodeIds(activity).indexOf(tab.getNodeId()) + 1;
    }
}
