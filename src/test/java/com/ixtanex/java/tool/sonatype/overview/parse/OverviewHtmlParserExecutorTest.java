/*
 * Tests OverviewHtmlParserExecutor on small pages that embed their data in self.__next_f.push
 * script chunks. The cases are a project-style page, an artifact chunk lacking the expected
 * elements that must fall back to the project strategy, and a page with neither, which gives null.
 */
package com.ixtanex.java.tool.sonatype.overview.parse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;

import org.junit.jupiter.api.Test;

class OverviewHtmlParserExecutorTest {

    @Test
    void projectStrategyParsesPageWithoutArtifactJson() {
        // The chunk is the array [1, "9:..."] serialised to JSON, the same shape
        // MavenSitesStandIn's overview page emits; the first parsed element is the section's child
        // "parsed".
        String chunk = JSON.toJSONString(JSONArray.of(1, "9:[[\"$\",\"section\",null,{\"children\":[\"parsed\"]}]]"));
        String html = "<a href=\"/project\">project</a><script>init()</script><script>self.__next_f.push(" + chunk + ")</script><div hidden id=\"S:1\"></div>";

        assertEquals("parsed", OverviewHtmlParserExecutor.createInstance("demo").execute(html).get(0).asText());
    }

    @Test
    void artifactJsonWithoutExpectedElementsFallsBackToProjectStrategy() {
        String artifactChunk = JSON.toJSONString(JSONArray.of(1, "9:[{\"name\":\"demo\",\"namespace\":\"org.demo\"}]"));
        String projectChunk = JSON.toJSONString(JSONArray.of(1, "9:[[\"$\",\"section\",null,{\"children\":[\"parsed\"]}]]"));
        String html = "<head>" + " ".repeat(250) + "</head><script>self.__next_f.push(" + artifactChunk + ")</script>"
                + "<a href=\"/project\">project</a><script>init()</script><script>self.__next_f.push(" + projectChunk + ")</script><div hidden id=\"S:1\"></div>";

        assertEquals("parsed", OverviewHtmlParserExecutor.createInstance("demo").execute(html).get(0).asText());
    }

    @Test
    void pageWithoutArtifactJsonOrProjectGivesNull() {
        assertNull(OverviewHtmlParserExecutor.createInstance("demo").execute("<html><body>nothing here</body></html>"));
    }
}
