/*
 * Creates and maintains an activity's evaluation objects in epa_actevalobj. addEvaluationObjects
 * builds one object per assessment object and saves the batch so the objects get keys. It then
 * attaches the default flows with pre-created process instances, and in an executing activity it
 * moves the objects onto the target-formulating node and returns one batch start task. The other
 * public methods bring objects in line after the performance workflow changes, and all of them
 * rely on getDefaultWorkFlowMap and on isShown over the old workflow's {nodeId: isshow} JSON.
 */
package kd.opmc.epa.business.domain.activitymanage.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activity.enums.ActivityStatusEnum;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.utils.EvalObjUtils;
import kd.opmc.epa.common.constants.PassNodeConstants;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.flowscan.entity.BatchFlowTaskResultBo;
import kd.opmc.pbs.business.domain.flowscan.entityservice.BatchStartEvalEntityService;
import kd.opmc.pbs.business.domain.flowscan.enums.TaskTypeEnum;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;

/**
 * The evaluation objects of an activity (epa_actevalobj).
 */
public class ActivityEvaluationObjectDomainService {
    /**
     * Adds one evaluation object per assessment object to the activity, with the activity's form,
     * its default target-setting and evaluation flows and a not started process of each. In an
     * activity already executing, the new objects get a pending batch flow task each to start their
     * target-setting process and wait on the target-formulating node as startformulate leaves them;
     * the caller publishes the tasks after the commit. Returns those tasks, or an empty list.
     */
    public List<BatchFlowTaskResultBo> addEvaluationObjects(DynamicObject[] assessObjects, DynamicObject activity) {
        // With an empty input, start ends up false, so the method saves nothing new and returns an
        // empty list.
        List<DynamicObject> evalObjs = new ArrayList<>(assessObjects.length);
        for (DynamicObject assessObj : assessObjects) {
            DynamicObject evalObj = DynamicObject.of("epa_actevalobj");
            evalObj.set("activity", activity.getPkValue());
            evalObj.set("perffile", assessObj.getLong("perfile.id"));
            // The version falls back to the file id when perffilev is 0. For example, perffilev.id
            // 0 and perfile.id 55 give perffilev 55.
            evalObj.set("perffilev", assessObj.getLong("perffilev.id") != 0L ? assessObj.getLong("perffilev.id") : assessObj.getLong("perfile.id"));
            evalObj.set("employee", assessObj.getLong("employee.id"));
            evalObj.set("assgroup", assessObj.getLong("assgroup.id"));
            // This field and assessform below are set only for a non-zero source id, so a missing
            // reference leaves the field unset rather than pointing at id 0.
            if (assessObj.getLong("perfile.affiliateadminorg.id") != 0L) {
                evalObj.set("affiliateadminorg", assessObj.getLong("perfile.affiliateadminorg.id"));
            }
            evalObj.set("assessperiod", activity.getString("period"));
            evalObj.set("assessstaus", AssessStausEnum.JOINED.getStatus());
            if (activity.getLong("assessform.id") != 0L) {
                evalObj.set("assessform", activity.getLong("assessform.id"));
            }
            evalObjs.add(evalObj);
        }
        DynamicObject[] savedObjs = evalObjs.toArray(new DynamicObject[0]);
        // First save, which gives the objects the primary keys that objRefProInstMap is keyed by.
        new HRBaseServiceHelper("epa_actevalobj").save(savedObjs);
        // Holds at most the keys "1" and "2", one per default flow found.
        Map<String, Long> defaultFlows = this.getDefaultWorkFlowMap(activity.getDynamicObjectCollection("perfworkflow.flowentry"));
        defaultFlows.forEach((flowType, defaultFlowId) -> {
            // One pre-creation call per flow type. An object that is missing from the returned map
            // gets a null instance.
            Map<Long, Long> objRefProInstMap = EvalObjUtils.preCreateProcessInstanceNoTx(savedObjs, defaultFlowId, flowType, new HashMap<>());
            for (DynamicObject evalObj : savedObjs) {
                // Type "1" fills the target-setting fields; any other type fills the evaluation
                // fields.
                evalObj.set("1".equals(flowType) ? "formulateflow" : "evalflow", defaultFlowId);
                evalObj.set("1".equals(flowType) ? "formulateflowins" : "evalflowins", objRefProInstMap.get((Long) evalObj.getPkValue()));
            }
        });
        Long flowId = defaultFlows.get("1");
        // Starting needs all three of these: new objects, a default target-setting flow, and an
        // activitystatus equal to EXECUTING's "30". Otherwise the objects stay joined and no task
        // is made.
        boolean start = !evalObjs.isEmpty() && flowId != null && ActivityStatusEnum.EXECUTING.getValue().equals(activity.getString("activitystatus"));
        if (start) {
            // The 1-based place of the target-formulating node among the activity's shown nodes.
            // For example, it is 2 when that node is the second one shown, and 0 when it is not
            // shown.
            int nodeIndex = new ActEvalObjManageDomainService().getNodeIndexByActId((Long) activity.getPkValue(), NodeTabMapEnum.TARGET_FORMU_LATE);
            for (DynamicObject evalObj : savedObjs) {
                evalObj.set("assessnode", AssessNodeStatusEnum.TARGET_FORMULATING.getNodeId());
                evalObj.set("nodestatus", AssessNodeStatusEnum.TARGET_FORMULATING.getStatus());
                evalObj.set("nodeindex", nodeIndex);
                evalObj.set("assessstaus", AssessStausEnum.HAVE_IN_HAND.getStatus());
                evalObj.set("startstatus", "10");
            }
        }
        // The second save runs whether or not start is true. It stores the flow fields and, when
        // starting, the node fields.
        new HRBaseServiceHelper("epa_actevalobj").save(savedObjs);
        if (!start) {
            return Collections.emptyList();
        }
        // One entry per new object, all on the default target-setting flow with workflow type "1",
        // gathered into a single INDICATOR_START batch task.
        List<FlowRuProcBo> procs = new ArrayList<>(evalObjs.size());
        for (DynamicObject evalObj : evalObjs) {
            procs.add(FlowRuProcBo.builder().flowId(flowId).workflowType("1").actEvalObjId((Long) evalObj.getPkValue())
                    .activityId((Long) activity.getPkValue()).build());
        }
        return Collections.singletonList(new BatchStartEvalEntityService().generateBatchFlowTaskData(procs, TaskTypeEnum.INDICATOR_START.getValue()));
    }

