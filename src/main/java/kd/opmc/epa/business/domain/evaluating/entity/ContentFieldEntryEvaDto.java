/*
 * Serializable entry rule of one area field: the field's id and whether input into it is required.
 */
package kd.opmc.epa.business.domain.evaluating.entity;

import java.io.Serializable;

/**
 * 字段录入权限：区域字段及其是否必填
 */
public class ContentFieldEntryEvaDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long areaFieldId;
    /**
     * Defaults to FALSE, so a field is optional until set; the setter still accepts null.
     */
    private Boolean fieldMustInputItem = Boolean.FALSE;

    public Long getAreaFieldId() {
        return areaFieldId;
    }

    public void setAreaFieldId(Long areaFieldId) {
        this.areaFieldId = areaFieldId;
    }

    public Boolean getFieldMustInputItem() {
        return fieldMustInputItem;
    }

    public void setFieldMustInputItem(Boolean fieldMustInputItem) {
        this.fieldMustInputItem = fieldMustInputItem;
    }
}
