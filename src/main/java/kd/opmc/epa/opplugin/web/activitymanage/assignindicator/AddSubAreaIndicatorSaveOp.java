/*
 * Registers AddSubAreaIntervalScoreSaveValidator on top of the validators added by the base class.
 * The operation adds no other behaviour, so every extra save check lives in that validator.
 */
package kd.opmc.epa.opplugin.web.activitymanage.assignindicator;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.opplugin.web.activitymanage.assignindicator.validate.AddSubAreaIntervalScoreSaveValidator;

/**
 * 添加子领域指标保存插件
 */
public final class AddSubAreaIndicatorSaveOp extends HRDataBaseOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new AddSubAreaIntervalScoreSaveValidator());
    }
}
