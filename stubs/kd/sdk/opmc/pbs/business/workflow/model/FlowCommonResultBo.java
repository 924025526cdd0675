/*
 * Replacement of the performance base-settings application (workflow), not this project's code.
 */
package kd.sdk.opmc.pbs.business.workflow.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A workflow call's result: code "1" success, "-1" failure, with messages per evaluation object. */
public class FlowCommonResultBo {
    private String code = "1";
    private Map<Long, List<Map<Long, String>>> msgMap = new HashMap<>();
    private Map<Long, List<Map<Long, String>>> corssNodemsgMap = new HashMap<>();

    public String getCode() {
        return this.code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Map<Long, List<Map<Long, String>>> getMsgMap() {
        return this.msgMap;
    }

    public Map<Long, List<Map<Long, String>>> getCorssNodemsgMap() {
        return this.corssNodemsgMap;
    }

    private Long dataId;
    private String message;

    public Long getDataId() {
        return this.dataId;
    }

    public void setDataId(Long dataId) {
        this.dataId = dataId;
    }

    public String getMessage() {
        return this.message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
