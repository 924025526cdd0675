/*
 * Starts the evaluation workflow for the selected evaluation objects. Inside the operation
 * transaction, it reloads the objects, moves each one to the evaluating node and saves an activity
 * record for it. It also builds one FlowRuProcBo per object, splits those into chunks, gets a
 * batch number per chunk and generates batch task data. The resulting task ids are kept in
 * pendingBatchTaskIdList until afterExecuteOperationTransaction publishes them, so the workflows
 * start from those messages rather than inside this transaction. StartEvaluatedValidator,
 * registered in onAddValidators, screens the objects before any of this runs.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evaluated;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessSchemeApplicationService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ActEvalObjManageDomainService;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.scheme.entityservice.ExecuteSchemeEntityService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.opplugin.web.activitymanage.evaluated.validate.StartEvaluatedValidator;
import kd.opmc.pbs.business.application.impl.mq.StartProcessPublisher;
import kd.opmc.pbs.business.application.service.param.BatchDataConfigApplicationService;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.flowscan.entity.BatchFlowTaskResultBo;
import kd.opmc.pbs.business.domain.flowscan.entityservice.BatchStartEvalEntityService;
import kd.opmc.pbs.business.domain.flowscan.enums.TaskTypeEnum;
import kd.opmc.pbs.business.domain.flowscan.service.BatchFlowTaskService;
import kd.opmc.pbs.business.domain.workflow.entity.FlowRuProcBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowDefProcDomainService;

/**
 * 评估启动
 */
