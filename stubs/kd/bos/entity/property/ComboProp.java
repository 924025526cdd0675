/*
 * Stand-in of the host platform's entry import/export framework, not this project's code.
 */
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

/** A combo field: a field whose stored values are shown through its items. */
public class ComboProp extends FieldProp {
    private static final long serialVersionUID = 1L;
    private List<ValueMapItem> comboItems = new ArrayList<>();

    public ComboProp(String name) {
        super(name);
    }

    public List<ValueMapItem> getComboItems() {
        return this.comboItems;
    }

    public void setComboItems(List<ValueMapItem> comboItems) {
        this.comboItems = comboItems;
    }
}
