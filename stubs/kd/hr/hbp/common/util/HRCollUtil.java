/*
 * Stand-in of the host platform's HR collection helper, not this project's code.
 */
package kd.hr.hbp.common.util;

import java.util.Collection;

public final class HRCollUtil {
    private HRCollUtil() {
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
