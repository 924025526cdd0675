package kd.opmc.epa.business.domain.activitymanage.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.activity.enums.ActivityStatusEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.pbs.business.domain.flowscan.entity.BatchFlowTaskResultBo;

/**
 * The evaluation objects of an activity (epa_actevalobj).
 */
public class ActivityEvaluationObjectDomainService {
    /** The task type of the batch flow tasks that start target formulation. */
    private static final String INDICATOR_START = "INDICATOR_START";

    /**
     * Adds one evaluation object per assessment object to the activity. In an activity already
     * executing, the new objects get a pending batch flow task each to start their processes; the
     * caller publishes them after the commit. Returns those tasks, or an empty list.
     */
    public List<BatchFlowTaskResultBo> addEvaluationObjects(DynamicObject[] assessObjects, DynamicObject activity) {
        List<DynamicObject> evalObjs = new ArrayList<>(assessObjects.length);
        for (DynamicObject assessObj : assessObjects) {
            DynamicObject evalObj = DynamicObject.of("epa_actevalobj");
            evalObj.set("activity", activity.getPkValue());
            evalObj.set("perffile", assessObj.getLong("perfile.id"));
            evalObj.set("perffilev", assessObj.getLong("perffilev.id") != 0L ? assessObj.getLong("perffilev.id") : assessObj.getLong("perfile.id"));
            evalObj.set("employee", assessObj.getLong("employee.id"));
            evalObj.set("assgroup", assessObj.getLong("assgroup.id"));
            if (assessObj.getLong("perfile.affiliateadminorg.id") != 0L) {
                evalObj.set("affiliateadminorg", assessObj.getLong("perfile.affiliateadminorg.id"));
            }
            evalObj.set("assessstaus", AssessStausEnum.JOINED.getStatus());
            evalObjs.add(evalObj);
        }
        new HRBaseServiceHelper("epa_actevalobj").save(evalObjs.toArray(new DynamicObject[0]));
        if (evalObjs.isEmpty() || !ActivityStatusEnum.EXECUTING.getValue().equals(activity.getString("activitystatus"))) {
            return Collections.emptyList();
        }
        BatchFlowTaskResultBo result = new BatchFlowTaskResultBo();
        result.setTaskType(INDICATOR_START);
        HRBaseServiceHelper taskHelper = new HRBaseServiceHelper("epa_batchflowtask");
        for (DynamicObject evalObj : evalObjs) {
            DynamicObject task = taskHelper.generateEmptyDynamicObject();
            task.set("actevalobj", evalObj.getPkValue());
            task.set("activity", activity.getPkValue());
            task.set("tasktype", INDICATOR_START);
            task.set("taskstatus", "0");
            taskHelper.save(new DynamicObject[]{task});
            result.getBatchTaskIdList().add((Long) task.getPkValue());
        }
        return Collections.singletonList(result);
    }
}
