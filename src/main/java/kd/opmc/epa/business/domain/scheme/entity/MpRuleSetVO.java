package kd.opmc.epa.business.domain.scheme.entity;

import java.io.Serializable;

/**
 * The summary (mp) rule set on an assessment activity, as the activity form hands it over in JSON.
 * Each property is a field of the rule row (epa_mprule).
 */
public class MpRuleSetVO implements Serializable {
    private static final long serialVersionUID = 1L;
    private String name;
    private String description;

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
