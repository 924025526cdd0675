/*
 * Stand-in of the host platform's reference lookup, not this project's code: scans the stored rows
 * for fields that refer to the given ids.
 */
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.Ref;
import kd.bos.entity.BasedataEntityType;

public final class BaseDataRefrenceHelper {
    private BaseDataRefrenceHelper() {
    }

    public static Map<Object, List<BaseDataRefenceKey>> getAllRefs(String entity, Object[] pks) {
        Set<Long> ids = Arrays.stream(pks).map(pk -> Long.valueOf(String.valueOf(pk))).collect(Collectors.toSet());
        Map<Object, List<BaseDataRefenceKey>> refs = new HashMap<>();
        DataStore store = DataStore.get();
        for (String refEntity : store.entities()) {
            for (DynamicObject row : store.query(refEntity, null)) {
                row.values().forEach((field, value) -> {
                    Long id = value instanceof Ref ? Long.valueOf(((Ref) value).getId()) : value instanceof Long && !"id".equals(field) ? (Long) value : null;
                    if (id != null && ids.contains(id)) {
                        List<BaseDataRefenceKey> keys = refs.computeIfAbsent(id, k -> new ArrayList<>());
                        if (keys.stream().noneMatch(k -> k.getRefEntityKey().equals(refEntity) && k.getRefCol().equals(field))) {
                            keys.add(new BaseDataRefenceKey(refEntity, field));
                        }
                    }
                });
            }
        }
        return refs;
    }

    /** Per id, whether a row of a checked entity (any entity but the ignored ones when none is named) refers to it. */
    public static Map<Object, BaseDataCheckRefrenceResult> checkRefrenced(BasedataEntityType type, Object[] pks, Set<String> ignoreRefEntityIds, Set<String> checkRefEntityIds, Object option) {
        Map<Object, List<BaseDataRefenceKey>> refs = getAllRefs(type.getName(), pks);
        Map<Object, BaseDataCheckRefrenceResult> results = new HashMap<>();
        for (Object pk : pks) {
            BaseDataRefenceKey found = refs.getOrDefault(Long.valueOf(String.valueOf(pk)), new ArrayList<>()).stream()
                    .filter(k -> ignoreRefEntityIds == null || !ignoreRefEntityIds.contains(k.getRefEntityKey()))
                    .filter(k -> checkRefEntityIds == null || checkRefEntityIds.isEmpty() || checkRefEntityIds.contains(k.getRefEntityKey()))
                    .findFirst().orElse(null);
            results.put(pk, new BaseDataCheckRefrenceResult(found));
        }
        return results;
    }
}
