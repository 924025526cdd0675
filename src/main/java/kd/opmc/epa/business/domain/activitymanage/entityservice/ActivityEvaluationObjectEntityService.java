package kd.opmc.epa.business.domain.activitymanage.entityservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Stored evaluation objects (epa_actevalobj).
 */
public class ActivityEvaluationObjectEntityService {
    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("epa_actevalobj");

    public DynamicObject[] queryActEvalObjByIds(List<Long> ids) {
        return this.helper.query("", new QFilter[] {new QFilter("id", "in", ids)});
    }

    public DynamicObject[] queryActivityEvaluationObjectById(String selectProperties, List<Long> ids) {
        return this.helper.query(selectProperties, new QFilter[] {new QFilter("id", "in", ids)});
    }

    public void save(DynamicObject[] evalObjs) {
        this.helper.save(evalObjs);
    }
}
