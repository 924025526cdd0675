/*
 * Replacement of the performance workflow runtime, not this project's code: the process-start
 * message, consumed at once. A pending batch start (pbs_batchflowtask) is marked done.
 */
package kd.opmc.pbs.business.application.impl.mq;

import java.util.List;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;

public final class StartProcessPublisher {
    private StartProcessPublisher() {
    }

    public static void publish(List<Long> batchTaskIds, String taskType) {
        for (Long batchTaskId : batchTaskIds) {
            DynamicObject task = DataStore.get().load("pbs_batchflowtask", batchTaskId);
            if (task != null) {
                task.set("taskstatus", "done");
                DataStore.get().save(task);
            }
        }
    }
}
