package kd.opmc.epa.common.constants;

/**
 * Ids of the area registers (areareg) of an assessment form's area configuration entry.
 */
public final class AssessRuleConstants {
    /** 常规指标区域 */
    public static final Long NORM_INDCTR_AREA_PK = 2L;
    /** 加减分区域 */
    public static final Long PLUS_MINUS_AREA_PK = 3L;

    private AssessRuleConstants() {
    }
}
