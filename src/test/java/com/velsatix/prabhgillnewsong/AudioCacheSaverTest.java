package com.velsatix.prabhgillnewsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.android.controller.ServiceController;

/**
 * Saving with AudioCacheSaver and loading with AudioCacheLoader, through the service.
 */
public class AudioCacheSaverTest extends AudioCacheTestCase {

    private ServiceController<AudioCacheService> loadedService(String fileName) {
        ServiceController<AudioCacheService> controller = startCacheService();
        send(controller, action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", fileName));
        runStarted(AudioCacheLoader.class);
        assertEquals(fileName, await(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
        return controller;
    }

    private void save(ServiceController<AudioCacheService> controller, String fileName) {
        send(controller, action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", fileName));
        runStarted(AudioCacheSaver.class);
        assertEquals(fileName.isEmpty() ? "com.velsatix.prabhgillnewsong_cache.dat" : fileName, await(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void savedEntriesComeBackInNewService() {
        ServiceController<AudioCacheService> first = startCacheService();
        AudioCacheService cache = bind(first);
        cache.setFilePath("u", "/cache/a.mp3");
        cache.setPriorityAndStatus("u", 5, CacheItem.CacheStatus.DOWNLOADED);
        cache.setDownloaded("u", true);
        save(first, "");
        assertTrue(application.getFileStreamPath("com.velsatix.prabhgillnewsong_cache.dat").exists());

        AudioCacheService loaded = bind(loadedService("com.velsatix.prabhgillnewsong_cache.dat"));

        CacheItem item = loaded.getItem("u");
        assertEquals("/cache/a.mp3", item.getFilePath());
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.getStatus());
        assertEquals(5, item.getPriority());
        assertTrue(item.isDownloaded());
        loaded.setStatus("u", CacheItem.CacheStatus.READY);
        assertEquals("READY", await(BROADCAST + "STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void missingFileGivesError() {
        ServiceController<AudioCacheService> controller = startCacheService();
        send(controller, action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "missing.dat"));
        runStarted(AudioCacheLoader.class);

        await(BROADCAST + "ERROR");
    }

    @Test
    public void destroyedServiceSavesToLoadedFile() {
        save(startCacheService(), "cache.dat");
        ServiceController<AudioCacheService> controller = loadedService("cache.dat");
        bind(controller).setPriority("u", 7);

        controller.destroy();
        runStarted(AudioCacheSaver.class);
        await("com.velsatix.prabhgillnewsong.AudioCacheSaver.broadcast.SAVED");

        assertEquals(7, bind(loadedService("cache.dat")).getItem("u").getPriority());
    }

    @Test
    public void loadWaitsForRunningSave() {
        ServiceController<AudioCacheService> controller = startCacheService();
        bind(controller).setPriority("u", 2);
        send(controller, action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "cache.dat"));
        send(controller, action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "cache.dat"));
        assertEquals(1, shadowOf(application).getAllStartedServices().size());

        runStarted(AudioCacheSaver.class);
        await(BROADCAST + "SAVED");
        runStarted(AudioCacheLoader.class);
        await(BROADCAST + "LOADED");
    }
}
