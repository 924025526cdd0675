/*
 * Stand-in of the host platform's property list, not this project's code.
 */
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
    private static final long serialVersionUID = 1L;

    public boolean containsKey(String name) {
        return this.stream().anyMatch(p -> p.getName().equalsIgnoreCase(name));
    }
}
