/*
 * Delete operation for evaluation tasks. It loads the process, status, handler, role and
 * node-index fields and registers DeleteEvalTaskValidator, which decides whether each task may be
 * removed.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evalschedule;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.opplugin.web.activitymanage.evalschedule.validate.DeleteEvalTaskValidator;

/**
 * 考评任务-删除-前端操作插件
 */
public final class DeleteEvalTaskOp extends HRDataBaseOp {

    /**
     * 准备数据属性事件
     *
     * @param e 类 PreparePropertysEventArgs 的事件
     */
    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        // Adds these keys to the fields loaded for the operation, so DeleteEvalTaskValidator can
        // read them from each record.
        e.getFieldKeys().add("flowruproc");
        e.getFieldKeys().add("taskstatus");
        e.getFieldKeys().add("handler");
        e.getFieldKeys().add("flowrurole");
        e.getFieldKeys().add("nodeindex");
    }

    /**
     * 添加验证器
     *
     * @param e 类 AddValidatorsEventArgs 的事件
     */
    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        // 删除-校验器
        e.addValidator(new DeleteEvalTaskValidator());
    }

}
