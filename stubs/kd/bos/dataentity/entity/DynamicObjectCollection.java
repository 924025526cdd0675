/*
 * Stand-in of the host platform's entry collection, not this project's code: a list of rows kept
 * inline in its parent row.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private DynamicObjectType type;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        this.type = type;
    }

    void setParentName(String name) {
        if (this.type == null) {
            this.type = new DynamicObjectType(name);
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return this.type == null ? new DynamicObjectType("entry") : this.type;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(this.getDynamicObjectType());
        this.add(row);
        return row;
    }
}
