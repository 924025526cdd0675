package kd.opmc.epa.business.application.service.scheme;

import java.util.List;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/** Reads assessment schemes (epa_scheme). */
public class AssessSchemeApplicationService {

    public DynamicObject queryOneById(long schemeId) {
        return DataStore.get().load("epa_scheme", schemeId);
    }

    public DynamicObject[] querySchemeByIds(List<Long> ids) {
        return DataStore.get().query("epa_scheme", new QFilter[]{new QFilter("id", "in", ids)});
    }
}
