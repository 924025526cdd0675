package kd.opmc.epa.business.domain.perfcalibration.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Performance calibration of evaluation objects.
 */
public class PerfCalibrationDomainService {
    /** The status (datastatus) of a calibration group whose calibration process runs. */
    private static final String GROUP_RUNNING = "20";

    public static PerfCalibrationDomainService getInstance() {
        return new PerfCalibrationDomainService();
    }

    /**
     * By evaluation object, true when the object is in a calibration group (epa_calibgroupobj)
     * whose calibration runs; objects in none are left out.
     */
    public Map<Long, Boolean> queryCalibratingData(List<Long> evalObjIds) {
        Map<Long, Boolean> calibrating = new HashMap<>();
        for (DynamicObject groupObj : new HRBaseServiceHelper("epa_calibgroupobj").query("actevalobj,calibgroup",
                new QFilter[] {new QFilter("actevalobj", "in", evalObjIds)})) {
            boolean running = GROUP_RUNNING.equals(groupObj.getString("calibgroup.datastatus"));
            calibrating.merge(groupObj.getLong("actevalobj"), running, Boolean::logicalOr);
        }
        return calibrating;
    }
}
