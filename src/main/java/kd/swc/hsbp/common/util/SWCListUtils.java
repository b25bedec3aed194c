package kd.swc.hsbp.common.util;

import java.util.List;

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
        return list == null || list.isEmpty();
    }
}
