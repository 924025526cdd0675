package kd.opmc.epa.common.enums.activitymanage;

import java.util.Locale;

/** The score stages of an evaluation object; the code is the epa_actevalobj field of the stage. */
public enum AssessScoreAbbrEnum {
    SATCS, SATCL, SOAT, LEVELOAT, SOAC, LOAC, SOP, LOP, FSOP, FLOP, MSOAC, MLOAC, CSOP;

    public String getCode() {
        return this.name().toLowerCase(Locale.ROOT);
    }
}
