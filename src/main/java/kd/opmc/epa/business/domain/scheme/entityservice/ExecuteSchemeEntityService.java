package kd.opmc.epa.business.domain.scheme.entityservice;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/** Entity service of the execution schemes (epa_executescheme). */
public class ExecuteSchemeEntityService extends HRBaseServiceHelper {

    public ExecuteSchemeEntityService() {
        super("epa_executescheme");
    }
}
