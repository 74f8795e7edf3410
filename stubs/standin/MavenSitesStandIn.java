/*
 * 替身(stand-in)：在本机扮演 mvnrepository.com 与 Maven Central (Sonatype) 检索站点，供测试和示例使用。
 * 不是真实站点：只提供本项目客户端所读的页面与接口，所有应答都由数据文件(stubs/artifacts.json)计算得出。
 * 启动：java standin.MavenSitesStandIn <port> <data file>
 */
package standin;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

public class MavenSitesStandIn {

    private static final String VERSIONS_API = "/api/internal/browse/component/versions";
    private static final String COMPONENTS_API = "/api/internal/browse/components";

    private final List<JSONObject> artifacts;

    private MavenSitesStandIn(List<JSONObject> artifacts) {
        this.artifacts = artifacts;
    }

    public static HttpServer start(int port, Path dataFile) throws IOException {
        MavenSitesStandIn standIn = new MavenSitesStandIn(JSON.parseArray(Files.readString(dataFile)).toJavaList(JSONObject.class));
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", standIn::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Stand-in for mvnrepository.com and Maven Central listening on http://localhost:" + server.getAddress().getPort());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String[] parts = path.split("/"); // "", "artifact", groupId, artifactId[, "overview"]
        JSONObject page = parts.length >= 4 && parts[1].equals("artifact") ? find(parts[2], parts[3]) : null;
        if (path.equals(VERSIONS_API)) {
            Map<String, String> query = split(exchange.getRequestURI().getRawQuery(), "&", "=");
            Map<String, String> filter = split(query.get("filter"), ",", ":");
            JSONObject artifact = find(filter.get("namespace"), filter.get("name"));
            List<JSONObject> versions = artifact == null ? List.of() : versions(artifact).stream().map(v -> component(artifact, v)).collect(Collectors.toList());
            respond(exchange, 200, "application/json", components(versions, query.get("page"), query.get("size")));
        } else if (path.equals(COMPONENTS_API) && "POST".equals(exchange.getRequestMethod())) {
            JSONObject body = JSON.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String term = body.getString("searchTerm") == null ? "" : body.getString("searchTerm");
            List<JSONObject> latest = artifacts.stream()
                    .filter(a -> a.getString("groupId").contains(term) || a.getString("artifactId").contains(term))
                    .map(a -> component(a, latest(a)))
                    .sorted(Comparator.comparingLong((JSONObject c) -> c.getLongValue("publishedEpochMillis")).reversed())
                    .collect(Collectors.toList());
            respond(exchange, 200, "application/json", components(latest, body.getString("page"), body.getString("size")));
        } else if (page != null && parts.length == 4) {
            respond(exchange, 200, "text/html", mvnRepositoryPage(page));
        } else if (page != null && parts.length == 5 && parts[4].equals("overview")) {
            respond(exchange, 200, "text/html", overviewPage(page));
        } else {
            // Any other path gets 404 here, including the /tags/... and /popular links this
            // artifact page itself emits, which on mvnrepository.com lead to real pages.
            respond(exchange, 404, "text/plain", "Not Found: " + path);
        }
    }

    // mvnrepository.com 风格的构件页面：元数据表格 + 按主版本分组的版本表格
    private static String mvnRepositoryPage(JSONObject artifact) {
        StringBuilder html = new StringBuilder("<html><body><table class=\"grid\" width=\"100%\">");
        html.append("<tr><th>License</th><td><span class=\"lic\">").append(artifact.getString("license")).append("</span></td></tr>");
        html.append("<tr><th>Tags</th><td>");
        for (String tag : artifact.getList("tags", String.class)) {
            html.append("<a class=\"tag\" href=\"/tags/").append(tag).append("\">").append(tag).append("</a>");
        }
        html.append("</td></tr>");
        html.append("<tr><th>HomePage</th><td><a href=\"").append(artifact.getString("homePage")).append("\">").append(artifact.getString("homePage")).append("</a></td></tr>");
        html.append("<tr><th>Ranking</th><td><a href=\"/popular\"><b class=\"rank\">").append(artifact.getString("ranking")).append(" (See Top Artifacts)</b></a></td></tr>");
        html.append("<tr><th>Used By</th><td><a href=\"#\"><b>").append(String.format(Locale.US, "%,d artifacts", artifact.getIntValue("usedBy"))).append("</b></a></td></tr>");
        html.append("</table>");

        html.append("<table class=\"grid versions\" width=\"100%\"><thead><tr><th></th><th>Version ▼</th><th>Vulnerabilities</th><th>Repository</th><th>Usages</th><th>Date</th></tr></thead><tbody>");
        List<JSONObject> versions = versions(artifact);
        Map<String, Long> groupSizes = versions.stream().collect(Collectors.groupingBy(MavenSitesStandIn::majorLine, Collectors.counting()));
        String group = null;
        for (JSONObject v : versions) {
            html.append("<tr>");
            if (!majorLine(v).equals(group)) {
                group = majorLine(v);
                html.append("<td rowspan=\"").append(groupSizes.get(group)).append("\">").append(group).append("</td>");
            }
            html.append("<td><a class=\"vbtn ").append(v.getString("type")).append("\" href=\"#\">").append(v.getString("version")).append("</a></td>");
            html.append("<td>").append(v.getString("vulnerabilities")).append("</td>");
            html.append("<td><a href=\"#\">").append(v.getString("repository")).append("</a></td>");
            html.append("<td><a href=\"#\">").append(String.format(Locale.US, "%,d", v.getIntValue("usages"))).append("</a></td>");
            html.append("<td>").append(LocalDate.parse(v.getString("date")).format(DateTimeFormatter.ofPattern("MMM dd, yyyy", Locale.ENGLISH))).append("</td>");
            html.append("</tr>");
        }
        return html.append("</tbody></table></body></html>").toString();
    }

    // Sonatype 风格的概述页面：构件数据以 self.__next_f.push 脚本块嵌入页面
    private static String overviewPage(JSONObject artifact) {
        JSONObject compInfo = JSONObject.of("name", artifact.getString("artifactId"), "namespace", artifact.getString("groupId"),
                "usedIn", artifact.getIntValue("usedIn"), "tags", artifact.getJSONArray("tags"));
        compInfo.put("versions", versions(artifact).stream().map(v -> v.getString("version")).collect(Collectors.toList()));
        JSONObject details = new JSONObject();
        for (String field : List.of("url", "scmUrl", "issueManagementUrl", "ciManagementUrl", "ossIndexUrl")) {
            details.put(field, artifact.getString(field));
        }
        JSONArray tabs = JSONArray.of(JSONObject.of("content", JSONArray.of("$", "div", null, details)));
        JSONArray children = JSONArray.of(JSONArray.of("$", "$L1", null, compInfo), JSONArray.of("$", "$L2", null, JSONObject.of("tabs", tabs)));
        String chunk = "9:" + JSON.toJSONString(JSONArray.of(JSONArray.of("$", "section", null, JSONObject.of("children", children))));
        return "<!DOCTYPE html><html lang=\"en\"><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<link rel=\"icon\" href=\"/favicon.ico\"><title>" + artifact.getString("groupId") + ":" + artifact.getString("artifactId") + " - Maven Central</title></head><body>"
                + "<script>self.__next_f.push(" + JSON.toJSONString(JSONArray.of(1, chunk)) + ")</script>"
                + "<div hidden id=\"S:1\"></div></body></html>";
    }

    private JSONObject find(String groupId, String artifactId) {
        return artifacts.stream()
                .filter(a -> a.getString("groupId").equals(groupId) && a.getString("artifactId").equals(artifactId))
                .findFirst().orElse(null);
    }

    private static List<JSONObject> versions(JSONObject artifact) {
        return artifact.getList("versions", JSONObject.class);
    }

    private static String majorLine(JSONObject version) {
        return version.getString("version").split("\\.")[0] + ".x";
    }

    private static long millis(JSONObject version) {
        return LocalDate.parse(version.getString("date")).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
    }

    // 发布日期最新的版本
    private static JSONObject latest(JSONObject artifact) {
        return versions(artifact).stream().max(Comparator.comparingLong(MavenSitesStandIn::millis)).orElseThrow();
    }

    private static JSONObject component(JSONObject artifact, JSONObject version) {
        JSONObject latest = latest(artifact);
        return JSONObject.of("namespace", artifact.getString("groupId"), "name", artifact.getString("artifactId"),
                "version", version.getString("version"), "publishedEpochMillis", millis(version),
                "latestVersionInfo", JSONObject.of("version", latest.getString("version"), "timestampUnixWithMS", millis(latest)));
    }

    // 按 page/size 分页
    private static String components(List<JSONObject> all, String page, String size) {
        int pageSize = size == null ? 20 : Integer.parseInt(size);
        int skip = (page == null ? 0 : Integer.parseInt(page)) * pageSize;
        return JSON.toJSONString(JSONObject.of("components", all.stream().skip(skip).limit(pageSize).collect(Collectors.toList())));
    }

    // 按分隔符拆分为键值对，如 a=1&b=2 或 namespace:g,name:a
    private static Map<String, String> split(String text, String separator, String assign) {
        Map<String, String> result = new HashMap<>();
        if (text != null) {
            for (String pair : text.split(separator)) {
                String[] kv = pair.split(assign, 2);
                result.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return result;
    }

    private static void respond(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
