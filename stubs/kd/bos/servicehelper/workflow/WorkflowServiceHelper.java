/*
 * Stand-in of the host platform's workflow service, not this project's code: a running workflow is
 * a row of wf_processinstance with its businesskey and state "running"; abandoning sets "abandoned".
 */
package kd.bos.servicehelper.workflow;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public final class WorkflowServiceHelper {
    private static final String ENTITY = "wf_processinstance";

    private WorkflowServiceHelper() {
    }

    private static DynamicObject[] running(String businessKey) {
        return DataStore.get().query(ENTITY, new QFilter[] {new QFilter("businesskey", "=", businessKey), new QFilter("state", "=", "running")});
    }

    public static boolean inProcess(String businessKey) {
        return running(businessKey).length > 0;
    }

    public static void abandonByBusienssKey(String businessKey) {
        for (DynamicObject instance : running(businessKey)) {
            instance.set("state", "abandoned");
            DataStore.get().save(instance);
        }
    }
}
