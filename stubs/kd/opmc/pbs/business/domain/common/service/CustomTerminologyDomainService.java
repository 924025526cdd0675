/*
 * Replacement of the performance base-settings application, not this project's code: the
 * customer's own wording of the standard terms, kept in pbs_terminology rows (standard, custom).
 */
package kd.opmc.pbs.business.domain.common.service;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;

public class CustomTerminologyDomainService {

    /** The text with each configured standard term replaced by the customer's term. */
    public String getCusTerminology(String text) {
        String result = text;
        for (DynamicObject term : DataStore.get().query("pbs_terminology", null)) {
            String standard = term.getString("standard");
            if (!standard.isEmpty() && result != null) {
                result = result.replace(standard, term.getString("custom"));
            }
        }
        return result;
    }
}