    private static final String ENTITY = "epa_actevalobj";

    public DynamicObject[] queryEvaluationObjectByFilter(QFilter filter) {
        return new HRBaseServiceHelper(ENTITY).query("", new QFilter[] { filter });
    }

    /**
     * The default flows of a performance workflow by workflow type: "1" the target-setting flow
     * (passnode 1), "2" the evaluation flow (passnode 4).
     */
    public Map<String, Long> getDefaultWorkFlowMap(DynamicObjectCollection flowEntryColl) {
        // Only default entries whose passnode is SET_INDICATOR or EVALUATE_PERF count. When two
        // such entries share a passnode, the later flowid overwrites the earlier.
        Map<String, Long> defaultWorkFlow = new HashMap<>(4);
        for (DynamicObject flowEntry : flowEntryColl) {
            if (!flowEntry.getBoolean("isdefaultflow")) {
                continue;
            }
            if (PassNodeConstants.SET_INDICATOR == flowEntry.getLong("passnode")) {
                defaultWorkFlow.put("1", flowEntry.getLong("flowid"));
            } else if (PassNodeConstants.EVALUATE_PERF == flowEntry.getLong("passnode")) {
                defaultWorkFlow.put("2", flowEntry.getLong("flowid"));
            }
        }
        return defaultWorkFlow;
    }

