/*
 * Replacement of the performance base-settings application (workflow), not this project's code.
 */
package kd.opmc.pbs.business.application.impl.mq;

import java.util.List;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.opmc.pbs.business.domain.flowscan.entityservice.BatchStartEvalEntityService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuntime;

/**
 * The process-start message and its consumer in one, run at once: each pending start starts its
 * object's process and is marked done, or failed with the reason.
 */
public final class StartProcessPublisher {
    private static final Log LOG = LogFactory.getLog(StartProcessPublisher.class);

    private StartProcessPublisher() {
    }

    public static void publish(List<Long> batchTaskIds, String taskType) {
        for (Long batchTaskId : batchTaskIds) {
            DynamicObject task = DataStore.get().load(BatchStartEvalEntityService.ENTITY, batchTaskId);
            if (task == null || !BatchStartEvalEntityService.PENDING.equals(task.getString("taskstatus"))) {
                continue;
            }
            String workflowType = task.getString("workflowtype");
            long objId = task.getLong("actevalobj");
            String insField = FlowRuntime.insFieldOf(workflowType);
            DynamicObject obj = DataStore.get().loadById(objId);
            long preProcId = obj == null || insField == null ? 0L : obj.getLong(insField + ".id");
            Object snapshot = DataStore.get().snapshot();
            try {
                DynamicObject proc = FlowRuntime.start(task.getLong("flowv"), workflowType, objId, preProcId,
                        task.getString("batchno"), task.getString("settingmode"), task.getLong("activity"));
                task.set("flowruproc", proc.getPkValue());
                task.set("taskstatus", BatchStartEvalEntityService.DONE);
            } catch (RuntimeException e) {
                DataStore.get().restore(snapshot);
                LOG.error("start of process for " + objId + " failed", e);
                task.set("message", e.getMessage());
                task.set("taskstatus", BatchStartEvalEntityService.FAILED);
            }
            DataStore.get().save(task);
        }
    }
}
