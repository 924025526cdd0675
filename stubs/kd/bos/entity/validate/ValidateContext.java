/*
 * Stand-in of the host platform's validation context, shared by the validators of one operation;
 * not this project's code.
 */
package kd.bos.entity.validate;

public class ValidateContext {
    private final ValidateResultCollection validateResults = new ValidateResultCollection();

    public ValidateResultCollection getValidateResults() {
        return this.validateResults;
    }
}
