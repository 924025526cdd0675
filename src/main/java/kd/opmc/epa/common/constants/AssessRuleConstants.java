package kd.opmc.epa.common.constants;

/**
 * 考核规则常量：区域登记（areareg）的主键
 */
public final class AssessRuleConstants {

    /** 常规指标区域 */
    public static final Long NORM_INDCTR_AREA_PK = 1010L;
    /** 加减项区域 */
    public static final Long PLUS_MINUS_AREA_PK = 1020L;
    /** 附件区域 */
    public static final Long ATTACH_AREA_PK = 1030L;
    /** 自定义区域 */
    public static final Long CUSTOM_AREA_PK = 1040L;
    /** 汇总区域 */
    public static final Long SUM_AREA_PK = 1050L;

    private AssessRuleConstants() {
    }
}
