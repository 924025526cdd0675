/*
 * Replacement of the performance base-settings application, not this project's code: reads the
 * display names of combo items.
 */
package kd.opmc.pbs.common.utils;

import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;

public final class EntityMetaDataUtils {
    private EntityMetaDataUtils() {
    }

    /** The display name of the combo item; the task entities' taskstatus has the task status texts, others show the value. */
    public static String getEntityComboFieldItemName(String entity, String field, String value) {
        FlowRuTaskStatusEnum status = "taskstatus".equals(field) ? FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(value) : null;
        return status == null ? value : status.getText();
    }
}
