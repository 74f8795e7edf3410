/*
 * Runs MvnRepoClient against the local MavenSitesStandIn server, reached through the
 * mvnrepository.url property. Checks the parsed artifact metadata and versions, the result for an
 * unknown artifact, and the result for a page without tables.
 */
package com.ixtanex.java.tool.mvnrepo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.MavenSitesStandIn;

class MvnRepoClientTest {

    private static HttpServer server;

    @BeforeAll
    static void startStandIn() throws Exception {
        // Port 0 lets the OS pick a free port, which is read back below; the data file path is
        // relative, so the tests must run from the project root.
        server = MavenSitesStandIn.start(0, Path.of("stubs/artifacts.json"));
        System.setProperty("mvnrepository.url", "http://localhost:" + server.getAddress().getPort());
    }

    @AfterAll
    static void stopStandIn() {
        server.stop(0);
    }

    @Test
    void readsMetadataAndVersionsOfEveryMajorLine() {
        MvnRepoVersionData data = MvnRepoClient.getMvnRepoVersionData("junit", "junit");

        assertEquals("EPL 1.0", data.getLicense());
        assertEquals(List.of("testing", "junit"), data.getTags());
        assertEquals("http://junit.org", data.getHomePage());
        assertEquals("#2 in MvnRepository", data.getRanking());
        assertEquals(139870, data.getCountUsedBy());
        // Dates come back as yyyyMMdd although the page shows "Feb 13, 2021"; the trailing space
        // is where a version has no vulnerabilities text.
        assertEquals(List.of(
                "4.13.2 20210213 Central 12870 release ",
                "4.13.1 20201011 Central 2741 release ",
                "4.12 20141204 Central 24102 release 1 vulnerability",
                "3.8.2 20070601 Central 1804 release "),
                data.getVersions().stream()
                        .map(v -> String.join(" ", v.getVersion(), v.getDate(), v.getRepository(), String.valueOf(v.getUsages()), v.getType(), v.getVulnerabilities()))
                        .collect(Collectors.toList()));
        assertTrue(data.getTsUpdate() > 0);
    }

    @Test
    void unknownArtifactGivesEmptyDataWithTsUpdate() {
        MvnRepoVersionData data = MvnRepoClient.getMvnRepoVersionData("org.example", "missing");

        assertNull(data.getLicense());
        assertNull(data.getVersions());
        assertTrue(data.getTsUpdate() > 0);
    }

    @Test
    void pageWithoutTablesGivesEmptyData() {
        MvnRepoVersionData data = MvnRepoClient.parseMvnRepoVersionData("<html><body>Artifact relocated</body></html>");

        assertNull(data.getLicense());
        // Unlike the unknown artifact, whose versions stay null, a page without tables yields an
        // empty version list.
        assertEquals(List.of(), data.getVersions());
    }
}
