package kd.opmc.epa.business.domain.calibration.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** Entity service of the calibration records (epa_calibrecord). */
public class CalibRecordEntityService extends HRBaseServiceHelper {
    public static final String ENTITY = "epa_calibrecord";

    public CalibRecordEntityService() {
        super(ENTITY);
    }

    /** Saves the records; a record without a number gets the next one of the code rule. */
    public void save(DynamicObjectCollection records) {
        CodeRuleServiceHelper.injectNumbers(ENTITY, records);
        this.save(records.toArray(new DynamicObject[0]));
    }
}
