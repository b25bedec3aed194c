/*
 * Base validator whose validation does nothing until a subclass overrides it, and which resolves
 * the permission-check application id through the shared permission helper.
 */
package kd.swc.hsbp.opplugin.validator;

import kd.bos.entity.validate.AbstractValidator;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

/**
 * <p>
 * 校验插件基类
 * </p>
 *
 */
public class SWCDataBaseValidator extends AbstractValidator {
    /**
     * 校验方法
     */
    @Override
    public void validate() {
        return;
    }

    /**
     * 返回权限校验使用的应用标识。
     */
    protected String getCheckRightAppId(String defaultAppId) {
        return SWCPermissionServiceHelper.getCheckRightAppId(this, defaultAppId);
    }
}
