package kd.opmc.epa.common.enums.calibration;

/** How a calibration group calibrates (epa_calibgroup.calibway): by score or by level. */
public enum CalibWayEnum {
    BY_SCORE("1"),
    BY_LEVEL("2");

    private final String value;

    CalibWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
