/*
 * Starts the target-formulation workflow for the selected evaluation objects in two phases. During
 * the transaction, endOperationTransaction reloads the objects and marks their start status "20".
 * It skips ids already cached under this activity's start key and builds one flow-start record per
 * remaining object. It moves those objects to the target-formulating node and writes activity
 * records, then generates batch flow task data under a new batch number. It saves everything and
 * sets the start status to "10". The batch task ids stay in pendingBatchTaskIdList until
 * afterExecuteOperationTransaction publishes them as an MQ message, so the two methods must run in
 * that order on the same instance.
 */
package kd.opmc.epa.opplugin.web.activitymanage.targetformulate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessSchemeApplicationService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ActEvalObjManageDomainService;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.opplugin.web.activitymanage.targetformulate.validate.StartFormulateValidator;
import kd.opmc.pbs.business.application.impl.mq.StartProcessPublisher;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.flowscan.entity.BatchFlowTaskResultBo;
import kd.opmc.pbs.business.domain.flowscan.entityservice.BatchStartEvalEntityService;
import kd.opmc.pbs.business.domain.flowscan.enums.TaskTypeEnum;
import kd.opmc.pbs.business.domain.flowscan.service.BatchFlowTaskService;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowDefProcDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcBatchDomainService;

public final class StartFormulateOp extends HRDataBaseOp {

