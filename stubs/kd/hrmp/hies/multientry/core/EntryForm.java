/*
 * Stand-in of the host platform's entry import/export framework, not this project's code.
 */
package kd.hrmp.hies.multientry.core;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

/** An open entry form with its data object; it is its own view, page cache and data model. */
public class EntryForm implements IFormView, IPageCache, IDataModel {
    public static final String ENTRY = "entryentity";
    private final DynamicObject data;
    private final FormShowParameter showParameter = new FormShowParameter();
    private final Map<String, String> pageCache = new HashMap<>();

    public EntryForm(DynamicObject data, Map<String, ?> customParams) {
        this.data = data;
        customParams.forEach(this.showParameter::setCustomParam);
    }

    /** The fields of the entry rows, in the order first seen. */
    public Set<String> entryFields() {
        Set<String> fields = new LinkedHashSet<>();
        this.data.getDynamicObjectCollection(ENTRY).forEach(row -> fields.addAll(row.values().keySet()));
        fields.remove("id");
        return fields;
    }

    @Override
    public IPageCache getPageCache() {
        return this;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return this.showParameter;
    }

    @Override
    public IDataModel getModel() {
        return this;
    }

    @Override
    public String get(String key) {
        return this.pageCache.get(key);
    }

    @Override
    public void put(String key, String value) {
        this.pageCache.put(key, value);
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntries) {
        return this.data;
    }

    @Override
    public Object getDataEntity() {
        return this.data;
    }

    @Override
    public Object getValue(String prop) {
        return this.data.get(prop);
    }
}
