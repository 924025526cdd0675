package kd.opmc.epa.common.enums.assessrule;

/**
 * How an area config's indicators are scored (evalmode): entered in full, or picked from a score-interval option.
 */
public enum EvalModeEnum {
    FULL_IN("10"),
    OPTION("20");

    private final String value;

    EvalModeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
