package kd.opmc.epa.business.domain.activitymanage.entityservice;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** Entity service of the evaluation objects (epa_actevalobj). */
public class ActivityEvaluationObjectEntityService extends HRBaseServiceHelper {

    public ActivityEvaluationObjectEntityService() {
        super("epa_actevalobj");
    }
}
