/*
 * Stand-in of the host platform's clone helper, not this project's code: a deep copy of a row,
 * with the primary keys of the row and its entry rows cleared when asked.
 */
package kd.bos.dataentity.entity;

import java.util.Map;

public class CloneUtils {
    private final boolean clearPrimaryKeyValue;

    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(DynamicObject source) {
        DynamicObject target = new DynamicObject(source.getDataEntityType());
        for (Map.Entry<String, Object> field : source.values().entrySet()) {
            Object value = field.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicObjectCollection) value).getDynamicObjectType(), target);
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add((DynamicObject) this.clone(row));
                }
                value = rows;
            }
            target.values().put(field.getKey(), value);
        }
        if (this.clearPrimaryKeyValue) {
            target.values().remove("id");
        }
        return target;
    }
}
