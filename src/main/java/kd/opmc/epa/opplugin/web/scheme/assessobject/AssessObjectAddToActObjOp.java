/*
 * Adds assessment objects to an activity as its evaluation objects. Four validators check the
 * objects first. Inside the transaction, the objects are added to the activity given by the
 * activityId option, and any flow tasks this returns are kept in instance state. After the
 * transaction, those tasks are published as start-process messages. Splitting the work this way
 * means no messages go out while the data could still roll back.
 */
package kd.opmc.epa.opplugin.web.scheme.assessobject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.utils.ActivityManageUtils;
import kd.opmc.epa.opplugin.web.scheme.assessobject.validate.AssessObjectAddToActObjGroupValidator;
import kd.opmc.epa.opplugin.web.scheme.assessobject.validate.AssessObjectAddToActObjJoinedValidator;
import kd.opmc.epa.opplugin.web.scheme.assessobject.validate.AssessObjectAddToActObjPeriodValidator;
import kd.opmc.epa.opplugin.web.scheme.assessobject.validate.AssessObjectAddToActObjStatusValidator;
import kd.opmc.pbs.business.application.impl.mq.StartProcessPublisher;
import kd.opmc.pbs.business.domain.flowscan.entity.BatchFlowTaskResultBo;

public final class AssessObjectAddToActObjOp extends HRDataBaseOp {
    /**
     * 待发布任务列表
     */
    private final List<BatchFlowTaskResultBo> pendingPublishTaskList = new ArrayList<>();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs evt) {
        List<String> fieldKeys = evt.getFieldKeys();
        // Loads every field of epa_assessobject, so the evaluation-object service gets fully
        // populated objects and not only the fields the form uses.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("epa_assessobject");
        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        fieldKeys.addAll(new ArrayList<>(allFields.keySet()));
    }
    
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AssessObjectAddToActObjGroupValidator());
        e.addValidator(new AssessObjectAddToActObjPeriodValidator());
        e.addValidator(new AssessObjectAddToActObjJoinedValidator());
        e.addValidator(new AssessObjectAddToActObjStatusValidator());
    }
    
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // The activity id comes from the operation option variable activityId and defaults to an
        // empty string when the variable is not passed.
        String activityId = this.getOption().getVariableValue("activityId", "");
        DynamicObject activityDynObj = ActivityManageUtils.getActivityDy(activityId);
        DynamicObject[] assessObjects = e.getDataEntities();
        // 将考核对象批量加入活动参评对象
        List<BatchFlowTaskResultBo> taskList = new ActivityEvaluationObjectApplicationService().addEvaluationObjects(assessObjects, activityDynObj);
        // A null or empty result means no flow tasks were produced, so nothing is queued for
        // publishing.
        if (taskList != null && !taskList.isEmpty()) {
            // 记录待发布的流程任务，事务结束后再发布
            this.pendingPublishTaskList.addAll(taskList);
        }
    }
    
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // Publishes one message per queued result, carrying its batch task id list and task type;
        // an empty queue publishes nothing.
        for (BatchFlowTaskResultBo formulateResultBo : this.pendingPublishTaskList) {
            StartProcessPublisher.publish(formulateResultBo.getBatchTaskIdList(), formulateResultBo.getTaskType());
        }
    }

}
