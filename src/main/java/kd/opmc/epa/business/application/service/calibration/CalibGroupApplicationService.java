package kd.opmc.epa.business.application.service.calibration;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.calibration.entityservice.CalibRecordEntityService;

/**
 * The calibration groups' objects (epa_calibgroupobj: calibgroup, actevalobj, perffilev, csop,
 * clop, description) and the calibration records of their tasks (epa_calibrecord by rutask).
 */
public class CalibGroupApplicationService {
    private static final HRBaseServiceHelper GROUP_OBJ = new HRBaseServiceHelper("epa_calibgroupobj");

    /** Deletes the calibration records of the task. */
    public void removeCalibRecordByTaskId(long taskId) {
        new CalibRecordEntityService().deleteByFilter(new QFilter[]{new QFilter("rutask", "=", taskId)});
    }

    /** Gives each object of the groups the score and level of its latest calibration record (none: empty). */
    public void synCalibTaskScoreAndLevel(List<Long> calibGroupIds) {
        CalibRecordEntityService records = new CalibRecordEntityService();
        for (Long groupId : calibGroupIds) {
            for (DynamicObject groupObj : this.queryCalibGroupObjsByCalibGroupId(groupId)) {
                DynamicObject latest = null;
                for (DynamicObject record : records.query("csop,clop", new QFilter[]{new QFilter("calibgroupobj", "=", groupObj.getPkValue())})) {
                    if (latest == null || (Long) record.getPkValue() > (Long) latest.getPkValue()) {
                        latest = record;
                    }
                }
                groupObj.set("csop", latest == null ? null : latest.getBigDecimal("csop"));
                groupObj.set("clop", latest == null ? null : latest.get("clop"));
                GROUP_OBJ.save(new DynamicObject[]{groupObj});
            }
        }
    }

    /** The objects of the group. */
    public DynamicObject[] queryCalibGroupObjsByCalibGroupId(Long calibGroupId) {
        return GROUP_OBJ.query("perffilev,actevalobj,csop,clop", new QFilter[]{new QFilter("calibgroup", "=", calibGroupId)});
    }

    /** Replaces the task's calibration records of the group's objects by these, then syncs the group. */
    public void saveCalibRecordByTaskId(List<DynamicObject> calibRecords, Long taskId, Long calibGroupId) {
        CalibRecordEntityService records = new CalibRecordEntityService();
        for (DynamicObject groupObj : this.queryCalibGroupObjsByCalibGroupId(calibGroupId)) {
            records.deleteByFilter(new QFilter[]{new QFilter("rutask", "=", taskId), new QFilter("calibgroupobj", "=", groupObj.getPkValue())});
        }
        DynamicObjectCollection collection = new DynamicObjectCollection();
        collection.addAll(calibRecords);
        records.save(collection);
        this.synCalibTaskScoreAndLevel(Collections.singletonList(calibGroupId));
    }
}
