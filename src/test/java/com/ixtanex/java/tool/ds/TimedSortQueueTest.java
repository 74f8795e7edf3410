/*
 * Tests TimedSortQueue through what it prints and its size, using a JUnit temporary directory for
 * its storage: one test covers reordering and batch printing on add, the other saving on shutdown
 * and reloading queue.data.
 */
package com.ixtanex.java.tool.ds;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TimedSortQueueTest {

    @TempDir
    Path dir;

    // 执行action，返回其间的控制台输出
    private static String stdout(Runnable action) {
        // System.out is global, so it is restored in finally even if the action throws.
        PrintStream original = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            action.run();
        } finally {
            System.setOut(original);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void updatedKeyMovesToEndAndOldestBatchIsPrintedAtMaxSize() throws Exception {
        TimedSortQueue<String> queue = new TimedSortQueue<>(5, 2, dir.toString(), "");
        queue.add("a", "va");
        queue.add("b", "vb");
        queue.add("c", "vc");
        queue.add("a", "va2");
        queue.add("d", "vd");
        assertEquals(4, queue.size());

        // Before this call the order is b, c, a, d, because re-adding a moved it to the end; e
        // makes five entries, so the two oldest, b and c, are printed and dropped, leaving a, d
        // and e.
        String out = stdout(() -> queue.add("e", "ve"));

        assertEquals("批量输出： (2 items):\nb - vb\nc - vc\n", out);
        assertEquals(3, queue.size());
    }

    @Test
    void shutdownSavesQueueAndNewQueueLoadsItSkippingBadLines() throws Exception {
        TimedSortQueue<String> queue = new TimedSortQueue<>(4, 4, dir.toString(), "");
        queue.add("a", "va");
        queue.add("b", "vb");
        queue.add("c", "vc");
        queue.shutdown();

        Path dataFile = dir.resolve("queue.data");
        assertEquals("# Format: key|timestamp|base64data", Files.readAllLines(dataFile).get(2));
        // Appends one line without separators and one with an unparseable timestamp; the reload
        // below must skip both, so its size stays 3.
        Files.writeString(dataFile, "broken line\nx|not-a-time|AAAA\n", StandardOpenOption.APPEND);

        TimedSortQueue<String> reloaded = new TimedSortQueue<>(4, 4, dir.toString(), "");
        assertEquals(3, reloaded.size());
        assertEquals("批量输出： (4 items):\na - va\nb - vb\nc - vc\nd - vd\n", stdout(() -> reloaded.add("d", "vd")));
    }
}
