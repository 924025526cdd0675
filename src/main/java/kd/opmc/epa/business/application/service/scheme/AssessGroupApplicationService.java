package kd.opmc.epa.business.application.service.scheme;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Assessment groups (epa_assessgroup) of the schemes' object scopes.
 */
public class AssessGroupApplicationService {

    /** The groups of an object scope; with enabledOnly, only the enabled ones. */
    public DynamicObject[] queryListByScopeId(boolean enabledOnly, Long scopeId) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("objectscope", "=", scopeId));
        if (enabledOnly) {
            filters.add(new QFilter("enable", "=", "1"));
        }
        return BusinessDataServiceHelper.load("epa_assessgroup", "id,objectscope,enable", filters.toArray(new QFilter[0]));
    }
}
