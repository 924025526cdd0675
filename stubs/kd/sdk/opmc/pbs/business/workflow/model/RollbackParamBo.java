/*
 * Replacement of the performance base-settings application (workflow), not this project's code.
 */
package kd.sdk.opmc.pbs.business.workflow.model;

import java.util.List;

/** A request to return a runtime task: the task, the reason and the kind ("1" formulate). */
public class RollbackParamBo {
    private Long ruTaskId;
    private String reason;
    private String rollbackType;

    public Long getRuTaskId() {
        return this.ruTaskId;
    }

    public void setRuTaskId(Long ruTaskId) {
        this.ruTaskId = ruTaskId;
    }

    public String getReason() {
        return this.reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setRollbackType(String rollbackType) {
        this.rollbackType = rollbackType;
    }

    private Long ruProcId;
    private Long ruNodeId;
    private Long activityId;
    private Long actevalobjId;

    public Long getRuProcId() {
        return this.ruProcId;
    }

    public void setRuProcId(Long ruProcId) {
        this.ruProcId = ruProcId;
    }

    public void setRuNodeId(Long ruNodeId) {
        this.ruNodeId = ruNodeId;
    }

    public Long getActivityId() {
        return this.activityId;
    }

    public void setActivityId(Long activityId) {
        this.activityId = activityId;
    }

    public void setActevalobjId(Long actevalobjId) {
        this.actevalobjId = actevalobjId;
    }

    private boolean mergeTask;
    private List<Long> mergeTaskIds;

    public boolean isMergeTask() {
        return this.mergeTask;
    }

    public void setMergeTask(boolean mergeTask) {
        this.mergeTask = mergeTask;
    }

    public List<Long> getMergeTaskIds() {
        return this.mergeTaskIds;
    }

    public void setMergeTaskIds(List<Long> mergeTaskIds) {
        this.mergeTaskIds = mergeTaskIds;
    }
}
