/*
 * Query helper bound to epa_actevalobj that loads evaluation objects by a list of ids, either with
 * the default selection or with fields the caller picks.
 */
package kd.opmc.epa.business.domain.activitymanage.entityservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Entity service of the activity's evaluation objects (epa_actevalobj).
 */
public class ActivityEvaluationObjectEntityService extends HRBaseServiceHelper {
    public ActivityEvaluationObjectEntityService() {
        super("epa_actevalobj");
    }

    public DynamicObject[] queryActEvalObjByIds(List<Long> ids) {
        // The empty selection string leaves the choice of loaded fields to the inherited query.
        return this.query("", new QFilter[] {new QFilter("id", "in", ids)});
    }

    public DynamicObject[] queryActivityEvaluationObjectById(String selectProperties, List<Long> ids) {
        return this.query(selectProperties, new QFilter[] {new QFilter("id", "in", ids)});
    }
}
