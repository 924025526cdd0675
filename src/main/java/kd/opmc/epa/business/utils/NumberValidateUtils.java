package kd.opmc.epa.business.utils;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Checks that text fields which must hold numbers do.
 */
public final class NumberValidateUtils {
    private static final String NUMBER = "^-?([1-9]\\d*\\.\\d+|0\\.\\d*[1-9]\\d*|0\\.0+|[1-9]\\d*|0)$";
    private static final Map<String, String> DISPLAY_NAMES = new HashMap<>(8);

    static {
        DISPLAY_NAMES.put("qualitytarget", "目标值");
        DISPLAY_NAMES.put("qualitydare", "挑战值");
        DISPLAY_NAMES.put("qualitybase", "底线值");
        DISPLAY_NAMES.put("qualityres", "实际完成值");
    }

    private NumberValidateUtils() {
    }

    /**
     * The display names (the key when none is known) of the given fields that are filled in with
     * something other than a number, in key order; empty when all pass.
     */
    public static Set<String> opValidate(DynamicObject entity, Set<String> fieldKeys) {
        Set<String> invalid = new LinkedHashSet<>();
        for (String key : new TreeSet<>(fieldKeys)) {
            String value = entity.getString(key);
            if (!value.isEmpty() && !value.matches(NUMBER)) {
                invalid.add(DISPLAY_NAMES.getOrDefault(key, key));
            }
        }
        return invalid;
    }
}
