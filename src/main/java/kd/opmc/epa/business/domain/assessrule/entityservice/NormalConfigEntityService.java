package kd.opmc.epa.business.domain.assessrule.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * The general (normal) area configs of an assessment form (epa_normalconf).
 */
public class NormalConfigEntityService {
    public static final String ENTITY = "epa_normalconf";

    /** The config with this id, or null when there is none. */
    public DynamicObject queryOne(long id) {
        return id == 0L ? null : new HRBaseServiceHelper(ENTITY).queryOne(id);
    }
}
