/*
 * Replacement of the performance base-settings application (workflow), not this project's code.
 */
package kd.opmc.pbs.common.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * A workflow change's result: code 1 when it was processed, else 0 with sumResult; erroMsgMap
 * holds main task id to (user id to message) for the users that could not be applied.
 */
public class CommonResultBo {
    private int code = 1;
    private String sumResult;
    private final Map<Long, Map<Long, String>> erroMsgMap = new HashMap<>();

    public int getCode() {
        return this.code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getSumResult() {
        return this.sumResult;
    }

    public void setSumResult(String sumResult) {
        this.sumResult = sumResult;
    }

    public Map<Long, Map<Long, String>> getErroMsgMap() {
        return this.erroMsgMap;
    }

    @Override
    public String toString() {
        return "CommonResultBo{code=" + this.code + ", sumResult=" + this.sumResult + ", erroMsgMap=" + this.erroMsgMap + "}";
    }
}
