/*
 * Re-adds evaluation objects for the selected records by rebuilding them from the same performance
 * files. beginOperationTransaction first deletes the scheme's assessment objects for those files,
 * the linked interview objects and the old evaluation-object rows. It then rebuilds them through
 * saveEvaluationObject, saveAssessObjectAndEvaluationObject and genAssessObjectEntryEntity. The
 * flow task results that come back are collected in pendingPublishTaskList.
 * afterExecuteOperationTransaction publishes those tasks, so process-start messages are sent only
 * in the phase after the transactional work; that list is the only state the two phases share.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evaluaobject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.application.service.interview.InterviewObjApplication;
import kd.opmc.epa.business.application.service.scheme.AssessObjectApplicationService;
import kd.opmc.epa.business.domain.interview.entityservice.InterviewObjEntityService;
import kd.opmc.pbs.business.application.impl.mq.StartProcessPublisher;
import kd.opmc.pbs.business.domain.flowscan.entity.BatchFlowTaskResultBo;
import kd.opmc.pmd.business.application.service.PerffileApplicationService;

public final class EvalObjExitedReAddOp extends HRDataBaseOp {

    private static final String PMDORG = "pmdorg";
    private static final String EMPPOSREL = "empposrel";
    /**
     * Bound to the epa_actevalobj entity and used only to delete the old evaluation-object rows by
     * their ids.
     */
    private static final HRBaseServiceHelper HELPER = new HRBaseServiceHelper("epa_actevalobj");
    /**
     * Written in beginOperationTransaction and read in afterExecuteOperationTransaction of the
     * same operation instance, which is how the flow tasks carry over between the two phases.
     */
    private final List<BatchFlowTaskResultBo> pendingPublishTaskList = new ArrayList<>();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args){
        args.getFieldKeys().add("employee");
        args.getFieldKeys().add("perffile.id");
        args.getFieldKeys().add("activity.id");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args){
        super.beginOperationTransaction(args);
        DynamicObject[] dataEntities = args.getDataEntities();
        // An empty selection returns before anything is deleted; the element-0 access below needs
        // at least one record.
        if(dataEntities.length == 0){
            return;
        }
        AssessObjectApplicationService assessObjectApplicationService = new AssessObjectApplicationService();
        // The activity comes from the first record only, so every selected record is processed
        // against that one activity and its scheme.
        Long assessActivityPkId = dataEntities[0].getLong("activity.id");
        AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
        DynamicObject activityDynObj = assessActivityApplicationService.queryOne(assessActivityPkId);
        // perfileIds and ids follow the order of dataEntities, one entry per record with
        // duplicates kept; perfileIds drives both the delete and the rebuild.
        List<Long> perfileIds = Arrays.stream(dataEntities)
                .map(data -> data.getLong("perffile.id"))
                .collect(Collectors.toList());
        List<Long> ids = Arrays.stream(dataEntities)
                .map(data -> data.getLong("id"))
                .collect(Collectors.toList());
        long schemeId = activityDynObj.getLong("scheme.id");
        // Removes the scheme's assessment objects for these performance files before
        // saveEvaluationObject creates new ones for the same files.
        assessObjectApplicationService.deleteAssessObjectByPerfFileIdList(schemeId,perfileIds);
        //删除被评人圈相关
        String selectFile = "interact, perffile, interflow, interflowins, employee, perforg, adminorg, perfworkflow, interstatus, interact.adminorg, interact.perfworkflow, empposrel, modifier, modifytime";
        // Interview objects are matched by their evalobj field against the ids of the records
        // being re-added.
        DynamicObject[] interViewObjs = new InterviewObjEntityService().query(selectFile, new QFilter[]{new QFilter("evalobj","in",ids)});
        // Deletion is called only when at least one interview object was found.
        if (interViewObjs.length>0){
            List<DynamicObject> interViewObjList= Arrays.stream(interViewObjs).collect(Collectors.toList());
            new InterviewObjApplication().deleteInterObj(interViewObjList.toArray(new DynamicObject[0]));
        }
        // The old evaluation-object rows are deleted only after the interview objects that point
        // to them.
        HELPER.delete(ids.toArray(new Long[0]));
        //生成评价对象
        List<BatchFlowTaskResultBo> taskList = this.saveEvaluationObject(perfileIds,activityDynObj);
        // A null or empty result adds nothing, and then afterExecuteOperationTransaction publishes
        // nothing.
        if(taskList != null && !taskList.isEmpty()){
            pendingPublishTaskList.addAll(taskList);
        }
    }

    @Override
    public void afterExecuteOperationTransaction(final AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // Makes one publish call per collected result, passing that result's batch task id list
        // and task type.
        for (BatchFlowTaskResultBo formulateResultBo : pendingPublishTaskList) {
            StartProcessPublisher.publish(formulateResultBo.getBatchTaskIdList(),formulateResultBo.getTaskType());
        }

    }

    /**
     * 生成评价对象
     * @param perfileIds 绩效档案id列表
     * @param activityDynObj 活动对象
     */
    private List<BatchFlowTaskResultBo> saveEvaluationObject(List<Long> perfileIds, DynamicObject activityDynObj){
        PerffileApplicationService perffileApplicationService = new PerffileApplicationService();
        // These fields are loaded with each performance file; employee is read again when the
        // entry rows are built.
        String selectors = "employee,affiliateadminorg,pmdorg,sourcevid,boid,bsed,bsled";
        DynamicObject[] assessObjectJoinInCol = perffileApplicationService.getPerffileListByIds(selectors, perfileIds);
        // Copies the loaded array into a DynamicObjectCollection, the type
        // genAssessObjectEntryEntity iterates.
        DynamicObjectCollection assessObjectJoinInList = new DynamicObjectCollection();
        Arrays.stream(assessObjectJoinInCol).forEach(data -> {
            assessObjectJoinInList.add(data);
        });
        return this.saveAssessObjectAndEvaluationObject(activityDynObj, assessObjectJoinInList);

    }

    /**
     * 保存考核对象与评价对象
     * @param curActivityDynObj 当前活动对象
     * @param assessObjectJoinInList 加入流程的考核对象数据
     */
    private List<BatchFlowTaskResultBo> saveAssessObjectAndEvaluationObject(DynamicObject curActivityDynObj, DynamicObjectCollection assessObjectJoinInList) {
        long schemeId = curActivityDynObj.getLong("scheme.id");
        // The execute scheme's assessment scope id and the scheme id together select the candidate
        // assessment groups.
        long executeSchemeAssessScopeId = curActivityDynObj.getLong("executescheme.assessscope.id");
        DynamicObjectCollection assessObjectEntryEntity = this.genAssessObjectEntryEntity(assessObjectJoinInList,schemeId,executeSchemeAssessScopeId,curActivityDynObj);
        AssessObjectApplicationService assessObjectApplicationService = new AssessObjectApplicationService();
        // Assessment objects are saved first, and the saved array is the input that
        // ActEvalObjManageApplicationService turns into the activity's evaluation objects and flow
        // task results.
        DynamicObject[] assessObjectArr = assessObjectApplicationService.saveAssessObject(schemeId,assessObjectEntryEntity,curActivityDynObj);
        ActEvalObjManageApplicationService actEvalObjManageApplicationService =new ActEvalObjManageApplicationService();
        return actEvalObjManageApplicationService.saveAssessObject(curActivityDynObj, assessObjectArr);
    }

    /**
     * 构造考核对象分录数据
     *
     * @param assessObjectJoinInList 参与考核对象分录数据
     * @return 考核对象分录数据
     */
    private DynamicObjectCollection genAssessObjectEntryEntity(DynamicObjectCollection assessObjectJoinInList, long schemeId ,long executeSchemeAssessScopeId,DynamicObject curActivityDynObj) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("epa_assessobject_joinin");
        // This empty epa_assessobject_joinin object serves only as the source of a new
        // assessobjectentryentity collection with the right row type.
        DynamicObject emptyJonInDynObj = new DynamicObject(dataEntityType);
        DynamicObjectCollection assgroupentry = curActivityDynObj.getDynamicObjectCollection("assgroupentry");
        // Ids of the assessment groups listed on the activity; a group is only chosen if its id is
        // in this list.
        List<Long> activityAssgroups = assgroupentry.stream().map(data -> data.getLong("assgroup.id"))
                .collect(Collectors.toList());
        AssessActivityApplicationService assessActivityApplicationService = new AssessActivityApplicationService();
        DynamicObject[] assessGroupArr = assessActivityApplicationService.queryAssessGroupArr(schemeId, executeSchemeAssessScopeId);
        DynamicObject assessGroup = null;
        // First choice is the first group that is marked isdefault and is also on the activity.
        // Example: groups A (default, not on activity), B (on activity), C (default, on activity)
        // gives C.
        for (DynamicObject tempAssessGroup : assessGroupArr) {
            if (tempAssessGroup.getBoolean("isdefault") && activityAssgroups.contains(tempAssessGroup.getLong("id"))) {
                assessGroup = tempAssessGroup;
                break;
            }
        }

        // Fallback when no default group qualifies: the first group on the activity, in the order
        // queryAssessGroupArr returned. In the example above with C not on the activity, B is
        // chosen; if no group is on the activity, assessGroup stays null.
        if (assessGroup == null && !HRArrayUtils.isEmpty(assessGroupArr)) {
            if(assessGroupArr.length > 0){
                DynamicObject[] activityAassessGroupArr = Arrays.stream(assessGroupArr).filter(data -> activityAssgroups.contains(data.getLong("id")))
                        .collect(Collectors.toList()).toArray(new DynamicObject[0]);
                assessGroup = activityAassessGroupArr.length > 0 ? activityAassessGroupArr[0] : null;
            }
        }

        DynamicObjectCollection assessObjectEntryEntity = emptyJonInDynObj.getDynamicObjectCollection("assessobjectentryentity");
        // Adds one entry row per performance file, and every row gets the same chosen group.
        for (DynamicObject perfFileDynObj : assessObjectJoinInList) {
            DynamicObject assessObjectDynObj = assessObjectEntryEntity.addNew();
            assessObjectDynObj.set("perffile", perfFileDynObj);
            // With no group chosen, both group and assessscope are set to 0; otherwise assessscope
            // is the group's objectscope id.
            assessObjectDynObj.set("group", assessGroup == null ? 0 : assessGroup.getLong("id"));
            assessObjectDynObj.set("assessscope", assessGroup == null ? 0 : assessGroup.getLong("objectscope.id"));
            assessObjectDynObj.set("employee", perfFileDynObj.getDynamicObject("employee"));
        }
        return assessObjectEntryEntity;
    }


}
