package com.velsatix.prabhgillnewsong;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads an AudioCacheMap back from the app's private file FILENAME off the main thread and
 * broadcasts AudioCacheLoader LOADED with AUDIO_CACHE, ERROR when the file is missing or can't be
 * read, or CANCELLED when stopped before it is done.
 */
public class AudioCacheLoader extends IntentService {

    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra("com.velsatix.prabhgillnewsong.extra.FILENAME");
        AudioCacheMap audioCache = null;
        Parcel parcel = Parcel.obtain();
        try (DataInputStream in = new DataInputStream(openFileInput(fileName))) {
            byte[] data = new byte[(int) getFileStreamPath(fileName).length()];
            in.readFully(data);
            parcel.unmarshall(data, 0, data.length);
            parcel.setDataPosition(0);
            audioCache = AudioCacheMap.CREATOR.createFromParcel(parcel);
        } catch (IOException | RuntimeException e) {
            // A missing file, or one whose contents are no AudioCacheMap: ERROR below.
        } finally {
            parcel.recycle();
        }
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.velsatix.prabhgillnewsong.AudioCacheLoader.broadcast." + (cancelled ? "CANCELLED" : audioCache == null ? "ERROR" : "LOADED"));
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.velsatix.prabhgillnewsong.extra.FILENAME", fileName);
        resultIntent.putExtra("com.velsatix.prabhgillnewsong.extra.AUDIO_CACHE", audioCache);
        sendBroadcast(resultIntent);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
