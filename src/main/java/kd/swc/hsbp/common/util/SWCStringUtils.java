/*
 * Thin delegates to commons-lang StringUtils for null-tolerant checks.
 */
package kd.swc.hsbp.common.util;

import org.apache.commons.lang3.StringUtils;

/**
 * 字符串工具类
 */
public final class SWCStringUtils {

    private SWCStringUtils() {
    }

    /**
     * null 或空串为空
     */
    public static boolean isEmpty(String str) {
        // Only null and "" are empty; a string of spaces such as " " is not.
        return StringUtils.isEmpty(str);
    }

    /**
     * 两个字符串相等（均为 null 时也相等）
     */
    public static boolean equals(String str1, String str2) {
        return StringUtils.equals(str1, str2);
    }
}
