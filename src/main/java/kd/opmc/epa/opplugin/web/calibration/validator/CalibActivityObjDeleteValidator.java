/*
 * Refuses to delete a calibration activity object whose evaluation object (actevalobj) still has a
 * row in epa_calibgroupobj or in epa_calibrecord. Both tables are read through helpers built once
 * before the loop, and each entity is matched by the same actevalobj filter, so it gets at most
 * one error, named by employee.
 */
package kd.opmc.epa.opplugin.web.calibration.validator;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** Checks deleted calibration activity objects: one whose evaluation object is in a calibration group or has calibration records stays. */
public class CalibActivityObjDeleteValidator extends AbstractValidator {
    @Override
    public void validate() {
        HRBaseServiceHelper groupObjs = new HRBaseServiceHelper("epa_calibgroupobj");
        HRBaseServiceHelper records = new HRBaseServiceHelper("epa_calibrecord");
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            QFilter[] byEvalObj = {new QFilter("actevalobj", "=", dataEntity.getDataEntity().getLong("actevalobj.id"))};
            String name = dataEntity.getDataEntity().getString("employee.name");
            // The group check wins: the record table is queried only when no group row matched, so
            // an object with both shows just the group message.
            if (groupObjs.query("id", byEvalObj).length > 0) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("{0}：已在校准组中，不能删除。",
                        "CalibActivityObjDeleteValidator_0", "opmc-epa-opplugin", name));
            } else if (records.query("id", byEvalObj).length > 0) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("{0}：已有校准记录，不能删除。",
                        "CalibActivityObjDeleteValidator_1", "opmc-epa-opplugin", name));
            }
        }
    }
}
