/*
 * Stand-in of the host platform's entry import/export framework, not this project's code.
 */
package kd.hrmp.hies.multientry.common.dto;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** How a column header is written: the field it shows. */
public class FieldHeaderWriterFormat {
    private IDataEntityProperty prop;

    public IDataEntityProperty getProp() {
        return this.prop;
    }

    public void setProp(IDataEntityProperty prop) {
        this.prop = prop;
    }
}
