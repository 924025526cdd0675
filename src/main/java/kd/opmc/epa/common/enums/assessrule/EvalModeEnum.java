package kd.opmc.epa.common.enums.assessrule;

/**
 * The evaluation mode of an area configuration (evalmode): by evaluation option, or full input.
 */
public enum EvalModeEnum {
    /** 选项评估 */
    OPTION("1"),
    /** 完全录入 */
    FULL_IN("2");

    private final String value;

    EvalModeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
