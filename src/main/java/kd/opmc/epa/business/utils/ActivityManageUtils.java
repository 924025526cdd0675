package kd.opmc.epa.business.utils;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.scheme.AssessGroupApplicationService;

/**
 * Activity helpers shared by the pages and validators that add objects to an assessment activity.
 * A period is written as its year, then the cycle letter and number of the cycle: "2024M03" (month),
 * "2024Q1" (quarter), "2024H1" (half year), "2024" (year); a scheme's cycle level is the first letter
 * of its starttimetag name.
 */
public final class ActivityManageUtils {
    private ActivityManageUtils() {
    }

    /** The activity with that id; null for an empty, zero or unknown id. */
    public static DynamicObject getActivityDy(String activityId) {
        if (!HRStringUtils.isNumeric(activityId) || Long.parseLong(activityId) == 0L) {
            return null;
        }
        return new HRBaseServiceHelper("epa_activity").queryOne(Long.parseLong(activityId));
    }

    /** The performance files of the activity's evaluation objects. */
    public static Set<Long> getJoinedObjIdsByAct(DynamicObject activity) {
        DynamicObject[] evalObjs = new HRBaseServiceHelper("epa_actevalobj")
                .query("perffile", new QFilter[]{new QFilter("activity", "=", activity.getPkValue())});
        return Arrays.stream(evalObjs).map(obj -> obj.getLong("perffile.id")).collect(Collectors.toSet());
    }

    /** The groups of the activity: its own group entry, or with an execute scheme the enabled groups of its object scope. */
    public static Set<Long> getScopeGroupsByAct(DynamicObject activity) {
        long scopeId = activity.getLong("executescheme") == 0L ? 0L : activity.getLong("executescheme.assessscope.id");
        if (scopeId == 0L) {
            return activity.getDynamicObjectCollection("assgroupentry").stream()
                    .map(entry -> entry.getLong("assgroup.id")).collect(Collectors.toSet());
        }
        DynamicObject[] groups = new HRBaseServiceHelper("epa_assessgroup").query("id",
                new QFilter[]{new QFilter("objectscope", "=", scopeId).and(new QFilter("enable", "=", "1"))});
        return Arrays.stream(groups).map(group -> group.getLong("id")).collect(Collectors.toSet());
    }

    /** The activity period as the cycle of the scheme's level that holds its first month. */
    public static String getTimeTag(DynamicObject scheme, String period) {
        String year = period.substring(0, 4);
        int month = firstMonth(period);
        switch (scheme.getString("starttimetag.name").charAt(0)) {
            case 'M':
                return monthTag(year, month);
            case 'Q':
                return year + "Q" + ((month - 1) / 3 + 1);
            case 'H':
                return year + "H" + ((month - 1) / 6 + 1);
            default:
                return year;
        }
    }

    /** The first month (1 to 12) of a period. */
    private static int firstMonth(String period) {
        int number = period.length() > 5 ? Integer.parseInt(period.substring(5)) : 1;
        char cycle = period.length() > 5 ? period.charAt(4) : 'Y';
        return cycle == 'M' ? number : cycle == 'Q' ? (number - 1) * 3 + 1 : cycle == 'H' ? (number - 1) * 6 + 1 : 1;
    }

    private static String monthTag(String year, int month) {
        return year + (month < 10 ? "M0" : "M") + month;
    }

    public static String recordNotExistValidateMessage(DynamicObject assessObj) {
        return ResManager.loadKDString("{0}（{1}）：当前列表未找到该数据，或已加入考核活动。", "ActivityManageUtils_2", "opmc-epa-business",
                assessObj.getString("employee.name"), assessObj.getString("employee.empnumber"));
    }

    public static String recordPartInValidateMessage(DynamicObject assessObj, DynamicObject activity) {
        return ResManager.loadKDString("{0}（{1}）：已在考核活动“{2}”参与考核。", "ActivityManageUtils_3", "opmc-epa-business",
                assessObj.getString("employee.name"), assessObj.getString("employee.empnumber"), activity.getString("name"));
    }

    public static String recordPerfileStopMessage(DynamicObject assessObj) {
        return ResManager.loadKDString("{0}（{1}）：绩效档案已“停止使用”。", "ActivityManageUtils_4", "opmc-epa-business",
                assessObj.getString("employee.name"), assessObj.getString("employee.empnumber"));
    }
}
