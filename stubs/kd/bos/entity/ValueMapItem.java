/*
 * Stand-in of the host platform's entry import/export framework, not this project's code.
 */
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

/** One item of a combo field: stored value, display name and image key. */
public class ValueMapItem {
    private String imageKey;
    private LocaleString name;
    private String value;

    public void setImageKey(String imageKey) {
        this.imageKey = imageKey;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public LocaleString getName() {
        return this.name;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
