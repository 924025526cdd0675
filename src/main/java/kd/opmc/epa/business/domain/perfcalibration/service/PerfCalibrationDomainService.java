package kd.opmc.epa.business.domain.perfcalibration.service;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;

/** The performance calibration of evaluation objects. */
public class PerfCalibrationDomainService {

    /** An unsaved activity record: the object was calibrated on the calibration node. */
    public DynamicObject addActivityRecord(Integer nodeIndex, DynamicObject evalObj, Date date, long userId) {
        DynamicObject record = new ActivityObjRecordEntityService().generateEmptyDynamicObject();
        record.set("actevalobj", evalObj.getLong("id"));
        record.set("assessnode", AssessNodeStatusEnum.CALIBRATED.getNodeId());
        record.set("nodestatus", AssessNodeStatusEnum.CALIBRATED.getStatus());
        record.set("nodeindex", nodeIndex);
        record.set("endtime", date);
        record.set("starttype", "20");
        record.set("assessperiod", evalObj.getString("assessperiod"));
        record.set("assessyear", evalObj.getInt("assessyear"));
        record.set("activity", evalObj.getLong("activity.id"));
        record.set("perforg", evalObj.getLong("perforg.id"));
        record.set("creator", userId);
        record.set("createtime", date);
        record.set("modifier", userId);
        record.set("modifytime", date);
        return record;
    }
}
