/*
 * Stand-in of the host platform's validation messages of one operation, not this project's code:
 * the errors, warnings left out.
 */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

public class ValidateResultCollection {
    private final List<ValidateResult> errors = new ArrayList<>();

    public List<ValidateResult> getValidateErrors() {
        return this.errors;
    }
}
