/*
 * Stand-in of the host platform's entry import/export framework, not this project's code.
 */
package kd.hrmp.hies.multientry.core;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hrmp.hies.multientry.common.dto.EntryImptBillData;
import kd.hrmp.hies.multientry.common.plugin.impt.AfterInitContextArgs;
import kd.hrmp.hies.multientry.common.plugin.impt.BeforeBackFillDataEventArgs;
import kd.hrmp.hies.multientry.common.plugin.impt.BeforeInitValidatorEventArgs;
import kd.hrmp.hies.multientry.common.plugin.impt.BeforeTemplateValidateEventArgs;
import kd.hrmp.hies.multientry.common.plugin.impt.HREntryImportPlugin;
import kd.hrmp.hies.multientry.core.validate.AbstractEntryValidateHandler;

/**
 * Imports rows into the entry of an open form: the template (column) check, the row key and number
 * checks, the custom validators, then, when no row has a message, the plug-ins write the rows back.
 * Rows are numbered from 1 on one sheet.
 */
public final class EntryImportService {
    public static final String SHEET = "Sheet1";

    private EntryImportService() {
    }

    /** Runs the import with the form's registered plug-ins; returns the row log (empty when imported). */
    public static ImportLog importRows(String form, EntryForm view, List<JSONObject> rows) {
        List<HREntryImportPlugin> plugins = EntryPlugins.of(form, "entryimport", HREntryImportPlugin.class);
        AfterInitContextArgs init = new AfterInitContextArgs(view);
        plugins.forEach(plugin -> plugin.afterInitContext(init));
        BeforeTemplateValidateEventArgs template = new BeforeTemplateValidateEventArgs(view);
        plugins.forEach(plugin -> plugin.beforeTemplateValidate(template));
        Set<String> fields = view.entryFields();
        List<String> templateIgnored = template.getIgnoreValidateField().getOrDefault(EntryForm.ENTRY, Collections.emptyList());
        for (JSONObject row : rows) {
            for (String column : row.keySet()) {
                if (!fields.contains(column) && !templateIgnored.contains(column)) {
                    throw new KDBizException("模板不匹配：分录没有列“" + column + "”。");
                }
            }
        }
        List<EntryImptBillData> data = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            JSONObject entry = new JSONObject();
            entry.put(EntryForm.ENTRY, rows.get(i));
            data.add(new EntryImptBillData(SHEET, i + 1, i + 1, entry));
        }
        BeforeInitValidatorEventArgs validators = new BeforeInitValidatorEventArgs(view);
        plugins.forEach(plugin -> plugin.beforeInitValidator(validators));
        ImportLog log = new ImportLog();
        runValidators(validators, ValidatorOrderEnum.BEFORE, data, log);
        check(view, init, data, log);
        runValidators(validators, ValidatorOrderEnum.AFTER, data, log);
        if (!log.getRowErrors().isEmpty()) {
            return log;
        }
        TXHandle tx = TX.requiresNew();
        try {
            BeforeBackFillDataEventArgs backFill = new BeforeBackFillDataEventArgs(view, data);
            plugins.forEach(plugin -> plugin.beforeBackFillData(backFill));
        } catch (RuntimeException e) {
            tx.markRollback();
            throw e;
        } finally {
            tx.close();
        }
        return log;
    }

    private static void runValidators(BeforeInitValidatorEventArgs args, ValidatorOrderEnum order, List<EntryImptBillData> data, ImportLog log) {
        for (AbstractEntryValidateHandler validator : args.getValidators().values()) {
            if (validator.setValidatorRole() == order) {
                validator.validate(data, log);
            }
        }
    }

    /** The built-in checks: a row key used twice, a number column holding no number. */
    private static void check(EntryForm view, AfterInitContextArgs init, List<EntryImptBillData> data, ImportLog log) {
        List<String> ignored = init.getIgnoreValidateField().getOrDefault(EntryForm.ENTRY, Collections.emptyList());
        Set<String> numberFields = new HashSet<>();
        for (DynamicObject row : view.getDataEntity(true).getDynamicObjectCollection(EntryForm.ENTRY)) {
            row.values().forEach((field, value) -> {
                if (value instanceof Number && !"id".equals(field)) {
                    numberFields.add(field);
                }
            });
        }
        Map<String, Integer> firstRowOfKey = new HashMap<>();
        for (EntryImptBillData row : data) {
            JSONObject values = row.getData().getJSONObject(EntryForm.ENTRY);
            for (String field : init.getUniqueFields().getOrDefault(EntryForm.ENTRY, Collections.emptyList())) {
                Object key = values.get(field);
                Integer first = key == null ? null : firstRowOfKey.putIfAbsent(field + "=" + key, row.getStartIndex());
                if (first != null) {
                    log.writeRowLog(row.getSheetName(), row.getStartIndex(), row.getEndIndex(),
                            "“" + field + "”的值“" + key + "”与第" + first + "行重复。");
                }
            }
            for (String field : numberFields) {
                Object value = values.get(field);
                if (value != null && !ignored.contains(field) && !isNumber(value)) {
                    log.writeRowLog(row.getSheetName(), row.getStartIndex(), row.getEndIndex(),
                            "“" + field + "”的值“" + value + "”不是数字。");
                }
            }
        }
    }

    private static boolean isNumber(Object value) {
        try {
            new BigDecimal(String.valueOf(value).trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
