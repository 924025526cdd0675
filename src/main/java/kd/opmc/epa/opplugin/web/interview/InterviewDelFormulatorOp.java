/*
 * Registers the task fields that the handler-deletion check reads and attaches
 * InterviewDelFormulatorValidator, which both checks the selected rows and removes the handlers.
 */
package kd.opmc.epa.opplugin.web.interview;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.opmc.epa.opplugin.web.interview.validator.InterviewDelFormulatorValidator;

/**
 * @Description: 面谈中-处理人列表删除处理人按钮
 */
public final class InterviewDelFormulatorOp extends HRDataBaseOp {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs evt) {
        // Whole reference fields are loaded so the validator can read nested values such as
        // flowruproc.actevalobj, handler.name and flowrurole.rolestatus.
        evt.getFieldKeys().add("flowruproc");
        evt.getFieldKeys().add("taskstatus");
        evt.getFieldKeys().add("handler");
        evt.getFieldKeys().add("flowrunode");
        evt.getFieldKeys().add("flowrurole");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs evt) {
        evt.addValidator(new InterviewDelFormulatorValidator());
    }
}