    /**
     * 原来绩效流程没有已完结节点，现在加上：the activity's completed objects go back to wait on the
     * performance summary node.
     */
    public void backCompletedEvalObjStatus(long activityId, String oldPerfWorkflowEntryMapStr) {
        Long sumNodeId = NodeTabMapEnum.PERF_SUM.getNodeId();
        // Acts only when the old workflow JSON exists, it did not show the summary node, and the
        // current workflow shows that node. Any other combination returns without change.
        if (oldPerfWorkflowEntryMapStr == null || isShown(oldPerfWorkflowEntryMapStr, sumNodeId)
                || !new AssessActivityEntityService().judgeIsExistSpecifiedActivity(activityId, sumNodeId)) {
            return;
        }
        // Only completed objects go back; joined, in-hand and exited objects are left as they are.
        DynamicObject[] objs = queryEvaluationObjectByFilter(new QFilter("activity.id", "=", activityId)
                .and(new QFilter("assessstaus", "=", AssessStausEnum.COMPLETED.getStatus())));
        for (DynamicObject obj : objs) {
            obj.set("assessstaus", AssessStausEnum.HAVE_IN_HAND.getStatus());
            obj.set("assessnode", sumNodeId);
            obj.set("nodestatus", AssessNodeStatusEnum.TO_BE_MP.getStatus());
            // Cleared because the object is in hand again.
            obj.set("completetime", null);
        }
        new ActivityEvaluationObjectEntityService().save(objs);
    }

    /**
     * 原来绩效流程没有拟定节点，且绩效表单仍然配置了权限，生成预绩效流程和绩效表单：the objects still
     * before the target-setting node get a pre-created process of the activity's default
     * target-setting flow and the assess form.
     */
    public void preCreateProcessAndForm(long activityId, String assessFormId) {
        // An unknown activity ends the method without touching any object.
        DynamicObject activity = new HRBaseServiceHelper("epa_activity").queryOne(activityId);
        if (activity == null) {
            return;
        }
        // Null when there is no default target-setting flow. In that case no process is created,
        // but missing forms are still filled.
        Long defaultFlowId = getDefaultWorkFlowMap(activity.getDynamicObjectCollection("perfworkflow.flowentry")).get("1");
        // Picks objects that are joined or in hand but have no assess node (id 0).
        DynamicObject[] objs = queryEvaluationObjectByFilter(new QFilter("activity.id", "=", activityId)
                .and(new QFilter("assessnode.id", "=", 0L))
                .and(new QFilter("assessstaus", "in", new String[] { AssessStausEnum.JOINED.getStatus(), AssessStausEnum.HAVE_IN_HAND.getStatus() })));
        // Objects that already have a target-setting instance are skipped, so a repeated run does
        // not create a second instance.
        DynamicObject[] noProcObjs = Arrays.stream(objs).filter(obj -> obj.getLong("formulateflowins.id") == 0L)
                .toArray(DynamicObject[]::new);
        if (defaultFlowId != null && noProcObjs.length > 0) {
            Map<Long, Long> objRefProInstMap = EvalObjUtils.preCreateProcessInstanceNoTx(noProcObjs, defaultFlowId, "1", new HashMap<>());
            for (DynamicObject obj : noProcObjs) {
                obj.set("formulateflow", defaultFlowId);
                obj.set("formulateflowins", objRefProInstMap.get((Long) obj.getPkValue()));
            }
        }
        for (DynamicObject obj : objs) {
            if (obj.getLong("assessform.id") == 0L) {
                // Long.valueOf throws NumberFormatException for a null or non-numeric
                // assessFormId. This happens only when some object lacks a form.
                obj.set("assessform", Long.valueOf(assessFormId));
            }
        }
        new ActivityEvaluationObjectEntityService().save(objs);
    }