public final class StartEvaluatedOp extends HRDataBaseOp {
    /**
     * Shared between the two transaction callbacks: endOperationTransaction fills it with batch
     * task ids and afterExecuteOperationTransaction reads it. It is null until
     * endOperationTransaction assigns it.
     */
    private List<Long> pendingBatchTaskIdList;

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs evt) {
        // Adds properties that must be loaded on the operation's data entities so the getters used
        // for this operation find their values, such as employee name and number, flow ids, node
        // fields and start status.
        List<String> fieldKeys = evt.getFieldKeys();
        fieldKeys.add("employee");
        fieldKeys.add("employee.name");
        fieldKeys.add("employee.empnumber");
        fieldKeys.add("assessstaus");
        fieldKeys.add("startstatus");
        fieldKeys.add("evalflow");
        fieldKeys.add("evalflow.id");//评估流程
        fieldKeys.add("evalflowins");
        fieldKeys.add("evalflowins.id");//评估流程实例id

        fieldKeys.add("activity");
        fieldKeys.add("nodeindex");
        fieldKeys.add("nodestatus");
        fieldKeys.add("assessnode");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The validator is added after the base validators and runs before
        // endOperationTransaction.
        e.getValidators().add(new StartEvaluatedValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        // 1、更新启动状态开始启动
        pendingBatchTaskIdList = new ArrayList<>(10);
        // Only the ids are taken from the operation entities. The objects are then reloaded
        // through the domain service, so properties such as activity, scheme and perforg are
        // available for building the flow parameters.
        List<Long> evalObjectIds = Arrays.stream(dataEntities).map(obj -> obj.getLong("id"))
                .collect(Collectors.toList());
        ActivityEvaluationObjectDomainService domainService = new ActivityEvaluationObjectDomainService();
        DynamicObject[] evalObjs = domainService.queryEvaluationObjectById(evalObjectIds);
        if (evalObjs == null || evalObjs.length == 0) {
            return;
        }
        // The activity of the first object stands for the whole selection, so nodeIndex for the
        // EVAL_PROCESS tab is computed once and applied to every object.
        long activityId = evalObjs[0].getLong("activity.id");
        int nodeIndex = new ActEvalObjManageDomainService().getNodeIndexByActId(activityId, NodeTabMapEnum.EVAL_PROCESS);
        // One timestamp and one user id are shared by every object update and every activity
        // record in this run, so they all carry matching values.
        Date date = new Date();
        long userId = UserServiceHelper.getCurrentUserId();
        // The returned collection holds the same DynamicObject instances as evalObjs. Fields set
        // in the loop below therefore land in evalObjs, which is saved near the end of this
        // method.
        DynamicObjectCollection dyColl = updateEvalStatus2Starting(evalObjs);
        // 2、构建流程的参数bo
        String batchNo = "";
        List<FlowRuProcBo> evalFlowRuProcBoList = new ArrayList<>(10);
        for (int i = 0; i < dyColl.size(); i++) {
            DynamicObject evalObj = dyColl.get(i);
            FlowRuProcBo flowRuProcBo = buildEvaluationProcBo(evalObj, batchNo);
            evalFlowRuProcBoList.add(flowRuProcBo);
            // These node changes stay in memory until saveEvaluationObject, while
            // addActivityRecord saves its record immediately, one save per object.
            updateEvalObj(nodeIndex, date, userId, evalObj);
            evalObj.set("evallauncher", userId);
            addActivityRecord(nodeIndex, evalObj, date, userId);
        }

        BatchDataConfigApplicationService batchDataConfigApplicationService = new BatchDataConfigApplicationService();
        DynamicObject batchDataConfigDy = batchDataConfigApplicationService.getBatchDataConfigByKey("START_EVALUATE");
        // Chunk size defaults to 200 and is replaced by the START_EVALUATE config "num" only when
        // that value is positive. For example, 450 objects with the default give chunks of 200,
        // 200 and 50, so three batch numbers are requested.
        int startWorkflowPerCount = 200;
        if (batchDataConfigDy != null && batchDataConfigDy.getInt("num") > 0) {
            startWorkflowPerCount = batchDataConfigDy.getInt("num");
        }
        // Lists.partition gives consecutive sublists over the same bo instances, so setBatchNo
        // below changes the bos that generateBatchFlowTaskData receives; only the last chunk can
        // be shorter.
        List<List<FlowRuProcBo>> evaFlowRuProcBoPartList = Lists.partition(evalFlowRuProcBoList, startWorkflowPerCount);
        for (List<FlowRuProcBo> ruProBoList : evaFlowRuProcBoPartList) {
            // 3、通过生成批量任务数据
            batchNo = new BatchFlowTaskService().requireBatchNoByBatchTask(TaskTypeEnum.EVAL_START);
            for (FlowRuProcBo flowRuProcBo : ruProBoList) {
                flowRuProcBo.setBatchNo(batchNo);
            }
            BatchFlowTaskResultBo startEvaResultBo = new BatchStartEvalEntityService().generateBatchFlowTaskData(ruProBoList, TaskTypeEnum.EVAL_START.getValue());
            // Task ids from every chunk are accumulated so that a single publish after commit
            // covers all of them.
            pendingBatchTaskIdList.addAll(startEvaResultBo.getBatchTaskIdList());
        }
        // 4、保存评估对象并修改“启动状态”
        List<Long> ids = Arrays.stream(evalObjs).map(obj -> obj.getLong("id")).collect(Collectors.toList());
        // This save persists the node, modifier and launcher fields set in the loop.
        // updateEvalObjStartStatus then re-queries the same ids and saves startstatus "10" and the
        // in-progress assess status.
        domainService.saveEvaluationObject(evalObjs);
        updateEvalObjStartStatus(ids, "10");
    }

    /**
     * 事务提交后发布流程启动消息
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // Publishing happens only after the transaction, and only when at least one batch task id
        // was collected.
        if (pendingBatchTaskIdList != null && !pendingBatchTaskIdList.isEmpty()) {
            StartProcessPublisher.publish(pendingBatchTaskIdList, TaskTypeEnum.EVAL_START.getValue());
        }
    }

    /**
     * 修改 “启动状态” 为启动中
     *
     * @param evalObjs 评价对象entity数据
     */
    private DynamicObjectCollection updateEvalStatus2Starting(DynamicObject[] evalObjs) {
        // The empty collection is returned for null or empty input, so the caller's loop simply
        // does nothing.
        DynamicObjectCollection dyColl = new DynamicObjectCollection();
        if (evalObjs == null || evalObjs.length == 0) {
            return dyColl;
        }
        for (DynamicObject evalObj : evalObjs) {
            // "20" is set on the in-memory objects and on the status rows queried afresh in
            // updateEvalObjStartStatus.
            evalObj.set("startstatus", "20");
            dyColl.add(evalObj);
        }
        List<Long> ids = dyColl.stream().map(obj -> obj.getLong("id")).collect(Collectors.toList());
        updateEvalObjStartStatus(ids, "20");
        return dyColl;
    }

    /**
     * 修改评估对象的启动状态。
     */
    private void updateEvalObjStartStatus(List<Long> evalObjectIds, String status) {
        ActivityEvaluationObjectDomainService domainService = new ActivityEvaluationObjectDomainService();
        // Works on separately queried status objects rather than the caller's instances, so it
        // saves independently of the caller. It is used both when marking the objects and after
        // the final save.
        DynamicObject[] startingObj = domainService.queryEvalObjStatusById(evalObjectIds);
        Arrays.stream(startingObj).forEach(evalObj -> {
            evalObj.set("startstatus", status);
            // 修改评估对象的评估状态
            evalObj.set("assessstaus", AssessStausEnum.HAVE_IN_HAND.getStatus());
        });
        domainService.saveEvaluationObject(startingObj);
    }

    /**
     * 修改评价对象的节点状态
     */
    private void updateEvalObj(int nodeIndex, Date date, long userId, DynamicObject evaluationObj) {
        // Only sets in-memory values; they are persisted when the caller saves evalObjs.
        evaluationObj.set("modifier", userId);
        evaluationObj.set("modifytime", date);
        evaluationObj.set("assessnode", AssessNodeStatusEnum.EVALUATING.getNodeId());
        evaluationObj.set("nodeindex", nodeIndex);
        evaluationObj.set("nodestatus", AssessNodeStatusEnum.EVALUATING.getStatus());
    }

    /**
     * 流程启动时，生成 评估活动记录数据
     */
    private void addActivityRecord(int nodeIndex, DynamicObject evaluationObj, Date date, long userId) {
        ActivityObjRecordEntityService recordEntityService = new ActivityObjRecordEntityService();
        // Builds one new record per evaluation object, linked by its id, at the EVALUATING node
        // with starttype "20". Its endtime and create/modify fields are all the shared operation
        // time and user.
        DynamicObject activityRecord = recordEntityService.generateEmptyDynamicObject();
        activityRecord.set("actevalobj", evaluationObj.getLong("id"));
        activityRecord.set("assessnode", AssessNodeStatusEnum.EVALUATING.getNodeId());
        activityRecord.set("nodestatus",AssessNodeStatusEnum.EVALUATING.getStatus());
        activityRecord.set("nodeindex",nodeIndex);
        activityRecord.set("endtime",date);
        activityRecord.set("starttype", "20");

        activityRecord.set("assessperiod", evaluationObj.getString("assessperiod"));
        activityRecord.set("assessyear", evaluationObj.getInt("assessyear"));
        activityRecord.set("activity", evaluationObj.getLong("activity.id"));
        activityRecord.set("perforg", evaluationObj.getLong("perforg.id"));
        activityRecord.set("creator", userId);
        activityRecord.set("createtime", date);
        activityRecord.set("modifier", userId);
        activityRecord.set("modifytime", date);

        recordEntityService.saveOne(activityRecord);
    }

    /**
     * 构造评估流程的参数实体，用来启动流程
     */
    private FlowRuProcBo buildEvaluationProcBo(DynamicObject evaluationObj,String batchNo) {
        long flowVid = evaluationObj.getLong("evalflow.id");
        DynamicObject employee = evaluationObj.getDynamicObject("employee");
        Integer assessYear = evaluationObj.getInt("assessyear");
        String assessPeriod = evaluationObj.getString("assessperiod");
        long actEvalObjId = evaluationObj.getLong("id");
        DynamicObject activityDy = evaluationObj.getDynamicObject("activity");
        long activityId = evaluationObj.getLong("activity.id");
        // When the activity has a scheme, both orgs come from the scheme (createorg and adminorg).
        // Otherwise they come from a full query of the activity (org and adminorg).
        long schemeIdVal = activityDy.getLong("scheme.id");
        long perfOrgId;
        long adminOrgId;
        if (schemeIdVal != 0) {
            DynamicObject schemeDy = new AssessSchemeApplicationService().queryOneById(schemeIdVal);
            perfOrgId = schemeDy.getLong("createorg.id");
            adminOrgId = schemeDy.getLong("adminorg.id");
        } else {
            DynamicObject fullActivity = new AssessActivityApplicationService().queryOne(activityId);
            perfOrgId = fullActivity.getLong("org.id");
            adminOrgId = fullActivity.getLong("adminorg.id");
        }
        // The perf workflow id comes from the execute scheme when one is set, otherwise from the
        // activity itself. The activity is queried again here even if the org branch already
        // loaded it.
        long exeSchemeId = activityDy.getLong("executescheme.id");
        long perfWorkflowId;
        if (exeSchemeId != 0) {
            DynamicObject executeScheme = new ExecuteSchemeEntityService().queryOne(exeSchemeId);
            perfWorkflowId = executeScheme.getLong("perfworkflow.id");
        } else {
            DynamicObject fullActivity = new AssessActivityApplicationService().queryOne(activityId);
            perfWorkflowId = fullActivity.getLong("perfworkflow.id");
        }
        String settingmode = null;
        // The handler setting mode is looked up only for a nonzero workflow id. A null or empty
        // result is sent to the builder as an empty string.
        if (perfWorkflowId != 0) {
            settingmode = new FlowDefProcDomainService().getHandlerSettingMode(perfWorkflowId, "4");
        }
        // batchNo here is the caller's empty placeholder; the chunk loop in
        // endOperationTransaction overwrites it before task data is generated.
        return FlowRuProcBo.builder().flowId(flowVid).employee(employee).perfOrgId(perfOrgId)
                .adminOrgId(adminOrgId).assessYear(assessYear).assessPeriod(assessPeriod)
                .actEvalObjId(actEvalObjId).activityId(activityId)
                .settingMode(StringUtils.isEmpty(settingmode) ? "" : settingmode)
                .workflowType("2")
                .batchNo(batchNo)
                .build();
    }
}
