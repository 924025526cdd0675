/*
 * Stand-in of the host platform's entity metadata, not this project's code: read off the store.
 */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.FieldProp;

public class MainEntityType extends DynamicObjectType {
    private static final long serialVersionUID = 1L;

    public MainEntityType(String name) {
        super(name);
    }

    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        this.getProperties().forEach(p -> fields.put(p.getName(), p));
        return fields;
    }

    /**
     * Any name gives a field here, even one the entity lacks; the platform gives null for an
     * unknown name.
     */
    public IDataEntityProperty getProperty(String name) {
        return new FieldProp(name);
    }
}
