package kd.opmc.epa.business.application.service.activity;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Reads an assessment activity (epa_activity) and what hangs on it: its assessment form
 * (assessform, epa_assessform) and the form's score system (scoresystem, pbs_scoresystem).
 */
public class AssessActivityApplicationService {

    public DynamicObject queryOne(long activityId) {
        return DataStore.get().load("epa_activity", activityId);
    }

    /** The activity's assessment form, or null when it has none. */
    public DynamicObject queryAssessFormByActivityId(long activityId) {
        DynamicObject activity = this.queryOne(activityId);
        return activity == null ? null : activity.getDynamicObject("assessform");
    }

    /** The activity's assessment form; an empty form when it has none. */
    public DynamicObject queryAssessFormByActId(long activityId) {
        DynamicObject form = this.queryAssessFormByActivityId(activityId);
        return form == null ? DynamicObject.of("epa_assessform") : form;
    }

    /** The score system of the activity's form; an empty one when there is none. */
    public DynamicObject queryScoreSystemByActId(long activityId) {
        DynamicObject scoreSystem = this.queryAssessFormByActId(activityId).getDynamicObject("scoresystem");
        return scoreSystem == null ? DynamicObject.of("pbs_scoresystem") : scoreSystem;
    }
}
