/*
 * Replacement of the performance base-settings application's utility, not this project's code: runs
 * an operation on rows of one entity through the host's operation engine, inside the running
 * transaction.
 */
package kd.opmc.pbs.common.utils;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public final class OperationServiceUtil {
    private OperationServiceUtil() {
    }

    public static OperationResult localInvokeOperation(DynamicObject[] dataEntities, String operationKey, boolean flag) {
        String entity = dataEntities[0].getDataEntityType().getName();
        return OperationServiceHelper.executeOperate(operationKey, entity, dataEntities, OperateOption.create());
    }
}
