/*
 * Edit-responsible-person operation for evaluation tasks. It loads the process, status, handler
 * and role fields and registers ModifyEvalPersonValidator to check each task before the change.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evalschedule;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.opplugin.web.activitymanage.evalschedule.validate.ModifyEvalPersonValidator;

/**
 * 评估任务-编辑责任人-前端操作插件
 *
 */
public final class ModifyEvalPersonOp extends HRDataBaseOp {

    /**
     * 准备数据属性事件
     *
     * @param e 类 PreparePropertysEventArgs 的事件
     */
    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        // Adds these keys to the fields loaded for the operation, so the validator can read them
        // on each record.
        e.getFieldKeys().add("flowruproc");
        e.getFieldKeys().add("taskstatus");
        e.getFieldKeys().add("handler");
        e.getFieldKeys().add("flowrurole");
    }

    /**
     * 添加验证器
     *
     * @param e 类 AddValidatorsEventArgs 的事件
     */
    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        // 编辑责任人-校验器
        e.addValidator(new ModifyEvalPersonValidator());
    }

}
