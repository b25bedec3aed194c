/*
 * Decides which app a permission check uses: the checkRightAppId variable of the operation option
 * if it is set, otherwise the default the caller passes. The plug-in and validator overloads each
 * take their own option and share one private lookup.
 */
package kd.swc.hsbp.business.servicehelper;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.validate.AbstractValidator;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 权限服务
 */
public final class SWCPermissionServiceHelper {

    private static final String CHECK_RIGHT_APP_ID = "checkRightAppId";

    private SWCPermissionServiceHelper() {
    }

    /**
     * 操作参数 checkRightAppId 指定的应用，未指定时为 defaultAppId
     */
    public static String getCheckRightAppId(AbstractOperationServicePlugIn plugIn, String defaultAppId) {
        return getCheckRightAppId(plugIn.getOption(), defaultAppId);
    }

    /**
     * 操作参数 checkRightAppId 指定的应用，未指定时为 defaultAppId
     */
    public static String getCheckRightAppId(AbstractValidator validator, String defaultAppId) {
        return getCheckRightAppId(validator.getOption(), defaultAppId);
    }

    private static String getCheckRightAppId(OperateOption option, String defaultAppId) {
        // Passing null as the fallback means an absent variable comes back as null, and the next
        // line turns that into the default.
        String appId = option.getVariableValue(CHECK_RIGHT_APP_ID, null);
        // For example, an option holding "hsas" gives "hsas", while a null or empty value gives
        // defaultAppId ("x" in ControlTest).
        return SWCStringUtils.isEmpty(appId) ? defaultAppId : appId;
    }
}
