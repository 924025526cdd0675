package kd.opmc.epa.common.enums.assessrule;

/**
 * How a form's area score is calculated (scorecalcway): by weight, by summing scores, or by weight spread evenly.
 */
public enum ScoreCalcWayEnum {
    WEIGHT("10"),
    SUM("20"),
    AVG_WEIGHT("30");

    private final String value;

    ScoreCalcWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
