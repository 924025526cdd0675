/*
 * Replacement of another application of the suite (the performance workflow runtime), not this
 * project's code: the process instances (epa_flowruproc: flowv, actevalobj).
 */
package kd.opmc.pbs.business.domain.workflow.entityservice;

import java.util.List;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class FlowRuProcEntityService {

    public DynamicObject[] queryProcByPkIds(List<Long> ids) {
        return DataStore.get().query("epa_flowruproc", new QFilter[] { new QFilter("id", "in", ids) });
    }
}
