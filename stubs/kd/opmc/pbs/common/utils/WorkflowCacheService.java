/*
 * Replacement of another application of the suite (the performance workflow engine), not this
 * project's code: the engine's cache of workflow definitions by flow id (the engine fills it).
 */
package kd.opmc.pbs.common.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;

public final class WorkflowCacheService {
    private static final Map<Long, DynamicObject> DEFINITIONS = new ConcurrentHashMap<>();

    private WorkflowCacheService() {
    }

    public static void remove(Long flowId) {
        DEFINITIONS.remove(flowId);
    }
}
