/*
 * Builds unsaved calibration records (epa_calibrecord) from a calibration task's entry row by
 * copying seven of the row's fields and linking the record to the row's evaluation object, group
 * object, task and calibration activity.
 */
package kd.opmc.epa.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.epa.business.domain.calibration.entityservice.CalibRecordEntityService;

/** Helpers of the calibration. */
public final class CalibrationBusinessUtils {
    private CalibrationBusinessUtils() {
    }

    /** A new calibration record (epa_calibrecord) of a calibration task's entry row. */
    public static DynamicObject generateCalibRecord(DynamicObject entryRow, DynamicObject ruTask, DynamicObject calibActivity) {
        DynamicObject record = new CalibRecordEntityService().generateEmptyDynamicObject();
        // Each listed field is copied as it stands, null values included.
        for (String field : new String[]{"csop", "clop", "bcsop", "bclop", "ocsop", "oclop", "remark"}) {
            record.set(field, entryRow.get(field));
        }
        long evalObjId = entryRow.getLong("actevalobj.id");
        // The row's own evaluation object wins; when its id is 0, the object comes through the
        // row's calibration group object, so 0 with a group object pointing at 42 gives 42.
        record.set("actevalobj", evalObjId != 0 ? evalObjId : entryRow.getLong("calibgroupobj.actevalobj.id"));
        record.set("perffilev", entryRow.getLong("perffilev.id"));
        record.set("calibgroupobj", entryRow.getLong("calibgroupobj.id"));
        // A null task or activity leaves that reference empty instead of failing.
        record.set("rutask", ruTask == null ? null : ruTask.getPkValue());
        record.set("calibactivity", calibActivity == null ? null : calibActivity.getPkValue());
        return record;
    }
}
