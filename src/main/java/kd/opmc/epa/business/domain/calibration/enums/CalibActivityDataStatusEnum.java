/*
 * Maps each calibration activity state to its stored datastatus code.
 */
package kd.opmc.epa.business.domain.calibration.enums;

/** The status of a calibration activity (epa_calibactivity.datastatus). */
public enum CalibActivityDataStatusEnum {
    TO_BE_START("10"),
    IN_PROGRESS("20"),
    FINISHED("30");

    private final String value;

    CalibActivityDataStatusEnum(String value) {
        this.value = value;
    }

    /**
     * Returns the stored code, for example "20" for IN_PROGRESS.
     */
    public String getValue() {
        return this.value;
    }
}
