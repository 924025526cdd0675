/*
 * Replacement of another application of the suite (performance files), not this project's code:
 * reads pmd_perffile rows of any version from the store.
 */
package kd.opmc.pmd.business.application.service;

import java.util.List;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class PerffileApplicationService {

    public DynamicObject[] getPerffileListByIds(String selectors, List<Long> ids) {
        return DataStore.get().query("pmd_perffile", new QFilter[]{new QFilter("id", "in", ids)});
    }
}
