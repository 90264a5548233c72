package com.velsatix.prabhgillnewsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class AudioCacheServiceTest extends AudioCacheTestCase {

    @Test
    public void boundClientSetsStatusAndHearsOfIt() {
        AudioCacheService cache = bind(startCacheService());
        List<String> heard = new ArrayList<>();
        cache.setListener((fromUri, status) -> heard.add(fromUri + " " + status));

        cache.setStatus("http://example.invalid/a.mp3", CacheItem.CacheStatus.READY);

        assertEquals(List.of("http://example.invalid/a.mp3 READY"), heard);
        Intent intent = await(BROADCAST + "STATUS_CHANGE");
        assertEquals("READY", intent.getStringExtra(EXTRA + "STATUS"));
        assertEquals("http://example.invalid/a.mp3", intent.getStringExtra(EXTRA + "FILE"));
        assertEquals(CacheItem.CacheStatus.READY, cache.getItem("http://example.invalid/a.mp3").getStatus());
    }

    @Test
    public void listenerHearsOnlyChangesOfStatus() {
        AudioCacheService cache = bind(startCacheService());
        List<String> heard = new ArrayList<>();
        cache.setListener((fromUri, status) -> heard.add(status.name()));

        cache.setPriorityAndStatus("u", 3, CacheItem.CacheStatus.QUEUED);
        cache.setStatus("u", CacheItem.CacheStatus.QUEUED);
        cache.setPriorityAndStatus("u", 4, CacheItem.CacheStatus.QUEUED);
        cache.setStatus("u", CacheItem.CacheStatus.DOWNLOADING);

        assertEquals(List.of("QUEUED", "DOWNLOADING"), heard);
        assertEquals(4, cache.getItem("u").getPriority());
    }

    @Test
    public void unknownEntriesAreEmptyAndQueuedOnlyWhileDownloading() {
        AudioCacheService cache = bind(startCacheService());
        assertEquals(CacheItem.CacheStatus.NONE, cache.getItem("u").getStatus());
        assertEquals("", cache.getTempPath("u"));
        assertFalse(cache.contains("u"));
        assertFalse(cache.isQueued("u"));

        for (CacheItem.CacheStatus status : CacheItem.CacheStatus.values()) {
            cache.setStatus("u", status);
            assertEquals(status.name(), status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING, cache.isQueued("u"));
        }
        assertTrue(cache.contains("u"));
    }

    @Test
    public void generatedPathKeepsExtensionInCacheDirectory() {
        AudioCacheService cache = bind(startCacheService());

        String path = cache.generateFilePath("http://example.invalid/songs/a.mp3");

        assertTrue(path, path.startsWith(cache.getCacheDirectory() + "/"));
        assertTrue(path, path.endsWith(".mp3"));
        assertTrue(cache.getCacheDirectory().endsWith("Android/data/com.velsatix.prabhgillnewsong/cache"));
    }
}
