package kd.opmc.epa.business.domain.interview.enums;

/** The status of an interview activity (activitystatus), with the codes of ActivityStatusEnum. */
public enum InterActStatusEnum {
    COMPLETED("40", "已完成");

    private final String code;
    private final String text;

    InterActStatusEnum(String code, String text) {
        this.code = code;
        this.text = text;
    }

    public String getCode() {
        return this.code;
    }

    public String getText() {
        return this.text;
    }
}
