/*
 * Batch-notification operation. It loads the same employee, assessnode and nodestatus fields as
 * the single notification, and it adds no validator.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evalschedule;

import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

/**
 * 批量通知-前端操作插件
 *
 */
public final class EvalingPushOp extends HRDataBaseOp {

    /**
     * 准备数据属性事件
     *
     * @param e 类 PreparePropertysEventArgs 的事件
     */
    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        // Adds these keys to the fields loaded onto each record for the operation.
        e.getFieldKeys().add("employee");
        e.getFieldKeys().add("assessnode");
        e.getFieldKeys().add("nodestatus");
    }

}
