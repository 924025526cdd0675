/*
 * Replacement of the performance base-settings application (workflow), not this project's code.
 */
package kd.opmc.pbs.business.domain.workflow.enums;

/** The status of a runtime role (rolestatus of epa_flowrurole). */
public enum FlowRuRoleStatusEnum {
    PROCESSING("10", "处理中"),
    FINISHED("20", "已完成"),
    EXPIRED("30", "已失效"),
    RETURNED("40", "已退回");

    private final String code;
    private final String text;

    FlowRuRoleStatusEnum(String code, String text) {
        this.code = code;
        this.text = text;
    }

    public String getCode() {
        return this.code;
    }

    public String getText() {
        return this.text;
    }

    public static FlowRuRoleStatusEnum getFlowRuRoleStatusByCode(String code) {
        for (FlowRuRoleStatusEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
