package kd.opmc.epa.common.enums.activitymanage;

/** The score calculation way of an assessment form (scorecalcway): by weight or by adding scores. */
public enum AssFormatEnum {
    WEIGHTING("1"),
    ADD_NEWER("2");

    private final String code;

    AssFormatEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return this.code;
    }
}
