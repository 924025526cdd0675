/*
 * Stand-in of the host platform's HR array helper, not this project's code.
 */
package kd.hr.hbp.common.util;

public final class HRArrayUtils {
    private HRArrayUtils() {
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }
}
