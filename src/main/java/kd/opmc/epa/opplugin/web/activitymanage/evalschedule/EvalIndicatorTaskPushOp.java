/*
 * Single-reminder operation for indicator evaluation tasks. It loads the indicator and rutask
 * fields and registers EvalIndicatorTaskPushValidator to check each task before the reminder is
 * sent.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evalschedule;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.opplugin.web.activitymanage.evalschedule.validate.EvalIndicatorTaskPushValidator;

/**
 * 指标评估任务-单条提醒-前端操作插件
 * 
 *
 */
public final class EvalIndicatorTaskPushOp extends HRDataBaseOp {

    /**
     * 准备数据属性事件
     *
     * @param e 类 PreparePropertysEventArgs 的事件
     */
    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        // Adds these keys to the fields loaded for the operation, so the validator can read them.
        e.getFieldKeys().add("indicator");
        e.getFieldKeys().add("rutask");
    }

    /**
     * 添加验证器
     *
     * @param e 类 AddValidatorsEventArgs 的事件
     */
    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        // 提醒-校验器
        e.addValidator(new EvalIndicatorTaskPushValidator());
    }

}
