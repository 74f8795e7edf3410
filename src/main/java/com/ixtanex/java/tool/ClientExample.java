/*
 * Runs a command-line demo that reads a group id, artifact id and keyword, queries mvnrepository
 * and SonaType through their clients, and prints each result as indented JSON.
 */
package com.ixtanex.java.tool;

import com.ixtanex.java.tool.mvnrepo.MvnRepoClient;
import com.ixtanex.java.tool.sonatype.SonaTypeRepoApiClient;
import com.ixtanex.util.json.JSONUtil;

/**
 * 示例：查询构件在 mvnrepository.com 及 SonaType 检索平台上的信息
 * 参数：groupId artifactId keyword
 */
public class ClientExample {

    public static void main(String[] args) throws Exception {
        // Three positional arguments are required; with fewer, this indexing throws
        // ArrayIndexOutOfBoundsException before any request is sent.
        String groupId = args[0];
        String artifactId = args[1];
        String keyword = args[2];

        System.out.println("mvnrepository: " + JSONUtil.toJSONStringPrettyFormat(MvnRepoClient.getMvnRepoVersionData(groupId, artifactId)));

        SonaTypeRepoApiClient client = new SonaTypeRepoApiClient();
        System.out.println("versions: " + JSONUtil.toJSONStringPrettyFormat(client.fetchMvnArtifactComponents(groupId, artifactId)));
        System.out.println("latest releases: " + JSONUtil.toJSONStringPrettyFormat(client.fetchMvnArtifactReleaseQueueComponents()));
        // The keyword is appended to the search URL without URL encoding, so characters such as
        // spaces or ampersands pass through unchanged.
        System.out.println("keyword search: " + JSONUtil.toJSONStringPrettyFormat(
                client.fetchMvnArtifactComponentsByKeyword(keyword, "publishedDate", "https://central.sonatype.com/search?q=" + keyword)));
    }
}
