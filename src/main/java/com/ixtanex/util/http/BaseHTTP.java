/*
 * Sends an HRequest through the JDK HttpClient and wraps the status and body in an HResponse, or
 * returns null when sending fails.
 */
package com.ixtanex.util.http;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.stream.Collectors;

public class BaseHTTP {

    /**
     * Created once when the class loads and reused by every call.
     */
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    /**
     * 发送请求，无法发送时返回null
     */
    public static HResponse getHttpResponse(HRequest request) {
        String url = request.getUrl();
        Map<String, String> params = request.getParams();
        if (params != null && !params.isEmpty()) {
            // Each key and value is UTF-8 form-encoded and the pairs are joined with &, so a map
            // of q to "a b" yields "?q=a+b"; values must be non-null or encode throws.
            url += "?" + params.entrySet().stream()
                    .map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                    .collect(Collectors.joining("&"));
        }

        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url));
        if (request.getHeaders() != null) {
            request.getHeaders().forEach(builder::header);
        }
        // Any other method, including null, leaves the builder's default GET; a null body is
        // posted as an empty string.
        if ("POST".equalsIgnoreCase(request.getMethod())) {
            builder.POST(HttpRequest.BodyPublishers.ofString(request.getBody() == null ? "" : request.getBody()));
        }

        try {
            HttpResponse<String> response = CLIENT.send(builder.build(), HttpResponse.BodyHandlers.ofString());
            return new HResponse(response.statusCode(), response.body());
        } catch (IOException | InterruptedException e) {
            System.out.println("请求失败: " + url + " " + e);
            return null;
        }
    }
}
