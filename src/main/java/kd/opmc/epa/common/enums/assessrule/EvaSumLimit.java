package kd.opmc.epa.common.enums.assessrule;

/**
 * The whole-form evaluation limit of an assessment form (evasumlimit).
 */
public enum EvaSumLimit {
    /** 权重限制最高比例 */
    WEIGHT_RATIO_LIMIT("3");

    private final String value;

    EvaSumLimit(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
