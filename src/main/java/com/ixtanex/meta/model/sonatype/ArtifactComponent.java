/*
 * Mutable bean for one SonaType component, with a nested bean for its latest version; Lombok
 * generates accessors for both classes, and both timestamps are held as longs.
 */
package com.ixtanex.meta.model.sonatype;

import lombok.Getter;
import lombok.Setter;

/**
 * SonaType 检索平台返回的构件组件信息
 */
@Getter
@Setter
public class ArtifactComponent {
    private String namespace;
    private String name;
    private String version;
    private long publishedEpochMillis;
    private LatestVersionInfo latestVersionInfo;

    @Getter
    @Setter
    public static class LatestVersionInfo {
        private String version;
        private long timestampUnixWithMS;
    }
}
