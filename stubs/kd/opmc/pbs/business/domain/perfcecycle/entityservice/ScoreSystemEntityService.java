/*
 * Replacement of the performance base-settings application's scoring-system service, not this
 * project's code: reads the scoring systems (pbs_scoresystem: maxscore, minscore) from the store.
 */
package kd.opmc.pbs.business.domain.perfcecycle.entityservice;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;

public class ScoreSystemEntityService {
    public static final String ENTITY = "pbs_scoresystem";

    /** The scoring system with this id, or null. */
    public DynamicObject queryOne(long id) {
        return id == 0L ? null : DataStore.get().load(ENTITY, id);
    }
}
