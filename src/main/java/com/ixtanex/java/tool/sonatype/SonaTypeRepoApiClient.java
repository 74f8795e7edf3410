/*
 * Queries the central repository search site over HTTP in two ways. The three instance methods
 * call internal JSON browse endpoints, map the returned components array to ArtifactComponent
 * objects, and re-sort them newest first by a timestamp. The static methods fetch an artifact's
 * HTML overview page and hand it to OverviewHtmlParserExecutor to recover a JSON node embedded in
 * the page. They then index fixed positions of that node to reach the component-info and details
 * sections that ArtifactExtMetadata reads.
 */
package com.ixtanex.java.tool.sonatype;

import com.ixtanex.java.tool.sonatype.overview.parse.OverviewHtmlParserExecutor;
import com.ixtanex.meta.model.sonatype.ArtifactComponent;
import com.ixtanex.util.CollectionUtil;
import com.ixtanex.util.StringUtil;
import com.ixtanex.util.http.BaseHTTP;
import com.ixtanex.util.http.HRequest;
import com.ixtanex.util.http.HResponse;
import com.ixtanex.util.json.JSONUtil;
import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SonaType 检索平台
 */
public class SonaTypeRepoApiClient {
    
    private final static Logger logger = LoggerFactory.getLogger(SonaTypeRepoApiClient.class);
    
    /**
     * The base URL comes from the sonatype.url system property, with the public central host as
     * default. Both endpoint constants below are derived from it once, at class load, so the
     * property must be set before this class is first used. The referer headers in the methods
     * stay on the default host whatever this property holds.
     */
    private static final String SONATYPE_URL = System.getProperty("sonatype.url", "https://central.sonatype.com");
    private static final String MAVEN_CENTRAL_API = SONATYPE_URL + "/api/internal/browse/component/versions";
    private static final String API_MAVEN_RELEASE_QUEUE = SONATYPE_URL + "/api/internal/browse/components";
    
    /**
     * 获取SonaType 检索平台特定构件的组件列表信息（如：ArtifactComponent(groupId=core,artifactId=hutool-all, versions[1,2,3,4,5,6] ...)）
     * @param groupId
     * @param artifactId
     * @return
     * @throws Exception
     */
    public List<ArtifactComponent> fetchMvnArtifactComponents(String groupId, String artifactId) throws Exception {
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json");
        headers.put("cache-control", "no-cache");
        headers.put("referer", String.format("https://central.sonatype.com/artifact/%s/%s/versions", groupId, artifactId));
        headers.put("user-agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) " + "Chrome/136.0.0.0 Safari/537.36");
        
        Map<String, String> params = new HashMap<>();
        // Asks the server for the first page of six entries, ordered by normalized version with
        // the newest first.
        params.put("sortField", "normalizedVersion");
        params.put("sortDirection", "desc");
        params.put("page", "0");
        params.put("size", "6");
        
        // For example, org.apache.commons and commons-lang3 give the filter
        // namespace:org.apache.commons,name:commons-lang3.
        String filter = String.format("namespace:%s,name:%s", groupId, artifactId);
        params.put("filter", filter);
        
        HRequest request = HRequest.builder().method("GET").url(MAVEN_CENTRAL_API).params(params).headers(headers).build();
        
        HResponse response = BaseHTTP.getHttpResponse(request);
        
        // The response body must hold a components array; each entry is mapped to
        // ArtifactComponent by field name.
        JSONObject object = JSON.parseObject(response.getBody());
        JSONArray components = object.getJSONArray("components");
        List<ArtifactComponent> versions = components.toJavaList(ArtifactComponent.class);
        // Re-sorting by publish time replaces the server's version order. A patch to an older line
        // that was published later therefore comes before a newer version that was published
        // earlier.
        return versions.stream()
            .sorted(Comparator.comparingLong(ArtifactComponent::getPublishedEpochMillis).reversed())
            .collect(Collectors.toList());
    }

    /**
     * Fetches the twenty most recently published components across the repository, using an empty
     * filter and an empty search term. The result is re-sorted by each component's latest-version
     * timestamp in milliseconds, so every component must carry latestVersionInfo.
     */
    public List<ArtifactComponent> fetchMvnArtifactReleaseQueueComponents() throws Exception {
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json");
        headers.put("cache-control", "no-cache");
        headers.put("referer", "https://central.sonatype.com/search");
        headers.put("user-agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) " + "Chrome/136.0.0.0 Safari/537.36");

        Map<String, Object> bodyMap = new HashMap<>();
        bodyMap.put("filter", new ArrayList<>());
        bodyMap.put("sortDirection", "desc");
        bodyMap.put("sortField", "publishedDate");
        bodyMap.put("searchTerm", "");
        bodyMap.put("page", 0);
        bodyMap.put("size", 20);

        String body = JSON.toJSONString(bodyMap);

        HRequest request = HRequest.builder().method("POST").url(API_MAVEN_RELEASE_QUEUE).body(body).headers(headers).build();

        HResponse response = BaseHTTP.getHttpResponse(request);

        JSONObject object = JSON.parseObject(response.getBody());
        JSONArray components = object.getJSONArray("components");
        List<ArtifactComponent> versions = components.toJavaList(ArtifactComponent.class);
        return versions.stream()
            .sorted(Comparator.comparingLong((ArtifactComponent c) -> c.getLatestVersionInfo().getTimestampUnixWithMS()).reversed())
            .collect(Collectors.toList());
        
    }
    
