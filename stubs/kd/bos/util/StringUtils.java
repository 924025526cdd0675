/*
 * Stand-in of the host platform's second string helper, not this project's code.
 */
package kd.bos.util;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
