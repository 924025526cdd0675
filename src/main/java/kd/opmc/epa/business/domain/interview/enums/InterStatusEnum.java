package kd.opmc.epa.business.domain.interview.enums;

/** The interview status of an interview object (interstatus). */
public enum InterStatusEnum {
    JOINED("10");

    private final String status;

    InterStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return this.status;
    }
}
