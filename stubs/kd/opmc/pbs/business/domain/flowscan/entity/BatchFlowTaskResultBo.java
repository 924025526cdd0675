/*
 * Replacement of the performance workflow runtime, not this project's code: the batch flow-start
 * tasks created in one call, by id, with their task type.
 */
package kd.opmc.pbs.business.domain.flowscan.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BatchFlowTaskResultBo implements Serializable {
    private static final long serialVersionUID = 1L;
    private List<Long> batchTaskIdList = new ArrayList<>();
    private String taskType;

    public List<Long> getBatchTaskIdList() {
        return this.batchTaskIdList;
    }

    public String getTaskType() {
        return this.taskType;
    }
}
