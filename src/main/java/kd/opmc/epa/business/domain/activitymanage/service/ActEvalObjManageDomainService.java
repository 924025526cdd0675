package kd.opmc.epa.business.domain.activitymanage.service;

import java.util.List;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;

/** Rules on the assessment nodes of an activity's evaluation objects. */
public class ActEvalObjManageDomainService {
    /** The 1-based position of the node among the activity's shown nodes; 0 when it is not shown. */
    public int getNodeIndexByActId(long activityId, NodeTabMapEnum tab) {
        DynamicObject activity = DataStore.get().load("epa_activity", activityId);
        return activity == null ? 0 : AssessActivityEntityService.shownNodeIds(activity).indexOf(tab.getNodeId()) + 1;
    }

    public static final String ENTITY = "epa_actevalobj";

    /** The evaluation objects with these ids, whole, in store order; empty when none matches. */
    public DynamicObject[] queryActEvalObjByIds(List<Long> ids) {
        return new HRBaseServiceHelper(ENTITY).query("*", new QFilter[] {new QFilter("id", "in", ids)});
    }

    /** The place (1 for the first) of the assessment node in the process, or null for an unknown node. */
    public Integer getIndexByNodeId(long nodeId) {
        for (NodeTabMapEnum node : NodeTabMapEnum.values()) {
            if (node.getNodeId() == nodeId) {
                return node.ordinal() + 1;
            }
        }
        return null;
    }
}
