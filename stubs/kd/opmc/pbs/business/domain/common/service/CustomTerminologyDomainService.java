/*
 * Replacement of the performance base-settings application (custom terminology), not this
 * project's code.
 */
package kd.opmc.pbs.business.domain.common.service;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;

/** The tenant's own words for the default terms: pbs_custerminology rows (term, custom). */
public class CustomTerminologyDomainService {
    public String getCusTerminology(String text) {
        String result = text;
        for (DynamicObject row : DataStore.get().query("pbs_custerminology", null)) {
            if (!row.getString("term").isEmpty() && !row.getString("custom").isEmpty()) {
                result = result.replace(row.getString("term"), row.getString("custom"));
            }
        }
        return result;
    }
}
