package kd.opmc.epa.common.enums.assessrule;

/**
 * Which limit the weights of an evaluation form's indicators must keep (evasumlimit).
 */
public enum EvaSumLimit {
    WEIGHT_RATIO_LIMIT("30");

    private final String value;

    EvaSumLimit(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
