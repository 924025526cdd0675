/*
 * Stand-in of the host platform's database, not this project's code: one in-memory store per JVM.
 * Rows are kept as copies per entity; a reference is kept as a Ref to the referenced id, entries
 * inline in their parent row. Ids come from one sequence above the int range.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;

public final class DataStore {
    private static final DataStore INSTANCE = new DataStore();
    private static final long FIRST_ID = 4_000_000_000L;
    private Map<String, Map<Long, DynamicObject>> tables = new LinkedHashMap<>();
    private Map<Long, String> entityOfId = new HashMap<>();
    private final Map<String, Set<String>> fields = new HashMap<>();
    private long nextId = FIRST_ID;

    private DataStore() {
    }

    public static DataStore get() {
        return INSTANCE;
    }

    public synchronized void clear() {
        this.tables = new LinkedHashMap<>();
        this.entityOfId = new HashMap<>();
        this.fields.clear();
        this.nextId = FIRST_ID;
    }

    synchronized void registerField(String typeName, String field) {
        this.fields.computeIfAbsent(typeName, k -> new LinkedHashSet<>()).add(field);
    }

    public synchronized Set<String> fieldsOf(String typeName) {
        return new LinkedHashSet<>(this.fields.getOrDefault(typeName, Collections.emptySet()));
    }

    public synchronized long nextId() {
        return this.nextId++;
    }

    /** Stores the row under its type's name; a new row, and each new entry row, gets its id. */
    public synchronized void save(DynamicObject row) {
        String entity = row.getDataEntityType().getName();
        long id = (Long) row.getPkValue();
        if (id == 0L) {
            id = this.nextId();
            row.set("id", id);
        } else if (id >= this.nextId) {
            this.nextId = id + 1;
        }
        DynamicObject copy = this.copy(row, true);
        Map<Long, DynamicObject> table = this.tables.computeIfAbsent(entity, k -> new LinkedHashMap<>());
        DynamicObject stored = table.get(id);
        if (stored == null) {
            table.put(id, copy);
        } else {
            stored.values().putAll(copy.values());
        }
        this.entityOfId.put(id, entity);
    }

    public synchronized DynamicObject loadById(long id) {
        String entity = this.entityOfId.get(id);
        return entity == null ? null : this.load(entity, id);
    }

    public synchronized DynamicObject load(String entity, Object id) {
        DynamicObject stored = this.tables.getOrDefault(entity, Collections.emptyMap()).get(toLong(id));
        return stored == null ? null : this.copy(stored, false);
    }

    public synchronized DynamicObject[] query(String entity, QFilter[] filters) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject stored : this.tables.getOrDefault(entity, Collections.emptyMap()).values()) {
            DynamicObject row = this.copy(stored, false);
            if (matches(row, filters)) {
                rows.add(row);
            }
        }
        return rows.toArray(new DynamicObject[0]);
    }

    private static boolean matches(DynamicObject row, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(row)) {
                    return false;
                }
            }
        }
        return true;
    }

    public synchronized boolean delete(String entity, Object id) {
        Long key = toLong(id);
        boolean removed = this.tables.getOrDefault(entity, new HashMap<>()).remove(key) != null;
        if (removed) {
            this.entityOfId.remove(key);
        }
        return removed;
    }

    public synchronized List<String> entities() {
        return new ArrayList<>(this.tables.keySet());
    }

    public synchronized String entityOf(long id) {
        return this.entityOfId.get(id);
    }

    /** A copy of every table, to be handed back to restore when a transaction rolls back. */
    public synchronized Object snapshot() {
        Map<String, Map<Long, DynamicObject>> copy = new LinkedHashMap<>();
        this.tables.forEach((entity, table) -> {
            Map<Long, DynamicObject> rows = new LinkedHashMap<>();
            table.forEach((id, row) -> rows.put(id, this.copy(row, false)));
            copy.put(entity, rows);
        });
        return copy;
    }

    @SuppressWarnings("unchecked")
    public synchronized void restore(Object snapshot) {
        // The snapshot map itself becomes the live tables, so one snapshot can be restored only
        // once. The id counter is not wound back, so ids handed out before the rollback are not
        // reused, as with a database sequence.
        this.tables = (Map<String, Map<Long, DynamicObject>>) snapshot;
        this.entityOfId = new HashMap<>();
        this.tables.forEach((entity, table) -> table.keySet().forEach(id -> this.entityOfId.put(id, entity)));
    }

    private static Long toLong(Object id) {
        return id instanceof Number ? ((Number) id).longValue() : Long.valueOf(String.valueOf(id));
    }

    /** A deep copy in which a referenced row becomes a Ref; saving gives new entry rows their ids. */
    private DynamicObject copy(DynamicObject source, boolean saving) {
        DynamicObject target = new DynamicObject(source.getDataEntityType());
        for (Map.Entry<String, Object> field : source.values().entrySet()) {
            Object value = field.getValue();
            if (value instanceof DynamicObject) {
                value = new Ref((Long) ((DynamicObject) value).getPkValue());
            } else if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection entry = (DynamicObjectCollection) value;
                DynamicObjectCollection rows = new DynamicObjectCollection(entry.getDynamicObjectType(), target);
                for (DynamicObject row : entry) {
                    if (saving && (Long) row.getPkValue() == 0L) {
                        row.set("id", this.nextId());
                    } else if (saving && (Long) row.getPkValue() >= this.nextId) {
                        this.nextId = (Long) row.getPkValue() + 1;
                    }
                    rows.add(this.copy(row, saving));
                }
                value = rows;
            } else if (value instanceof LocaleString) {
                LocaleString text = value instanceof OrmLocaleValue ? new OrmLocaleValue() : new LocaleString();
                text.putAll((LocaleString) value);
                value = text;
            } else if (value instanceof Date) {
                value = new Date(((Date) value).getTime());
            }
            target.values().put(field.getKey(), value);
        }
        return target;
    }
}
