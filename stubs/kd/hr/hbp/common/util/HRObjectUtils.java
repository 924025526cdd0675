/*
 * Stand-in of the host platform's HR object helper, not this project's code.
 */
package kd.hr.hbp.common.util;

import kd.bos.dataentity.utils.ObjectUtils;

public final class HRObjectUtils {
    private HRObjectUtils() {
    }

    public static boolean isEmpty(Object value) {
        return ObjectUtils.isEmpty(value);
    }
}
