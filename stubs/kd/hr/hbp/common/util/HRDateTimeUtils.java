/*
 * Stand-in of the host platform's HR date helper, not this project's code.
 */
package kd.hr.hbp.common.util;

import java.util.Calendar;
import java.util.Date;

public final class HRDateTimeUtils {
    private HRDateTimeUtils() {
    }

    public static int getYear(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.YEAR);
    }
}
