/*
 * Stand-in of the host platform's event argument base, not this project's code: the rows still
 * valid and the operation's key.
 */
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class OperationArgs {
    private final String operationKey;
    private final DynamicObject[] dataEntities;

    public OperationArgs(String operationKey, DynamicObject[] dataEntities) {
        this.operationKey = operationKey;
        this.dataEntities = dataEntities;
    }

    public DynamicObject[] getDataEntities() {
        return this.dataEntities;
    }

    public String getOperationKey() {
        return this.operationKey;
    }
}
