package kd.opmc.epa.business.domain.perfsumcal.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of a performance-summary calculation: operation type "0" when it was done at once
 * (errorInfoList holds the objects that failed), "1" when the batch is large enough to be a
 * background task.
 */
public class PerfSumCalResultBo {
    private String operationType = "0";
    private List<PerfSumCalErrorInfo> errorInfoList = new ArrayList<>();

    public String getOperationType() {
        return this.operationType;
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }

    public List<PerfSumCalErrorInfo> getErrorInfoList() {
        return this.errorInfoList;
    }
}
