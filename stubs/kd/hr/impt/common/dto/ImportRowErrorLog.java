/*
 * Stand-in of the host platform's entry import/export framework, not this project's code.
 */
package kd.hr.impt.common.dto;

import java.util.ArrayList;
import java.util.List;

/** The messages logged for one imported row. */
public class ImportRowErrorLog {
    private final int startIndex;
    private final int endIndex;
    private final List<String> messages = new ArrayList<>();

    public ImportRowErrorLog(int startIndex, int endIndex) {
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    public int getStartIndex() {
        return this.startIndex;
    }

    public int getEndIndex() {
        return this.endIndex;
    }

    public List<String> getMessages() {
        return this.messages;
    }
}
