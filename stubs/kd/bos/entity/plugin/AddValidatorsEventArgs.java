/*
 * Stand-in of the host platform's event argument, not this project's code.
 */
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.AbstractValidator;

public class AddValidatorsEventArgs {
    private final List<AbstractValidator> validators = new ArrayList<>();

    public void addValidator(AbstractValidator validator) {
        this.validators.add(validator);
    }

    public List<AbstractValidator> getValidators() {
        return this.validators;
    }
}
