/*
 * Stand-in of the host platform's HR map helper, not this project's code.
 */
package kd.hr.hbp.common.util;

import java.util.Map;

public final class HRMapUtils {
    private HRMapUtils() {
    }

    public static boolean isNotEmpty(Map<?, ?> map) {
        return map != null && !map.isEmpty();
    }
}
