/*
 * Adds the performance file, assessment group, start and end cycles, employee and activity to the
 * fields loaded for each record, so the operation's later steps can read them, and checks them
 * against the activity that the option "activity" names.
 */
package kd.opmc.epa.opplugin.web.activitymanage.evaluaobject;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.opplugin.web.activitymanage.evaluaobject.validate.JoinObjFromNotJoinValidator;

public final class JoinEvalObjFromNotJoinOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        // 绩效档案
        args.getFieldKeys().add("perfile");
        args.getFieldKeys().add("assgroup");
        // 开始周期
        args.getFieldKeys().add("startcycle");
        // 结束周期
        args.getFieldKeys().add("endcycle");
        // 员工
        args.getFieldKeys().add("employee");
        args.getFieldKeys().add("assgroup");
        // 考核活动
        args.getFieldKeys().add("activity");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new JoinObjFromNotJoinValidator(Long.parseLong(String.valueOf(this.getOption().getVariableValue("activity")))));
    }
}
