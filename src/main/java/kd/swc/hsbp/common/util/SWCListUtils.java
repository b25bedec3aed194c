/*
 * Delegates the list emptiness check to the platform's CollectionUtils.
 */
package kd.swc.hsbp.common.util;

import java.util.List;

import kd.bos.util.CollectionUtils;

/**
 * 列表工具类
 */
public final class SWCListUtils {

    private SWCListUtils() {
    }

    /**
     * null 或无元素为空
     */
    public static boolean isEmpty(List<?> list) {
        return CollectionUtils.isEmpty(list);
    }
}
