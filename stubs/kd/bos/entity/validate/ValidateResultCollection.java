/*
 * Stand-in of the host platform's validation messages of one operation, not this project's code:
 * the errors, and apart from them the warnings.
 */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

public class ValidateResultCollection {
    private final List<ValidateResult> errors = new ArrayList<>();
    private final List<ValidateResult> warnings = new ArrayList<>();

    public List<ValidateResult> getValidateErrors() {
        return this.errors;
    }

    public List<ValidateResult> getValidateWarnings() {
        return this.warnings;
    }
}
