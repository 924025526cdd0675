package kd.opmc.epa.business.utils;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.opmc.epa.business.application.service.scheme.AssessGroupApplicationService;

/**
 * Helpers of the activity management pages: the activity, its groups, its joined files and the
 * period at the scheme's top cycle.
 */
public final class ActivityManageUtils {

    private ActivityManageUtils() {
    }

    /** The whole activity, or null for an empty, zero or unknown id. */
    public static DynamicObject getActivityDy(String activityId) {
        if (StringUtils.isEmpty(activityId) || "0".equals(activityId)) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(Long.valueOf(activityId), "epa_activity");
    }

    /**
     * The groups in the activity's object scope: those of its own group entries when it has no
     * execute scheme, else the enabled groups of the execute scheme's assessment scope.
     */
    public static Set<Long> getScopeGroupsByAct(DynamicObject activity) {
        DynamicObject executeScheme = activity.getDynamicObject("executescheme");
        if (executeScheme == null || executeScheme.getLong("id") == 0L) {
            return activity.getDynamicObjectCollection("assgroupentry").stream()
                    .map(entry -> entry.getLong("assgroup.id")).collect(Collectors.toSet());
        }
        DynamicObject[] groups = new AssessGroupApplicationService().queryListByScopeId(true, executeScheme.getLong("assessscope.id"));
        return Arrays.stream(groups).map(group -> group.getLong("id")).collect(Collectors.toSet());
    }

    /** The performance files of the activity's evaluation objects. */
    public static Set<Long> getJoinedObjIdsByAct(DynamicObject activity) {
        DynamicObject[] objs = BusinessDataServiceHelper.load("epa_actevalobj", "perffile",
                new QFilter[] {new QFilter("activity", "=", activity.getPkValue())});
        return Arrays.stream(objs).map(obj -> obj.getLong("perffile.id")).collect(Collectors.toSet());
    }

    /**
     * The activity's period as a cycle code of the scheme's top cycle type (first letter of the
     * starttimetag name): yyyy, yyyyHn, yyyyQn or yyyyMmm, taken at the period's first month. A
     * period of "2024M08" gives "2024H2" for a half-year scheme. Other periods or types stay as is.
     */
    public static String getTimeTag(DynamicObject scheme, String period) {
        String tag = scheme.getString("starttimetag.name");
        if (period == null || period.length() < 6 || tag.isEmpty()) {
            return period;
        }
        int number = Integer.parseInt(period.substring(5));
        char periodType = period.charAt(4);
        int month = periodType == 'H' ? (number - 1) * 6 + 1 : periodType == 'Q' ? (number - 1) * 3 + 1 : number;
        String year = period.substring(0, 4);
        switch (tag.charAt(0)) {
            case 'Y':
                return year;
            case 'H':
                return year + "H" + ((month - 1) / 6 + 1);
            case 'Q':
                return year + "Q" + ((month - 1) / 3 + 1);
            case 'M':
                return String.format("%sM%02d", year, month);
            default:
                return period;
        }
    }
}
