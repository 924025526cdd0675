/*
 * The start: does the host's part of a user's click. It loads a data file into the store, selects
 * the rows of an entity (the given ids, or all), runs the operation with NAME=VALUE option
 * variables, prints success or failed with one line per error, and writes the store to -o.
 * -c KEY=FILE puts the file's text in the cache region commonRegion under KEY before the run.
 *
 *   RunOperation <data.json> <entity> <opKey> [id ...] [NAME=VALUE ...] [-u userId] [-c KEY=FILE] [-o after.json] [-n]
 *
 * With -n the selected rows are new objects that a form built for the operation (as when files are
 * chosen to join an activity): they are taken out of the store before the run.
 *
 * The second form opens the row <id> of the form entity <form> with NAME=VALUE custom parameters
 * and runs its entry import of the rows of rows.json (an array of {field: value}), printing the
 * rows, the row messages and the rows saved, or its entry export, printing the written sheet:
 *
 *   RunOperation import <data.json> <form> <id> <rows.json> [NAME=VALUE ...] [-u userId] [-o after.json]
 *   RunOperation export <data.json> <form> <id> [NAME=VALUE ...] [-u userId]
 */
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.entity.Ref;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.impt.common.dto.ImportLog;
import kd.hrmp.hies.multientry.core.EntryExportService;
import kd.hrmp.hies.multientry.core.EntryForm;
import kd.hrmp.hies.multientry.core.EntryImportService;

public final class RunOperation {
    private RunOperation() {
    }

