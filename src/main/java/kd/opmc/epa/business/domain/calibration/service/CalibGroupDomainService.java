/*
 * Closes calibration groups. Each of their group objects is marked calibrated, and its calibrated
 * score and level (csop, clop) are copied onto the linked evaluation object.
 */
package kd.opmc.epa.business.domain.calibration.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;

/** The calibration groups. */
public class CalibGroupDomainService {

    /** The groups ended: their objects are calibrated and give their evaluation objects their score and level; those that were calibrating are calibrated. */
    public void finishCalibGroup(List<Long> calibGroupIds) {
        HRBaseServiceHelper groupObjs = new HRBaseServiceHelper("epa_calibgroupobj");
        HRBaseServiceHelper evalObjs = new HRBaseServiceHelper("epa_actevalobj");
        // Only these four fields are loaded. Each group object and its evaluation object are
        // loaded and saved one at a time, so n group objects lead to n group saves, n loads and up
        // to n evaluation saves.
        for (DynamicObject groupObj : groupObjs.query("status,actevalobj,csop,clop", new QFilter[]{new QFilter("calibgroup", "in", calibGroupIds)})) {
            groupObj.set("status", AssessNodeStatusEnum.CALIBRATED.getStatus());
            groupObjs.save(new DynamicObject[]{groupObj});
            // A group object whose evaluation object no longer exists still gets its status
            // change; only the copy is skipped.
            DynamicObject evalObj = evalObjs.queryOne(groupObj.getLong("actevalobj.id"));
            if (evalObj != null) {
                evalObj.set("csop", groupObj.get("csop"));
                evalObj.set("clop", groupObj.get("clop"));
                // Only a calibrating node status moves to calibrated. Any other status stays as it
                // is, while csop and clop are still copied.
                if (AssessNodeStatusEnum.CALIBRATING.getStatus().equals(evalObj.getString("nodestatus"))) {
                    evalObj.set("nodestatus", AssessNodeStatusEnum.CALIBRATED.getStatus());
                }
                evalObjs.save(new DynamicObject[]{evalObj});
            }
        }
    }
}
