/*
 * Adds EvaluationObjectSubmitValidator to the indicator submit and hands it the taskId that the
 * caller placed in the operation option.
 */
package kd.opmc.epa.opplugin.web.activitymanage.assignindicator;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.opplugin.web.activitymanage.assignindicator.validate.EvaluationObjectSubmitValidator;

/**
 * 指定指标提交操作插件
 */
public final class IndicatorSubmitOp extends HRDataBaseOp {

    /**
     * 从操作参数中取 taskId（缺省为 "0"）交给提交校验器
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        OperateOption option = getOption();
        String taskId = "0";
        // containsVariable is checked first, so a submit without taskId asks for no variable that
        // was never set.
        if (option.containsVariable("taskId")) {
            taskId = option.getVariableValue("taskId");
        }
        args.addValidator(new EvaluationObjectSubmitValidator(taskId));
    }
}
