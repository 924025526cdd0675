package kd.opmc.epa.business.application.service.scheme;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * The assessment scheme (epa_scheme): saving, its cycle settings, and removing what a scheme owns.
 */
public class AssessSchemeApplicationService {
    private static final String SCHEME = "epa_scheme";

    public void save(DynamicObject[] schemes) {
        new HRBaseServiceHelper(SCHEME).save(schemes);
    }

    /** The scheme with its cycle settings (starttimetag); null when not found. */
    public DynamicObject queryCycleInfoById(long schemeId) {
        return new HRBaseServiceHelper(SCHEME).queryOne(schemeId);
    }

    /** Deletes the object scopes, their groups, the assign managers and the assessment objects of the schemes. */
    public void deleteSchemeInfoById(List<Long> schemeIds) {
        HRBaseServiceHelper scopeHelper = new HRBaseServiceHelper("epa_objectscope");
        Object[] scopeIds = Arrays.stream(scopeHelper.query("id", new QFilter[]{new QFilter("scheme", "in", schemeIds)}))
                .map(DynamicObject::getPkValue).toArray();
        new HRBaseServiceHelper("epa_assessgroup").deleteByFilter(new QFilter[]{new QFilter("objectscope", "in", scopeIds)});
        scopeHelper.delete(scopeIds);
        new HRBaseServiceHelper("epa_assignmanager").deleteByFilter(new QFilter[]{new QFilter("scheme", "in", schemeIds)});
        new HRBaseServiceHelper("epa_assessobject").deleteByFilter(new QFilter[]{new QFilter("scheme", "in", schemeIds)});
    }

    public DynamicObject queryOneById(long schemeId) {
        return DataStore.get().load("epa_scheme", schemeId);
    }

    public DynamicObject[] querySchemeByIds(List<Long> ids) {
        return DataStore.get().query("epa_scheme", new QFilter[]{new QFilter("id", "in", ids)});
    }
}
