/*
 * Adds evaluation objects to activities straight from performance file records, without needing
 * saved assessment objects. When the transaction ends, incoming rows are grouped by activity. For
 * each group the activity and the referenced performance files are loaded, and the files are
 * wrapped in unsaved epa_assessobject instances. The domain service then turns these into
 * evaluation objects. The batch flow tasks it returns are gathered in an instance list and
 * published after the transaction in afterExecuteOperationTransaction.
 */
package kd.opmc.epa.opplugin.web.activitymanage.actevalobj;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.opplugin.web.activitymanage.actevalobj.validate.AddEvalObjFromPerffileHisValidator;
import kd.opmc.pbs.business.application.impl.mq.StartProcessPublisher;
import kd.opmc.pbs.business.domain.flowscan.entity.BatchFlowTaskResultBo;
import kd.opmc.pmd.business.application.service.PerffileApplicationService;

public final class AddEvalObjFromPerffileHisOp extends HRDataBaseOp {

    private static final Log LOG = LogFactory.getLog(AddEvalObjFromPerffileHisOp.class);

    /**
     * Collects tasks from every activity group during the transaction; they are read in
     * afterExecuteOperationTransaction for publishing.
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
        // 这个还是分单据实体
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("epa_actevalobj");
        // 所有属性
        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        // Requests all fields of epa_actevalobj so the activity.id and perffile.id reads below
        // have their data loaded.
        fieldKeys.addAll(new ArrayList<>(allFields.keySet()));
    }

    /**
     * 添加校验器
     *
     * @param e
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AddEvalObjFromPerffileHisValidator());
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
            activityGroups.computeIfAbsent(activityId, k -> new ArrayList<>()).add(entity);
        }

        // 对每个 activity.id 分别处理
        for (Map.Entry<Long, List<DynamicObject>> entry : activityGroups.entrySet()) {
            long activityId = entry.getKey();
            List<DynamicObject> entities = entry.getValue();

            // The activity is loaded once per group and passed unchanged to the domain service
            // together with the built objects.
            DynamicObject curActivityDynObj = new AssessActivityApplicationService().queryOne(activityId);
            // Rows with perffile id 0 are dropped, and a group left with no ids is skipped before
            // any file query.
            List<Long> perffileIds = entities.stream().map(ent -> ent.getLong("perffile.id"))
                .filter(id -> id != 0).collect(Collectors.toList());
            if (perffileIds.isEmpty()) {
                continue;
            }

            // The selectors include id and sourcevid, which buildVirtualAssessObjects reads, and
            // employee, which it copies onto each object.
            String selectors = "id,employee,affiliateadminorg,pmdorg,sourcevid,boid,bsed,bsled";
            DynamicObject[] perfFileDynObjArr =
                new PerffileApplicationService().getPerffileListByIds(selectors, perffileIds);

            // A group whose files cannot be loaded is skipped, so no empty array reaches the
            // domain service.
            if (perfFileDynObjArr == null || perfFileDynObjArr.length == 0) {
                continue;
            }

            DynamicObject[] assessObjectArr = buildVirtualAssessObjects(perfFileDynObjArr);

            List<BatchFlowTaskResultBo> taskList =
                new ActivityEvaluationObjectDomainService().addEvaluationObjects(assessObjectArr, curActivityDynObj);

            // Tasks from each group are added to the shared list, so one publish pass after the
            // transaction covers all activities.
            if (taskList != null && !taskList.isEmpty()) {
                pendingPublishTaskList.addAll(taskList);
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // 确保事务提交后再发布批处理任务
        for (BatchFlowTaskResultBo formulateResultBo : pendingPublishTaskList) {
            StartProcessPublisher.publish(formulateResultBo.getBatchTaskIdList(), formulateResultBo.getTaskType());
        }
    }

    /**
     * 构建虚拟考核对象（不持久化，不创建 entry 行）
     *
     * @param perfFileDynObjArr 绩效档案
     * @return 虚拟考核对象数组
     */
    private DynamicObject[] buildVirtualAssessObjects(DynamicObject[] perfFileDynObjArr) {
        // Maps each performance file to one new epa_assessobject instance, keeping input order and
        // length. Each instance carries the file as perfile, a version id as perffilev and the
        // file's employee.
        MainEntityType assessObjectType = EntityMetadataCache.getDataEntityType("epa_assessobject");
        return Arrays.stream(perfFileDynObjArr)
                .map(perfFile -> {
                    // 获取或设置 sourcevid
                    long sourcevid = perfFile.getLong("sourcevid");
                    // When the file has no sourcevid, its own id is used instead, and the loaded
                    // file is updated too. E.g. sourcevid 0 and id 42 make perffilev 42 and set
                    // the file's sourcevid to 42.
                    if (sourcevid == 0) {
                        sourcevid = perfFile.getLong("id");
                        perfFile.set("sourcevid", sourcevid);
                    }

                    // 创建虚拟考核对象
                    DynamicObject assessObject = new DynamicObject(assessObjectType);
                    // The object is built in memory only; nothing here saves it.
                    assessObject.set("perfile", perfFile);
                    assessObject.set("perffilev", sourcevid);
                    assessObject.set("employee", perfFile.getDynamicObject("employee"));
                    return assessObject;
                })
                .toArray(DynamicObject[]::new);
    }
}
