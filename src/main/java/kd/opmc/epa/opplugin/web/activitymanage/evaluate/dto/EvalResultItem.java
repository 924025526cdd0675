/*
 * A plain data holder with no checks; each setter stores the value exactly as given.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evaluate.dto;

import java.math.BigDecimal;

/**
 * 修改考核结果的一项：评价对象、得分、等级、原因
 */
public class EvalResultItem {

    private Long evalObjId;
    /**
     * BigDecimal keeps the score exact; it stays null until set, because nothing gives it a
     * default.
     */
    private BigDecimal score;
    private String level;
    /**
     * Typed as Object, so callers have to cast or convert the reason themselves.
     */
    private Object reason;

    public Long getEvalObjId() {
        return evalObjId;
    }

    public void setEvalObjId(Long evalObjId) {
        this.evalObjId = evalObjId;
    }

    public BigDecimal getScore() {
        return score;
    }

    public void setScore(BigDecimal score) {
        this.score = score;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public Object getReason() {
        return reason;
    }

    public void setReason(Object reason) {
        this.reason = reason;
    }
}
