package kd.opmc.epa.business.domain.scheme.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Reads and writes assessment groups (epa_assessgroup).
 */
public class AssessGroupEntityService {
    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("epa_assessgroup");

    public DynamicObject generateEmpty() {
        return this.helper.generateEmptyDynamicObject();
    }

    /** Saves the group and returns it with its id. */
    public DynamicObject saveOne(DynamicObject group) {
        this.helper.save(new DynamicObject[] {group});
        return group;
    }
}
