package com.dalvonix.sdk.models;

/**
 * Cache statistics for a sandbox.
 */
public class CacheStats {
    /**
     * This is a whole number of megabytes, so sizes finer than 1 MB cannot be held.
     */
    private final long totalSizeMb;
    private final int fileCount;
    /**
     * Both names are kept exactly as passed, including null, which toString prints as 'null'.
     */
    private final String oldestFile;
    private final String newestFile;

    /**
     * Creates a new CacheStats.
     *
     * @param totalSizeMb total size of cache in MB
     * @param fileCount number of cached files
     * @param oldestFile name of the oldest cached file
     * @param newestFile name of the newest cached file
     */
    public CacheStats(long totalSizeMb, int fileCount, String oldestFile, String newestFile) {
        // All fields are final, so an instance does not change after construction.
        this.totalSizeMb = totalSizeMb;
        this.fileCount = fileCount;
        this.oldestFile = oldestFile;
        this.newestFile = newestFile;
    }

    /**
     * Gets the total size of cache in MB.
     *
     * @return the total size in MB
     */
    public long getTotalSizeMb() {
        return totalSizeMb;
    }

    /**
     * Gets the number of cached files.
     *
     * @return the file count
     */
    public int getFileCount() {
        return fileCount;
    }

    /**
     * Gets the name of the oldest cached file.
     *
     * @return the oldest file name
     */
    public String getOldestFile() {
        return oldestFile;
    }

    /**
     * Gets the name of the newest cached file.
     *
     * @return the newest file name
     */
    public String getNewestFile() {
        return newestFile;
    }

    @Override
    public String toString() {
        return "CacheStats{" +
                "totalSizeMb=" + totalSizeMb +
                ", fileCount=" + fileCount +
                ", oldestFile='" + oldestFile + '\'' +
                ", newestFile='" + newestFile + '\'' +
                '}';
    }
}
