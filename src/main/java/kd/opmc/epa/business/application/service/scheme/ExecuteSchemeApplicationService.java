package kd.opmc.epa.business.application.service.scheme;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Execute schemes (epa_executescheme).
 */
public class ExecuteSchemeApplicationService {

    /**
     * Whether the scheme and the execute scheme have the same top cycle type: the first letter of
     * their starttimetag names (Y year, H half-year, Q quarter, M month). A missing one gives false.
     */
    public boolean isSameTopCycleType(long schemeId, long executeSchemeId) {
        DynamicObject scheme = schemeId == 0L ? null : BusinessDataServiceHelper.loadSingle(schemeId, "epa_scheme");
        DynamicObject executeScheme = executeSchemeId == 0L ? null : BusinessDataServiceHelper.loadSingle(executeSchemeId, "epa_executescheme");
        if (scheme == null || executeScheme == null) {
            return false;
        }
        String schemeTag = scheme.getString("starttimetag.name");
        String executeTag = executeScheme.getString("starttimetag.name");
        return !schemeTag.isEmpty() && !executeTag.isEmpty() && schemeTag.charAt(0) == executeTag.charAt(0);
    }
}
