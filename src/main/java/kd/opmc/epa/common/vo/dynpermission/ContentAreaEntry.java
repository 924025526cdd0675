/*
 * A serializable holder made only of getters and setters, with no checks or defaults.
 * DynamicPermissionConfigVO keeps lists of these entries under Long keys. Each setter stores
 * exactly what it is given, and that includes the field list.
 */
package kd.opmc.epa.common.vo.dynpermission;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * One content area of an assess form as a node of the activity shows it: the area (its register
 * id, the form's area instance and name), its order and its display and modify permissions.
 */
public class ContentAreaEntry implements Serializable {
    /**
     * A pinned serial version; changing it makes entries serialized before the change fail to
     * deserialize.
     */
    private static final long serialVersionUID = 1L;
    /**
     * This is a primitive, so an unset register id reads as 0 rather than null; areapageInsId
     * behaves the same way.
     */
    private long areapageId;
    private long areapageInsId;
    private String areapageInsname;
    /**
     * Boxed, so it is null when no order was set; sorting by it with unboxing throws a
     * NullPointerException on such an entry.
     */
    private Integer seq;
    /**
     * These boxed flags have three states: true, false, and null when not set. Unboxing a null
     * flag throws.
     */
    private Boolean areaModify;
    private Boolean areaDisplay;
    private String areaDisplaySetting;
    private String areaUpdateSetting;
    /**
     * Each field row is a loose map from key to value. The setter keeps the caller's list by
     * reference, so the caller's later changes show through here.
     */
    private List<Map<String, Object>> fieldEntries;

    public long getAreapageId() {
        return this.areapageId;
    }

    public void setAreapageId(long areapageId) {
        this.areapageId = areapageId;
    }

    public long getAreapageInsId() {
        return this.areapageInsId;
    }

    public void setAreapageInsId(long areapageInsId) {
        this.areapageInsId = areapageInsId;
    }

    public String getAreapageInsname() {
        return this.areapageInsname;
    }

    public void setAreapageInsname(String areapageInsname) {
        this.areapageInsname = areapageInsname;
    }

    public Integer getSeq() {
        return this.seq;
    }

    public void setSeq(Integer seq) {
        this.seq = seq;
    }

    public Boolean getAreaModify() {
        return this.areaModify;
    }

    public void setAreaModify(Boolean areaModify) {
        this.areaModify = areaModify;
    }

    public Boolean getAreaDisplay() {
        return this.areaDisplay;
    }

    public void setAreaDisplay(Boolean areaDisplay) {
        this.areaDisplay = areaDisplay;
    }

    public String getAreaDisplaySetting() {
        return this.areaDisplaySetting;
    }

    public void setAreaDisplaySetting(String areaDisplaySetting) {
        this.areaDisplaySetting = areaDisplaySetting;
    }

    public String getAreaUpdateSetting() {
        return this.areaUpdateSetting;
    }

    public void setAreaUpdateSetting(String areaUpdateSetting) {
        this.areaUpdateSetting = areaUpdateSetting;
    }

    public List<Map<String, Object>> getFieldEntries() {
        return this.fieldEntries;
    }

    public void setFieldEntries(List<Map<String, Object>> fieldEntries) {
        this.fieldEntries = fieldEntries;
    }
}
