package kd.opmc.epa.business.domain.scheme.entityservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Reads of assessment objects (epa_assessobject).
 */
public class AssessObjectEntityService {

    /** The scheme's whole assessment objects of the given performance files. */
    public DynamicObject[] queryListBySchemeIdAndPerfiles(long schemeId, List<Long> perffileIds) {
        return BusinessDataServiceHelper.load("epa_assessobject", "",
                new QFilter[] {new QFilter("scheme.id", "=", schemeId), new QFilter("perfile.id", "in", perffileIds)});
    }
}
