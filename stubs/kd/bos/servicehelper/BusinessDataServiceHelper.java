/*
 * Stand-in of the host platform's data service, not this project's code: reads copies from the store.
 */
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public final class BusinessDataServiceHelper {
    private BusinessDataServiceHelper() {
    }

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        // This stub ignores selectProperties and returns whole rows; the platform loads only the
        // listed fields.
        return DataStore.get().query(entity, filters);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return DataStore.get().load(entity, pk);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        Map<Object, DynamicObject> rows = new LinkedHashMap<>();
        for (Object pk : pks) {
            DynamicObject row = DataStore.get().load(entity, pk);
            if (row != null) {
                rows.put(row.getPkValue(), row);
            }
        }
        return rows;
    }
}
