/*
 * Replacement of the performance base-settings application (workflow), not this project's code.
 */
package kd.opmc.pbs.business.application.service.param;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/** The batch sizes of bulk jobs (pbs_batchdataconfig rows: number, num). */
public class BatchDataConfigApplicationService {

    public DynamicObject getBatchDataConfigByKey(String key) {
        DynamicObject[] rows = DataStore.get().query("pbs_batchdataconfig", new QFilter[]{new QFilter("number", "=", key)});
        return rows.length == 0 ? null : rows[0];
    }
}
