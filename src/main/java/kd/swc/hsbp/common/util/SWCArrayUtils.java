/*
 * Delegates to commons-lang ArrayUtils, so both a null array and an empty array count as empty.
 */
package kd.swc.hsbp.common.util;

import org.apache.commons.lang3.ArrayUtils;

/**
 * 数组工具类
 */
public final class SWCArrayUtils {

    private SWCArrayUtils() {
    }

    /**
     * null 或无元素为空
     */
    public static boolean isEmpty(Object[] array) {
        return ArrayUtils.isEmpty(array);
    }
}
