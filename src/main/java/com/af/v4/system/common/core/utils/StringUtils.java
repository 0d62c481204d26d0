package com.af.v4.system.common.core.utils;

/**
 * 字符串工具类
 */
public class StringUtils {

    /**
     * 判断字符串是否为空（null 或 ""）
     *
     * @param str 字符串
     */
    public static boolean isEmpty(String str) {
        // Whitespace-only strings count as non-empty; only null and length zero return true.
        return str == null || str.isEmpty();
    }
}
