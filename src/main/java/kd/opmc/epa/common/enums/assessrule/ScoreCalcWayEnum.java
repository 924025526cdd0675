package kd.opmc.epa.common.enums.assessrule;

/**
 * 评估表计分方式（scorecalcway）
 */
public enum ScoreCalcWayEnum {
    WEIGHT("1"),
    SUM("2"),
    AVG_WEIGHT("3");

    private final String value;

    ScoreCalcWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
