/*
 * A serializable holder whose only state that survives Java or fastjson serialization is the
 * permission id and the per-node lists of areas. The three DynamicObject rows exist only in
 * memory. Its accessors get and set fields as they are, without checks or copies.
 */
package kd.opmc.epa.common.vo.dynpermission;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.annotation.JSONField;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A dynamic-permission configuration (epa_dynamicpermission) while a form edits it: its execute
 * scheme, performance workflow and assess form, and the content areas of each activity node. The
 * three rows are kept out of its JSON.
 */
public class DynamicPermissionConfigVO implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long permissionId;
    /**
     * transient keeps the row out of Java serialization, and the JSONField marks on its accessors
     * keep it out of fastjson. After either round trip the row is null and has to be set again.
     */
    private transient DynamicObject excuteScheme;
    private transient DynamicObject perfWorkflow;
    private transient DynamicObject assessForm;
    /**
     * Keyed by node id; each list holds that node's areas. The setter keeps the caller's map by
     * reference.
     */
    private Map<Long, List<ContentAreaEntry>> contentAreaEntriesMap;

    public Long getPermissionId() {
        return this.permissionId;
    }

    public void setPermissionId(Long permissionId) {
        this.permissionId = permissionId;
    }

    /**
     * Both the getter and the setter are marked, so fastjson neither writes nor reads this row;
     * the same holds for the other two rows.
     */
    @JSONField(serialize = false, deserialize = false)
    public DynamicObject getExcuteScheme() {
        return this.excuteScheme;
    }

    @JSONField(serialize = false, deserialize = false)
    public void setExcuteScheme(DynamicObject excuteScheme) {
        this.excuteScheme = excuteScheme;
    }

    @JSONField(serialize = false, deserialize = false)
    public DynamicObject getPerfWorkflow() {
        return this.perfWorkflow;
    }

    @JSONField(serialize = false, deserialize = false)
    public void setPerfWorkflow(DynamicObject perfWorkflow) {
        this.perfWorkflow = perfWorkflow;
    }

    @JSONField(serialize = false, deserialize = false)
    public DynamicObject getAssessForm() {
        return this.assessForm;
    }

    @JSONField(serialize = false, deserialize = false)
    public void setAssessForm(DynamicObject assessForm) {
        this.assessForm = assessForm;
    }

    public Map<Long, List<ContentAreaEntry>> getContentAreaEntriesMap() {
        return this.contentAreaEntriesMap;
    }

    public void setContentAreaEntriesMap(Map<Long, List<ContentAreaEntry>> contentAreaEntriesMap) {
        this.contentAreaEntriesMap = contentAreaEntriesMap;
    }
}
