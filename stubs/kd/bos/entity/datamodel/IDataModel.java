/*
 * Stand-in of the host platform's entry import/export framework, not this project's code.
 */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

/** The data model of an open form: its data object. */
public interface IDataModel {
    DynamicObject getDataEntity(boolean includeEntries);

    Object getDataEntity();

    Object getValue(String prop);
}
