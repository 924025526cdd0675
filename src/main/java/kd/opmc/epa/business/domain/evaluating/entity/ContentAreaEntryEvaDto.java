/*
 * Serializable holder of an area's field entry rules, one ContentFieldEntryEvaDto per field of the
 * area.
 */
package kd.opmc.epa.business.domain.evaluating.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 区域录入权限：区域下各字段的录入权限
 */
public class ContentAreaEntryEvaDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Starts as an empty list, so a new instance never returns null, though the setter can replace
     * it with null.
     */
    private List<ContentFieldEntryEvaDto> contentfieldentry = new ArrayList<>();

    public List<ContentFieldEntryEvaDto> getContentfieldentry() {
        return contentfieldentry;
    }

    public void setContentfieldentry(List<ContentFieldEntryEvaDto> contentfieldentry) {
        this.contentfieldentry = contentfieldentry;
    }
}
