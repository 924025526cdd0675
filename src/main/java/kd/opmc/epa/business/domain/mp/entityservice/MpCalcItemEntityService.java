/*
 * Saves performance-summary calculation items to epa_mpcalcitem through a new helper per call and
 * returns that helper's save result.
 */
package kd.opmc.epa.business.domain.mp.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * The performance-summary calculation items (epa_mpcalcitem).
 */
public class MpCalcItemEntityService {
    public Object[] save(DynamicObject[] items) {
        return new HRBaseServiceHelper("epa_mpcalcitem").save(items);
    }
}
