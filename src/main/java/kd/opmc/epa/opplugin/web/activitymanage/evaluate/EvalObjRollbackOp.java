/*
 * Rejects evaluation tasks back to an earlier node or role. Before the operation transaction, it
 * first saves the evaluation record built from the operation options. Then, when both the
 * selectedTask and flowrutask options are non-empty, it decodes selectedTask from Base64 into a
 * map and reads its mergedTaskIds. It turns these into one rollback parameter per task and passes
 * them to the application service. EvalTaskStatusValidator is added to the inherited validators.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evaluate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.evaloverall.ActEvalObjOverallApplicationService;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.opplugin.web.activitymanage.evaluate.utils.EvalObjDataPersisterHelper;
import kd.opmc.epa.opplugin.web.activitymanage.evaluate.validate.EvalTaskStatusValidator;
import kd.sdk.opmc.pbs.business.workflow.model.RollbackParamBo;

/**
 * @className: EvalObjRollbackOp
 * @description: 评价对象-驳回回退操作插件
 **/
public final class EvalObjRollbackOp extends HRDataBaseOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new EvalTaskStatusValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // 保存评价记录
        OperateOption option = this.getOption();
        EvalObjDataPersisterHelper evalObjDataPersisterHelper = new EvalObjDataPersisterHelper(option);
        // The record is saved whether or not a rollback follows.
        evalObjDataPersisterHelper.saveEvalRecord();
        // 保存工作流驳回
        String selectedTaskStr = option.getVariableValue("selectedTask");
        // Both options must be non-empty for a rollback; flowrutask only gates it here and its
        // value is not used.
        if (HRStringUtils.isNotEmpty(selectedTaskStr)) {
            String flowRuTaskStr = this.getOption().getVariableValue("flowrutask");
            if (HRStringUtils.isNotEmpty(flowRuTaskStr)) {
                @SuppressWarnings("unchecked")
                Map<String, Object> selectedTaskMap = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(selectedTaskStr);
                ActEvalObjDetailApplicationService actEvalObjDetailApplicationService = new ActEvalObjDetailApplicationService();
                // 驳回操作
                @SuppressWarnings("unchecked")
                List<Long> flowRuTaskIds = (List<Long>) selectedTaskMap.get("mergedTaskIds");
                // A missing reason stays null and is set as-is on every parameter.
                String reason = this.getOption().getVariableValue("reason");
                List<RollbackParamBo> rollbackParamBoList = assembleRollbackParam(flowRuTaskIds, reason);
                actEvalObjDetailApplicationService.rollbackToLastNodeOrRole(rollbackParamBoList);
            }
        }
    }

    // 装配驳回操作的自定义参数
    public List<RollbackParamBo> assembleRollbackParam(List<Long> taskIdList, String reason) {
        // Builds one parameter per task id, in the order of taskIdList.
        List<RollbackParamBo> rollbackParamBoList = new ArrayList<>(10);
        ActEvalObjOverallApplicationService actEvalObjOverallApplicationService = new ActEvalObjOverallApplicationService();
        DynamicObject[] taskObjs = actEvalObjOverallApplicationService.queryTaskById(taskIdList);
        // On a duplicate id the later task wins. Every id in taskIdList must match a queried task,
        // otherwise taskObj is null and getLong throws.
        Map<Long, DynamicObject> taskMap = Arrays.stream(taskObjs).collect(Collectors.toMap(x -> x.getLong("id"), Function.identity(), (v1, v2) -> v2));
        for (int i = 0; i < taskIdList.size(); i++) {
            Long taskId = taskIdList.get(i);
            DynamicObject taskObj = taskMap.get(taskId);
            RollbackParamBo rollbackParamBo = new RollbackParamBo();
            rollbackParamBo.setRuProcId(taskObj.getLong("flowruproc.id"));
            rollbackParamBo.setRuNodeId(taskObj.getLong("flowrunode.id"));
            // 回退类型
            rollbackParamBo.setRollbackType("2");
            // Example: ids [11, 12] give two parameters, each with mergeTask true and the full
            // list [11, 12]. Ids [11] give one parameter with mergeTask false and ruTaskId 11.
            if (taskIdList.size() > 1) {
                // 是否是合并任务
                rollbackParamBo.setMergeTask(true);
                // 合并任务时的所有任务ID
                rollbackParamBo.setMergeTaskIds(taskIdList);
            } else {
                // 非合并任务
                rollbackParamBo.setMergeTask(false);
                // 当前活动任务ID
                rollbackParamBo.setRuTaskId(taskId);
            }
            rollbackParamBo.setReason(reason);
            rollbackParamBoList.add(rollbackParamBo);
        }
        return rollbackParamBoList;
    }
}
