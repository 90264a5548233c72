package com.velsatix.prabhgillnewsong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class FileDownloaderTest extends AudioCacheTestCase {

    private static final byte[] AUDIO = "ID3 not really audio, but bytes to compare".getBytes();

    private HttpServer server;
    private final CountDownLatch release = new CountDownLatch(1);
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, AUDIO.length);
            exchange.getResponseBody().write(AUDIO);
            exchange.close();
        });
        server.createContext("/page.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, AUDIO.length);
            exchange.getResponseBody().write(AUDIO);
            exchange.close();
        });
        server.createContext("/missing.mp3", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        // Sends a byte at a time until the test is over.
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 0);
            OutputStream body = exchange.getResponseBody();
            try {
                for (int i = 0; i < 1000 && !release.await(10, TimeUnit.MILLISECONDS); i++) {
                    body.write(AUDIO, 0, 1);
                    body.flush();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.close();
        });
        server.start();
        controller = startCacheService();
        cache = bind(controller);
    }

    @After
    public void stopServer() {
        release.countDown();
        server.stop(0);
    }

    private String uri(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void download(String uri) {
        send(controller, action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri).putExtra(EXTRA + "AUTOPLAY", true));
    }

    @Test
    public void downloadsIntoCacheOnce() throws Exception {
        download(uri("/song.mp3"));
        runStarted(FileDownloader.class);

        Intent downloading = await(BROADCAST + "DOWNLOADING");
        Intent downloaded = await(BROADCAST + "DOWNLOADED");
        String path = downloaded.getStringExtra(EXTRA + "TO_PATH");
        assertEquals(path, downloading.getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(downloaded.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        assertTrue(path.endsWith(".mp3"));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getStatus(uri("/song.mp3")));
        assertTrue(cache.getItem(uri("/song.mp3")).isDownloaded());

        download(uri("/song.mp3"));
        assertEquals(path, await(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void rejectedResponsesEndInError() {
        for (String path : new String[]{"/page.mp3", "/missing.mp3"}) {
            download(uri(path));
            runStarted(FileDownloader.class);

            Intent error = await(BROADCAST + "ERROR");
            assertEquals(uri(path), error.getStringExtra(EXTRA + "FILE"));
            assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE"), error.getStringExtra(EXTRA + "ERROR_MESSAGE").length() > 0);
            assertEquals(CacheItem.CacheStatus.ERROR, cache.getStatus(uri(path)));
            assertFalse(new File(cache.getFilePath(uri(path))).exists());
            assertFalse(new File(cache.getTempPath(uri(path))).exists());
        }
    }

    @Test
    public void existingFileIsNotOverwritten() throws Exception {
        String path = cache.generateFilePath(uri("/song.mp3"));
        new File(path).getParentFile().mkdirs();
        Files.write(new File(path).toPath(), new byte[]{1});
        cache.setStatus(uri("/song.mp3"), CacheItem.CacheStatus.QUEUED);

        Intent intent = new Intent(application, FileDownloader.class)
                .putExtra(EXTRA + "FROM_URI", uri("/song.mp3"))
                .putExtra(EXTRA + "TO_PATH", path);
        application.startService(intent);
        runStarted(FileDownloader.class);

        await(BROADCAST + "ERROR");
        assertArrayEquals(new byte[]{1}, Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void stoppedDownloadIsCancelled() {
        download(uri("/slow.mp3"));
        ServiceController<FileDownloader> downloader = runStarted(FileDownloader.class);
        await(BROADCAST + "DOWNLOADING");

        downloader.destroy();

        assertEquals("CANCELLED", await(BROADCAST + "STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getStatus(uri("/slow.mp3")));
        assertFalse(new File(cache.getFilePath(uri("/slow.mp3"))).exists());
        assertFalse(new File(cache.getTempPath(uri("/slow.mp3"))).exists());
    }
}
