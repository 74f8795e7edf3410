/*
 * Locates one artifact's metadata in a page's streamed script chunks. parse looks for the JSON
 * fragment that names the artifactId, backs up 200 characters, and returns the array passed to the
 * next self.__next_f.push call, bounded by the S:1 hidden div. When markers are missing or out of
 * order, it logs the positions and returns null. findClosestIndex is a standalone helper that
 * returns the last match of a pattern inside an index window.
 */
package com.ixtanex.java.tool.sonatype.overview.parse.strategy;

import com.ixtanex.java.tool.sonatype.overview.parse.OverviewHtmlParseStrategy;

/**
 * 总解析策略:ArtifactJsonAndIdRelativePosSplitStrategy 根据目标依赖artifactId精确定位依赖作者等元数据解析策略
 *
 */
public class ArtifactJsonAndIdRelativePosSplitStrategy implements OverviewHtmlParseStrategy {

  //目标依赖的artifactId
  private String artifactId;

  public ArtifactJsonAndIdRelativePosSplitStrategy(String artifactId) {
      this.artifactId = artifactId;
  }

  /**
   * 从指定html中将artifactId的包作者等信息截取出来
   * @param html
   * @return: java.lang.String
   */
  @Override
  public String parse(String html) {
    //精确定位需要的pattern
    String pat = String.format("{\\\"name\\\":\\\"%s\\\",\\\"namespace", artifactId);
    System.out.println("[RelativePosSplitStrategy:StartPattern]:"+pat);
    //动态定位pre开始下标节点
    Integer preStart = html.indexOf(pat)-200;

    // The end bound is searched from preStart, so only a hidden div after the backed-up position
    // limits the slice; if the pattern is not found, preStart becomes -201, which the check below
    // rejects.
    Integer postEnd = html.indexOf("<div hidden id=\"S:1\">",preStart);

    //比较准确的start/end
    Integer start = html.indexOf("<script>self.__next_f.push([",preStart);
    //未找到结束标记时不截取
    Integer end = postEnd < 0 ? -1 : html.substring(0,postEnd).indexOf(")</script>",start);

    if(preStart<=0 || start<=0 || start>=end || end>=postEnd){
        System.out.println("preStart:"+preStart);
        System.out.println("start:"+start);
        System.out.println("end:"+end);
        System.out.println("postEnd:"+postEnd);
        System.out.println("未匹配到元数据字符串");
        return null;
    }

    // The push prefix is 28 characters long, so start+27 is its '['; the result is the bracketed
    // push argument up to the ')' before </script>.
    return html.substring(start+27,end);
  }

    /**
     * @param str 原始字符串
     * @param pattern 要匹配的模式字符串
     * @param start 开始下标
     * @param x 不会超过的最大下标
     * @return 最接近x的模式开始位置，找不到返回-1
     */
    public static int findClosestIndex(String str, String pattern, int start, int x) {
        int patternLen = pattern.length();
        if (patternLen == 0 || x < 0) {
            return -1;
        }

        int maxStart = Math.min(x, str.length() - patternLen); // 最大起始下标（防止越界）
        if (maxStart < 0) return -1; // 模式比剩余字符串长，直接返回-1

        int lastIndex = -1; // 保存最后一个有效下标
        int currentIndex = start;

        // Example: "abab" with pattern "ab", start 0 and x 3 gives maxStart 2; matches at 0 and 2
        // are recorded, so 2 is returned.
        while (currentIndex <= maxStart) {
            int foundIndex = str.indexOf(pattern, currentIndex);
            if (foundIndex == -1 || foundIndex > maxStart) {
                break; // 未找到或超过x，终止循环
            }
            lastIndex = foundIndex; // 记录当前有效下标
            currentIndex = foundIndex + 1; // 继续查找下一个
        }
        return lastIndex;
    }
}
