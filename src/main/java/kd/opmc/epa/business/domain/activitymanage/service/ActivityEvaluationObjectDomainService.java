package kd.opmc.epa.business.domain.activitymanage.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.pbs.business.domain.flowscan.entity.BatchFlowTaskResultBo;

/**
 * Evaluation objects (epa_actevalobj) of assessment activities.
 */
public class ActivityEvaluationObjectDomainService {

    /**
     * Makes one evaluation object of the activity per assessment object (saved or not): its
     * performance file version, employee, group and the file's organisation. The objects join not
     * started (JOINED); their processes start with the start operations, so no batch flow task is
     * created here and the list of tasks to publish is empty.
     */
    public List<BatchFlowTaskResultBo> addEvaluationObjects(DynamicObject[] assessObjects, DynamicObject activity) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("epa_actevalobj");
        List<DynamicObject> evalObjs = new ArrayList<>(assessObjects.length);
        for (DynamicObject assessObject : assessObjects) {
            DynamicObject perffile = assessObject.getDynamicObject("perfile");
            DynamicObject evalObj = helper.generateEmptyDynamicObject();
            evalObj.set("activity", activity.getPkValue());
            evalObj.set("perffile", perffile);
            long perffilev = assessObject.getLong("perffilev");
            evalObj.set("perffilev", perffilev != 0L ? perffilev : perffile.getPkValue());
            evalObj.set("employee", assessObject.getLong("employee"));
            if (assessObject.getLong("assgroup") != 0L) {
                evalObj.set("assgroup", assessObject.getLong("assgroup"));
            }
            evalObj.set("affiliateadminorg", perffile.getLong("affiliateadminorg"));
            evalObj.set("assessperiod", activity.getString("period"));
            evalObj.set("assessstaus", AssessStausEnum.JOINED.getStatus());
            evalObjs.add(evalObj);
        }
        helper.save(evalObjs.toArray(new DynamicObject[0]));
        return new ArrayList<>();
    }
}
