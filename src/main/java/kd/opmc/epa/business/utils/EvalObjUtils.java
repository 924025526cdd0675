package kd.opmc.epa.business.utils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuProcStatusEnum;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuntime;

/**
 * Helpers on the activity's evaluation objects.
 */
public final class EvalObjUtils {
    private EvalObjUtils() {
    }

    /**
     * Pre-creates, in the running transaction, one not yet started process instance
     * (epa_flowruproc) of the flow for each evaluation object, with one run role (epa_flowrurole)
     * per role of the flow's definition nodes, on which handlers can be set before the start.
     *
     * @param flowType "1" target-setting flow, "2" evaluation flow
     * @return evaluation object id to its new process instance id
     */
    public static Map<Long, Long> preCreateProcessInstanceNoTx(DynamicObject[] evalObjs, Long flowId, String flowType,
            Map<String, Object> params) {
        Map<Long, Long> objRefProInstMap = new HashMap<>(evalObjs.length);
        HRBaseServiceHelper procHelper = new HRBaseServiceHelper("epa_flowruproc");
        HRBaseServiceHelper roleHelper = new HRBaseServiceHelper("epa_flowrurole");
        for (DynamicObject evalObj : evalObjs) {
            DynamicObject proc = procHelper.generateEmptyDynamicObject();
            proc.set("flowv", flowId);
            proc.set("actevalobj", evalObj.getPkValue());
            proc.set("activity", evalObj.getLong("activity.id"));
            proc.set("workflowtype", flowType);
            proc.set("procstatus", FlowRuProcStatusEnum.NOTACTIVE.getCode());
            procHelper.save(new DynamicObject[] { proc });
            for (DynamicObject defNode : FlowRuntime.defNodes(flowId)) {
                for (DynamicObject roleDef : defNode.getDynamicObjectCollection("roleentry")) {
                    DynamicObject role = roleHelper.generateEmptyDynamicObject();
                    role.set("flowruproc", proc.getPkValue());
                    role.set("defrole", roleDef.getPkValue());
                    role.set("name", roleDef.getString("name"));
                    roleHelper.save(new DynamicObject[] { role });
                }
            }
            objRefProInstMap.put((Long) evalObj.getPkValue(), (Long) proc.getPkValue());
        }
        return objRefProInstMap;
    }

    /** The ids of the score system and of the summary performance level of the activity's form. */
    public static Map<String, Long> reqFormScoreAndLevel(DynamicObject activity) {
        Map<String, Long> result = new HashMap<>(4);
        DynamicObject form = activity == null ? null : activity.getDynamicObject("assessform");
        result.put("scoreSystem", form == null || form.getLong("scoresystem.id") == 0L ? null : form.getLong("scoresystem.id"));
        result.put("sumPerfLevel", form == null || form.getLong("sumperflevel.id") == 0L ? null : form.getLong("sumperflevel.id"));
        return result;
    }

    /** An unsaved activity record of the object on its current node and status. */
    public static DynamicObject addActivityRecord(int nodeIndex, DynamicObject evalObj, Date date, long userId) {
        DynamicObject record = new ActivityObjRecordEntityService().generateEmptyDynamicObject();
        record.set("actevalobj", evalObj.getLong("id"));
        record.set("assessnode", evalObj.getLong("assessnode.id") == 0L ? null : evalObj.getLong("assessnode.id"));
        record.set("nodestatus", evalObj.get("nodestatus"));
        record.set("nodeindex", nodeIndex);
        record.set("endtime", date);
        record.set("starttype", "20");
        record.set("assessperiod", evalObj.getString("assessperiod"));
        record.set("assessyear", evalObj.getInt("assessyear"));
        record.set("activity", evalObj.getLong("activity.id"));
        record.set("perforg", evalObj.getLong("perforg.id"));
        record.set("creator", userId);
        record.set("createtime", date);
        record.set("modifier", userId);
        record.set("modifytime", date);
        return record;
    }

    public static void saveRecordEntityColl(DynamicObjectCollection records) {
        new ActivityObjRecordEntityService().save(records.toArray(new DynamicObject[0]));
    }

    /** Saves one activity record per object for the evaluation node, evaluated (on the last node when the object completed). */
    public static void saveRecord(DynamicObjectCollection evalObjs, Long activityId, Date date, long userId) {
        int maxNodeIndex = new AssessActivityEntityService().queryMaxNodeIndexByActivityId(activityId);
        DynamicObjectCollection records = new DynamicObjectCollection();
        for (DynamicObject evalObj : evalObjs) {
            int nodeIndex = evalObj.getInt("nodeindex") == 0 ? maxNodeIndex : evalObj.getInt("nodeindex");
            DynamicObject record = addActivityRecord(nodeIndex, evalObj, date, userId);
            record.set("activity", activityId);
            record.set("assessnode", AssessNodeStatusEnum.EVALUATED.getNodeId());
            record.set("nodestatus", AssessNodeStatusEnum.EVALUATED.getStatus());
            records.add(record);
        }
        saveRecordEntityColl(records);
    }
}