    public static void main(String[] args) throws IOException {
        // The entry form needs at least four arguments and a first word of import or export. With
        // fewer arguments, such a word falls through and is read as the data file path of the
        // operation form.
        if (args.length >= 4 && ("import".equals(args[0]) || "export".equals(args[0]))) {
            entryImportExport(args);
            return;
        }
        // The data file, entity and operation key are required; anything shorter exits with status
        // 2 before the store is touched.
        if (args.length < 3) {
            System.err.println("usage: RunOperation <data.json> <entity> <opKey> [id ...] [NAME=VALUE ...] [-u userId] [-c KEY=FILE] [-o after.json] [-n]");
            System.exit(2);
        }
        List<Long> ids = new ArrayList<>();
        OperateOption option = OperateOption.create();
        String output = null;
        boolean newRows = false;
        // Options start after the three positional arguments and are read left to right, so a
        // later -u or a repeated NAME overrides an earlier one. The flags -u, -c and -o consume
        // the following argument through ++i.
        for (int i = 3; i < args.length; i++) {
            if ("-u".equals(args[i])) {
                RequestContext.setCurrUserId(Long.parseLong(args[++i]));
            } else if ("-c".equals(args[i])) {
                String entry = args[++i];
                // The key is the text before the first '=', and the file path is the rest. For
                // example, -c tpl=a.txt stores the UTF-8 text of a.txt under tpl, before the data
                // file is loaded.
                CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("commonRegion").put(entry.substring(0, entry.indexOf('=')),
                        new String(Files.readAllBytes(Paths.get(entry.substring(entry.indexOf('=') + 1))), StandardCharsets.UTF_8));
            } else if ("-o".equals(args[i])) {
                output = args[++i];
            } else if ("-n".equals(args[i])) {
                newRows = true;
            } else if (args[i].contains("=")) {
                // The argument is split at the first '=' only, so a=b=c sets variable a to b=c.
                option.setVariableValue(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
            } else {
                // Any remaining argument must be a long id; otherwise Long.parseLong throws and
                // nothing is loaded.
                ids.add(Long.parseLong(args[i]));
            }
        }
        List<DynamicObject> rows = new ArrayList<>();
        // load puts rows of the operated entity with id 0 straight into rows and saves the rest,
        // so new unsaved rows come first in the array handed to the operation.
        load(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8), args[1], rows);
        for (DynamicObject row : DataStore.get().query(args[1], null)) {
            // With no ids, every stored row of the entity is selected; ids that match no row are
            // ignored.
            if (ids.isEmpty() || ids.contains((Long) row.getPkValue())) {
                rows.add(row);
                if (newRows) {
                    // With -n, the selected row is deleted from the store but stays in rows, so
                    // the operation receives it as an object that is not yet saved.
                    DataStore.get().delete(args[1], row.getPkValue());
                }
            }
        }
        // The operation receives the id-0 rows followed by the selected rows, together with the
        // option variables gathered above.
        OperationResult result = OperationServiceHelper.executeOperate(args[2], args[1], rows.toArray(new DynamicObject[0]), option);
        System.out.println(result.isSuccess() ? "success" : "failed");
        // Error lines are printed whether or not the result succeeded, each prefixed with the
        // primary key it belongs to.
        for (OperateErrorInfo error : result.getAllErrorInfo()) {
            System.out.println(error.getPkValue() + ": " + error.getMessage());
        }
        // The overall message is printed only for a failed result and only when one is set.
        if (!result.isSuccess() && result.getMessage() != null) {
            System.out.println(result.getMessage());
        }
        if (output != null) {
            // The whole store is written, not just the operated entity, in the same shape that
            // load reads.
            Files.write(Paths.get(output), JSON.toJSONString(dump(), SerializerFeature.PrettyFormat).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void entryImportExport(String[] args) throws IOException {
        boolean isImport = "import".equals(args[0]);
        Map<String, String> params = new java.util.HashMap<>();
        String output = null;
        // Import keeps rows.json at index 4, so options start at 5 for import and at 4 for export.
        // An argument that is neither flag must contain '=', otherwise substring(0, -1) throws.
        for (int i = isImport ? 5 : 4; i < args.length; i++) {
            if ("-u".equals(args[i])) {
                RequestContext.setCurrUserId(Long.parseLong(args[++i]));
            } else if ("-o".equals(args[i])) {
                output = args[++i];
            } else {
                params.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
            }
        }
        // The list of id-0 rows is discarded here, so such rows of the form entity are neither
        // stored nor used.
        load(new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8), args[2], new ArrayList<>());
        // The form row is loaded by the given id, and the custom parameters are handed to the
        // form.
        EntryForm form = new EntryForm(DataStore.get().load(args[2], Long.parseLong(args[3])), params);
        if (!isImport) {
            EntryExportService.Sheet sheet = EntryExportService.export(args[2], form);
            System.out.println(sheet.fileName);
            System.out.println(String.join("\t", sheet.header));
            // The header and rows are printed tab-separated, one sheet row per line.
            sheet.rows.forEach(row -> System.out.println(String.join("\t", row)));
            return;
        }
        JSONArray rows = JSON.parseArray(new String(Files.readAllBytes(Paths.get(args[4])), StandardCharsets.UTF_8));
        List<JSONObject> imported = new ArrayList<>();
        // Each element of rows.json is cast to an object, so an array of anything else fails with
        // ClassCastException.
        rows.forEach(row -> imported.add((JSONObject) row));
        imported.forEach(row -> System.out.println("row: " + row.toJSONString()));
        // This snapshot of the whole store is compared with the one taken after the import to find
        // what was saved.
        JSONObject before = dump();
        try {
            ImportLog log = EntryImportService.importRows(args[2], form, imported);
            log.getRowErrors().forEach((sheet, errors) -> errors.forEach((row, error) ->
                    error.getMessages().forEach(message -> System.out.println(sheet + " row " + row + ": " + message))));
            // Success here means only that no row error was logged, however many rows were saved.
            System.out.println(log.getRowErrors().isEmpty() ? "success" : "failed");
        } catch (RuntimeException e) {
            // An exception from the import is reported as failed with its message, and the
            // comparison below still runs, so partial saves are shown.
            System.out.println("failed");
            System.out.println(e.getMessage());
        }
        JSONObject after = dump();
        for (String entity : after.keySet()) {
            // Rows are compared as whole JSON objects, so a changed existing row also appears as
            // saved. Deleted rows, and entities present only before the import, are not reported.
            java.util.Set<Object> old = new java.util.HashSet<>(before.containsKey(entity) ? before.getJSONArray(entity) : new JSONArray());
            after.getJSONArray(entity).stream().filter(row -> !old.contains(row))
                    .forEach(row -> System.out.println("saved " + entity + ": " + JSON.toJSONString(row)));
        }
        if (output != null) {
            Files.write(Paths.get(output), JSON.toJSONString(after, SerializerFeature.PrettyFormat).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A row of the operated entity with id 0 is a new, unsaved row (a new form): it is handed to the operation, not stored. */
    private static void load(String text, String entity, List<DynamicObject> newRows) {
        // OrderedField keeps the file's key order, so tables are loaded and fields are set in the
        // order they are written.
        JSONObject data = JSON.parseObject(text, com.alibaba.fastjson.parser.Feature.OrderedField);
        for (Map.Entry<String, Object> table : data.entrySet()) {
            for (Object row : (JSONArray) table.getValue()) {
                DynamicObject object = fill(DynamicObject.of(table.getKey()), (JSONObject) row);
                // The primary key is unboxed from Long, so only an id of 0 in the operated
                // entity's table marks a new row; rows of other tables are saved whatever their
                // id.
                if (table.getKey().equals(entity) && (Long) object.getPkValue() == 0L) {
                    newRows.add(object);
                } else {
                    DataStore.get().save(object);
                }
            }
        }
    }

    private static DynamicObject fill(DynamicObject target, JSONObject json) {
        for (Map.Entry<String, Object> field : json.entrySet()) {
            // Fields are set in JSON order through toValue, and the same target is returned, so
            // toValue can fill entry rows in one call.
            target.set(field.getKey(), toValue(field.getKey(), field.getValue()));
        }
        return target;
    }

    private static Object toValue(String key, Object value) {
        // fastjson yields Integer for small numbers. Widening to Long lets an id like 5 satisfy
        // the (Long) casts and Long lookups used elsewhere.
        if (value instanceof Integer || value instanceof Long) {
            return ((Number) value).longValue();
        }
        if (value instanceof JSONArray) {
            // An array becomes an entry collection whose type is named after the field key, with
            // one new row per element, filled recursively.
            DynamicObjectCollection entry = new DynamicObjectCollection(new DynamicObjectType(key), null);
            for (Object row : (JSONArray) value) {
                fill(entry.addNew(), (JSONObject) row);
            }
            return entry;
        }
        if (value instanceof JSONObject && ((JSONObject) value).containsKey("id")) {
            // An object with an id becomes a reference holding only that id; its other keys are
            // dropped.
            return new Ref(((JSONObject) value).getLong("id"));
        }
        if (value instanceof JSONObject) {
            // Any other object is taken as localized text, with one entry per language key and
            // each value turned into a string.
            OrmLocaleValue text = new OrmLocaleValue();
            ((JSONObject) value).forEach((language, localized) -> text.put(language, String.valueOf(localized)));
            return text;
        }
        // Strings, booleans, decimals and null pass through unchanged.
        return value;
    }

    private static JSONObject dump() {
        // An ordered object keeps the entities in the order the store lists them.
        JSONObject data = new JSONObject(true);
        for (String entity : DataStore.get().entities()) {
            JSONArray rows = new JSONArray();
            for (DynamicObject row : DataStore.get().query(entity, null)) {
                rows.add(toJson(row));
            }
            data.put(entity, rows);
        }
        return data;
    }

    private static JSONObject toJson(DynamicObject row) {
        JSONObject json = new JSONObject(true);
        // Field order follows the row's values map.
        row.values().forEach((key, value) -> json.put(key, toJsonValue(value)));
        return json;
    }

    private static Object toJsonValue(Object value) {
        if (value instanceof Ref || value instanceof DynamicObject) {
            JSONObject reference = new JSONObject();
            // References and loaded objects both collapse to an object holding only id, the shape
            // that toValue turns back into a Ref on the next load.
            reference.put("id", value instanceof Ref ? ((Ref) value).getId() : ((DynamicObject) value).getPkValue());
            return reference;
        }
        if (value instanceof DynamicObjectCollection) {
            JSONArray rows = new JSONArray();
            ((DynamicObjectCollection) value).forEach(row -> rows.add(toJson(row)));
            return rows;
        }
        if (value instanceof LocaleString) {
            // The language entries are copied into a plain map so they serialize as an ordinary
            // JSON object.
            return new JSONObject(new java.util.LinkedHashMap<>((LocaleString) value));
        }
        if (value instanceof Date) {
            // Dates are written to the second in the JVM's default time zone, with a new formatter
            // made for each value.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        if (value instanceof BigDecimal && ((BigDecimal) value).scale() <= 0) {
            // Whole-number decimals get scale 1, so they print with a fractional digit: 5 becomes
            // 5.0, and 1E+2 (scale -1) becomes 100.0. Decimals with a positive scale are left as
            // they are.
            return ((BigDecimal) value).setScale(1);
        }
        return value;
    }
}
