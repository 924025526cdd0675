package kd.opmc.epa.business.application.service.scheme;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * The assessment groups (epa_assessgroup) of a scheme's object scopes.
 */
public class AssessGroupApplicationService {
    /** Makes the group the scheme's only default group; a group not of the scheme changes nothing. */
    public void changeDefaultGroup(long groupId, long schemeId) {
        Object[] scopeIds = Arrays.stream(new HRBaseServiceHelper("epa_objectscope")
                .query("id", new QFilter[]{new QFilter("scheme", "=", schemeId)})).map(DynamicObject::getPkValue).toArray();
        HRBaseServiceHelper groupHelper = new HRBaseServiceHelper("epa_assessgroup");
        DynamicObject[] groups = groupHelper.query("id,isdefault", new QFilter[]{new QFilter("objectscope", "in", scopeIds)});
        if (Arrays.stream(groups).noneMatch(group -> group.getLong("id") == groupId)) {
            return;
        }
        for (DynamicObject group : groups) {
            group.set("isdefault", group.getLong("id") == groupId ? "1" : "0");
        }
        groupHelper.save(groups);
    }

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
