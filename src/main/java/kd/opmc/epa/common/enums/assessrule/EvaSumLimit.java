package kd.opmc.epa.common.enums.assessrule;

/** The limit on an assessment form's summary (evasumlimit). */
public enum EvaSumLimit {
    WEIGHT_RATIO_LIMIT("3"),
    SUM_LIMIT("1"),
    APPOINT_SUM_LIMIT("2");

    private final String value;

    EvaSumLimit(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
