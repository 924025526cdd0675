/*
 * Stand-in of the host platform's field metadata, not this project's code: the name is the alias,
 * and the display name defaults to the name.
 */
package kd.bos.entity.property;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FieldProp implements IDataEntityProperty, Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;

    public FieldProp(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public String getAlias() {
        return this.name;
    }

    @Override
    public LocaleString getDisplayName() {
        return new LocaleString(this.name);
    }
}
