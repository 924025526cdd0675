/*
 * Evaluation mode codes; only system input is defined.
 */
package kd.opmc.epa.business.domain.activitymanage.enums;

/**
 * 指标评估方式（evalmode）
 */
public enum EvalModeEnum {
    SYS_INPUT("30");

    private final String code;

    EvalModeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return this.code;
    }

    /**
     * Gives the same code as getCode.
     */
    public String getValue() {
        return this.code;
    }
}
