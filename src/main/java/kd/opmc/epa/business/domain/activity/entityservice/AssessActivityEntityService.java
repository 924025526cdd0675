package kd.opmc.epa.business.domain.activity.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Reads and writes assessment activities (epa_activity).
 */
public class AssessActivityEntityService {
    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("epa_activity");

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
