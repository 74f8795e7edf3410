/*
 * Immutable pair of HTTP status code and body text produced by BaseHTTP.
 */
package com.ixtanex.util.http;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class HResponse {
    private int statusCode;
    private String body;
}
