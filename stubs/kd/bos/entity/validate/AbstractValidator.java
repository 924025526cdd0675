/*
 * Stand-in of the host platform's validator base, not this project's code: the engine hands it
 * the rows still valid, the operation's option and the shared context; an error or fatal error
 * takes the row out of the operation, a warning does not.
 */
package kd.bos.entity.validate;

import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {
    private ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private OperateOption option;
    private String entityKey;
    private ValidateContext validateContext;
    private Set<ExtendedDataEntity> failed;

    public void setContext(String entityKey, OperateOption option, ValidateContext context, ExtendedDataEntity[] dataEntities, Set<ExtendedDataEntity> failed) {
        this.entityKey = entityKey;
        this.option = option;
        this.validateContext = context;
        this.dataEntities = dataEntities;
        this.failed = failed;
    }

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return this.dataEntities;
    }

    public OperateOption getOption() {
        return this.option;
    }

    public String getEntityKey() {
        return this.entityKey;
    }

    public ValidateContext getValidateContext() {
        return this.validateContext;
    }

    public boolean isAddBillNoForContent() {
        return true;
    }

    public void addErrorMessage(ExtendedDataEntity entity, String message) {
        this.addMessage(entity, message, ErrorLevel.Error);
    }

    public void addFatalErrorMessage(ExtendedDataEntity entity, String message) {
        this.addMessage(entity, message, ErrorLevel.FatalError);
    }

    public void addWarningMessage(ExtendedDataEntity entity, String message) {
        this.addMessage(entity, message, ErrorLevel.Warning);
    }

    public void addMessage(ExtendedDataEntity entity, String message, ErrorLevel level) {
        if (level != ErrorLevel.Warning) {
            this.validateContext.getValidateResults().getValidateErrors().add(new ValidateResult(entity, message, level));
            this.failed.add(entity);
        } else {
            this.validateContext.getValidateResults().getValidateWarnings().add(new ValidateResult(entity, message, level));
        }
    }
}
