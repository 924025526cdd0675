/*
 * Adds evaluation objects to an activity from the assessment objects its scheme already holds for
 * the chosen performance files. Before the operation runs, every field of epa_actevalobj is
 * requested and a dedicated validator is registered. When the transaction ends, the scheme's
 * assessment objects for the rows' files are looked up and handed to the evaluation-object
 * service. The batch flow tasks it returns are kept in an instance list and published only in
 * afterExecuteOperationTransaction.
 */
package kd.opmc.epa.opplugin.web.activitymanage.actevalobj;

import java.util.ArrayList;
import java.util.Arrays;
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
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessObjectApplicationService;
import kd.opmc.epa.business.utils.ActivityManageUtils;
import kd.opmc.epa.opplugin.web.activitymanage.actevalobj.validate.AddEvalJoinObjValidator;
import kd.opmc.pbs.business.application.impl.mq.StartProcessPublisher;
import kd.opmc.pbs.business.domain.flowscan.entity.BatchFlowTaskResultBo;

public final class AddEvalJoinObjOp extends HRDataBaseOp {

    /**
     * Filled in endOperationTransaction and read in afterExecuteOperationTransaction, so tasks
     * created inside the transaction are published only after it.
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
        // Every field key of epa_actevalobj is loaded, so later reads such as activity.id and
        // perffile.id find their properties populated.
        fieldKeys.addAll(new ArrayList<>(allFields.keySet()));
    }

    /**
     * 添加校验器
     *
     * @param e
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AddEvalJoinObjValidator());
    }


    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        // 考核活动id
        long activityIdLong = dataEntities[0].getLong("activity.id");
        if (activityIdLong == 0) {
            return;
        }
        DynamicObject activityDynObj = ActivityManageUtils.getActivityDy(String.valueOf(activityIdLong));
        // Rows without a performance file are dropped, e.g. perffile ids [5, 0, 7] become [5, 7];
        // if none remain, no query is made.
        List<Long> perffileIds = Arrays.stream(dataEntities)
                .map(ent -> ent.getLong("perffile.id"))
                .filter(id -> id != 0)
                .collect(Collectors.toList());
        if (perffileIds.isEmpty()) {
            return;
        }
        long schemeId = activityDynObj.getLong("scheme.id");
        // Both filters must match: the assessment object's perfile is one of the collected ids and
        // its scheme is the activity's scheme. Files with no assessment object under that scheme
        // yield nothing.
        DynamicObject[] assessObjs = new AssessObjectApplicationService().queryByFilters(
                new QFilter[]{new QFilter("perfile.id", "in", perffileIds),
                        new QFilter("scheme.id", "=", schemeId)});
        if (assessObjs != null && assessObjs.length > 0) {
            // The service returns batch flow tasks. These are queued rather than published here
            // because this step still runs inside the transaction.
            List<BatchFlowTaskResultBo> taskList =  new ActivityEvaluationObjectApplicationService().addEvaluationObjects(assessObjs, activityDynObj);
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
            // Each queued result is published as its batch task id list together with its task
            // type.
            StartProcessPublisher.publish(formulateResultBo.getBatchTaskIdList(), formulateResultBo.getTaskType());
        }
    }
}
