package kd.opmc.epa.common.utils.activity;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Cycle helpers for the evaluation objects of an activity. A period is written as its year, then
 * the cycle letter and number: "2024M03" (month), "2024Q1", "2024H1", "2024" (year).
 */
public final class EvalObjectUtils {
    private EvalObjectUtils() {
    }

    /**
     * For a month scheme: the months of the period's year an object may start on (up to the period's
     * last month) go to leftTag, those it may end on (from the period's first month) to rightTag.
     */
    public static void getSchemeMonthPeriodStr(DynamicObject scheme, String period, Set<String> leftTag, Set<String> rightTag) {
        String year = period.substring(0, 4);
        int number = period.length() > 5 ? Integer.parseInt(period.substring(5)) : 1;
        char cycle = period.length() > 5 ? period.charAt(4) : 'Y';
        int span = cycle == 'M' ? 1 : cycle == 'Q' ? 3 : cycle == 'H' ? 6 : 12;
        int first = cycle == 'Y' ? 1 : (number - 1) * span + 1;
        int last = first + span - 1;
        for (int month = 1; month <= 12; month++) {
            String tag = year + (month < 10 ? "M0" : "M") + month;
            if (month <= last) {
                leftTag.add(tag);
            }
            if (month >= first) {
                rightTag.add(tag);
            }
        }
    }
}
