/*
 * Replacement of the performance base-settings application (workflow), not this project's code.
 */
package kd.opmc.pbs.business.domain.workflow.enums;

/** The status of a runtime role (rolestatus of epa_flowrurole). */
public enum FlowRuRoleStatusEnum {
    FINISHED("20"),
    EXPIRED("30");

    private final String code;

    FlowRuRoleStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return this.code;
    }
}
