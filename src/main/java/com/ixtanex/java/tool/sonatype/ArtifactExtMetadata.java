/*
 * Looks up an artifact's overview data on the repository search site and pulls single attributes
 * out of it. getAttribute gets the parsed page node through getChild, narrows it to the
 * component-info node, and picks a value by flag. getChild reuses the node from the previous call
 * when the same group and artifact are asked for again. The three static fields hold that last
 * lookup, and each getAttribute call overwrites them.
 */
package com.ixtanex.java.tool.sonatype;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

/**
 * 构件外部扩展信息
 */
public class ArtifactExtMetadata {

    private static String groupId;
    private static String artifactId;
    /**
     * Parsed node from the most recent getAttribute call. It stays null until the first call, and
     * also when the parsers found nothing; in either case getChild fetches the page again.
     */
    private static JsonNode CHILD = null;

    /**
     * The flag selects the result: 'u' gives the used-in count as an Integer and 'v' gives the
     * versions as a List<String>. Any other flag returns null. The cast to T is unchecked, so a
     * caller that assigns the result to another type gets a ClassCastException at its own
     * assignment.
     */
    public static <T> T getAttribute(String groupId, String artifactId, Character flag) throws JsonProcessingException {
        JsonNode child = getChild(groupId, artifactId);
        CHILD = child;
        ArtifactExtMetadata.groupId = groupId;
        ArtifactExtMetadata.artifactId = artifactId;
        JsonNode compInfo = SonaTypeRepoApiClient.getOverviewCompInfo(child);
        
        if(flag == 'u') {
            return (T)Integer.valueOf(getUsedInCount(compInfo));
        } else if(flag == 'v') {
            return (T)extractStringList(compInfo, "versions");
        }
        
        SonaTypeRepoApiClient.getOverviewDetailsInfo(child);
        
        return null;
    }

    public static JsonNode getChild(String groupId, String artifactId) throws JsonProcessingException {
        JsonNode child;
        // The cached node is reused only when both ids equal the previous call's and a node was
        // stored. Before the first call the stored ids are null, so equals is false and the page
        // is fetched.
        if (groupId.equals(ArtifactExtMetadata.groupId) && artifactId.equals(ArtifactExtMetadata.artifactId) && null != CHILD) {
            child = CHILD;
        } else {
            child = SonaTypeRepoApiClient.getOverviewChildNode(groupId, artifactId);
        }
        return child;
    }
    
    public static int getUsedInCount(JsonNode compInfo) {
        // path yields a missing node when usedIn is absent, so asInt returns 0 instead of
        // throwing.
        int usedIn = compInfo.path("usedIn").asInt();
        return usedIn;
    }
    
    public static List<String> extractStringList(JsonNode node, String fieldName) {
        List<String> result = new ArrayList<>();
        JsonNode arrayNode = node.path(fieldName);
        // A missing or non-array field gives an empty list, and each element is turned into text
        // with asText.
        if (arrayNode.isArray()) {
            for (JsonNode item : arrayNode) {
                result.add(item.asText());
            }
        }
        return result;
    }
    
    /**
     * Demo that makes live requests for one artifact and prints its versions, tags, used-in count
     * and detail URLs.
     */
    public static void main(String[] args) throws JsonProcessingException {
        JsonNode child = SonaTypeRepoApiClient.getOverviewChildNode("org.apache.commons", "commons-lang3");
        JsonNode compInfo = SonaTypeRepoApiClient.getOverviewCompInfo(child);
        JsonNode detailsInfo = SonaTypeRepoApiClient.getOverviewDetailsInfo(child);
        
        List<String> versions = extractStringList(compInfo, "versions");
        System.out.println("versions: " + versions);
        
        List<String> tags = extractStringList(compInfo, "tags");
        System.out.println("tags: " + tags);

        Integer usedIn = getAttribute("org.apache.commons", "commons-lang3", 'u');
        System.out.println("usedIn: " + usedIn);
        
        String projectUrl = detailsInfo.path("url").asText();
        System.out.println("ProjectUrl: " + projectUrl);
        
        String scmUrl = detailsInfo.path("scmUrl").asText();
        System.out.println("scmUrl: " + scmUrl);
        
        String issueManagementUrl = detailsInfo.path("issueManagementUrl").asText();
        System.out.println("issueManagementUrl: " + issueManagementUrl);
        
        String ciManagementUrl = detailsInfo.path("ciManagementUrl").asText();
        System.out.println("ciManagementUrl: " + ciManagementUrl);
        
        String ossIndexUrl = detailsInfo.path("ossIndexUrl").asText();
        System.out.println("OSSIndexUrl: " + ossIndexUrl);
        
        List<String> tagList = extractStringList(compInfo, "tags");
        System.out.println("tags: " + tagList);
        
        System.out.println("SVG badges generated successfully!");
    }
}
