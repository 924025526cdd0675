package kd.opmc.epa.business.domain.activitymanage.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;

/**
 * Reads the evaluation objects of an activity (epa_actevalobj) and the order of the assessment nodes.
 * Holds no state, so one instance may be shared.
 */
public class ActEvalObjManageDomainService {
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
