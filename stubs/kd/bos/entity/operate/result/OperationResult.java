/*
 * Stand-in of the host platform's operation result, not this project's code: it fails when a plug-in
 * says so or when any row got an error (a warning is listed but does not fail it).
 */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.validate.ErrorLevel;

public class OperationResult {
    private boolean success = true;
    private String message;
    private Map<Object, String> billNos;
    private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();

    public boolean isSuccess() {
        return this.success && this.allErrorInfo.stream().allMatch(info -> info.getLevel() == ErrorLevel.Warning);
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return this.message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Map<Object, String> getBillNos() {
        return this.billNos;
    }

    public void setBillNos(Map<Object, String> billNos) {
        this.billNos = billNos;
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return this.allErrorInfo;
    }

    public void addErrorInfo(OperateErrorInfo errorInfo) {
        this.allErrorInfo.add(errorInfo);
    }
}
