/*
 * Operation plugin that keeps the base validators and adds a task status check, which rejects the
 * whole selection when the scoring task named in the operation option is expired or not yet
 * active.
 */
package kd.opmc.epa.opplugin.web.activitymanage.indicator;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.opplugin.web.activitymanage.indicator.validate.IndSingleTaskStatusValidator;

/**
 * 单个指标评分流程任务状态校验
 */
public final class IndSingleTaskStatusOp extends HRDataBaseOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new IndSingleTaskStatusValidator());
    }
}
