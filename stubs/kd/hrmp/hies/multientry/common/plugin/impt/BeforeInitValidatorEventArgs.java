/*
 * Stand-in of the host platform's entry import/export framework, not this project's code.
 */
package kd.hrmp.hies.multientry.common.plugin.impt;

import java.util.EnumMap;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.hrmp.hies.multientry.common.enu.EntryValidatorEnum;
import kd.hrmp.hies.multientry.common.plugin.EntryPluginEventArgs;
import kd.hrmp.hies.multientry.core.validate.AbstractEntryValidateHandler;

/** Before the row validators are made: the plug-in may set its own. */
public class BeforeInitValidatorEventArgs extends EntryPluginEventArgs {
    private final Map<EntryValidatorEnum, AbstractEntryValidateHandler> validators = new EnumMap<>(EntryValidatorEnum.class);

    public BeforeInitValidatorEventArgs(IFormView formView) {
        super(formView);
    }

    public void setValidator(EntryValidatorEnum kind, AbstractEntryValidateHandler validator) {
        this.validators.put(kind, validator);
    }

    public Map<EntryValidatorEnum, AbstractEntryValidateHandler> getValidators() {
        return this.validators;
    }
}
