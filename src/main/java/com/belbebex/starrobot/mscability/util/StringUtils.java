/*
 * Null-tolerant checks on text: isEmpty looks only at length, while isNotBlank scans for the first
 * non-white-space character, so "  \t" is not empty yet is blank.
 */
package com.belbebex.starrobot.mscability.util;

/**
 * 字符串判空工具
 */
public class StringUtils {

    /**
     * True for null or a string of length 0.
     */
    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    /**
     * True when the string holds at least one character that is not white space.
     */
    public static boolean isNotBlank(CharSequence s) {
        if (s == null) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isWhitespace(s.charAt(i))) {
                return true;
            }
        }
        return false;
    }
}
