/*
 * Keeps string-keyed values in insertion order and moves a re-added key to the end. When the count
 * reaches maxSize, it removes the oldest batchSize entries, prints them and rewrites queue.data in
 * dataDir with everything still queued. The constructor creates dataDir and reloads that file, so
 * the queue carries over between runs. Each data line holds the key, a timestamp and the Base64 of
 * the Java-serialized value, after three '#' header lines. add and size take the read-write lock,
 * processBatch and saveToDisk run inside add's write lock, and shutdown calls saveToDisk directly.
 */
package com.ixtanex.java.tool.ds;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Keys are written raw into a '|'-separated line, so a key containing '|' or a newline does not
 * read back as the same entry.
 */
public class TimedSortQueue<T extends Serializable> {
    /**
     * Reaching this count in add starts a batch: with 10000 and a batchSize of 100, the queue
     * drops to 9900, and the next batch comes after 100 more new keys.
     */
    private final int maxSize;           // 最大容量
    private final int batchSize;         // 批量输出大小
    private final Path dataDir;          // 数据目录
    private final String gitRepoPath;       // Git仓库路径

    // 使用 LinkedHashMap 实现有序队列
    private final LinkedHashMap<String, QueueItem<T>> orderedQueue = new LinkedHashMap<>();
    // 维护key到时间戳的映射，用于快速查找
    private final Map<String, Long> keyIndex = new ConcurrentHashMap<>();
    // 读写锁保证线程安全
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();


    private static final String DATA_FILE = "queue.data";
    private static final String TIMESTAMP_FORMAT = "yyyyMMdd.HHmmss.SSS";
    private static final String LINE_SEPARATOR = "\n"; // 替代使用行分隔符

    private final Base64.Encoder base64Encoder = Base64.getEncoder();
    private final Base64.Decoder base64Decoder = Base64.getDecoder();

    /**
     * createDirectories throws IOException, while IOExceptions and malformed lines met in
     * loadFromDisk are only printed, and the queue keeps whatever lines were loaded.
     */
    public TimedSortQueue(int maxSize, int batchSize, String dataDirPath,String gitRepoPath) throws IOException {
        this.maxSize = maxSize;
        this.batchSize = batchSize;
        this.dataDir = Paths.get(dataDirPath);
        this.gitRepoPath = gitRepoPath;

        // 创建数据目录
        Files.createDirectories(dataDir);

        // 从磁盘加载数据
        loadFromDisk();
    }

    // 内部队列项类
    private static class QueueItem<T> implements Serializable {
        final String key;
        final T value;
        final long timestamp;

        /**
         * The timestamp is the construction time, so an item rebuilt in loadFromDisk carries its
         * load time while the file's timestamp goes only into keyIndex.
         */
        QueueItem(String key, T value) {
            this.key = key;
            this.value = value;
            this.timestamp = System.currentTimeMillis();
        }
    }

