package kd.opmc.epa.common.constants;

/**
 * Ids of the area registrations (epa_areareg) that an assessment form's areas refer to (areareg).
 */
public final class AssessRuleConstants {
    /** 常规指标区域 */
    public static final Long NORM_INDCTR_AREA_PK = 2L;
    /** 加减分区域 */
    public static final Long PLUS_MINUS_AREA_PK = 3L;
    /** 附件区域 */
    public static final Long ATTACH_AREA_PK = 4L;
    /** 自定义区域 */
    public static final Long CUSTOM_AREA_PK = 5L;
    /** 汇总区域 */
    public static final Long SUM_AREA_PK = 6L;

    private AssessRuleConstants() {
    }
}
