/*
 * Base operation plugin whose only addition resolves the application id used for permission
 * checks, falling back to the supplied default.
 */
package kd.swc.hsbp.opplugin.web;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

/**
 * <p>
 * 操作插件基类
 * </p>
 *
 */
public class SWCDataBaseOp extends AbstractOperationServicePlugIn {
    /**
     * 返回权限校验使用的应用标识。
     */
    protected String getCheckRightAppId(String defaultAppId) {
        return SWCPermissionServiceHelper.getCheckRightAppId(this, defaultAppId);
    }
}
