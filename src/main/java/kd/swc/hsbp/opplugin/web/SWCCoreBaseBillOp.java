/*
 * Base operation plugin offering one helper that resolves the permission-check application id,
 * with a fallback default, through the shared permission helper.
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
public class SWCCoreBaseBillOp extends AbstractOperationServicePlugIn {
    /**
     * 返回权限校验使用的应用标识。
     */
    protected String getCheckRightAppId(String defaultAppId) {
        return SWCPermissionServiceHelper.getCheckRightAppId(this, defaultAppId);
    }
}
