package kd.opmc.epa.business.domain.activitymanage.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** Entity service of the activity records of evaluation objects (epa_actobjrecord). */
public class ActivityObjRecordEntityService extends HRBaseServiceHelper {

    public ActivityObjRecordEntityService() {
        super("epa_actobjrecord");
    }

    /**
     * Returns the same record it was given, not a generated key.
     */
    public Object saveOne(DynamicObject record) {
        this.save(new DynamicObject[]{record});
        return record;
    }

    /**
     * Copies the collection into an array for the inherited save, so an empty collection saves an
     * empty array.
     */
    public void save(kd.bos.dataentity.entity.DynamicObjectCollection records) {
        this.save(records.toArray(new DynamicObject[0]));
    }
}
