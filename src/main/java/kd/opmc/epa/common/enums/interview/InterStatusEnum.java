package kd.opmc.epa.common.enums.interview;

/** The interview status of an interview object (interstatus) with its display text. */
public enum InterStatusEnum {
    JOINED("10", "待面谈"),
    INTERVIEWING("20", "面谈中"),
    INTERVIEWED("30", "已面谈"),
    CONFIRMED("50", "已确认");

    private final String code;
    private final String text;

    InterStatusEnum(String code, String text) {
        this.code = code;
        this.text = text;
    }

    /** The text of the code; an unknown code is shown as it is. */
    public static String getText(String code) {
        for (InterStatusEnum value : values()) {
            if (value.code.equals(code)) {
                return value.text;
            }
        }
        return code == null ? "" : code;
    }
}
