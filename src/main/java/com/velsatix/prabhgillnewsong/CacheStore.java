package com.velsatix.prabhgillnewsong;

/**
 * The audio cache: entries keyed by the URI the audio comes from.
 */
public interface CacheStore {
    CacheItem getItem(String fromUri);

    String getCacheDirectory();

    void setListener(CacheListener listener);

    void setPriority(String fromUri, int priority);

    void setPriorityAndStatus(String fromUri, int priority, CacheItem.CacheStatus status);

    void setStatus(String fromUri, CacheItem.CacheStatus status);

    void setFilePath(String fromUri, String filePath);

    void setDownloaded(String fromUri, boolean downloaded);

    boolean isQueued(String fromUrl);

    boolean contains(String fromUrl);

    CacheItem.CacheStatus getStatus(String fromUrl);

    String getFilePath(String fromUrl);

    String getTempPath(String fromUrl);

    String generateFilePath(String fromUrl);
}
