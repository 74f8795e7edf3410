/*
 * Extracts the script data after the first "/project" in a page: it finds the next
 * self.__next_f.push([1 chunk after that keyword and returns the text up to its closing
 * ")</script>". This needs the S:1 hidden div to lie after the keyword; otherwise it logs the
 * positions and returns null.
 */
package com.ixtanex.java.tool.sonatype.overview.parse.strategy;

import com.ixtanex.java.tool.sonatype.overview.parse.OverviewHtmlParseStrategy;

/**
 * 使用StringIndexOf分批截取/project 相对更靠前位置元数据解析策略 (和ProjectTwoAndIdRelativePosParsePosStrategy策略对应)
 *
 */
public class ProjectOneAndIdRelativePosParsePosStrategy implements OverviewHtmlParseStrategy {

    @Override
    public String parse(String html) {
        String startKeywords = "/project";
        System.out.println("startKeywords:"+startKeywords);
        //首次出现的keywords位置
        Integer startPos = html.indexOf(startKeywords);
        System.out.println("startPos:"+startPos);
        Integer endPos = html.indexOf("<div hidden id=\"S:1\">");
        if (endPos > startPos) {
            //keywords之后的脚本数据起止位置
            Integer subStart = html.indexOf("</script><script>self.__next_f.push([1", startPos+8);
            Integer subEnd = html.indexOf(")</script>", subStart+20);
            if(subEnd>subStart){
                // The matched prefix is 37 characters, so subStart+36 keeps the opening '[' of the
                // pushed array.
                String sub = html.substring(subStart + 36, subEnd);
                return sub;
            }else{
                System.out.println("subStart:"+subStart);
                System.out.println("subEnd:"+subEnd);
            }
        }else{
            System.out.println("startPos:"+startPos);
            System.out.println("endPos:"+endPos);
        }
        return null;
    }
}
