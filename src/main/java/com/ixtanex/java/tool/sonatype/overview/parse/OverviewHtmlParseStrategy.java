package com.ixtanex.java.tool.sonatype.overview.parse;

/**
 * 解析SonaType 检索平台获取特定构件的概述信息Html页面内容
 */
public interface OverviewHtmlParseStrategy {
    
    /**
     * 执行具体的解析策略
     * @param html
     * @return
     */
    String parse(String html);
}
