/*
 * Replacement of the performance base-settings application (workflow), not this project's code.
 */
package kd.opmc.pbs.common.utils;

import java.util.HashMap;
import java.util.Map;

/** The metadata of the entities: the items of their combo fields. */
public final class EntityMetaDataUtils {
    private static final Map<String, String> COMBO_ITEMS = new HashMap<>();

    static {
        COMBO_ITEMS.put("epa_calibactivity.datastatus.10", "待启动");
        COMBO_ITEMS.put("epa_calibactivity.datastatus.20", "进行中");
        COMBO_ITEMS.put("epa_calibactivity.datastatus.30", "已结束");
    }

    private EntityMetaDataUtils() {
    }

    /** The name of the combo item with this value; the value itself when the item is unknown. */
    public static String getEntityComboFieldItemName(String entity, String field, String value) {
        return COMBO_ITEMS.getOrDefault(entity + "." + field + "." + value, value);
    }
}
