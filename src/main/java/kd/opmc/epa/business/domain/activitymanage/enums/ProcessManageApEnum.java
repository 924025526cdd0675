package kd.opmc.epa.business.domain.activitymanage.enums;

/**
 * The process-management list pages: the assessment node each one shows (labId, the node id as
 * text) and its form id.
 */
public enum ProcessManageApEnum {
    TARGET_FORMULATING("1", "epa_targetformulating"),
    TARGET_FORMULATED("1", "epa_targetformulated"),
    EVALUATING("4", "epa_evaluating");

    private final String labId;
    private final String formId;

    ProcessManageApEnum(String labId, String formId) {
        this.labId = labId;
        this.formId = formId;
    }

    public String getLabId() {
        return this.labId;
    }

    public String getFormId() {
        return this.formId;
    }
}
