/*
 * Replacement of another application of the suite (the performance workflow runtime), not this
 * project's code: the process instances (epa_flowruproc: flowv, actevalobj).
 */
package kd.opmc.pbs.business.domain.workflow.entityservice;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class FlowRuProcEntityService {

    public DynamicObject[] queryProcByPkIds(List<Long> ids) {
        return DataStore.get().query("epa_flowruproc", new QFilter[] { new QFilter("id", "in", ids) });
    }

    /** The run processes with these ids; ids 0 or null are skipped. */
    public DynamicObject[] loadRuProcByIds(List<Long> ruProcIds) {
        List<Long> ids = ruProcIds.stream().filter(id -> id != null && id != 0L).collect(Collectors.toList());
        return DataStore.get().query("epa_flowruproc", new QFilter[] { new QFilter("id", "in", ids) });
    }
}
