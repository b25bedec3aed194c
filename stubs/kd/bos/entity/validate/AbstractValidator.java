/*
 * Stand-in of the host platform's validator base. The operation service hands it the records, the
 * caller's option and the operation's result, then calls validate(); each error goes to the
 * result, and the operation drops the records that have one.
 */
package kd.bos.entity.validate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;

public abstract class AbstractValidator {

    private ExtendedDataEntity[] dataEntities;
    private OperateOption option;
    private OperationResult result;

    /** host: called by the operation service before validate(). */
    public void initialize(ExtendedDataEntity[] dataEntities, OperateOption option, OperationResult result) {
        this.dataEntities = dataEntities;
        this.option = option;
        this.result = result;
    }

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public OperateOption getOption() {
        return option;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        ValidationErrorInfo info = new ValidationErrorInfo();
        info.setPkValue(dataEntity.getDataEntity().get("id"));
        info.setErrorLevel(ErrorLevel.Error.toString());
        info.setMessage(message);
        result.addErrorInfo(info);
    }
}