    /**
     * Searches components with a caller-chosen sort field and referer and asks for twelve entries.
     * A blank keyword leaves searchTerm out of the request body entirely.
     */
    public List<ArtifactComponent> fetchMvnArtifactComponentsByKeyword(String keyword, String sortField, String referer) throws Exception {
        Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        headers.put("Content-Type", "application/json");
        headers.put("cache-control", "no-cache");
        headers.put("referer", referer);
        headers.put("user-agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) " + "Chrome/136.0.0.0 Safari/537.36");
        
        Map<String, Object> body = new HashMap<>();
        body.put("sortField", sortField);
        body.put("sortDirection", "desc");
        body.put("page", "0");
        body.put("size", "12");
        
        if(StringUtil.isNotBlank(keyword)) {
            body.put("searchTerm", keyword);
        }
        
        body.put("filter", new ArrayList<>());
        
        HRequest request = HRequest.builder().method("POST").url(API_MAVEN_RELEASE_QUEUE).headers(headers).body(JSON.toJSONString(body)).build();
        HResponse response = BaseHTTP.getHttpResponse(request);
        
        JSONObject object = JSON.parseObject(response.getBody());
        JSONArray array = object.getJSONArray("components");
        // An empty result returns a fresh empty list and skips the mapping, logging and sorting
        // below.
        if(CollectionUtil.isEmpty(array)) {
            return new ArrayList<>();
        }
        
        JSON.parseArray(response.getBody(), ArtifactComponent.class);
        logger.info("array size:{}", array.size());
        
        List<ArtifactComponent> componentList = array.toJavaList(ArtifactComponent.class);
        if(componentList.isEmpty()) {
            logger.info("componentList is empty");
        }else {
            for (ArtifactComponent component : componentList) {
                logger.info("【component】:{}", JSONUtil.toJSONString(component));
            }
        }
        
        // Uses the same newest-first ordering as the release queue, keyed by each component's
        // latest-version timestamp.
        return componentList.stream()
            .sorted(Comparator.comparingLong((ArtifactComponent c) -> c.getLatestVersionInfo().getTimestampUnixWithMS()).reversed())
            .collect(Collectors.toList());
    }
    
    /**
     * 获取SonaType 检索平台特定构件的摘要页面Html内容
     * @param groupId
     * @param artifactId
     * @return
     */
    public static String fetchOverviewPageHtmlBody(String groupId, String artifactId) {
        // For example, org.apache.commons and commons-lang3 give the path
        // /artifact/org.apache.commons/commons-lang3/overview under the base URL.
        String url = String.format("%s/artifact/%s/%s/overview", SONATYPE_URL, groupId, artifactId);
        
        Map<String, String> headers = new HashMap<>();
        
        headers.put("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/avif,image/webp,image/apng,*/*;q=0.8,application/signed-exchange;v=b3;q=0.7");
        headers.put("Content-Type", "text/html; charset=utf-8");
        headers.put("Cache-Control", "no-cache");
        headers.put("Referer", "https://central.sonatype.com/search");
        headers.put("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/138.0.0.0 Safari/537.36");
        
        HRequest request = HRequest.builder().url(url).headers(headers).method("GET").build();
        HResponse response = BaseHTTP.getHttpResponse(request);
        
        System.out.println("URL " + url);
        System.out.println("HTTP StatusCode:" + response.getStatusCode());
        
        String body = response.getBody();
        // A non-200 status only causes the body to be printed. Callers get the body either way and
        // must rely on the parsers to reject an error page.
        if(response.getStatusCode() != 200) {
            System.out.println("Content:");
            System.out.println(body);
        }
        
        return body;
    }
    
    /**
     * Returns the embedded node that the parsers recovered from the overview page, or null when
     * every parse strategy failed.
     */
    public static JsonNode getOverviewChildNode(String groupId, String artifactId) throws JsonProcessingException {
        String body = fetchOverviewPageHtmlBody(groupId, artifactId);
        
        JsonNode child = getChildJsonNode(artifactId, body);
        if(child!=null) {
            return child;
        }
        
        return null;
    }

    private static JsonNode getChildJsonNode(String artifactId, String body) {
        // A new executor and its strategies are built on each call, and the first strategy is
        // given the artifact id.
        JsonNode result = OverviewHtmlParserExecutor.createInstance(artifactId).execute(body);
        return result;
    }
    

    /**
     * Walks fixed positions of the parsed node: element 1, then its element 3, then the first
     * entry of tabs, then element 3 of that entry's content. Jackson get returns null for an
     * absent index or field, so a page layout that differs ends in a NullPointerException here.
     * The child argument must also be non-null.
     */
    public static JsonNode getOverviewDetailsInfo(JsonNode child) {
        JsonNode detailsInfo = child.get(1).get(3).get("tabs").get(0).get("content").get(3);
        
        return detailsInfo;
    }

    /**
     * Component info is element 3 of the node's first element. It holds the versions, tags and
     * usedIn fields that ArtifactExtMetadata reads.
     */
    public static JsonNode getOverviewCompInfo(JsonNode child) {
        JsonNode compInfo = child.get(0).get(3);
        
        return compInfo;
    }
}
