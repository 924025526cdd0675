/*
 * Replacement of the performance base-settings application (metadata helpers), not this
 * project's code.
 */
package kd.opmc.pbs.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;

public final class EntityMetaDataUtils {
    private EntityMetaDataUtils() {
    }

    /** The display name of a combo item: task statuses by their enum, other values as they are. */
    public static String getEntityComboFieldItemName(String entityName, String fieldKey, String value) {
        FlowRuTaskStatusEnum status = "taskstatus".equals(fieldKey) ? FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(value) : null;
        return status == null ? value : status.getText();
    }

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
}
