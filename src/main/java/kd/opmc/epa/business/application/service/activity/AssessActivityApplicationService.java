package kd.opmc.epa.business.application.service.activity;

import java.util.Arrays;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.activity.enums.ActivityStatusEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.common.enums.evaluat.ResSyncStatusEnum;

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

    /**
     * 归档考核对象的绩效结果：每个对象写入一条绩效结果并标记为已归档；
     * 活动下的对象全部完成并归档后，考核活动置为已完成
     */
    public void fileActivity(DynamicObject[] evalObjs, Long activityId) {
        HRBaseServiceHelper resultHelper = new HRBaseServiceHelper("epa_perfresult");
        for (DynamicObject evalObj : evalObjs) {
            DynamicObject result = resultHelper.generateEmptyDynamicObject();
            result.set("number", evalObj.getString("perffilev.number"));
            result.set("activity", evalObj.getLong("activity.id"));
            result.set("scheme", evalObj.getLong("activity.scheme.id"));
            result.set("employee", evalObj.getLong("employee.id"));
            result.set("perffile", evalObj.getLong("perffile.id"));
            result.set("score", evalObj.getBigDecimal("fsop"));
            result.set("assessleveltext", evalObj.getString("flop"));
            resultHelper.save(new DynamicObject[]{result});
            evalObj.set("ressyncstatus", ResSyncStatusEnum.ARCHIVED.getCode());
        }
        new HRBaseServiceHelper("epa_actevalobj").save(evalObjs);
        if (activityId == null || activityId == 0L) {
            return;
        }
        DynamicObject[] actObjs = new HRBaseServiceHelper("epa_actevalobj").query("assessstaus,ressyncstatus",
                new QFilter[]{new QFilter("activity", "=", activityId)});
        boolean allFiled = Arrays.stream(actObjs)
                .filter(obj -> !AssessStausEnum.Exited.getStatus().equals(obj.getString("assessstaus")))
                .allMatch(obj -> AssessStausEnum.COMPLETED.getStatus().equals(obj.getString("assessstaus"))
                        && ResSyncStatusEnum.ARCHIVED.getCode().equals(obj.getString("ressyncstatus")));
        HRBaseServiceHelper activityHelper = new HRBaseServiceHelper("epa_activity");
        DynamicObject activity = activityHelper.queryOne(activityId);
        if (allFiled && activity != null) {
            activity.set("activitystatus", ActivityStatusEnum.COMPLETED.getValue());
            activityHelper.save(new DynamicObject[]{activity});
        }
    }

    /** The scheme's assessment groups (epa_assessgroup) of the assessment scope, in stored order. */
    public DynamicObject[] queryAssessGroupArr(long schemeId, long assessScopeId) {
        return DataStore.get().query("epa_assessgroup", new QFilter[]{new QFilter("scheme", "=", schemeId),
                new QFilter("objectscope", "=", assessScopeId)});
    }
}
