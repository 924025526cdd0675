/*
 * Replacement of another application of the suite (the performance workflow engine), not this
 * project's code: the workflow versions (pbs_workflow; workflowtype "1" indicator, "2" evaluation).
 */
package kd.opmc.pbs.business.domain.workflow.entityservice;

import java.util.List;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class WorkFlowEntityService {

    public DynamicObject loadSingle(Long id) {
        return DataStore.get().load("pbs_workflow", id);
    }

    public DynamicObject[] getWorkflowsByVids(List<Long> vids) {
        return DataStore.get().query("pbs_workflow", new QFilter[] { new QFilter("id", "in", vids) });
    }
}
