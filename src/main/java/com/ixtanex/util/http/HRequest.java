/*
 * Immutable request description built with Lombok's builder and read by BaseHTTP; fields left
 * unset on the builder are null.
 */
package com.ixtanex.util.http;

import java.util.Map;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class HRequest {
    private String url;
    private String method;           // 默认GET
    private Map<String, String> headers;
    private Map<String, String> params; // 拼接到URL查询串
    private String body;             // POST请求体
}
