/*
 * Replacement of the performance base-settings application (workflow), not this project's code.
 */
package kd.opmc.pbs.business.domain.flowscan.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The batch flow-start tasks (pbs_batchflowtask ids) that one call stored, and their task type. */
public class BatchFlowTaskResultBo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String taskType;
    private List<Long> batchTaskIdList = new ArrayList<>();

    public BatchFlowTaskResultBo() {
    }

    public BatchFlowTaskResultBo(String taskType, List<Long> batchTaskIdList) {
        this.taskType = taskType;
        this.batchTaskIdList = batchTaskIdList;
    }

    public String getTaskType() {
        return this.taskType;
    }

    public List<Long> getBatchTaskIdList() {
        return this.batchTaskIdList;
    }
}
