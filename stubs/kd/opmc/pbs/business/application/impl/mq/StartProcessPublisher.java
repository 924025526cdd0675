/*
 * Replacement of the performance base-settings application's start-process publisher, not this
 * project's code. On the suite the batch flow tasks go out as a message after the commit and the
 * workflow runtime starts their processes; here they are handed over at once: each stored batch
 * task of the type is marked published ("1") for the workflow runtime to start.
 */
package kd.opmc.pbs.business.application.impl.mq;

import java.util.List;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;

public final class StartProcessPublisher {
    private StartProcessPublisher() {
    }

    public static void publish(List<Long> batchTaskIdList, String taskType) {
        for (Long id : batchTaskIdList) {
            DynamicObject task = DataStore.get().loadById(id);
            if (task != null && taskType.equals(task.getString("tasktype"))) {
                task.set("taskstatus", "1");
                DataStore.get().save(task);
            }
        }
    }
}
