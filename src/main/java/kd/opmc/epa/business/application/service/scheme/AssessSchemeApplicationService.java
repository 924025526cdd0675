package kd.opmc.epa.business.application.service.scheme;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Assessment schemes (epa_scheme).
 */
public class AssessSchemeApplicationService {

    /** The scheme with its cycle settings (starttimetag), or null when not found. */
    public DynamicObject queryCycleInfoById(long schemeId) {
        return BusinessDataServiceHelper.loadSingle(schemeId, "epa_scheme");
    }
}
