/*
 * Fills a TimedSortQueue capped at 10000 items with 100-item batches, so adds past the cap print
 * and drop the oldest entries, then adds keys with new values and saves the remaining state
 * through shutdown.
 */
package com.ixtanex.java.tool.ds;

public class Test {
    public static void main(String[] args) throws Exception {
        TimedSortQueue<String> queue = new TimedSortQueue<>(10000, 100, "CacheData", "S:\\WorkSpace\\FinvData\\Gold\\QuoteTool\\repo");

        // 添加元素
        for (int i = 11000; i <= 80000; i++) {
            queue.add("key" + i, "value" + i);
        }

        // 更新已存在的key
        queue.add("key123", "updated_value123");
        queue.add("key456", "updated_value456");

        // 添加新元素直到触发批量输出
        for (int i = 801; i <= 12000; i++) {
            queue.add("key" + i, "value" + i);
        }
        // 正常退出时需要手动关闭
        queue.shutdown();
    }
}
