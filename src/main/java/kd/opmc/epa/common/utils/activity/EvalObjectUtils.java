package kd.opmc.epa.common.utils.activity;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Cycle helpers of evaluation objects.
 */
public final class EvalObjectUtils {

    private EvalObjectUtils() {
    }

    /**
     * For a month scheme, the month cycle codes of the period's year an assessment object may start
     * on (leftTag: up to the period's last month) and end on (rightTag: from its first month). For
     * "2024Q2": starts 2024M01..2024M06, ends 2024M04..2024M12. A year period covers all months.
     */
    public static void getSchemeMonthPeriodStr(DynamicObject scheme, String period, Set<String> leftTag, Set<String> rightTag) {
        if (period == null || period.length() < 4) {
            return;
        }
        String year = period.substring(0, 4);
        int first = 1;
        int last = 12;
        if (period.length() > 5) {
            int number = Integer.parseInt(period.substring(5));
            char type = period.charAt(4);
            int months = type == 'H' ? 6 : type == 'Q' ? 3 : 1;
            first = (number - 1) * months + 1;
            last = first + months - 1;
        }
        for (int month = 1; month <= 12; month++) {
            String code = String.format("%sM%02d", year, month);
            if (month <= last) {
                leftTag.add(code);
            }
            if (month >= first) {
                rightTag.add(code);
            }
        }
    }
}
