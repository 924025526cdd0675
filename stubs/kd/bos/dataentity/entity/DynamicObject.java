/*
 * Stand-in of the host platform's data object, not this project's code: a schemaless row holding
 * its type and a field map, with the getters the operation plug-ins call (see DataStore).
 */
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.entity.BasedataEntityType;

public class DynamicObject implements Serializable {
    private static final long serialVersionUID = 1L;
    private DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    /** A row read from the store or a data file; a main entity's type is a BasedataEntityType. */
    public static DynamicObject of(String entityName) {
        return new DynamicObject(new BasedataEntityType(entityName));
    }

    public DynamicObjectType getDataEntityType() {
        return this.type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return this.type;
    }

    public Map<String, Object> values() {
        return this.values;
    }

    public boolean containsProperty(String name) {
        String key = name.toLowerCase(Locale.ROOT);
        return this.values.containsKey(key) || this.type.getProperties().containsKey(key);
    }

    public Object getPkValue() {
        Object id = this.values.get("id");
        return id == null ? 0L : ((Number) id).longValue();
    }

    /**
     * Any field name is accepted here and stored lower-cased, unlike the platform's rows, which
     * throw when a property is not defined on their type.
     */
    public void set(String name, Object value) {
        String key = name.toLowerCase(Locale.ROOT);
        if ("id".equals(key)) {
            value = value == null ? 0L : Long.valueOf(String.valueOf(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value));
        } else if (key.endsWith("_id") && !this.values.containsKey(key)) {
            key = key.substring(0, key.length() - 3);
            value = value == null ? null : ((Number) value).longValue();
        }
        if (value instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) value).setParentName(key);
        }
        this.values.put(key, value);
        DataStore.get().registerField(this.type.getName(), key);
    }

    /**
     * A name that was never set reads as null in this stub, where the platform's rows throw for a
     * property their type does not define.
     */
    public Object get(String path) {
        Object value = this.resolve(path);
        if (value instanceof Ref) {
            return this.resolveRef(path, ((Ref) value).getId());
        }
        return value;
    }

    /** The value at a dotted path; the last hop stays a Ref when it is a stored reference. */
    private Object resolve(String path) {
        String[] parts = path.toLowerCase(Locale.ROOT).split("\\.");
        DynamicObject current = this;
        for (int i = 0; i < parts.length - 1; i++) {
            Object hop = current.own(parts[i]);
            if (i == parts.length - 2 && "id".equals(parts[i + 1]) && (hop instanceof Ref || hop instanceof Number)) {
                return idOf(hop);
            }
            current = current.getDynamicObject(parts[i]);
            if (current == null) {
                return null;
            }
        }
        return current.own(parts[parts.length - 1]);
    }

    private Object own(String key) {
        if ("id".equals(key)) {
            return this.getPkValue();
        }
        if (!this.values.containsKey(key) && key.endsWith("_id")) {
            return idOf(this.own(key.substring(0, key.length() - 3)));
        }
        return this.values.get(key);
    }

    private Object resolveRef(String path, long id) {
        if (id == 0L) {
            return null;
        }
        DynamicObject row = DataStore.get().loadById(id);
        if (row == null) {
            row = new DynamicObject(new DynamicObjectType("ref"));
            row.set("id", id);
        }
        if (path.indexOf('.') < 0) {
            this.values.put(path.toLowerCase(Locale.ROOT), row);
        }
        return row;
    }

    private static Long idOf(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof Ref) {
            return ((Ref) value).getId();
        }
        if (value instanceof DynamicObject) {
            return (Long) ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = value.toString().trim();
        return text.isEmpty() ? 0L : Long.valueOf(text);
    }

    public DynamicObject getDynamicObject(String path) {
        Object value = this.get(path);
        if (value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        if (value instanceof Number) {
            return (DynamicObject) this.resolveRef(path, ((Number) value).longValue());
        }
        return null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String path) {
        int dot = path.lastIndexOf('.');
        if (dot > 0) {
            DynamicObject owner = this.getDynamicObject(path.substring(0, dot));
            return owner == null ? new DynamicObjectCollection() : owner.getDynamicObjectCollection(path.substring(dot + 1));
        }
        String key = path.toLowerCase(Locale.ROOT);
        Object value = this.values.get(key);
        if (!(value instanceof DynamicObjectCollection)) {
            DynamicObjectCollection entry = new DynamicObjectCollection(new DynamicObjectType(key), this);
            this.values.put(key, entry);
            return entry;
        }
        return (DynamicObjectCollection) value;
    }

    public long getLong(String path) {
        Object value = this.resolve(path);
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        return idOf(value);
    }

    public int getInt(String path) {
        return (int) this.getLong(path);
    }

    public String getString(String path) {
        Object value = this.get(path);
        if (value == null) {
            return "";
        }
        return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
    }

    public boolean getBoolean(String path) {
        Object value = this.get(path);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public BigDecimal getBigDecimal(String path) {
        Object value = this.get(path);
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? null : new BigDecimal(text);
    }

    public BigDecimal getBigDecimal(String path, boolean nullable) {
        return this.getBigDecimal(path);
    }

    public Date getDate(String path) {
        Object value = this.get(path);
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }

    @Override
    public String toString() {
        return this.type.getName() + this.values;
    }
}
