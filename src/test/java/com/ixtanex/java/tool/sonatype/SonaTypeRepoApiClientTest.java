package com.ixtanex.java.tool.sonatype;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
        assertEquals(List.of("slf4j-api:2.0.16", "slf4j-api:2.0.0", "slf4j-api:1.7.36", "slf4j-api:1.7.30", "slf4j-api:2.0.0-alpha1"),
                names(client.fetchMvnArtifactComponents("org.slf4j", "slf4j-api")));
    }

    @Test
    void latestReleasesAreNewestFirst() throws Exception {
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
}
