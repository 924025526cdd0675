/*
 * Replacement of the performance base-settings application (workflow), not this project's code.
 */
package kd.opmc.pbs.business.domain.perfcecycle.entityservice;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;

/** The performance level schemes (pbs_perflevel: entryentity of levelname and seq). */
public class PerfLevelEntityService {
    public static final String ENTITY = "pbs_perflevel";

    /** The scheme with this id, or null. */
    public DynamicObject loadSingle(long id) {
        return DataStore.get().load(ENTITY, id);
    }
}
