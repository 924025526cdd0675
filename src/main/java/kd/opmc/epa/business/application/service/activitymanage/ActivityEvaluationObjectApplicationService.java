package kd.opmc.epa.business.application.service.activitymanage;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.pbs.business.domain.flowscan.entity.BatchFlowTaskResultBo;

/**
 * The evaluation objects of an activity, for the operations.
 */
public class ActivityEvaluationObjectApplicationService {

    public List<BatchFlowTaskResultBo> addEvaluationObjects(DynamicObject[] assessObjects, DynamicObject activity) {
        return new ActivityEvaluationObjectDomainService().addEvaluationObjects(assessObjects, activity);
    }
}
