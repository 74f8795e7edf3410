/*
 * Tests whether a string is neither null nor only whitespace.
 */
package com.ixtanex.util;

public class StringUtil {

    public static boolean isNotBlank(String str) {
        return str != null && !str.isBlank();
    }
}
