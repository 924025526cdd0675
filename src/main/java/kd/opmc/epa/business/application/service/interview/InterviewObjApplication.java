package kd.opmc.epa.business.application.service.interview;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Interview objects (epa_interviewobj) and their interview processes.
 */
public class InterviewObjApplication {

    /** Deletes the interview objects with their interview processes (epa_flowruproc) and its nodes, roles and tasks. */
    public void deleteInterObj(DynamicObject[] interviewObjs) {
        List<Long> procIds = Arrays.stream(interviewObjs).map(obj -> obj.getLong("interflowins"))
                .filter(id -> id != 0L).collect(Collectors.toList());
        if (!procIds.isEmpty()) {
            QFilter[] byProc = {new QFilter("flowruproc", "in", procIds)};
            for (String entity : new String[] {"epa_interflowrutask", "epa_flowrurole", "epa_flowrunode"}) {
                new HRBaseServiceHelper(entity).deleteByFilter(byProc);
            }
            new HRBaseServiceHelper("epa_flowruproc").delete(procIds.toArray());
        }
        new HRBaseServiceHelper("epa_interviewobj").delete(Arrays.stream(interviewObjs).map(DynamicObject::getPkValue).toArray());
    }
}
