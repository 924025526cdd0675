package kd.opmc.epa.business.application.service.dynpermission.presetpermission;

/**
 * Keys of the preset permission maps.
 */
public final class MapKeyUtils {

    private MapKeyUtils() {
    }

    /** The key of an area on an activity node: the four ids joined with "_". */
    public static String getAreaCombineKey(Long activityNodeId, long roleId, long areaRegId, long fieldId) {
        return activityNodeId + "_" + roleId + "_" + areaRegId + "_" + fieldId;
    }
}
