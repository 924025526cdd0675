/*
 * Operation plugin for returning interview tasks. It makes sure the process, task status, handler,
 * node and role fields are loaded, then registers the interview return validator.
 */
package kd.opmc.epa.opplugin.web.activitymanage.interview;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.opplugin.web.activitymanage.interview.validator.InterviewReturnValidator;

/**
 * 退回操作插件
 */
public final class InterviewReturnOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs evt) {
        // 流程任务
        evt.getFieldKeys().add("flowruproc");
        evt.getFieldKeys().add("taskstatus");
        evt.getFieldKeys().add("handler");
        // 流程环节
        evt.getFieldKeys().add("flowrunode");
        // 流程角色名称
        evt.getFieldKeys().add("flowrurole");
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs evt) {
        // The return rules live in InterviewReturnValidator; this plugin adds no transaction logic
        // of its own, so a rejected entity never reaches the return.
        evt.addValidator(new InterviewReturnValidator());
    }
}
