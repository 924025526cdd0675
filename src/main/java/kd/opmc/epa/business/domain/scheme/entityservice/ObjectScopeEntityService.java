package kd.opmc.epa.business.domain.scheme.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Reads and writes assessment object scopes (epa_objectscope).
 */
public class ObjectScopeEntityService {
    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("epa_objectscope");

    public DynamicObject generateEmpty() {
        return this.helper.generateEmptyDynamicObject();
    }

    /** Saves the scope and returns it with its id. */
    public DynamicObject saveOne(DynamicObject scope) {
        this.helper.save(new DynamicObject[] {scope});
        return scope;
    }
}
