/*
 * Submits an evaluation. It adds validators for task status, required fields, the general table's
 * difference range, rows added to the additional table, and summable columns. Before the operation
 * transaction, it saves the evaluation record built from the options. When both the selectedTask
 * and flowrutask options are non-empty, it decodes selectedTask from Base64 and submits the
 * workflow task. For cross evaluation, the merged task ids are submitted along with it.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evaluate;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.opplugin.web.activitymanage.evaluate.utils.EvalObjDataPersisterHelper;
import kd.opmc.epa.opplugin.web.activitymanage.evaluate.validate.EvalAddSubAreaBizValidator;
import kd.opmc.epa.opplugin.web.activitymanage.evaluate.validate.EvalGenAreaBizValidator;
import kd.opmc.epa.opplugin.web.activitymanage.evaluate.validate.EvalRequiredValidator;
import kd.opmc.epa.opplugin.web.activitymanage.evaluate.validate.EvalSumAreaBizValidator;
import kd.opmc.epa.opplugin.web.activitymanage.evaluate.validate.EvalTaskStatusValidator;

/**
 * @className: EvalObjSubmitOp
 * @description: 评价对象-提交操作插件
 **/
public final class EvalObjSubmitOp extends HRDataBaseOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new EvalTaskStatusValidator());
        //必填校验
        e.getValidators().add(new EvalRequiredValidator());
        //业务校验：通用表之差区间
        e.getValidators().add(new EvalGenAreaBizValidator());
        //业务校验：附加表可增加行校验
        e.getValidators().add(new EvalAddSubAreaBizValidator());
        //业务校验：可汇总列校验
        e.getValidators().add(new EvalSumAreaBizValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // 保存评价记录
        OperateOption option = this.getOption();
        EvalObjDataPersisterHelper evalObjDataPersisterHelper = new EvalObjDataPersisterHelper(option);
        // The record is saved whether or not a workflow task is submitted afterwards.
        evalObjDataPersisterHelper.saveEvalRecord();
        // 提交工作流任务
        String selectedTaskStr = option.getVariableValue("selectedTask");
        if (HRStringUtils.isNotEmpty(selectedTaskStr)) {
            String flowRuTaskStr = this.getOption().getVariableValue("flowrutask");
            // Submission needs both options; a missing one means only the record is saved.
            if (HRStringUtils.isNotEmpty(flowRuTaskStr)) {
                @SuppressWarnings("unchecked")
                Map<String, Object> selectedTaskMap = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(selectedTaskStr);
                // The map must hold an iscrossevaluate Boolean; a missing entry makes the unboxing
                // throw a NullPointerException.
                boolean isCrossEvaluate = (Boolean) selectedTaskMap.get("iscrossevaluate");
                ActEvalObjDetailApplicationService actEvalObjDetailApplicationService = new ActEvalObjDetailApplicationService();
                if (isCrossEvaluate) {
                    @SuppressWarnings("unchecked")
                    List<Long> flowRuTaskIds = (List<Long>) selectedTaskMap.get("mergedTaskIds");
                    // Cross evaluation passes mergedTaskIds along with the flowrutask string;
                    // otherwise only the flowrutask string is submitted.
                    actEvalObjDetailApplicationService.submitEvalTask(flowRuTaskStr, flowRuTaskIds);
                } else {
                    actEvalObjDetailApplicationService.submitEvalTask(flowRuTaskStr);
                }
            }
        }
    }
}
