/*
 * Replacement of the performance base-settings application (common utilities), not this project's
 * code.
 */
package kd.opmc.pbs.common.utils;

import java.util.HashMap;
import java.util.Map;

/** A batch result: code 1 when processed; erroMsgMap main task id to (user id to message); sumResult when not. */
public class CommonResultBo {
    private int code = 1;
    private String message;
    private final Map<Long, Map<Long, String>> erroMsgMap = new HashMap<>();
    private String sumResult;

    public CommonResultBo() {
    }

    public CommonResultBo(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return this.code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return this.message;
    }

    public Map<Long, Map<Long, String>> getErroMsgMap() {
        return this.erroMsgMap;
    }

    public String getSumResult() {
        return this.sumResult;
    }

    public void setSumResult(String sumResult) {
        this.sumResult = sumResult;
    }

    @Override
    public String toString() {
        return "CommonResultBo{code=" + this.code + ", erroMsgMap=" + this.erroMsgMap + ", sumResult=" + this.sumResult + "}";
    }
}
