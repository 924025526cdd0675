/*
 * Stand-in of the host platform's validated row wrapper, not this project's code.
 */
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {
    private final DynamicObject dataEntity;

    public ExtendedDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() {
        return this.dataEntity;
    }

    public Object getBillPkId() {
        return this.dataEntity.getPkValue();
    }
}
