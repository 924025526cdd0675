/*
 * Stand-in of the host platform's entry import/export framework, not this project's code.
 */
package kd.hrmp.hies.multientry.core;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.FieldProp;
import kd.hr.hies.common.dto.KeyValue;
import kd.hrmp.hies.multientry.common.dto.FieldHeaderWriterFormat;
import kd.hrmp.hies.multientry.common.plugin.expt.AfterInitContextArgs;
import kd.hrmp.hies.multientry.common.plugin.expt.BeforeCreateHeaderColumnEventArgs;
import kd.hrmp.hies.multientry.common.plugin.expt.BeforeWriteDataEventArgs;
import kd.hrmp.hies.multientry.common.plugin.expt.HREntryExportPlugin;

/**
 * Exports the entry of an open form: one column per entry field (text fields are combo columns,
 * written through their items when they have some); the plug-ins change the columns and the cells,
 * and the sheet is written in column order (seq).
 */
public final class EntryExportService {
    private EntryExportService() {
    }

    /** The written file: its name, the header captions and the rows of text cells. */
    public static final class Sheet {
        public String fileName;
        public final List<String> header = new ArrayList<>();
        public final List<List<String>> rows = new ArrayList<>();
    }

    public static Sheet export(String form, EntryForm view) {
        List<HREntryExportPlugin> plugins = EntryPlugins.of(form, "entryexport", HREntryExportPlugin.class);
        AfterInitContextArgs init = new AfterInitContextArgs(view);
        plugins.forEach(plugin -> plugin.afterInitContext(init));
        List<DynamicObject> entries = view.getDataEntity(true).getDynamicObjectCollection(EntryForm.ENTRY);
        List<KeyValue> columns = new ArrayList<>();
        columns.add(column(EntryForm.ENTRY + "_id", new FieldProp(EntryForm.ENTRY + "_id"), 0));
        for (String field : view.entryFields()) {
            boolean text = entries.stream().anyMatch(row -> row.values().get(field) instanceof String);
            columns.add(column(field, text ? new ComboProp(field) : new FieldProp(field), columns.size()));
        }
        LinkedHashMap<String, List<KeyValue>> captions = new LinkedHashMap<>();
        captions.put(EntryForm.ENTRY, columns);
        BeforeCreateHeaderColumnEventArgs header = new BeforeCreateHeaderColumnEventArgs(view, captions);
        plugins.forEach(plugin -> plugin.beforeCreateHeaderColumn(header));
        List<KeyValue> ordered = new ArrayList<>(captions.get(EntryForm.ENTRY));
        ordered.sort(Comparator.comparingInt(KeyValue::getSeq));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject entry : entries) {
            HashMap<String, HashMap<String, Object>> cells = new HashMap<>();
            for (KeyValue column : ordered) {
                HashMap<String, Object> cell = new HashMap<>();
                cell.put("val", (EntryForm.ENTRY + "_id").equals(column.getKey()) ? entry.getPkValue()
                        : entry.values().containsKey(column.getKey()) ? entry.get(column.getKey()) : null);
                cells.put(column.getKey(), cell);
            }
            Map<String, Object> row = new HashMap<>();
            row.put("obj", entry);
            row.put("cells", cells);
            rows.add(row);
        }
        BeforeWriteDataEventArgs write = new BeforeWriteDataEventArgs(view, rows);
        plugins.forEach(plugin -> plugin.beforeWriteData(write));
        Sheet sheet = new Sheet();
        sheet.fileName = init.getFileName() == null ? form : init.getFileName();
        ordered.forEach(column -> sheet.header.add(column.getValue()));
        for (Map<String, Object> row : rows) {
            @SuppressWarnings("unchecked")
            Map<String, Map<String, Object>> cells = (Map<String, Map<String, Object>>) row.get("cells");
            List<String> line = new ArrayList<>();
            for (KeyValue column : ordered) {
                line.add(text(column, cells.get(column.getKey()).get("val")));
            }
            sheet.rows.add(line);
        }
        return sheet;
    }

    private static KeyValue column(String field, IDataEntityProperty prop, int seq) {
        FieldHeaderWriterFormat format = new FieldHeaderWriterFormat();
        format.setProp(prop);
        return new KeyValue(field, field, new Object[]{format}, seq);
    }

    private static String text(KeyValue column, Object value) {
        if (value == null) {
            return "";
        }
        Object[] extend = column.getExtend();
        IDataEntityProperty prop = extend != null && extend.length > 0 ? ((FieldHeaderWriterFormat) extend[0]).getProp() : null;
        if (prop instanceof ComboProp) {
            for (ValueMapItem item : ((ComboProp) prop).getComboItems()) {
                if (String.valueOf(value).equals(item.getValue())) {
                    return item.getName().getLocaleValue();
                }
            }
        }
        if (value instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) value;
            return ref.containsProperty("name") ? ref.getString("name") : String.valueOf(ref.getPkValue());
        }
        if (value instanceof LocaleString) {
            return ((LocaleString) value).getLocaleValue();
        }
        return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : String.valueOf(value);
    }
}