    /**
     * Set by endOperationTransaction only when at least one flow-start record was built. It stays
     * null otherwise, and then afterExecuteOperationTransaction publishes nothing.
     */
    private List<Long> pendingBatchTaskIdList;

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs evt) {
        // Loads the status, flow, activity and node fields that the validator checks.
        List<String> fieldKeys = evt.getFieldKeys();
        fieldKeys.add("employee");
        fieldKeys.add("employee.name");
        fieldKeys.add("employee.empnumber");
        fieldKeys.add("assessstaus");
        fieldKeys.add("startstatus");
        fieldKeys.add("formulateflow");
        fieldKeys.add("formulateflow.id");
        fieldKeys.add("formulateflowins");
        fieldKeys.add("formulateflowins.id");
        fieldKeys.add("activity");
        fieldKeys.add("nodeindex");
        fieldKeys.add("nodestatus");
        fieldKeys.add("assessnode");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new StartFormulateValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        List<Long> evalObjectIds = Arrays.stream(dataEntities).map(obj -> obj.getLong("id")).collect(Collectors.toList());

        // The objects are reloaded by id instead of using the operation's entities, so later reads
        // such as activity.scheme.id and perforg.id come from this query.
        DynamicObject[] evalObjs = new ActivityEvaluationObjectDomainService().queryEvaluationObjectById(evalObjectIds);
        if (evalObjs == null || evalObjs.length == 0) {
            return;
        }

        // The first reloaded object's activity sets the setting mode, cache key and node index for
        // the whole selection.
        DynamicObject activityDy = evalObjs[0].getDynamicObject("activity");

        String settingMode = new FlowDefProcDomainService().
                getHandlerSettingMode(activityDy.getLong("perfworkflow.id"), "1");
         List<DynamicObject> evalObjPassList = Arrays.asList(evalObjs);
        String activityId = String.valueOf(activityDy.getLong("id"));
        // The key joins the literal prefix, the task type value and the activity id, so each
        // activity has its own set of cached ids.
        String cacheKey = "STARTFLOW"+ TaskTypeEnum.INDICATOR_START.getValue() + activityId;
        FlowRuProcBatchDomainService flowRuProcBatchDomainService = new FlowRuProcBatchDomainService();
        List<Long> evalObjPassIdList = evalObjPassList.stream()
                .map(obj -> obj.getLong("id"))
                .collect(Collectors.toList());
        // Only ids not already cached under this key come back, and the loop below builds flow
        // data just for these.
        List<Long> evalObjPassAndUnCachedIdList = flowRuProcBatchDomainService.getUncachedActEvaObjIdList(evalObjPassIdList, cacheKey);

        updateEvalObjStartStatus(evalObjectIds, "20");

        // Looked up once per activity and written to both the evaluation objects and their
        // activity records.
        int nodeIndex = new ActEvalObjManageDomainService()
                .getNodeIndexByActId(activityDy.getLong("id"), NodeTabMapEnum.TARGET_FORMU_LATE);
        Date date = new Date();
        long userId = UserServiceHelper.getCurrentUserId();
        String batchNo = "";
        List<DynamicObject> activityRecordList = new ArrayList<>(10);
        List<FlowRuProcBo> formulatFlowRuProcBoList = new ArrayList<>(10);
        // 这里按ID查询出所有的方案，避免调查询一个执行多次的问题
        List<Long> schemeIdList = new ArrayList<>(10);
        // Gathers every object's scheme id so a single query can fetch them all. Repeated ids and
        // objects without an activity are allowed.
        for (DynamicObject evalObj : evalObjPassList) {
            if (evalObj == null) {
                continue;
            }
            DynamicObject evalObjActivityDy = evalObj.getDynamicObject("activity");
            if (evalObjActivityDy == null) {
                continue;
            }
            schemeIdList.add(evalObjActivityDy.getLong("scheme.id"));
        }
        DynamicObject[] schemeDys = new AssessSchemeApplicationService().querySchemeByIds(schemeIdList);
        // Indexed by scheme id for buildEvaluationProcBo. A scheme missing from this map is
        // queried on its own there.
        Map<Long, DynamicObject> schemeMap = new HashMap<>(16);
        if (schemeDys != null) {
            for (DynamicObject schemeDy : schemeDys) {
                if (schemeDy == null) {
                    continue;
                }
                schemeMap.put(schemeDy.getLong("id"), schemeDy);
            }
        }

        for (DynamicObject evalObj : evalObjPassList) {
            if (evalObj == null) {
                continue;
            }

            // 缓存判断，如果在流程发起列表中，则不再产生流程启动数据
            if (!evalObjPassAndUnCachedIdList.contains(evalObj.getLong("id"))) {
                continue;
            }
            // Built before updateEvalObj changes the node fields, and only for objects that passed
            // the cache check.
            FlowRuProcBo flowRuProcBo = buildEvaluationProcBo(evalObj,settingMode,batchNo,schemeMap);
            formulatFlowRuProcBoList.add(flowRuProcBo);

            updateEvalObj(nodeIndex, date, userId, evalObj);
            // 设置发起人
            evalObj.set("indlauncher", userId);

            activityRecordList.add(addActivityRecord(nodeIndex, evalObj, date, userId));
        }
        // 目标制定
        if (!formulatFlowRuProcBoList.isEmpty()) {
            // A batch number is taken only when there is at least one flow to start, and every
            // built record gets that same number.
            batchNo = new BatchFlowTaskService().requireBatchNoByBatchTask(
                    TaskTypeEnum.INDICATOR_START);
            for (FlowRuProcBo flowRuProcBo : formulatFlowRuProcBoList) {
                flowRuProcBo.setBatchNo(batchNo);
            }
            BatchFlowTaskResultBo startFormulateResultBo = new BatchStartEvalEntityService().generateBatchFlowTaskData(
                    formulatFlowRuProcBoList, TaskTypeEnum.INDICATOR_START.getValue());
            // Kept for the MQ publish after the transaction.
            pendingBatchTaskIdList = startFormulateResultBo.getBatchTaskIdList();
        }

        /* 保存评估活动对象 */
        new ActivityEvaluationObjectDomainService().saveEvaluationObject(evalObjs);
        // Runs after saving the evaluation objects and on a fresh query, so the final start status
        // is "10" whatever value the saved objects carried.
        updateEvalObjStartStatus(evalObjectIds, "10");
        if (!activityRecordList.isEmpty()) {
            /* 保存活动对象记录 */
            new ActivityObjRecordEntityService().save(activityRecordList.toArray(new DynamicObject[0]));
        }

    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        if (pendingBatchTaskIdList == null || pendingBatchTaskIdList.isEmpty()) {
            return;
        }
        // 执行发送MQ消息
        StartProcessPublisher.publish(
                pendingBatchTaskIdList, TaskTypeEnum.INDICATOR_START.getValue());
    }
    /**
     * 修改启动状态
     *
     * @param evalObjectIds 评估活动对象ID
     * @param status 启动状态
     */
    private void updateEvalObjStartStatus(List<Long> evalObjectIds, String status) {
        // Queries fresh copies by id and changes only startstatus, leaving the other fields of the
        // objects being processed untouched.
        ActivityEvaluationObjectDomainService domainService = new ActivityEvaluationObjectDomainService();
        DynamicObject[] startingObj = domainService.queryEvalObjStatusById(evalObjectIds);
        Arrays.stream(startingObj).forEach(evalObj -> evalObj.set("startstatus", status));
        domainService.saveEvaluationObject(startingObj);
    }


    /**
     * 更新评估活动对象
     *
     * @param nodeIndex 节点索引
     * @param date 系统时间
     * @param userId 当前用户ID
     * @param evaluationObj 评估活动对象
     */
    private void updateEvalObj(int nodeIndex, Date date, long userId, DynamicObject evaluationObj) {
        // Moves the object to the target-formulating node at the given index and sets its assess
        // status to in progress.
        evaluationObj.set("modifier", userId);
        evaluationObj.set("modifytime", date);
        evaluationObj.set("assessnode", AssessNodeStatusEnum.TARGET_FORMULATING.getNodeId());
        evaluationObj.set("assessstaus", AssessStausEnum.HAVE_IN_HAND.getStatus());
        evaluationObj.set("nodeindex", nodeIndex);
        evaluationObj.set("nodestatus", AssessNodeStatusEnum.TARGET_FORMULATING.getStatus());
    }

    /**
     * 组装活动对象记录列表
     *
     * @param nodeIndex 节点索引
     * @param evaluationObj 评估对象
     * @param date 系统时间
     * @param userId 当前用户ID
     * @return DynamicObject 活动对象记录
     */
    private DynamicObject addActivityRecord(int nodeIndex, DynamicObject evaluationObj, Date date, long userId) {
        // Each record documents one object entering target formulating, using the shared timestamp
        // for end, create and modify times. Its period, year, activity and org are copied from the
        // evaluation object.
        DynamicObject activityRecord = new ActivityObjRecordEntityService().generateEmptyDynamicObject();
        activityRecord.set("actevalobj", evaluationObj.getLong("id"));
        activityRecord.set("assessnode", AssessNodeStatusEnum.TARGET_FORMULATING.getNodeId());
        activityRecord.set("nodestatus", AssessNodeStatusEnum.TARGET_FORMULATING.getStatus());
        activityRecord.set("nodeindex", nodeIndex);
        activityRecord.set("endtime", date);
        activityRecord.set("starttype", "20");
        activityRecord.set("assessperiod", evaluationObj.getString("assessperiod"));
        activityRecord.set("assessyear", evaluationObj.getInt("assessyear"));
        activityRecord.set("activity", evaluationObj.getLong("activity.id"));
        activityRecord.set("perforg", evaluationObj.getLong("perforg.id"));
        activityRecord.set("creator", userId);
        activityRecord.set("createtime", date);
        activityRecord.set("modifier", userId);
        activityRecord.set("modifytime", date);

        return activityRecord;
    }

    /**
     * 构建流程启动数据
     *
     * @param evaluationObj 评估活动对象
     * @param settingMode 设置模式
     * @param batchNo 批次号
     * @param schemeMap 方案缓存
     * @return FlowRuProcBo 流程启动数据BO
     */
    private FlowRuProcBo buildEvaluationProcBo(DynamicObject evaluationObj, String settingMode, String batchNo,
                                               Map<Long, DynamicObject> schemeMap) {
        // The flow version comes from the object's formulateflow, and the two org ids come from
        // the scheme or the activity as chosen below.
        long flowVid = evaluationObj.getLong("formulateflow.id");
        DynamicObject employee = evaluationObj.getDynamicObject("employee");
        Integer assessYear = evaluationObj.getInt("assessyear");
        String assessPeriod = evaluationObj.getString("assessperiod");
        long actEvalObjId = evaluationObj.getLong("id");
        long perfOrgId;
        long adminOrgId;
        DynamicObject activityDy = evaluationObj.getDynamicObject("activity");
        long schemeIdVal = activityDy.getLong("scheme.id");
        // With a scheme id of, say, 42, both org ids come from scheme 42's createorg and adminorg.
        // With 0 there is no scheme, and the org ids come from the activity's org and adminorg.
        if (schemeIdVal != 0) {
            DynamicObject schemeDy = schemeMap.get(schemeIdVal);
            if (schemeDy == null) {
                // Used when the batch scheme query did not return this scheme.
                schemeDy = new AssessSchemeApplicationService().queryOneById(schemeIdVal);
            }
            perfOrgId = schemeDy.getLong("createorg.id");
            adminOrgId = schemeDy.getLong("adminorg.id");
        } else {
            long actId = evaluationObj.getLong("activity.id");
            DynamicObject fullActivity = new AssessActivityApplicationService().queryOne(actId);
            perfOrgId = fullActivity.getLong("org.id");
            adminOrgId = fullActivity.getLong("adminorg.id");
        }
        long activityId = evaluationObj.getLong("activity.id");
        return FlowRuProcBo.builder().flowId(flowVid).employee(employee)
                .perfOrgId(perfOrgId).adminOrgId(adminOrgId)
                .assessYear(assessYear).assessPeriod(assessPeriod).actEvalObjId(actEvalObjId).activityId(activityId)
                .settingMode(settingMode).workflowType("1").batchNo(batchNo)
                .build();
    }

}
