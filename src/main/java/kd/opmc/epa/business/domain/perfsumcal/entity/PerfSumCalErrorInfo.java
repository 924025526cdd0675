package kd.opmc.epa.business.domain.perfsumcal.entity;

/**
 * Why the performance summary of one evaluation object could not be calculated.
 */
public class PerfSumCalErrorInfo {
    private Long evalObjId;
    private String errorMsg;

    public PerfSumCalErrorInfo(Long evalObjId, String errorMsg) {
        this.evalObjId = evalObjId;
        this.errorMsg = errorMsg;
    }

    public Long getEvalObjId() {
        return this.evalObjId;
    }

    public String getErrorMsg() {
        return this.errorMsg;
    }
}
