/*
 * Before a save runs, removes the validator whose class name is exactly
 * kd.hr.hbp.opplugin.validator.HRDataBaseConfigValidator from the operation's validators and
 * leaves every other validator in place.
 */
package kd.swc.hsbp.opplugin.file;

import java.util.Iterator;
import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 保存操作时移除 HRDataBaseConfigValidator 校验器
 */
public final class FileBlockBaseDataCommForSingleSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        List<AbstractValidator> validators = args.getValidators();
        Iterator<AbstractValidator> it = validators.iterator();
        while (it.hasNext()) {
            AbstractValidator validator=it.next();
            //不执行 HRDataBaseConfigValidator 校验
            if ("kd.hr.hbp.opplugin.validator.HRDataBaseConfigValidator".equals(
                    validator.getClass().getName())) {
                // Removing through the iterator keeps the traversal valid, and because the match
                // is by exact class name, subclasses of that validator are kept.
                it.remove();
            }
        }
    }
}
