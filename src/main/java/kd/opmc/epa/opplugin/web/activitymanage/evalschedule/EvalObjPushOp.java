/*
 * Single-notification operation. It only makes sure the employee, assessnode and nodestatus fields
 * are loaded, and it adds no validator.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evalschedule;

import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

/**
 * 单条通知-前端操作插件
 *
 */
public final class EvalObjPushOp extends HRDataBaseOp {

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
