package kd.opmc.epa.business.domain.activitymanage.enums;

/**
 * The assessment progress of an evaluation object (assessstaus): joined but not started, in hand,
 * completed, or exited.
 */
public enum AssessStausEnum {
    JOINED("10"),
    HAVE_IN_HAND("20"),
    COMPLETED("30"),
    Exited("40");

    private final String status;

    AssessStausEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return this.status;
    }
}
