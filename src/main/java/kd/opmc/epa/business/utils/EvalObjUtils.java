package kd.opmc.epa.business.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Helpers on the activity's evaluation objects.
 */
public final class EvalObjUtils {

    private EvalObjUtils() {
    }

    /**
     * Pre-creates, in the running transaction, one not yet started process instance
     * (epa_flowruproc) of the flow for each evaluation object.
     *
     * @param flowType "1" target-setting flow, "2" evaluation flow
     * @return evaluation object id to its new process instance id
     */
    public static Map<Long, Long> preCreateProcessInstanceNoTx(DynamicObject[] evalObjs, Long flowId, String flowType,
            Map<String, Object> params) {
        Map<Long, Long> objRefProInstMap = new HashMap<>(evalObjs.length);
        HRBaseServiceHelper procHelper = new HRBaseServiceHelper("epa_flowruproc");
        for (DynamicObject evalObj : evalObjs) {
            DynamicObject proc = procHelper.generateEmptyDynamicObject();
            proc.set("flowv", flowId);
            proc.set("actevalobj", evalObj.getPkValue());
            proc.set("activity", evalObj.getLong("activity.id"));
            proc.set("workflowtype", flowType);
            procHelper.save(new DynamicObject[] { proc });
            objRefProInstMap.put((Long) evalObj.getPkValue(), (Long) proc.getPkValue());
        }
        return objRefProInstMap;
    }
}
