package kd.opmc.epa.business.application.service.activity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Application service of the assessment activities.
 */
public class AssessActivityApplicationService {

    /** The epa_activity row, or null. */
    public DynamicObject queryOne(long activityId) {
        return new HRBaseServiceHelper("epa_activity").queryOne(activityId);
    }
}
