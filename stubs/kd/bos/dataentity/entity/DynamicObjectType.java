/*
 * Stand-in of the host platform's row type, not this project's code: a name, and as properties
 * the fields that rows of that name have been given in the store.
 */
package kd.bos.dataentity.entity;

import java.io.Serializable;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.FieldProp;

public class DynamicObjectType implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
        for (String field : DataStore.get().fieldsOf(this.name)) {
            properties.add(new FieldProp(field));
        }
        return properties;
    }
}
