/*
 * Pulls one inline script payload out of an HTML page: after the second "/project" it takes the
 * next self.__next_f.push chunk and returns its argument, or null when markers are out of order.
 */
package com.ixtanex.java.tool.sonatype.overview.parse.strategy;

import com.ixtanex.java.tool.sonatype.overview.parse.OverviewHtmlParseStrategy;

public class ProjectAndIdRelativePosParsePosStrategy implements OverviewHtmlParseStrategy {

    @Override
    public String parse(String html) {
        // 寻找开始位置
        String startKeywords = "/project";
        System.out.println("startKeywords:" + startKeywords);
        Integer preStartPos = html.indexOf(startKeywords);
        System.out.println("preStartPos:" + preStartPos);
        // Starting 8 characters on, the length of "/project", skips the first match, so this finds
        // the second.
        Integer startPos = html.indexOf(startKeywords, preStartPos + 8);
        System.out.println("startPos:" + startPos);
        // 获取截止位置
        Integer endPos = html.indexOf("<div hidden id=\"S:1\">");
        if (endPos > preStartPos) {
            // ok
            Integer subStart = html.indexOf("</script><script>self.__next_f.push([1", startPos + 8);
            Integer subEnd = html.indexOf(")</script>", subStart + 20);
            if (subEnd > subStart) {
                // The marker's first 36 characters end at ".push(", so the result begins with "[1"
                // and stops before the closing ")".
                String sub = html.substring(subStart + 36, subEnd);
                return sub;
            } else {
                // not ok
                System.out.println("subStart:" + subStart);
                System.out.println("subEnd:" + subEnd);
            }
        } else {
            System.out.println("endPos:" + endPos);
            System.out.println("preStartPos:" + preStartPos);
        }
        // Null means the expected markers were not found in order.
        return null;
    }

}
