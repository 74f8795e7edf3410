/*
 * Fetches an artifact's page from the mvnrepository site, or from the host given in the system
 * property mvnrepository.url. It cuts the metadata table and the versions table out of the raw
 * HTML by string search and parses each with jsoup. The result is a MvnRepoVersionData holding the
 * license, tags, home page, ranking, used-by count and one Version per table row.
 * getMvnRepoVersionData performs the HTTP call and stamps tsUpdate, and parseMvnRepoVersionData
 * can also be called directly with HTML.
 */
package com.ixtanex.java.tool.mvnrepo;

import com.ixtanex.util.StringUtil;
import com.ixtanex.util.http.BaseHTTP;
import com.ixtanex.util.http.HRequest;
import com.ixtanex.util.http.HResponse;
import com.ixtanex.util.json.JSONUtil;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class MvnRepoClient {

    public static MvnRepoVersionData getMvnRepoVersionData(String groupId, String artifactId) {
        MvnRepoVersionData mvnRepoVersionData = new MvnRepoVersionData();
        // groupId and artifactId are inserted as path segments, so group org.jsoup and artifact
        // jsoup give <base>/artifact/org.jsoup/jsoup.
        String url = String.format("%s/artifact/%s/%s", System.getProperty("mvnrepository.url", "https://mvnrepository.com"), groupId, artifactId);
        System.out.println("URL: " + url);
        // 请求参数
        Map<String, String> params = new HashMap<>();

        // 请求头
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/avif,image/webp,image/apng,*/*;q=0.8,application/signed-exchange;v=b3;q=0.7");
        headers.put("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/138.0.0.0 Safari/537.36");
        HRequest request = HRequest.builder()
                .url(url)
                .headers(headers)
                .params(params)
                .build();

        HResponse response = BaseHTTP.getHttpResponse(request);
        // Only a 200 status with a non-blank body is parsed; otherwise the status, URL and body
        // are printed, and the object created at the top is returned.
        if (null != response && response.getStatusCode() == 200 && StringUtil.isNotBlank(response.getBody())) {
            String html = response.getBody();
            mvnRepoVersionData = parseMvnRepoVersionData(html);
            JSONUtil.toJSONStringPrettyFormat(mvnRepoVersionData);
            System.out.println("序列化Versions元数据信息" + url);
        } else {
            if (null != response) {
                System.out.println(response.getStatusCode());
            }
            System.out.println(request.getUrl());
            if (null != response) {
                System.out.println(response.getBody());
            }
        }

        // This is set on both paths, so a failed fetch is still stamped with the time of the
        // attempt.
        mvnRepoVersionData.setTsUpdate(System.currentTimeMillis());

        return mvnRepoVersionData;
    }


    // 解析包含表格的HTML
    public static MvnRepoVersionData parseMvnRepoVersionData(String html) {

        Integer vStart = html.indexOf("<table class=\"grid versions\" width=\"100%\">");
        Integer vEnd = html.indexOf("</table>", vStart);
        // Adding 8, the length of </table>, keeps the closing tag in the slice; without a versions
        // table the slice is empty and the version list comes out empty.
        String versionHtml = vStart < 0 ? "" : html.substring(vStart, vEnd + 8);

        // 截取表格之前的所有html文本
        String substring = vStart < 0 ? html : html.substring(0, vStart);
        // The metadata table is searched only in the text before the versions table, and its exact
        // class string keeps it apart from the grid versions table.
        Integer tabStart = substring.indexOf("<table class=\"grid\" width=\"100%\">");
        Integer tabEnd = substring.indexOf("</table>", tabStart);
        String tabHtml = tabStart < 0 ? "" : substring.substring(tabStart, tabEnd + 8);

        // 解析表格数据
        Document tDoc = Jsoup.parse(tabHtml);

        // 解析元数据表格
        MvnRepoVersionData metadata = parseMetadataTable(tDoc);

        // 解析版本表格数据
        Document vDoc = Jsoup.parse(versionHtml);
        List<Version> versionList = parseVersionsTable(vDoc);

        metadata.setVersions(versionList);

        return metadata;
    }

    /**
     * Header cell texts are mapped to column indexes, so the five names used below, including the
     * arrow in Version ▼, must match exactly; if one is missing, get returns null and unboxing
     * throws NullPointerException.
     */
    private static List<Version> parseVersionsTable(Document doc) {
        List<Version> versions = new ArrayList<>();

        // 获取versions表格的所有行
        Elements rows = doc.select("table.versions tbody tr");
        // 获取所有表头th
        Elements columns = doc.select("table thead th");
        Integer columnLen = columns.size();
        // 表头名称到列索引的映射
        Map<String, Integer> headMapping = new HashMap<>();
        for (int i = 0; i < columns.size(); i++) {
            Element col = columns.get(i);
            headMapping.put(col.text(), i);
        }

        for (Element row : rows) {
            Elements tds = row.select("td");

            // 计算当前行比表头少的列数，用于修正列索引
            int cols = tds.size();
            // A row with fewer cells than headers is shifted left by the difference: with 6
            // headers, a 5-cell row and Version at header index 1, the version is read from cell
            // 0. A row with more cells uses the header indexes unchanged.
            int padding = columnLen - cols;

            // 提取版本号
            int versionIndex = padding >= 0 ? headMapping.get("Version ▼") - padding : headMapping.get("Version ▼");
            Element versionLink = tds.get(versionIndex).selectFirst("a.vbtn");
            String version = versionLink != null ? versionLink.text() : "";

            // 提取版本类型
            String type = "release"; // 默认值
            if (versionLink != null) {
                // 从class属性中提取类型（release/rc/beta等）
                String[] classes = versionLink.className().split(" ");
                for (String cls : classes) {
                    if (!"vbtn".equals(cls)) {
                        type = cls;
                        break;
                    }
                }
            }

            // 提取漏洞等级
            int vulIndex = padding >= 0 ? headMapping.get("Vulnerabilities") - padding : headMapping.get("Vulnerabilities");
            String vulnerabilities = tds.get(vulIndex).text().trim();

            // 提取仓库名称
            int repoIndex = padding >= 0 ? headMapping.get("Repository") - padding : headMapping.get("Repository");
            String repository = tds.get(repoIndex).selectFirst("a").text();

            // 提取使用次数
            int usageIndex = padding >= 0 ? headMapping.get("Usages") - padding : headMapping.get("Usages");
            Element usageLink = tds.get(usageIndex).selectFirst("a");
            // Commas are removed before parsing, so 1,234 becomes 1234, and a cell without a link
            // counts as 0.
            int usages = usageLink != null ? Integer.parseInt(usageLink.text().replace(",", "")) : 0;

            // 提取日期
            int dateIndex = padding >= 0 ? headMapping.get("Date") - padding : headMapping.get("Date");
            String date = tds.get(dateIndex).text().trim();
            String formattedDate = translateDate(date);

            versions.add(new Version(version, formattedDate, repository, usages, type, vulnerabilities));

        }

        return versions;
    }

    /**
     * Converts an English month-abbreviation date to yyyyMMdd digits; text that does not match the
     * input pattern throws DateTimeParseException, which ends parsing of the whole table.
     */
    private static String translateDate(String date) {
        // "MMM dd, yyyy"
        DateTimeFormatter inputFormatter = DateTimeFormatter.ofPattern("MMM dd, yyyy", Locale.ENGLISH);
        LocalDate newDate = LocalDate.parse(date, inputFormatter);
        // "yyyyMMdd"
        DateTimeFormatter outputFormatter = DateTimeFormatter.ofPattern("yyyyMMdd");
        String formattedDate = newDate.format(outputFormatter);
        return formattedDate;
    }

    /**
     * Each grid row is read by its header text, and headers other than the five cases are ignored;
     * a row without a th, or a matching row missing the nested element its case selects, throws
     * NullPointerException.
     */
    private static MvnRepoVersionData parseMetadataTable(Document doc) {

        MvnRepoVersionData metadata = new MvnRepoVersionData();

        // 获取grid表格的所有行
        Elements rows = doc.select("table.grid tr");
        for (Element row : rows) {
            String header = row.selectFirst("th").text().trim();
            Element td = row.selectFirst("td");

            switch (header) {
                case "License":
                    metadata.setLicense(td.selectFirst("span.lic").text());
                    break;
                case "Tags":
                    List<String> tags = new ArrayList<>();
                    td.select("a.tag").forEach(a -> tags.add(a.text()));
                    metadata.setTags(tags);
                    break;
                case "HomePage":
                    setHomePage(td, metadata);
                    break;
                case "Ranking":
                    metadata.setRanking(td.selectFirst("b.rank").text().replace(" (See Top Artifacts)", ""));
                    break;
                case "Used By":
                    String usedByText = td.selectFirst("a b").text().replace(",", "");
                    // For link text 1,234 artifacts, the commas are dropped and the first
                    // space-separated word gives 1234.
                    metadata.setCountUsedBy(Integer.parseInt(usedByText.split(" ")[0]));
                    break;
            }
        }

        return metadata;
    }

    /**
     * Uses the link's href first, then non-blank cell text, and otherwise an empty string, so
     * homePage is set whenever a HomePage row exists.
     */
    private static void setHomePage(Element td, MvnRepoVersionData metadata) {
        Element element = td.selectFirst("a");
        if (null != element) {
            metadata.setHomePage(element.attr("href"));
        } else {
            if (StringUtil.isNotBlank(td.text())) {
                metadata.setHomePage(td.text());
                return;
            }
            metadata.setHomePage("");
        }
    }


}
