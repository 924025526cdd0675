/*
 * Stand-in of the host platform's reference key, not this project's code: an entity and the field
 * of it that refers to a row.
 */
package kd.bos.basedataref;

public class BaseDataRefenceKey {
    private final String refEntityKey;
    private final String refCol;

    public BaseDataRefenceKey(String refEntityKey, String refCol) {
        this.refEntityKey = refEntityKey;
        this.refCol = refCol;
    }

    public String getRefEntityKey() {
        return this.refEntityKey;
    }

    public String getRefCol() {
        return this.refCol;
    }
}
