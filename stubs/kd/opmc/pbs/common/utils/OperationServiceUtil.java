/*
 * Replacement of another application (the performance base service), not this project's code: it
 * runs an operation of the rows' own entity through the host's operation engine.
 */
package kd.opmc.pbs.common.utils;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public final class OperationServiceUtil {
    private OperationServiceUtil() {
    }

    /** Runs operationKey on the rows with a fresh option; the result is returned, never thrown. */
    public static OperationResult localInvokeOperation(DynamicObject[] entities, String operationKey, boolean flag) {
        if (entities == null || entities.length == 0) {
            return new OperationResult();
        }
        String entity = entities[0].getDataEntityType().getName();
        return OperationServiceHelper.executeOperate(operationKey, entity, entities, OperateOption.create());
    }

    /** Marks target failed and copies into it the message and errors of source. */
    public static void invokeOperationResultHandle(OperationResult target, OperationResult source) {
        target.setSuccess(false);
        if (source.getMessage() != null) {
            target.setMessage(source.getMessage());
        }
        for (OperateErrorInfo info : source.getAllErrorInfo()) {
            target.addErrorInfo(info);
        }
    }
}
