package kd.opmc.epa.business.domain.activitymanage.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Entity service of the activity's evaluation objects (epa_actevalobj).
 */
public class ActivityEvaluationObjectEntityService {

    /** Stores the rows as they are. */
    public void save(DynamicObject[] objs) {
        new HRBaseServiceHelper("epa_actevalobj").save(objs);
    }
}
