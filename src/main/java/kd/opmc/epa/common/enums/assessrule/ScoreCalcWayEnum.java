package kd.opmc.epa.common.enums.assessrule;

/**
 * The score calculation way of an assessment form (scorecalcway).
 */
public enum ScoreCalcWayEnum {
    /** 目标权重 */
    WEIGHT("1"),
    /** 总分值 */
    SUM("2"),
    /** 本期指标平均权重 */
    AVG_WEIGHT("3");

    private final String value;

    ScoreCalcWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
