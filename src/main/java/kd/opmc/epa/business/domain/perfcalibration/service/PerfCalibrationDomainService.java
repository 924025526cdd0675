package kd.opmc.epa.business.domain.perfcalibration.service;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.utils.EvalObjUtils;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;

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

    /** An unsaved activity record: the object was calibrated on the calibration node. */
    public DynamicObject addActivityRecord(Integer nodeIndex, DynamicObject evalObj, Date date, long userId) {
        DynamicObject record = EvalObjUtils.addActivityRecord(nodeIndex, evalObj, date, userId);
        record.set("assessnode", AssessNodeStatusEnum.CALIBRATED.getNodeId());
        record.set("nodestatus", AssessNodeStatusEnum.CALIBRATED.getStatus());
        return record;
    }
}