    public void add(String key, T value) {
        lock.writeLock().lock();
        try {
            // 检查key是否已存在
            if (keyIndex.containsKey(key)) {
                // 更新值且移动到队列末尾
                orderedQueue.remove(key);
                keyIndex.remove(key);
            }

            // 添加新元素
            QueueItem<T> item = new QueueItem<>(key, value);
            orderedQueue.put(key, item);
            keyIndex.put(key, item.timestamp);

            // 检查是否达到最大容量
            if (orderedQueue.size() >= maxSize) {
                processBatch();
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Walks orderedQueue from its head, which is the oldest insertion, and removes through the
     * iterator so the map is not changed behind it; it takes fewer than batchSize items if the
     * queue is shorter, then prints the batch and saves what remains.
     */
    private void processBatch() {
        // 准备批量数据
        List<QueueItem<T>> batch = new ArrayList<>(batchSize);
        Iterator<Map.Entry<String, QueueItem<T>>> iterator = orderedQueue.entrySet().iterator();

        // 取出前batchSize个元素
        for (int i = 0; i < batchSize && iterator.hasNext(); i++) {
            Map.Entry<String, QueueItem<T>> entry = iterator.next();
            batch.add(entry.getValue());
            iterator.remove();
            keyIndex.remove(entry.getKey());
        }

        System.out.println("批量输出： (" + batch.size() + " items):");
        // 控制台输出内容
        for (QueueItem<T> item : batch) {
            System.out.println(item.key + " - " + item.value);
        }

        // 保存到磁盘
        saveToDisk();
    }

    /**
     * Truncates and rewrites queue.data from orderedQueue in iteration order; an IOException,
     * including one from serializeItem for a value that cannot be serialized, stops writing at
     * that item and is only printed.
     */
    private void saveToDisk() {
        Path dataFile = dataDir.resolve(DATA_FILE);

        try (BufferedWriter writer = Files.newBufferedWriter(dataFile, StandardCharsets.UTF_8)) {
            // 写入元数据
            writer.write("# Queue state at: " + formatTimestamp(System.currentTimeMillis()));
            writer.write(LINE_SEPARATOR);
            writer.write("# Total items: " + orderedQueue.size());
            writer.write(LINE_SEPARATOR);
            writer.write("# Format: key|timestamp|base64data");
            writer.write(LINE_SEPARATOR);

            // 序列化所有元素
            for (QueueItem<T> item : orderedQueue.values()) {
                String line = serializeItem(item);
                writer.write(line);
                writer.write(LINE_SEPARATOR);
            }
        } catch (IOException e) {
            System.err.println("Failed to save queue: " + e.getMessage());
        }
    }

    private String serializeItem(QueueItem<T> item) throws IOException {
        // 使用ObjectOutputStream序列化对象
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (ObjectOutputStream oos = new ObjectOutputStream(baos)) {
            oos.writeObject(item.value);
        }

        // The bytes are taken only after the try block closes oos, which flushes its buffered
        // output into baos.
        byte[] serialized = baos.toByteArray();
        // The Base64 alphabet has no '|' or newline, so the data field stays whole when
        // loadFromDisk splits with limit 3.
        String encodedData = base64Encoder.encodeToString(serialized);

        // 格式: key|timestamp|base64data
        return item.key + "|" + item.timestamp + "|" + encodedData;
    }

    private void loadFromDisk() {
        System.out.println("从文件系统加载数据！");
        Path dataFile = dataDir.resolve(DATA_FILE);
        if (!Files.exists(dataFile)) {
            System.out.println("No existing queue file found. Starting with empty queue.");
            return;
        }
        System.out.println("Found queue file: " + dataFile.toAbsolutePath());

        try (BufferedReader reader = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            String line;
            int lineNum = 0;
            int loadedItems = 0;

            while ((line = reader.readLine()) != null) {
                lineNum++;

                // 跳过注释行
                if (line.startsWith("#")) continue;

                // 解析行: key|timestamp|base64data
                String[] parts = line.split("\\|", 3);
                if (parts.length != 3) {
                    System.err.println("Invalid format at line " + lineNum + ": " + line);
                    continue;
                }

                String key = parts[0];
                long timestamp;
                try {
                    timestamp = Long.parseLong(parts[1]);
                } catch (NumberFormatException e) {
                    System.err.println("Invalid timestamp at line " + lineNum + ": " + parts[1]);
                    continue;
                }

                String encodedData = parts[2];
                // Invalid Base64 throws IllegalArgumentException, which neither catch here
                // handles, so it propagates out of loadFromDisk and the constructor.
                byte[] serialized = base64Decoder.decode(encodedData);

                // 反序列化值
                T value;
                try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(serialized))) {
                    value = (T) ois.readObject();
                } catch (ClassNotFoundException | IOException e) {
                    System.err.println("Failed to deserialize item at line " + lineNum + ": " + e.getMessage());
                    continue;
                }

                // 创建并添加队列项
                QueueItem<T> item = new QueueItem<>(key, value);
                // A key repeated in the file keeps its first position but takes the later value,
                // and no maxSize check runs while loading.
                orderedQueue.put(key, item);
                keyIndex.put(key, timestamp);
                loadedItems++;
            }

            System.out.println("Loaded " + loadedItems + " items from disk");
        } catch (IOException e) {
            System.err.println("Failed to load queue: " + e.getMessage());
        }
    }



    private String formatTimestamp(long timestamp) {
        return new SimpleDateFormat(TIMESTAMP_FORMAT).format(new Date(timestamp));
    }

    public int size() {
        lock.readLock().lock();
        try {
            return orderedQueue.size();
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Rewrites queue.data with the entries still queued; entries already printed by a batch are
     * not included.
     */
    public void shutdown() {
        // 最后一次保存
        saveToDisk();
    }

}
