/*
 * Stand-in of the host platform's entry import/export framework, not this project's code.
 */
package kd.hrmp.hies.multientry.common.dto;

import com.alibaba.fastjson.JSONObject;

/** One imported row: its sheet, row range and data ({entry name: {field: value}}). */
public class EntryImptBillData {
    private final String sheetName;
    private final int startIndex;
    private final int endIndex;
    private final JSONObject data;

    public EntryImptBillData(String sheetName, int startIndex, int endIndex, JSONObject data) {
        this.sheetName = sheetName;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.data = data;
    }

    public String getSheetName() {
        return this.sheetName;
    }

    public int getStartIndex() {
        return this.startIndex;
    }

    public int getEndIndex() {
        return this.endIndex;
    }

    public JSONObject getData() {
        return this.data;
    }
}
