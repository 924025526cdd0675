package kd.opmc.epa.common.constants;

/**
 * Ids of the assessment nodes that a performance workflow's flows pass (flowentry.passnode,
 * entryentity.node): the same ids as AssessNodeStatusEnum.getNodeId().
 */
public final class PassNodeConstants {
    /** 设置指标（拟定）环节 */
    public static final Long SET_INDICATOR = 1L;

    /** 绩效评估环节 */
    public static final Long EVALUATE_PERF = 4L;

    private PassNodeConstants() {
    }
}
