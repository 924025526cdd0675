/*
 * Stand-in of the host platform's reference-check result, not this project's code: whether a row
 * is referred to, and by which entity and field.
 */
package kd.bos.basedataref;

public class BaseDataCheckRefrenceResult {
    private final BaseDataRefenceKey refenceKey;

    public BaseDataCheckRefrenceResult(BaseDataRefenceKey refenceKey) {
        this.refenceKey = refenceKey;
    }

    public boolean isRefence() {
        return this.refenceKey != null;
    }
}
