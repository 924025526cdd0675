package kd.opmc.epa.common.enums.activitymanage;

/**
 * Why a performance summary is recalculated.
 */
public enum PerfSumTaskTypeEnum {
    /** 设置分组 */
    SET_GROUP,
    /** 取消分组 */
    CANCEL_GROUP,
    /** 重置汇总规则 */
    RESET_RULE
}
