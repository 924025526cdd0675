package kd.opmc.epa.common.enums.assessrule;

/**
 * How the adjustment bounds of an indicator are set; CUSTOM asks for an upper and a lower bound within the scoring system.
 */
public enum AdjustTypeEnum {
    CUSTOM("20");

    private final String value;

    AdjustTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
