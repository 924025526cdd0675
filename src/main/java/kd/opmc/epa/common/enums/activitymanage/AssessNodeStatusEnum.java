package kd.opmc.epa.common.enums.activitymanage;

/**
 * The status of an evaluation object on an assessment node (nodestatus), with the node it belongs
 * to (assessnode; the same ids as NodeTabMapEnum). The last status of each node ends it. Codes of
 * different nodes may coincide (EVALUATED and TO_BE_MP share the assess status codes completed and
 * joined; a plug-in compares TO_BE_MP with the latter), so a status is read together with its node.
 */
public enum AssessNodeStatusEnum {
    TO_BE_FORMULATED(1L, "10"),
    TARGET_FORMULATING(1L, "20"),
    TARGET_FORMULATED(1L, "30"),
    EVALUATING(4L, "50"),
    EVALUATED(4L, "30"),
    CALIBRATING(5L, "70"),
    CALIBRATED(5L, "80"),
    CONFIRMING(6L, "90"),
    CONFIRMED(6L, "100"),
    TO_BE_MP(7L, "10"),
    MPING(7L, "120"),
    MPED(7L, "130");

    private final Long nodeId;
    private final String status;

    AssessNodeStatusEnum(Long nodeId, String status) {
        this.nodeId = nodeId;
        this.status = status;
    }

    public Long getNodeId() {
        return this.nodeId;
    }

    public String getStatus() {
        return this.status;
    }

    public static AssessNodeStatusEnum getEnumByIdAndStatus(Long nodeId, String status) {
        for (AssessNodeStatusEnum value : values()) {
            if (value.nodeId.equals(nodeId) && value.status.equals(status)) {
                return value;
            }
        }
        return null;
    }

    public static AssessNodeStatusEnum getLastNodeStatus(long nodeId) {
        AssessNodeStatusEnum last = null;
        for (AssessNodeStatusEnum value : values()) {
            if (value.nodeId == nodeId) {
                last = value;
            }
        }
        return last;
    }
}