    /**
     * 原来绩效流程有已完结节点，现在删除：the activity's performance summary data is cleared and the
     * objects waiting on the summary node are completed.
     */
    public void clearPerfSumData(long activityId, boolean haveChange, String oldPerfWorkflowEntryMapStr) {
        Long sumNodeId = NodeTabMapEnum.PERF_SUM.getNodeId();
        // Acts only when haveChange is true, the old workflow showed the summary node, and the
        // current workflow no longer shows it.
        if (!haveChange || oldPerfWorkflowEntryMapStr == null || !isShown(oldPerfWorkflowEntryMapStr, sumNodeId)
                || new AssessActivityEntityService().judgeIsExistSpecifiedActivity(activityId, sumNodeId)) {
            return;
        }
        // Every object of the activity loses its grouping and rule fields, not only the objects on
        // the summary node.
        DynamicObject[] objs = queryEvaluationObjectByFilter(new QFilter("activity.id", "=", activityId));
        for (DynamicObject obj : objs) {
            obj.set("mpgroup", 0L);
            obj.set("mprule", 0L);
            obj.set("mprealrule", 0L);
            obj.set("ismprmodify", false);
            // Objects in hand on the summary node become completed with no node. Objects anywhere
            // else keep their node and status.
            if (obj.getLong("assessnode.id") == sumNodeId
                    && AssessStausEnum.HAVE_IN_HAND.getStatus().equals(obj.getString("assessstaus"))) {
                obj.set("assessstaus", AssessStausEnum.COMPLETED.getStatus());
                obj.set("assessnode", null);
                obj.set("nodestatus", null);
            }
        }
        new ActivityEvaluationObjectEntityService().save(objs);
        // After the save, the epa_mpcalcitem rows of all the activity's objects are deleted,
        // matched by evaobj.
        Object[] objIds = Arrays.stream(objs).map(DynamicObject::getPkValue).toArray();
        new HRBaseServiceHelper("epa_mpcalcitem").deleteByFilter(new QFilter[] { new QFilter("evaobj", "in", objIds) });
    }

    /** Whether the {nodeId: isshow} JSON of a performance workflow's nodes shows the node. */
    private static boolean isShown(String perfWorkflowEntryMapStr, Long nodeId) {
        JSONObject nodeMap = JSON.parseObject(perfWorkflowEntryMapStr);
        // getBooleanValue gives false for an absent key, so a node missing from the JSON counts as
        // not shown. For example, {"12":true} shows node 12 but not node 13.
        return nodeMap != null && nodeMap.getBooleanValue(String.valueOf(nodeId));
    }

    public DynamicObject[] queryEvaluationObjectById(List<Long> ids) {
        // Loads through DataStore rather than HRBaseServiceHelper; queryEvalObjStatusById and
        // queryActevalObjs take the same path.
        return DataStore.get().query(ENTITY, new QFilter[]{new QFilter("id", "in", ids)});
    }

    public DynamicObject[] queryEvalObjStatusById(List<Long> ids) {
        return this.queryEvaluationObjectById(ids);
    }

    public DynamicObject[] queryActevalObjs(Object[] ids) {
        return DataStore.get().query(ENTITY, new QFilter[]{new QFilter("id", "in", Arrays.asList(ids))});
    }

    public Object[] saveEvaluationObject(DynamicObject[] objs) {
        return new HRBaseServiceHelper(ENTITY).save(objs);
    }

    /**
     * 查询评估流程任务，不存在时返回 null
     */
    public DynamicObject getTask(long taskId) {
        // Reads epa_evalflowrutask, not the evaluation object entity.
        return new HRBaseServiceHelper("epa_evalflowrutask").queryOne(taskId);
    }

    public void saveEvaluationObjectColl(DynamicObjectCollection objs) {
        // Converts the collection to an array and drops the save result.
        this.saveEvaluationObject(objs.toArray(new DynamicObject[0]));
    }
}
