/*
 * Stand-in of the host platform's HR data service for one entity, not this project's code.
 */
package kd.hr.hbp.business.servicehelper;

import java.util.Arrays;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class HRBaseServiceHelper {
    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public static HRBaseServiceHelper create(String entityName) {
        return new HRBaseServiceHelper(entityName);
    }

    public String getEntityName() {
        return this.entityName;
    }

    public DynamicObject generateEmptyDynamicObject() {
        return DynamicObject.of(this.entityName);
    }

    /**
     * In this stub selectFields is ignored here and in load, queryOriginalArray and queryOne, so
     * whole rows come back, while the platform helper reads only the listed fields.
     */
    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return DataStore.get().query(this.entityName, filters);
    }

    public DynamicObject[] load(String selectFields, QFilter[] filters) {
        return this.query(selectFields, filters);
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return this.query(selectFields, filters);
    }

    public DynamicObject queryOne(Object pk) {
        return DataStore.get().load(this.entityName, pk);
    }

    public DynamicObject queryOne(String selectFields, Object pk) {
        return this.queryOne(pk);
    }

    public DynamicObject[] loadDynamicObjectArray(Object[] pks) {
        return Arrays.stream(pks).map(this::queryOne).filter(row -> row != null).toArray(DynamicObject[]::new);
    }

    public Object[] save(DynamicObject[] rows) {
        for (DynamicObject row : rows) {
            DataStore.get().save(row);
        }
        return rows;
    }

    public void delete(Object[] pks) {
        for (Object pk : pks) {
            DataStore.get().delete(this.entityName, pk);
        }
    }

    public void deleteByFilter(QFilter[] filters) {
        for (DynamicObject row : this.query("id", filters)) {
            DataStore.get().delete(this.entityName, row.getPkValue());
        }
    }
}
