/*
 * Stand-in of the host platform's HR string helper, not this project's code.
 */
package kd.hr.hbp.common.util;

public final class HRStringUtils {
    private HRStringUtils() {
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    public static boolean isNumeric(String text) {
        return !isEmpty(text) && text.chars().allMatch(Character::isDigit);
    }
}
