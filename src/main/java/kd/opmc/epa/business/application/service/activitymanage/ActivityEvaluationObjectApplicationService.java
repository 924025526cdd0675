package kd.opmc.epa.business.application.service.activitymanage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.pbs.business.domain.flowscan.entity.BatchFlowTaskResultBo;

/**
 * Evaluation objects (epa_actevalobj) of assessment activities.
 */
public class ActivityEvaluationObjectApplicationService {

    public List<BatchFlowTaskResultBo> addEvaluationObjects(DynamicObject[] assessObjects, DynamicObject activity) {
        return new ActivityEvaluationObjectDomainService().addEvaluationObjects(assessObjects, activity);
    }

    /**
     * By performance file, the activity of the period in which the file already is an evaluation
     * object that has not exited.
     */
    public Map<Long, DynamicObject> queryExistEvalObjectByPerfIds(String period, List<Long> perffileIds) {
        Map<Long, DynamicObject> activities = new HashMap<>();
        DynamicObject[] objs = BusinessDataServiceHelper.load("epa_actevalobj", "perffile,activity,assessstaus",
                new QFilter[] {new QFilter("perffile", "in", perffileIds), new QFilter("assessstaus", "!=", AssessStausEnum.Exited.getStatus())});
        for (DynamicObject obj : objs) {
            DynamicObject activity = obj.getDynamicObject("activity");
            if (activity != null && period != null && period.equals(activity.getString("period"))) {
                activities.putIfAbsent(obj.getLong("perffile.id"), activity);
            }
        }
        return activities;
    }

    public DynamicObject[] queryEvaluationObjectByActId(Long activityId) {
        return BusinessDataServiceHelper.load("epa_actevalobj", "perffile", new QFilter[] {new QFilter("activity", "=", activityId)});
    }
}
