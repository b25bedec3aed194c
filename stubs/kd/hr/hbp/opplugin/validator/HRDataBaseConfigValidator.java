/*
 * Stand-in of the host's HR layer base-data configuration validator: it checks nothing; metadata
 * binds it to an operation like any other validator.
 */
package kd.hr.hbp.opplugin.validator;

import kd.bos.entity.validate.AbstractValidator;

public class HRDataBaseConfigValidator extends AbstractValidator {

    @Override
    public void validate() {
        // the HR layer's configuration is not kept here
    }
}
