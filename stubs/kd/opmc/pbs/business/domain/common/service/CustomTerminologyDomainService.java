/*
 * Replacement of the performance base-settings application (custom terminology), not this
 * project's code.
 */
package kd.opmc.pbs.business.domain.common.service;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;

/** The tenant's own wording of the default terms (pbs_terminology rows: term, customterm). */
public class CustomTerminologyDomainService {

    /** The text with each customised default term replaced; unchanged when nothing is customised. */
    public String getCusTerminology(String text) {
        if (text == null) {
            return null;
        }
        String result = text;
        for (DynamicObject row : DataStore.get().query("pbs_terminology", null)) {
            String term = row.getString("term");
            String custom = row.getString("customterm");
            if (!term.isEmpty() && !custom.isEmpty()) {
                result = result.replace(term, custom);
            }
        }
        return result;
    }
}
