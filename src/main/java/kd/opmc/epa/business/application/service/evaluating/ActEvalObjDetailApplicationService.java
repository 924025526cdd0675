package kd.opmc.epa.business.application.service.evaluating;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * The evaluation object's detail (workbench) page. A handler who opens a task's page holds a view
 * lock on it (epa_taskviewlock: task, user).
 */
public class ActEvalObjDetailApplicationService {

    /** Releases the locks the handler holds on the task's page; nothing when there is none. */
    public void releaseViewLock(long taskId, long handlerId) {
        QFilter[] filters = {new QFilter("task", "=", taskId), new QFilter("user", "=", handlerId)};
        for (DynamicObject lock : DataStore.get().query("epa_taskviewlock", filters)) {
            DataStore.get().delete("epa_taskviewlock", lock.getPkValue());
        }
    }
}
