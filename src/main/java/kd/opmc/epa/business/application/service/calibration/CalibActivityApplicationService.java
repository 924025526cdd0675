/*
 * Moves calibration activities through their data statuses and removes what depends on them.
 * Starting and finishing re-read each activity through one shared helper for epa_calibactivity and
 * save it singly; finishing and the delete check return messages keyed by activity id rather than
 * throwing. Deleting runs in a fixed order: groups are found by activity, their objects and then
 * the groups are removed, the evaluation objects behind the activity objects leave calibration,
 * and only then are the activity objects and calibration records deleted.
 */
package kd.opmc.epa.business.application.service.calibration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.calibration.entityservice.CalibRecordEntityService;
import kd.opmc.epa.business.domain.calibration.enums.CalibActivityDataStatusEnum;

/**
 * The calibration activities (epa_calibactivity), with their groups (epa_calibgroup), the groups'
 * objects (epa_calibgroupobj), the activity's objects (epa_calibactobj) and calibration records.
 */
public class CalibActivityApplicationService {
    private static final HRBaseServiceHelper ACTIVITY = new HRBaseServiceHelper("epa_calibactivity");

    /** Puts a to-be-started activity in progress. */
    public void activateCalibActivity(long calibActivityId) {
        // Wraps the single id in a list so it goes through the same status check as a batch start.
        List<Object> ids = new ArrayList<>();
        ids.add(calibActivityId);
        this.startCalibActivity(ids);
    }

    /** Puts the to-be-started activities among these in progress. */
    public void startCalibActivity(List<Object> pkValues) {
        for (Object pk : pkValues) {
            DynamicObject activity = ACTIVITY.queryOne(pk);
            // Ids with no stored activity, or whose stored status is not to-be-started, are
            // skipped without any message.
            if (activity != null && CalibActivityDataStatusEnum.TO_BE_START.getValue().equals(activity.getString("datastatus"))) {
                activity.set("datastatus", CalibActivityDataStatusEnum.IN_PROGRESS.getValue());
                ACTIVITY.save(new DynamicObject[]{activity});
            }
        }
    }

    /** Finishes the activities in progress that have no group in calibration; the message of each other one by its id. */
    public Map<Object, String> finishCalibActivity(List<DynamicObject> activities) {
        Map<Object, String> messages = new HashMap<>();
        for (DynamicObject activity : activities) {
            // The status is checked on the stored copy, so the decision follows the saved status
            // rather than the passed object.
            DynamicObject stored = ACTIVITY.queryOne(activity.getPkValue());
            String name = activity.getString("name");
            if (stored == null || !CalibActivityDataStatusEnum.IN_PROGRESS.getValue().equals(stored.getString("datastatus"))) {
                messages.put(activity.getPkValue(), ResManager.loadKDString("{0}：只有进行中的校准活动可以结束。",
                        "CalibActivityApplicationService_0", "opmc-epa-business", name));
                continue;
            }
            // The first group with datastatus "20" gives the message and ends the group scan;
            // later groups are not looked at.
            for (DynamicObject group : groupsOf(activity.getPkValue())) {
                if ("20".equals(group.getString("datastatus"))) {
                    messages.put(activity.getPkValue(), ResManager.loadKDString("{0}：校准组“{1}”正在校准中，校准活动不能结束。",
                            "CalibActivityApplicationService_1", "opmc-epa-business", name, group.getString("number")));
                    break;
                }
            }
            // Finishing happens only when neither check left a message for this id.
            if (!messages.containsKey(activity.getPkValue())) {
                stored.set("datastatus", CalibActivityDataStatusEnum.FINISHED.getValue());
                ACTIVITY.save(new DynamicObject[]{stored});
                // The passed object is updated as well, so the caller's copy shows the finished
                // status without re-reading.
                activity.set("datastatus", CalibActivityDataStatusEnum.FINISHED.getValue());
            }
        }
        return messages;
    }

    /**
     * checkOnly: the message of each activity that may not be deleted (only to-be-started ones
     * may). Else deletes what depends on the activities: groups, group objects, activity objects
     * (their evaluation objects leave the calibration) and calibration records.
     */
    public Map<Object, String> deleteCalibActivity(List<DynamicObject> activities, boolean checkOnly) {
        Map<Object, String> messages = new HashMap<>();
        List<Object> ids = new ArrayList<>();
        for (DynamicObject activity : activities) {
            // Only check mode looks at the status. Without it, the dependents of every passed
            // activity are deleted whatever its status.
            if (checkOnly && !CalibActivityDataStatusEnum.TO_BE_START.getValue().equals(activity.getString("datastatus"))) {
                messages.put(activity.getPkValue(), ResManager.loadKDString("{0}：只有待启动的校准活动可以删除。",
                        "CalibActivityApplicationService_2", "opmc-epa-business", activity.getString("name")));
            }
            ids.add(activity.getPkValue());
        }
        // Check mode never deletes anything, and an empty input returns before any query.
        if (checkOnly || ids.isEmpty()) {
            return messages;
        }
        // Group ids are collected first because group objects are matched by group, not by
        // activity, and must go before their groups.
        List<Object> groupIds = new ArrayList<>();
        for (DynamicObject group : new HRBaseServiceHelper("epa_calibgroup").query("id", new QFilter[]{new QFilter("calibactivity", "in", ids)})) {
            groupIds.add(group.getPkValue());
        }
        new HRBaseServiceHelper("epa_calibgroupobj").deleteByFilter(new QFilter[]{new QFilter("calibgroup", "in", groupIds)});
        new HRBaseServiceHelper("epa_calibgroup").delete(groupIds.toArray());
        HRBaseServiceHelper actObjs = new HRBaseServiceHelper("epa_calibactobj");
        HRBaseServiceHelper evalObjs = new HRBaseServiceHelper("epa_actevalobj");
        QFilter[] byActivity = {new QFilter("calibactivity", "in", ids)};
        // Each evaluation object is read and saved on its own with incalib false. This must run
        // before the activity objects are deleted, since they are its only link here.
        for (DynamicObject actObj : actObjs.query("actevalobj", byActivity)) {
            DynamicObject evalObj = evalObjs.queryOne(actObj.getLong("actevalobj.id"));
            if (evalObj != null) {
                evalObj.set("incalib", false);
                evalObjs.save(new DynamicObject[]{evalObj});
            }
        }
        actObjs.deleteByFilter(byActivity);
        new CalibRecordEntityService().deleteByFilter(byActivity);
        return messages;
    }

    /**
     * Only status and number are loaded, the fields the finish check and its message use.
     */
    private static DynamicObject[] groupsOf(Object activityId) {
        return new HRBaseServiceHelper("epa_calibgroup").query("datastatus,number", new QFilter[]{new QFilter("calibactivity", "=", activityId)});
    }
}
