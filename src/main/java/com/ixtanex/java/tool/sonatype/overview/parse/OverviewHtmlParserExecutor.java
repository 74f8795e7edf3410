/*
 * Turns an overview page's HTML into a JSON node by trying several text-extraction strategies in a
 * fixed order. Each strategy returns a candidate string, which is parsed as JSON. A second JSON
 * document is then unwrapped from element 1 of it, and the children at a fixed position inside
 * that document are returned. The first strategy whose string yields a non-null node wins; if none
 * does, null is returned.
 */
package com.ixtanex.java.tool.sonatype.overview.parse;

import com.ixtanex.java.tool.sonatype.overview.parse.strategy.ArtifactJsonAndIdRelativePosSplitStrategy;
import com.ixtanex.java.tool.sonatype.overview.parse.strategy.ProjectOneAndIdRelativePosParsePosStrategy;
import com.ixtanex.java.tool.sonatype.overview.parse.strategy.ProjectTwoAndIdRelativePosParsePosStrategy;
import com.ixtanex.util.StringUtil;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * 依次使用各解析策略解析SonaType 检索平台特定构件的概述页面Html内容
 */
public class OverviewHtmlParserExecutor {

    /**
     * Strategies are tried in insertion order, so calling addStrategy after createInstance appends
     * a fallback with the lowest priority.
     */
    private final List<OverviewHtmlParseStrategy> strategies = new ArrayList<>();

    public static OverviewHtmlParserExecutor createInstance(String artifactId) {
        OverviewHtmlParserExecutor executor = new OverviewHtmlParserExecutor();

        // 按优先级顺序添加策略
        executor.addStrategy(new ArtifactJsonAndIdRelativePosSplitStrategy(artifactId));
        executor.addStrategy(new ProjectOneAndIdRelativePosParsePosStrategy());
        executor.addStrategy(new ProjectTwoAndIdRelativePosParsePosStrategy());
        return executor;
    }

    public void addStrategy(OverviewHtmlParseStrategy strategy) {
        strategies.add(strategy);
    }

    public JsonNode execute(String html) {
        for (OverviewHtmlParseStrategy strategy : strategies) {
            try {
                String matched = strategy.parse(html);
                // A null or blank string from a strategy counts as no match, and the loop moves on
                // to the next strategy.
                if (!StringUtil.isNotBlank(matched)) {
                    continue; // 直接跳过下面代码，进入下一轮循环
                }
                
                System.out.println("[匹配到的字符串]【" + matched + "】");
                JsonNode child = parseJsonNodeString(matched);
                
                System.out.println("成功使用策略: " + strategy.getClass().getSimpleName());
                // A string that parses but has no children at the expected position yields null
                // and also counts as a failure.
                if(null == child) {
                    continue;
                }
                
                System.out.println("");
                return child;
            } catch (ParseException e) {
                System.out.println(e.getMessage() + " → 尝试下一种策略");
            } catch (JsonProcessingException | NullPointerException | IndexOutOfBoundsException e) {
                // 结构不符（缺少预期元素）同样尝试下一种策略
                System.out.println(e.getMessage() + " → 尝试下一种策略");
            }

            // 保持尝试下一个策略
        }
        System.err.println("所有解析策略均失败");
        return null;
    }

    private JsonNode parseJsonNodeString(String json) throws ParseException, JsonProcessingException {
        ObjectMapper mapper = new ObjectMapper();
        JsonNode rootNode = mapper.readTree(json); // JSON string → JsonNode

        // Element 1 of the outer JSON holds text whose first two characters are dropped before the
        // rest is parsed as a second JSON document. Text shorter than two characters throws
        // StringIndexOutOfBoundsException, which execute catches.
        JsonNode cont =  mapper.readTree(rootNode.get(1).asText().substring(2));
        // The result is the children field of element 3 of the inner document's first element.
        JsonNode child = cont.get(0).get(3).get("children");
        return child;
        
    }

}
