package com.velsatix.prabhgillnewsong;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes AUDIO_CACHE, in its parcel form, to the app's private file FILENAME off the main thread
 * and broadcasts AudioCacheSaver SAVED, ERROR, or CANCELLED when stopped before it is done.
 */
public class AudioCacheSaver extends IntentService {

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fileName = intent.getStringExtra("com.velsatix.prabhgillnewsong.extra.FILENAME");
        final AudioCacheMap audioCache = intent.getParcelableExtra("com.velsatix.prabhgillnewsong.extra.AUDIO_CACHE");
        String result = "SAVED";
        Parcel parcel = Parcel.obtain();
        try (FileOutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
            audioCache.writeToParcel(parcel, 0);
            out.write(parcel.marshall());
        } catch (IOException e) {
            result = "ERROR";
        } finally {
            parcel.recycle();
        }
        Intent resultIntent = new Intent();
        resultIntent.setAction("com.velsatix.prabhgillnewsong.AudioCacheSaver.broadcast." + (cancelled ? "CANCELLED" : result));
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.velsatix.prabhgillnewsong.extra.FILENAME", fileName);
        sendBroadcast(resultIntent);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
