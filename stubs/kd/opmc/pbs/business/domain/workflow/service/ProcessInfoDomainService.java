/*
 * Replacement of the performance workflow runtime, not this project's code: keeps the process info
 * of an evaluation object's flow instances (epa_flowruproc) in step with the object.
 */
package kd.opmc.pbs.business.domain.workflow.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ProcessInfoDomainService {

    /** Copies each object's responsible persons (resperson, may be empty) onto its formulate and eval processes. */
    public void updateEvalObjProcInfo(DynamicObject[] evalObjs) {
        for (DynamicObject evalObj : evalObjs) {
            for (String flowIns : new String[] {"formulateflowins", "evalflowins"}) {
                long procId = evalObj.getLong(flowIns);
                DynamicObject proc = procId == 0L ? null : BusinessDataServiceHelper.loadSingle(procId, "epa_flowruproc");
                if (proc == null) {
                    continue;
                }
                DynamicObjectCollection persons = new DynamicObjectCollection();
                Object resPerson = evalObj.get("resperson");
                if (resPerson instanceof DynamicObjectCollection) {
                    for (DynamicObject person : (DynamicObjectCollection) resPerson) {
                        persons.addNew().set("fbasedataid", person.getLong("fbasedataid"));
                    }
                }
                proc.set("resperson", persons);
                SaveServiceHelper.save(new DynamicObject[] {proc});
            }
        }
    }
}
