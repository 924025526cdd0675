/*
 * Reads and writes assessment activities and the rows linked to them: assessment groups, forms,
 * score systems, plus-minus configs and performance results. The form and score-system lookups
 * chain through queryOne. The ...ActId variants replace a missing row with an empty object, so
 * their callers never get null. fileActivity writes one performance result per evaluation object
 * and marks the objects archived. It then completes the activity once its remaining objects are
 * all completed and archived.
 */
package kd.opmc.epa.business.application.service.activity;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activity.enums.ActivityStatusEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.assessrule.entityservice.PlusMinusConfigEntityService;
import kd.opmc.epa.common.enums.evaluat.ResSyncStatusEnum;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.ScoreSystemEntityService;

/**
 * Application service of the assessment activities.
 */
public class AssessActivityApplicationService {
    /** The epa_activity row, or null. */
    public DynamicObject queryOne(long activityId) {
        return new HRBaseServiceHelper("epa_activity").queryOne(activityId);
    }

    public void saveActivity(DynamicObject[] activities) {
        new AssessActivityEntityService().save(activities);
    }

    /** Ids of the enabled assessment groups of an object scope, in id order. */
    public List<Long> queryAssessGroupId(long assessScopeId) {
        DynamicObject[] groups = new HRBaseServiceHelper("epa_assessgroup").query("id",
                new QFilter[] {new QFilter("objectscope", "=", assessScopeId), new QFilter("enable", "=", "1")});
        // The ids are sorted after the query, so their order does not depend on how the rows come
        // back.
        return Arrays.stream(groups).map(group -> group.getLong("id")).sorted(Comparator.naturalOrder())
                .collect(Collectors.toList());
    }

    /** Whether another activity of the execute scheme has the same assessment year. */
    public boolean isExistActivityByExecuteSchemeId(long executeSchemeId, Date year, long activityId) {
        // The activity itself is excluded, so editing an activity never matches its own year.
        DynamicObject[] activities = new AssessActivityEntityService().query("id,year",
                new QFilter[] {new QFilter("executescheme", "=", executeSchemeId), new QFilter("id", "!=", activityId)});
        // Only calendar years are compared: 2023-01-05 and 2023-12-31 both give 2023. A null year
        // gives null, which matches other activities that also have no year.
        Integer yearValue = yearOf(year);
        return Arrays.stream(activities).anyMatch(activity -> Objects.equals(yearValue, yearOf(activity.getDate("year"))));
    }

    private static Integer yearOf(Date date) {
        if (date == null) {
            return null;
        }
        // Calendar.getInstance uses the JVM's default time zone and locale to split the date.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.YEAR);
    }

    /** The activity's assessment form, or null when it has none. */
    public DynamicObject queryAssessFormByActivityId(long activityId) {
        DynamicObject activity = this.queryOne(activityId);
        return activity == null ? null : activity.getDynamicObject("assessform");
    }

    /** The activity's assessment form; an empty form when it has none. */
    public DynamicObject queryAssessFormByActId(long activityId) {
        DynamicObject form = this.queryAssessFormByActivityId(activityId);
        // The fallback is a new, empty epa_assessform object, so callers of this method never
        // receive null.
        return form == null ? DynamicObject.of("epa_assessform") : form;
    }

    /** The score system of the activity's form; an empty one when there is none. */
    public DynamicObject queryScoreSystemByActId(long activityId) {
        DynamicObject scoreSystem = this.queryAssessFormByActId(activityId).getDynamicObject("scoresystem");
        return scoreSystem == null ? DynamicObject.of("pbs_scoresystem") : scoreSystem;
    }

    /** The plus-minus area config with this id, or null. */
    public DynamicObject queryPlusMinusConfigByPk(long confId) {
        return new PlusMinusConfigEntityService().queryOne(confId);
    }

    /** The scoring system with this id (maxscore, minscore), or null. */
    public DynamicObject queryScoreSystemById(long scoreSystemId) {
        return new ScoreSystemEntityService().queryOne(scoreSystemId);
    }

    /** The scheme's assessment groups of the given object scope, in stored order; empty for scheme or scope 0. */
    public DynamicObject[] queryAssessGroupArr(long schemeId, long assessScopeId) {
        // An id of 0 counts as not set, and no query is made.
        if (schemeId == 0L || assessScopeId == 0L) {
            return new DynamicObject[0];
        }
        // The second filter goes through objectscope.scheme, so only groups whose scope belongs to
        // the scheme are loaded.
        return BusinessDataServiceHelper.load("epa_assessgroup", "id,isdefault,objectscope",
                new QFilter[] {new QFilter("objectscope", "=", assessScopeId), new QFilter("objectscope.scheme", "=", schemeId)});
    }

    /**
     * 归档考核对象的绩效结果：每个对象写入一条绩效结果并标记为已归档；
     * 活动下的对象全部完成并归档后，考核活动置为已完成
     */
    public void fileActivity(DynamicObject[] evalObjs, Long activityId) {
        HRBaseServiceHelper resultHelper = new HRBaseServiceHelper("epa_perfresult");
        for (DynamicObject evalObj : evalObjs) {
            // Each result row is saved on its own, one save per object, before the objects
            // themselves are saved.
            DynamicObject result = resultHelper.generateEmptyDynamicObject();
            // Score and level come from the object's fsop and flop fields; the other values are
            // read through its references.
            result.set("number", evalObj.getString("perffilev.number"));
            result.set("activity", evalObj.getLong("activity.id"));
            result.set("scheme", evalObj.getLong("activity.scheme.id"));
            result.set("employee", evalObj.getLong("employee.id"));
            result.set("perffile", evalObj.getLong("perffile.id"));
            result.set("score", evalObj.getBigDecimal("fsop"));
            result.set("assessleveltext", evalObj.getString("flop"));
            resultHelper.save(new DynamicObject[]{result});
            // The archived status is only set in memory here; the single save after the loop
            // stores it.
            evalObj.set("ressyncstatus", ResSyncStatusEnum.ARCHIVED.getCode());
        }
        new HRBaseServiceHelper("epa_actevalobj").save(evalObjs);
        // With a null or 0 activity id, the method ends after archiving.
        if (activityId == null || activityId == 0L) {
            return;
        }
        // The objects are re-read from the store, so the ones just saved are counted with their
        // archived status.
        DynamicObject[] actObjs = new HRBaseServiceHelper("epa_actevalobj").query("assessstaus,ressyncstatus",
                new QFilter[]{new QFilter("activity", "=", activityId)});
        // Exited objects are ignored. If every remaining object is completed and archived, or none
        // remains, allMatch is true and the activity completes.
        boolean allFiled = Arrays.stream(actObjs)
                .filter(obj -> !AssessStausEnum.Exited.getStatus().equals(obj.getString("assessstaus")))
                .allMatch(obj -> AssessStausEnum.COMPLETED.getStatus().equals(obj.getString("assessstaus"))
                        && ResSyncStatusEnum.ARCHIVED.getCode().equals(obj.getString("ressyncstatus")));
        HRBaseServiceHelper activityHelper = new HRBaseServiceHelper("epa_activity");
        DynamicObject activity = activityHelper.queryOne(activityId);
        // A missing activity row leaves nothing to update.
        if (allFiled && activity != null) {
            activity.set("activitystatus", ActivityStatusEnum.COMPLETED.getValue());
            activityHelper.save(new DynamicObject[]{activity});
        }
    }
}
