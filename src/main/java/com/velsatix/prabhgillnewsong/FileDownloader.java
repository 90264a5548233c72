package com.velsatix.prabhgillnewsong;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH off the main thread and answers with FileDownloader broadcasts:
 * DOWNLOADING, then DOWNLOADED, ERROR or CANCELLED. The file is written to TO_PATH + ".tmp" and
 * renamed once complete, so TO_PATH never holds a partial file.
 */
public class FileDownloader extends IntentService {

    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fromUri = intent.getStringExtra("com.velsatix.prabhgillnewsong.extra.FROM_URI");
        final String toPath = intent.getStringExtra("com.velsatix.prabhgillnewsong.extra.TO_PATH");
        final File file = new File(toPath);
        final File tempFile = new File(toPath + ".tmp");
        HttpURLConnection connection = null;
        boolean downloaded = false;
        try {
            if (!intent.getBooleanExtra("com.velsatix.prabhgillnewsong.extra.OVERWRITE", false) && file.exists()) {
                throw new IOException("File already exists: " + toPath);
            }
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.velsatix.prabhgillnewsong.extra.ACCEPT_HEADER"));
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            // The MIME type is the Content-Type without its parameters, such as the charset.
            final String contentType = connection.getContentType();
            final ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.velsatix.prabhgillnewsong.extra.UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable content type: " + contentType);
            }

            Intent downloadingIntent = newBroadcast("DOWNLOADING", fromUri);
            downloadingIntent.putExtra("com.velsatix.prabhgillnewsong.extra.TO_PATH", toPath);
            sendBroadcast(downloadingIntent);

            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tempFile)) {
                byte[] buffer = new byte[8192];
                int count;
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            if (!cancelled) {
                if (!tempFile.renameTo(file)) {
                    throw new IOException("Unable to rename " + tempFile + " to " + toPath);
                }
                downloaded = true;
                Intent downloadedIntent = newBroadcast("DOWNLOADED", fromUri);
                downloadedIntent.putExtra("com.velsatix.prabhgillnewsong.extra.TO_PATH", toPath);
                downloadedIntent.putExtra("com.velsatix.prabhgillnewsong.extra.AUTOPLAY", intent.getBooleanExtra("com.velsatix.prabhgillnewsong.extra.AUTOPLAY", false));
                sendBroadcast(downloadedIntent);
            }
        } catch (IOException e) {
            // A failure after onDestroy ends in CANCELLED below, not in ERROR.
            if (!cancelled) {
                Intent errorIntent = newBroadcast("ERROR", fromUri);
                errorIntent.putExtra("com.velsatix.prabhgillnewsong.extra.ERROR_MESSAGE", e.toString());
                sendBroadcast(errorIntent);
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (!downloaded) {
                tempFile.delete();
                if (cancelled) {
                    sendBroadcast(newBroadcast("CANCELLED", fromUri));
                }
            }
        }
    }

    private Intent newBroadcast(final String name, final String fromUri) {
        Intent intent = new Intent();
        intent.setAction("com.velsatix.prabhgillnewsong.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velsatix.prabhgillnewsong.extra.FROM_URI", fromUri);
        return intent;
    }

    @Override
    public void onDestroy() {
        // A running transfer stops after its current read and ends in CANCELLED.
        cancelled = true;
        super.onDestroy();
    }
}
