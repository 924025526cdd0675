/*
 * Replacement of the performance base-settings application (workflow), not this project's code.
 */
package kd.opmc.pbs.business.domain.flowscan.service;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import kd.opmc.pbs.business.domain.flowscan.enums.TaskTypeEnum;

/** Numbers the batches of process starts. */
public class BatchFlowTaskService {
    private static final AtomicLong SEQUENCE = new AtomicLong();

    /** A new batch number: the task type, the time and a running number. */
    public String requireBatchNoByBatchTask(TaskTypeEnum taskType) {
        return taskType.getValue() + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())
                + String.format("%04d", SEQUENCE.incrementAndGet() % 10000);
    }
}
