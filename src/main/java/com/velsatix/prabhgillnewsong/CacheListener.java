package com.velsatix.prabhgillnewsong;

/**
 * Told of every status change of a cache entry.
 */
public interface CacheListener {
    void onStatusChanged(String fromUri, CacheItem.CacheStatus status);
}
