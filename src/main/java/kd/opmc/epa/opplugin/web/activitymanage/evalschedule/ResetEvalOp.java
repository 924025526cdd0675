/*
 * Reset-evaluation operation. It loads the employee, assessnode and nodestatus fields and
 * registers ResetEvalValidator to check each record before the reset.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evalschedule;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.opplugin.web.activitymanage.evalschedule.validate.ResetEvalValidator;

/**
 * 重置考评-前端操作插件
 *
 */
public final class ResetEvalOp extends HRDataBaseOp {

    /**
     * 准备数据属性事件
     *
     * @param e 类 PreparePropertysEventArgs 的事件
     */
    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        // Adds these keys to the fields loaded for the operation, so ResetEvalValidator can read
        // them.
        e.getFieldKeys().add("employee");
        e.getFieldKeys().add("assessnode");
        e.getFieldKeys().add("nodestatus");
    }

    /**
     * 添加验证器
     *
     * @param e 类 AddValidatorsEventArgs 的事件
     */
    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        // 重置考评-校验器
        e.addValidator(new ResetEvalValidator());
    }

}
