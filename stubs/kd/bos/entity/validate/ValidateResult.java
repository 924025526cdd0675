/*
 * Stand-in of the host platform's validation message, not this project's code.
 */
package kd.bos.entity.validate;

import kd.bos.entity.ExtendedDataEntity;

public class ValidateResult {
    private final ExtendedDataEntity entity;
    private final String message;
    private final ErrorLevel level;

    public ValidateResult(ExtendedDataEntity entity, String message, ErrorLevel level) {
        this.entity = entity;
        this.message = message;
        this.level = level;
    }

    public ExtendedDataEntity getDataEntity() {
        return this.entity;
    }

    public String getMessage() {
        return this.message;
    }

    public ErrorLevel getLevel() {
        return this.level;
    }
}
