package kd.opmc.epa.business.domain.perfresult.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Domain service of performance result records.
 */
public class PerfResultDomainService {

    /** Stores the records in their own entity. */
    public void update(DynamicObject[] results) {
        if (results == null || results.length == 0) {
            return;
        }
        new HRBaseServiceHelper(results[0].getDataEntityType().getName()).save(results);
    }
}
