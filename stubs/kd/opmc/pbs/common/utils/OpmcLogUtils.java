/*
 * Replacement of another application of the suite, not this project's code: its log helper.
 */
package kd.opmc.pbs.common.utils;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class OpmcLogUtils {
    private static final Log LOG = LogFactory.getLog(OpmcLogUtils.class);

    private OpmcLogUtils() {
    }

    public static void info(String where, String message) {
        LOG.info("{}: {}", where, message);
    }
}
