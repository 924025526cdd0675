package kd.opmc.epa.common.enums.activitymanage;

/**
 * How an indicator is scored (evalmode): INPUT, a score entered within the chosen score-interval option;
 * INTERVAL, the area config scores by options (the code of EvalModeEnum.OPTION).
 */
public enum EevalModeEnum {
    INPUT("10"),
    INTERVAL("1");

    private final String value;

    EevalModeEnum(String value) {
        this.value = value;
    }

    public String getCode() {
        return this.value;
    }
}
