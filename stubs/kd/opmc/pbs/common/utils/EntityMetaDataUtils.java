/*
 * Replacement of the performance base-settings application (entity metadata), not this project's
 * code: the display names of combo items. Task statuses come from FlowRuTaskStatusEnum, other items
 * from comboitems.properties (<entity>.<field>.<value>=<name>).
 */
package kd.opmc.pbs.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;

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
        FlowRuTaskStatusEnum status = "taskstatus".equals(fieldKey) ? FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(value) : null;
        return status != null ? status.getText() : ITEMS.getProperty(entityName + "." + fieldKey + "." + value, value);
    }
}
