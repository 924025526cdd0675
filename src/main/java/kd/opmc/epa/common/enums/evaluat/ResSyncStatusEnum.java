/*
 * Names the ressyncstatus codes; ARCHIVED holds the same "20" that ResetEvalUtil compares.
 */
package kd.opmc.epa.common.enums.evaluat;

/**
 * 绩效结果同步状态（ressyncstatus）
 */
public enum ResSyncStatusEnum {
    ARCHIVED("20");

    private final String code;

    ResSyncStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return this.code;
    }
}
