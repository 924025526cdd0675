package kd.opmc.epa.business.utils;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.PerfLevelEntityService;

/** Helpers of scores and levels. */
public final class BizScoreAndLevelUtils {
    private BizScoreAndLevelUtils() {
    }

    /** keyField to valueField of the level scheme's entries (loaded when the reference has none); null without a scheme. */
    public static Map<String, String> getLevelMapByPerfLevelDyn(DynamicObject perfLevel, String keyField, String valueField) {
        if (perfLevel == null) {
            return null;
        }
        DynamicObject scheme = perfLevel.getDynamicObjectCollection("entryentity").isEmpty()
                ? new PerfLevelEntityService().loadSingle((Long) perfLevel.getPkValue()) : perfLevel;
        if (scheme == null) {
            return null;
        }
        Map<String, String> levels = new LinkedHashMap<>();
        scheme.getDynamicObjectCollection("entryentity").forEach(row -> levels.put(row.getString(keyField), row.getString(valueField)));
        return levels;
    }
}
