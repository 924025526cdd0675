/*
 * Replacement of the performance base-settings application (common utilities), not this project's
 * code.
 */
package kd.opmc.pbs.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/** Entity metadata: the combo item names, read from comboitems.properties (entity.field.value=name). */
public final class EntityMetaDataUtils {
    private static final Properties ITEMS = new Properties();

    static {
        try (InputStream in = EntityMetaDataUtils.class.getResourceAsStream("/comboitems.properties")) {
            if (in != null) {
                ITEMS.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private EntityMetaDataUtils() {
    }

    /** The display name of the combo item, or the value itself when the item is not known. */
    public static String getEntityComboFieldItemName(String entityName, String fieldKey, String value) {
        return ITEMS.getProperty(entityName + "." + fieldKey + "." + value, value);
    }
}
