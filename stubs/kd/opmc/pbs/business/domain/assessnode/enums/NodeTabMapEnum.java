/*
 * Replacement of the performance base-settings application's enum, not this project's code: the
 * assessment nodes of an activity's workflow, by node id (the same ids as AssessNodeStatusEnum).
 */
package kd.opmc.pbs.business.domain.assessnode.enums;

public enum NodeTabMapEnum {
    TARGET_FORMU_LATE(1L),
    EVAL_PROCESS(4L),
    PERF_CALIBRATION(5L),
    RESULT_CONFIRM(6L),
    PERF_SUM(7L);

    private final Long nodeId;

    NodeTabMapEnum(Long nodeId) {
        this.nodeId = nodeId;
    }

    public Long getNodeId() {
        return this.nodeId;
    }
}
