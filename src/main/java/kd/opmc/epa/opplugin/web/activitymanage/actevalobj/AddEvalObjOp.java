/*
 * Adds evaluation objects to activities by first saving assessment objects for the chosen
 * performance files. When the transaction ends, rows are grouped by activity. For each group the
 * activity and its files are loaded, and a join-in entry collection is built that gives every file
 * the same default assessment group and scope. AssessObjectApplicationService saves these rows and
 * returns assessment objects, and the domain service turns those into evaluation objects. The
 * resulting batch flow tasks are queued in an instance list and published in
 * afterExecuteOperationTransaction, after the transaction.
 */
package kd.opmc.epa.opplugin.web.activitymanage.actevalobj;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessObjectApplicationService;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.opplugin.web.activitymanage.actevalobj.validate.AddEvalObjValidator;
import kd.opmc.pbs.business.application.impl.mq.StartProcessPublisher;
import kd.opmc.pbs.business.domain.flowscan.entity.BatchFlowTaskResultBo;
import kd.opmc.pmd.business.application.service.PerffileApplicationService;

public final class AddEvalObjOp extends HRDataBaseOp {

    private static final Log LOG = LogFactory.getLog(AddEvalObjOp.class);

    /**
     * Shared by the two transaction callbacks: filled while the transaction is still open, then
     * read to publish once it has finished.
     */
    private final List<BatchFlowTaskResultBo> pendingPublishTaskList = new ArrayList<>();
    /**
     * 准备操作属性
     *
     * @param evt
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs evt) {
        List<String> fieldKeys = evt.getFieldKeys();
        //这个还是分单据实体
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("epa_actevalobj");
        //所有属性
        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        // Every field of epa_actevalobj is requested, so activity.id and perffile.id are readable
        // on the incoming rows.
        fieldKeys.addAll(new ArrayList<>(allFields.keySet()));
    }

    /**
     * 添加校验器
     *
     * @param e
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AddEvalObjValidator());
    }


    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }

        // 按 activity.id 分组
        Map<Long, List<DynamicObject>> activityGroups = new HashMap<>();
        for (DynamicObject entity : dataEntities) {
            long activityId = entity.getLong("activity.id");
            // Rows are bucketed by activity so that each activity is loaded, saved against and
            // processed once; rows without an activity fall under key 0.
            activityGroups.computeIfAbsent(activityId, k -> new ArrayList<>()).add(entity);
        }

        // 对每个 activity.id 分别处理
        for (Map.Entry<Long, List<DynamicObject>> entry : activityGroups.entrySet()) {
            long activityId = entry.getKey();
            List<DynamicObject> entities = entry.getValue();

            AssessActivityApplicationService activityService = new AssessActivityApplicationService();
            // The activity supplies scheme.id, the execute scheme's scope and assgroupentry, which
            // the group choice below depends on.
            DynamicObject curActivityDynObj = activityService.queryOne(activityId);
            List<Long> perffileIds = entities.stream().map(ent -> ent.getLong("perffile.id")).collect(Collectors.toList());
            if (perffileIds.isEmpty()) {
                continue;
            }

            String selectors = "employee,affiliateadminorg,pmdorg,sourcevid,boid,bsed,bsled";
            // Files are loaded with employee among the selected fields, because each join-in row
            // copies the file's employee.
            DynamicObject[] perfFileDynObjArr = new PerffileApplicationService().getPerffileListByIds(selectors, perffileIds);

            DynamicObjectCollection assessObjectJoinInList = new DynamicObjectCollection();
            // The array is copied into a collection because genAssessObjectEntryEntity iterates a
            // DynamicObjectCollection.
            Arrays.stream(perfFileDynObjArr).forEach(assessObjectJoinInList::add);

            long schemeId = curActivityDynObj.getLong("scheme.id");
            long executeSchemeAssessScopeId = 0L;
            // The execute scheme scope is read only when the activity has a scheme; otherwise it
            // stays 0 and is not used by the group lookup.
            if (schemeId != 0L) {
                // 獲取考核執行方案的考核範圍
                executeSchemeAssessScopeId =
                    curActivityDynObj.getLong("executescheme.assessscope.id");
            }
            DynamicObjectCollection assessObjectEntryEntity = genAssessObjectEntryEntity(assessObjectJoinInList,
                schemeId, executeSchemeAssessScopeId, curActivityDynObj);
            // The saved assessment objects are what addEvaluationObjects consumes, so saving must
            // come first.
            DynamicObject[] assessObjectArr = new AssessObjectApplicationService().saveAssessObject(schemeId, assessObjectEntryEntity, curActivityDynObj);
            List<BatchFlowTaskResultBo> taskList = new ActivityEvaluationObjectDomainService().addEvaluationObjects(assessObjectArr, curActivityDynObj);
            if (taskList != null && !taskList.isEmpty()) {
                pendingPublishTaskList.addAll(taskList);
            }

            // 考核方案为空，说明该考核对象只存在考核活动中，考核活动生成的脏数据清理
            if (schemeId == 0) {
                // This runs after addEvaluationObjects has already used the saved objects. It
                // removes the assessment objects that saveAssessObject created under scheme 0 for
                // these files.
                new AssessObjectApplicationService().deleteAssessObjectByPerfFileIdList(schemeId, perffileIds);
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // 确保事务提交后再发布批处理任务
        for (BatchFlowTaskResultBo formulateResultBo : pendingPublishTaskList) {
            // Each queued result's batch task id list is published with its task type.
            StartProcessPublisher.publish(formulateResultBo.getBatchTaskIdList(), formulateResultBo.getTaskType());
        }
    }

    /**
     * 考核对象的分录的字段赋值
     *
     * @param assessObjectJoinInList join in 考核对象
     * @param schemeId               考核方案
     * @param executeSchemeAssessScopeId 考核执行方案中的范围
     * @param curActivityDynObj      考核活动
     * @return assessobjectentryentity
     */
    private DynamicObjectCollection genAssessObjectEntryEntity(DynamicObjectCollection assessObjectJoinInList, long schemeId,
                                                               long executeSchemeAssessScopeId, DynamicObject curActivityDynObj) {
        // 获取数据实体类型
        // 根据实体编号获取指定的数据实体类型,这里获取的是对象的数据实体类型
        MainEntityType dataEntityType =
            EntityMetadataCache.getDataEntityType("epa_assessobject_joinin");
        // A blank join-in object is created only to obtain an empty assessobjectentryentity
        // collection; the returned rows belong to that collection.
        DynamicObject emptyJonInDynObj = new DynamicObject(dataEntityType);
        DynamicObjectCollection assgroupentry =
            curActivityDynObj.getDynamicObjectCollection("assgroupentry");
        // The ids of the groups linked to the activity; only groups in this list can become the
        // default.
        List<Long> activityAssgroups =
            assgroupentry.stream().map(data -> data.getLong("assgroup.id"))
                .collect(Collectors.toList());
        DynamicObject assessGroup = null;
        // With a scheme, the first default group of the scheme's groups for the scope that is also
        // linked to the activity wins. For example, from A (default, not linked), B (linked) and C
        // (default, linked), C is chosen.
        if (schemeId != 0L) {
            DynamicObject[] assessGroupArr =
                new AssessActivityApplicationService().queryAssessGroupArr(schemeId,
                    executeSchemeAssessScopeId);
            for (DynamicObject tempAssessGroup : assessGroupArr) {
                if (tempAssessGroup.getBoolean("isdefault")
                    && activityAssgroups.contains(tempAssessGroup.getLong("id"))) {
                    // 获取考核组默认值
                    assessGroup = tempAssessGroup;
                    break;
                }
            }
            // If no linked default exists, the first scheme group linked to the activity is used.
            // In the example without C, that is B; if none is linked, the group stays null.
            if (assessGroup == null && !HRArrayUtils.isEmpty(assessGroupArr)
                && assessGroupArr.length > 0) {
                // 活动相关考核活动相关的关联的第一个考核组
                DynamicObject[] activityAassessGroupArr =
                    Arrays.stream(assessGroupArr)
                        .filter(data -> activityAssgroups.contains(data.getLong("id")))
                        .collect(Collectors.toList()).toArray(new DynamicObject[0]);
                // An empty filter result leaves assessGroup null, and the rows below then get
                // group 0 and scope 0.
                if (activityAassessGroupArr.length > 0) {
                    assessGroup = activityAassessGroupArr[0];
                }

            }
        } else if (!activityAssgroups.isEmpty()) {
            // 活动相关考核活动相关的关联的第一个考核组
            assessGroup =
                BusinessDataServiceHelper.loadSingle(activityAssgroups.get(0), "epa_assessgroup");
        }

        // 考核对象
        DynamicObjectCollection assessObjectEntryEntity =
            emptyJonInDynObj.getDynamicObjectCollection("assessobjectentryentity");
        for (DynamicObject perfFileDynObj : assessObjectJoinInList) {
            // One entry row per performance file, all sharing the same group and scope chosen
            // above, so a single call never mixes groups.
            DynamicObject assessObjectDynObj = assessObjectEntryEntity.addNew();
            // 绩效档案
            assessObjectDynObj.set("perffile", perfFileDynObj);
            // 新建时的默认考核组
            assessObjectDynObj.set("group",
                assessGroup == null ? 0L : assessGroup.getLong("id"));
            // 考核组的处理范围
            assessObjectDynObj.set("assessscope",
                assessGroup == null ? 0L : assessGroup.getLong("objectscope.id"));
            // 绩效员工
            assessObjectDynObj.set("employee",
                perfFileDynObj.getDynamicObject("employee"));
        }
        // The rows are returned unsaved; the caller persists them through saveAssessObject.
        return assessObjectEntryEntity;
    }


}
