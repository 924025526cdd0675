/*
 * Operation plugin for the one-click push of pending tasks from the indicator formulation form. It
 * loads the employee name and number, nodestatus, assessnode.id, nodeindex and formulateflowins on
 * each selected record, and registers FormulateTaskPushValidator to check them.
 */
package kd.opmc.epa.opplugin.web.activitymanage.formulateschedule;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.opplugin.web.activitymanage.formulateschedule.validator.FormulateTaskPushValidator;

/**
 * @desc 指标制定表单，待办任务一键推送.
 */
public final class FormulateTaskPushOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs evt) {
        evt.getFieldKeys().add("employee.empnumber");
        evt.getFieldKeys().add("employee.name");
        evt.getFieldKeys().add("nodestatus");
        evt.getFieldKeys().add("assessnode.id");
        evt.getFieldKeys().add("nodeindex");
        evt.getFieldKeys().add("formulateflowins");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new FormulateTaskPushValidator());
    }
}
