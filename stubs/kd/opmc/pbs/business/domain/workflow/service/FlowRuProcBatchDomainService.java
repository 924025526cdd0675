/*
 * Replacement of the performance base-settings application (workflow), not this project's code.
 */
package kd.opmc.pbs.business.domain.workflow.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/** The double-start guard of batch process starts, kept in pbs_startflowcache for a while. */
public class FlowRuProcBatchDomainService {
    private static final String CACHE = "pbs_startflowcache";
    private static final long KEEP_MILLIS = 5 * 60 * 1000L;

    /** The ids not recorded under the key in the last minutes; records them. */
    public List<Long> getUncachedActEvaObjIdList(List<Long> objIds, String cacheKey) {
        long now = System.currentTimeMillis();
        List<Long> cached = new ArrayList<>();
        for (DynamicObject row : DataStore.get().query(CACHE, new QFilter[]{new QFilter("cachekey", "=", cacheKey)})) {
            if (now - row.getDate("createtime").getTime() < KEEP_MILLIS) {
                cached.add(row.getLong("actevalobj"));
            } else {
                DataStore.get().delete(CACHE, row.getPkValue());
            }
        }
        List<Long> result = new ArrayList<>();
        for (Long objId : objIds) {
            if (!cached.contains(objId) && !result.contains(objId)) {
                result.add(objId);
                DynamicObject row = DynamicObject.of(CACHE);
                row.set("cachekey", cacheKey);
                row.set("actevalobj", objId);
                row.set("createtime", new Date(now));
                DataStore.get().save(row);
            }
        }
        return result;
    }
}
