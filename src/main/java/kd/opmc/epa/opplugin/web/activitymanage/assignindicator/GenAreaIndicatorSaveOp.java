/*
 * Appends GenAreaIntervalScoreSaveValidator to the base class validators for the general-area
 * indicator save. No transaction step is customised, so the extra checks sit only in that
 * validator.
 */
package kd.opmc.epa.opplugin.web.activitymanage.assignindicator;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.opplugin.web.activitymanage.assignindicator.validate.GenAreaIntervalScoreSaveValidator;

/**
 * 一级领域指标保存插件
 */
public final class GenAreaIndicatorSaveOp extends HRDataBaseOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new GenAreaIntervalScoreSaveValidator());
    }
}
