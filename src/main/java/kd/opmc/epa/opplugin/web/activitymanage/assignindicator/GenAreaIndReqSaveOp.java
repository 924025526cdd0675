/*
 * Adds GenAreaIndReqSaveValidator after the base class validators. Saving general-area indicator
 * requirements has no other custom step, so all of its extra checks live in that validator.
 */
package kd.opmc.epa.opplugin.web.activitymanage.assignindicator;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.opplugin.web.activitymanage.assignindicator.validate.GenAreaIndReqSaveValidator;

/**
 * 一级领域指标要求保存插件
 */
public final class GenAreaIndReqSaveOp extends HRDataBaseOp {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new GenAreaIndReqSaveValidator());
    }
}
