/*
 * Replacement of the performance base-settings application (workflow), not this project's code.
 */
package kd.opmc.pbs.business.domain.workflow.service;

import java.util.ArrayList;
import java.util.List;

/**
 * The double-start guard of batch process starts. The starts are carried out within the operation,
 * so no id is held once its start is done: only a repeat of an id within one start is dropped.
 */
public class FlowRuProcBatchDomainService {

    /** The ids, each once, in their order. */
    public List<Long> getUncachedActEvaObjIdList(List<Long> objIds, String cacheKey) {
        List<Long> result = new ArrayList<>();
        for (Long objId : objIds) {
            if (!result.contains(objId)) {
                result.add(objId);
            }
        }
        return result;
    }
}
