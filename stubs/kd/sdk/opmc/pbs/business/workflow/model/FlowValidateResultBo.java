/*
 * Replacement of the performance base-settings application (workflow), not this project's code.
 */
package kd.sdk.opmc.pbs.business.workflow.model;

import java.util.HashMap;
import java.util.Map;

/** A workflow change's result: code "1" when all succeeded; validateMap holds object id to failure. */
public class FlowValidateResultBo {
    private String code = "1";
    private Map<Long, String> validateMap = new HashMap<>();

    public String getCode() {
        return this.code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Map<Long, String> getValidateMap() {
        return this.validateMap;
    }

    @Override
    public String toString() {
        return "FlowValidateResultBo{code=" + this.code + ", validateMap=" + this.validateMap + "}";
    }
}
