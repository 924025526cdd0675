package kd.opmc.epa.business.domain.activity.enums;

/**
 * The status of an assessment activity (activitystatus). The interview pages compare
 * TO_BE_EXECUTE with an interview object's "20" (interviewing) status.
 */
public enum ActivityStatusEnum {
    TO_BE_EXECUTE("20"),
    EXECUTING("30"),
    COMPLETED("40");

    private final String value;

    ActivityStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
