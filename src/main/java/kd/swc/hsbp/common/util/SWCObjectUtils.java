/*
 * Delegates to commons-lang ObjectUtils.isEmpty, which checks emptiness across several kinds of
 * objects.
 */
package kd.swc.hsbp.common.util;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 对象工具类
 */
public final class SWCObjectUtils {

    private SWCObjectUtils() {
    }

    /**
     * null、空串、空集合、空数组与空 Map 为空
     */
    public static boolean isEmpty(Object obj) {
        return ObjectUtils.isEmpty(obj);
    }
}
