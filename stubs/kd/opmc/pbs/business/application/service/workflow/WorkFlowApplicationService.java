/*
 * Replacement of another application of the suite (the performance workflow engine), not this
 * project's code: the published workflows (pbs_workflow rows with ispublished).
 */
package kd.opmc.pbs.business.application.service.workflow;

import java.util.List;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class WorkFlowApplicationService {

    public DynamicObject[] getPublishFlows(List<Long> flowIds) {
        QFilter filter = new QFilter("id", "in", flowIds).and(new QFilter("ispublished", "=", true));
        return DataStore.get().query("pbs_workflow", new QFilter[] { filter });
    }
}
