package kd.opmc.epa.business.domain.assessrule.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * The plus-minus (add/sub) area configs of an assessment form (epa_plusminusconf).
 */
public class PlusMinusConfigEntityService {
    public static final String ENTITY = "epa_plusminusconf";

    /** The config with this id, or null when there is none. */
    public DynamicObject queryOne(long id) {
        return id == 0L ? null : new HRBaseServiceHelper(ENTITY).queryOne(id);
    }
}
