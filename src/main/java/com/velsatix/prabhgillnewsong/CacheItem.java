package com.velsatix.prabhgillnewsong;

/**
 * One cache entry: where the audio of a URI is stored and how far its download has come.
 */
public class CacheItem {

    public enum CacheStatus {NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR}

    String filePath = "";
    CacheStatus status = CacheStatus.NONE;
    int priority;
    boolean downloaded;

    /**
     * A new entry with no file, status NONE, priority 0 and not downloaded.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    public final String getFilePath() {
        return filePath;
    }

    public final CacheStatus getStatus() {
        return status;
    }

    public final int getPriority() {
        return priority;
    }

    public final boolean isDownloaded() {
        return downloaded;
    }
}
