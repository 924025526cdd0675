/*
 * Stand-in of the host platform's entry import/export framework, not this project's code.
 */
package kd.hr.impt.common.dto;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/** The row log of an import: messages by sheet and start row. A blank message logs nothing. */
public class ImportLog {
    private final Map<String, Map<Integer, ImportRowErrorLog>> rowErrors = new LinkedHashMap<>();

    public void writeRowLog(String sheetName, int startIndex, int endIndex, String msg) {
        if (msg == null || msg.trim().isEmpty()) {
            return;
        }
        this.rowErrors.computeIfAbsent(sheetName, sheet -> new TreeMap<>())
                .computeIfAbsent(startIndex, row -> new ImportRowErrorLog(startIndex, endIndex)).getMessages().add(msg);
    }

    public Map<String, Map<Integer, ImportRowErrorLog>> getRowErrors() {
        return this.rowErrors;
    }
}
