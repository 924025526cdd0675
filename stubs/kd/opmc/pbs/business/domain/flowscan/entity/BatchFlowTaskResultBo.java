/*
 * Replacement of the performance base-settings application's batch flow-task result, not this
 * project's code: the ids of the pending batch flow tasks of one task type.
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

    public void setBatchTaskIdList(List<Long> batchTaskIdList) {
        this.batchTaskIdList = batchTaskIdList;
    }

    public String getTaskType() {
        return this.taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }
}
