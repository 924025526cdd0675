/*
 * Stand-in of the host platform's save service, not this project's code.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;

public final class SaveServiceHelper {
    private SaveServiceHelper() {
    }

    public static Object[] save(DynamicObject[] rows) {
        for (DynamicObject row : rows) {
            DataStore.get().save(row);
        }
        return rows;
    }
}
