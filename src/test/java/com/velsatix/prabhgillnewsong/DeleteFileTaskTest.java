package com.velsatix.prabhgillnewsong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DeleteFileTaskTest extends AudioCacheTestCase {

    private final ServiceController<AudioCacheService> controller = startCacheService();
    private final AudioCacheService cache = bind(controller);

    private void delete(String uri) {
        send(controller, action("DELETE").putExtra(EXTRA + "FROM_URI", uri));
    }

    @Test
    public void deletesCachedFileAndKeepsEntry() throws Exception {
        File file = File.createTempFile("song", ".mp3");
        cache.setFilePath("u", file.getPath());
        cache.setDownloaded("u", true);
        cache.setStatus("u", CacheItem.CacheStatus.DOWNLOADED);

        delete("u");

        Intent deleted = await(BROADCAST + "DELETED");
        assertEquals("u", deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(file.getPath(), deleted.getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertTrue(cache.contains("u"));
        assertFalse(cache.getItem("u").isDownloaded());
        assertEquals(CacheItem.CacheStatus.READY, cache.getStatus("u"));
    }

    @Test
    public void undeletableFileEndsInError() throws Exception {
        File folder = File.createTempFile("song", ".mp3");
        folder.delete();
        new File(folder, "inside").mkdirs();
        cache.setFilePath("u", folder.getPath());

        delete("u");

        Intent error = await(BROADCAST + "ERROR");
        assertEquals(application.getString(R.string.unable_to_delete_file, folder.getPath()), error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains(folder.getPath()));
        assertEquals("u", error.getStringExtra(EXTRA + "FILE"));
        assertTrue(folder.exists());
    }

    @Test
    public void deletionEndingAfterDestroyStillReportsDeleted() throws Exception {
        File file = File.createTempFile("song", ".mp3");
        cache.setFilePath("u", file.getPath());
        List<Runnable> background = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(background::add);

        delete("u");
        controller.destroy();
        background.forEach(Runnable::run);

        assertEquals("u", await(BROADCAST + "DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(file.exists());
    }

    @Test
    public void unknownUriIsNotDeleted() {
        assertFalse(cache.deleteCachedFile("unknown"));
    }
}
