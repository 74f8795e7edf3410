/*
 * Runs SonaTypeRepoApiClient against the local MavenSitesStandIn server, whose address comes from
 * the sonatype.url property. Covers the version listing of one artifact, the latest-release and
 * keyword searches, and the splitting of an artifact's overview page into component and details
 * nodes.
 */
package com.ixtanex.java.tool.sonatype;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.ixtanex.meta.model.sonatype.ArtifactComponent;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.MavenSitesStandIn;

class SonaTypeRepoApiClientTest {

    private static HttpServer server;
    private final SonaTypeRepoApiClient client = new SonaTypeRepoApiClient();

    @BeforeAll
    static void startStandIn() throws Exception {
        server = MavenSitesStandIn.start(0, Path.of("stubs/artifacts.json"));
        // 须在 SonaTypeRepoApiClient 类加载前设置
        System.setProperty("sonatype.url", "http://localhost:" + server.getAddress().getPort());
    }

    @AfterAll
    static void stopStandIn() {
        server.stop(0);
    }

    private static List<String> names(List<ArtifactComponent> components) {
        return components.stream().map(c -> c.getName() + ":" + c.getVersion()).collect(Collectors.toList());
    }

    @Test
    void artifactVersionsAreNewestFirst() throws Exception {
        // 2.0.0-alpha1 sits last, so the expected order is not version-number order.
        assertEquals(List.of("slf4j-api:2.0.16", "slf4j-api:2.0.0", "slf4j-api:1.7.36", "slf4j-api:1.7.30", "slf4j-api:2.0.0-alpha1"),
                names(client.fetchMvnArtifactComponents("org.slf4j", "slf4j-api")));
    }

    @Test
    void latestReleasesAreNewestFirst() throws Exception {
        // Each artifact appears once, at its newest version.
        assertEquals(List.of("commons-lang3:3.17.0", "slf4j-api:2.0.16", "junit:4.13.2"),
                names(client.fetchMvnArtifactReleaseQueueComponents()));
    }

    @Test
    void keywordSearchGivesMatchesNewestFirstAndEmptyListWithoutMatch() throws Exception {
        String referer = "https://central.sonatype.com/search";
        assertEquals(List.of("commons-lang3:3.17.0", "slf4j-api:2.0.16"),
                names(client.fetchMvnArtifactComponentsByKeyword("org", "publishedDate", referer)));
        assertEquals(List.of(), client.fetchMvnArtifactComponentsByKeyword("no-such-artifact", "publishedDate", referer));
    }

    @Test
    void overviewPageGivesComponentAndDetailsInfo() throws Exception {
        // The child node comes from the artifact's overview page; the component info and the
        // details are then picked out of it.
        JsonNode child = SonaTypeRepoApiClient.getOverviewChildNode("org.apache.commons", "commons-lang3");
        JsonNode compInfo = SonaTypeRepoApiClient.getOverviewCompInfo(child);
        JsonNode detailsInfo = SonaTypeRepoApiClient.getOverviewDetailsInfo(child);

        assertEquals(List.of("apache", "commons", "lang"), ArtifactExtMetadata.extractStringList(compInfo, "tags"));
        assertEquals("https://gitbox.apache.org/repos/asf?p=commons-lang.git", detailsInfo.path("scmUrl").asText());
        assertEquals("https://ossindex.sonatype.org/component/pkg:maven/org.apache.commons/commons-lang3", detailsInfo.path("ossIndexUrl").asText());

        // The test expects 'u' to give the used-in count and 'v' the version list.
        Integer usedIn = ArtifactExtMetadata.getAttribute("org.apache.commons", "commons-lang3", 'u');
        assertEquals(120345, usedIn);
        List<String> versions = ArtifactExtMetadata.getAttribute("org.apache.commons", "commons-lang3", 'v');
        assertEquals(List.of("3.17.0", "3.16.0", "3.15.0", "3.14.0", "3.12.0"), versions);
    }
}
