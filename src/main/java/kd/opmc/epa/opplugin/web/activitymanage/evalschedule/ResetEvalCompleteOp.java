/*
 * Batch reset-to-incomplete operation. It loads the employee, node, node status, assessment status
 * and node index fields and registers ResetEvalCompleteValidator to check each record before the
 * reset.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evalschedule;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.opplugin.web.activitymanage.evalschedule.validate.ResetEvalCompleteValidator;

/**
 * 批量重置未完成-前端操作插件
 *
 */
public final class ResetEvalCompleteOp extends HRDataBaseOp {

    /**
     * 准备数据属性事件
     *
     * @param e 类 PreparePropertysEventArgs 的事件
     */
    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        // Adds these keys to the fields loaded for the operation; the key assessstaus is used
        // exactly as written here.
        e.getFieldKeys().add("employee");
        e.getFieldKeys().add("assessnode");
        e.getFieldKeys().add("nodestatus");
        e.getFieldKeys().add("assessstaus");
        e.getFieldKeys().add("nodeindex");
    }

    /**
     * 添加验证器
     *
     * @param e 类 AddValidatorsEventArgs 的事件
     */
    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        // 批量重置未完成-校验器
        e.addValidator(new ResetEvalCompleteValidator());
    }

}
