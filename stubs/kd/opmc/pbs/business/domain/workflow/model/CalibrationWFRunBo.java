/*
 * Replacement of the performance base-settings application (workflow), not this project's code.
 */
package kd.opmc.pbs.business.domain.workflow.model;

import java.util.ArrayList;
import java.util.List;

/** The handler changes of one calibration workflow. */
public class CalibrationWFRunBo {
    private List<CalibrationRuNodeBo> calibrationRuNodeBoList = new ArrayList<>();

    public List<CalibrationRuNodeBo> getCalibrationRuNodeBoList() {
        return this.calibrationRuNodeBoList;
    }

    public void setCalibrationRuNodeBoList(List<CalibrationRuNodeBo> calibrationRuNodeBoList) {
        this.calibrationRuNodeBoList = calibrationRuNodeBoList;
    }
}
