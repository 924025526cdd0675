package kd.opmc.epa.business.application.service.activity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Assessment activities (epa_activity).
 */
public class AssessActivityApplicationService {

    /** The whole activity, or null when the id is not found. */
    public DynamicObject queryOne(long activityId) {
        return BusinessDataServiceHelper.loadSingle(activityId, "epa_activity");
    }

    /** The scheme's assessment groups of the given object scope, in stored order; empty for scheme or scope 0. */
    public DynamicObject[] queryAssessGroupArr(long schemeId, long assessScopeId) {
        if (schemeId == 0L || assessScopeId == 0L) {
            return new DynamicObject[0];
        }
        return BusinessDataServiceHelper.load("epa_assessgroup", "id,isdefault,objectscope",
                new QFilter[] {new QFilter("objectscope", "=", assessScopeId), new QFilter("objectscope.scheme", "=", schemeId)});
    }
}
