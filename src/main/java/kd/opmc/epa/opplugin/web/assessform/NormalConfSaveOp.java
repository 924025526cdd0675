/*
 * Registers the single normal-area score validator for saving a normal-area configuration, by
 * adding it straight to the event's validator list.
 */
package kd.opmc.epa.opplugin.web.assessform;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.opplugin.web.assessform.validator.SingleNormalScoreValidator;

/**
 * 评估表单-常规区域配置保存插件
 */
public final class NormalConfSaveOp extends HRDataBaseOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new SingleNormalScoreValidator());

    }
}
