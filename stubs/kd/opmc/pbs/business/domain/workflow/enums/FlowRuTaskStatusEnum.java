/*
 * Replacement of the performance base-settings application (workflow), not this project's code.
 */
package kd.opmc.pbs.business.domain.workflow.enums;

/** The status of a runtime task (taskstatus of the *flowrutask entities). */
public enum FlowRuTaskStatusEnum {
    WAITING("10", "待处理"),
    PROCESSING("20", "处理中"),
    PROCESSED("30", "已处理"),
    BE_WAITTING("40", "等待中"),
    NOT_ACTIVE("50", "未激活"),
    PENDING("60", "已挂起"),
    REJECTED("70", "已驳回"),
    RETURNED("80", "已退回"),
    EXPIRED("90", "已失效");

    private final String code;
    private final String text;

    FlowRuTaskStatusEnum(String code, String text) {
        this.code = code;
        this.text = text;
    }

    public String getCode() {
        return this.code;
    }

    public String getText() {
        return this.text;
    }

    public static FlowRuTaskStatusEnum getFlowRuTaskStatusByCode(String code) {
        for (FlowRuTaskStatusEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
