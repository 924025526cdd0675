package kd.opmc.epa.business.domain.permission.utils;

import java.util.HashSet;
import java.util.Set;

/**
 * The preset permissions of a content area on an activity node, by the combined key of
 * MapKeyUtils.getAreaCombineKey (node_x_areaRegister_y). Every area is shown to all roles of the
 * node; the areas whose values are calculated (the summary area) cannot be modified.
 */
public class PermissionAreaMap {

    /** Area registers whose values are calculated, not entered. */
    private static final Set<Long> READ_ONLY_AREAS = new HashSet<>();

    /** Display or modify setting: every role of the node. */
    private static final String ALL_ROLES = "1";

    /** Display or modify setting: no role. */
    private static final String NO_ROLE = "0";

    static {
        // 汇总信息区
        READ_ONLY_AREAS.add(1960097310314606592L);
    }

    public static Boolean getAreaUpdate(String key) {
        return !READ_ONLY_AREAS.contains(areaRegId(key));
    }

    public static Boolean getAreaDisplay(String key) {
        return Boolean.TRUE;
    }

    public static String getAreaDisplayMapValue(String key) {
        return ALL_ROLES;
    }

    public static String getAreaUpdateMapValue(String key) {
        return getAreaUpdate(key) ? ALL_ROLES : NO_ROLE;
    }

    private static Long areaRegId(String key) {
        return Long.valueOf(key.split("_")[2]);
    }
}
