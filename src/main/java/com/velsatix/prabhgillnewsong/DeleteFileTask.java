package com.velsatix.prabhgillnewsong;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread, then tells the callback on the main thread whether
 * every one of them was deleted.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onComplete(boolean fileDeleted);
    }

    private final DeleteCallback callback;

    public DeleteFileTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean fileDeleted = true;
        for (String path : paths) {
            fileDeleted &= new File(path).delete();
        }
        return fileDeleted;
    }

    @Override
    protected void onPostExecute(Boolean fileDeleted) {
        callback.onComplete(fileDeleted);
    }
}
