/*
 * Thin wrappers over fastjson2 serialization, one compact and one using PrettyFormat line breaks
 * and indentation for console output.
 */
package com.ixtanex.util.json;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONWriter;

public class JSONUtil {

    public static String toJSONString(Object object) {
        return JSON.toJSONString(object);
    }

    public static String toJSONStringPrettyFormat(Object object) {
        return JSON.toJSONString(object, JSONWriter.Feature.PrettyFormat);
    }
}
