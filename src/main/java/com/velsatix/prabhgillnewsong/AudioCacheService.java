/*
 * Keeps a cache of audio files keyed by source URI, forwarding each CacheStore call to the
 * cacheStore field (an AudioCacheMap) and returning defaults once onDestroy has set it to null.
 * Downloads are handed to the FileDownloader service by intent. Its result broadcasts come back
 * through FileDownloaderReceiver, which updates the item's status and re-broadcasts them under
 * AudioCache actions. The whole store is saved and restored through the AudioCacheSaver and
 * AudioCacheLoader services, and their results return to the nested receivers. The saving and
 * loading fields record the latest job of each kind, and a load asked for during a save is parked
 * until that save reports back.
 */
package com.velsatix.prabhgillnewsong;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore {

    /**
     * Name of the file the current store was loaded from; it is set only when a matching LOADED
     * result arrives. onDestroy saves back to it, and while it is empty that save does nothing
     * because saveCache skips empty names.
     */
    String loadedFileName = "";
    /**
     * Load request that came in while a save was running; the saver receiver starts it after the
     * save's result arrives, and it is empty when nothing is waiting.
     */
    String pendingLoadFileName = "";
    /**
     * Replaced wholesale by the loader's result and set to null in onDestroy, which is why every
     * forwarding method below checks it first.
     */
    CacheStore cacheStore = new AudioCacheMap();
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private boolean loading;
    private boolean saving;
    /**
     * Saver and loader results are matched against these names, and results for any other name are
     * ignored; both are reset to empty when a job ends or a receiver is registered or
     * unregistered.
     */
    private String savingFileName;
    private String loadingFileName;
    private final Handler handler = new Handler();
    /**
     * External listener; it is told of each status change after the STATUS_CHANGE broadcast has
     * been sent.
     */
    private CacheListener listener;

    /**
     * Each CacheStore method here forwards to cacheStore; when the store is null they return an
     * empty item, an empty string, false or NONE, or do nothing.
     */
    @Override
    public final CacheItem getItem(String fromUri) {
        return cacheStore != null ? cacheStore.getItem(fromUri) : CacheItem.empty();
    }

    @Override
    public final String getCacheDirectory() {
        return cacheStore != null ? cacheStore.getCacheDirectory() : "";
    }

    @Override
    public final void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public final void setPriority(String fromUri, int priority) {
        if (cacheStore != null) {
            cacheStore.setPriority(fromUri, priority);
        }
    }

    @Override
    public final void setPriorityAndStatus(String fromUri, int priority, CacheItem.CacheStatus status) {
        if (cacheStore != null) {
            cacheStore.setPriorityAndStatus(fromUri, priority, status);
        }
    }

    @Override
    public final void setStatus(String fromUri, CacheItem.CacheStatus status) {
        if (cacheStore != null) {
            cacheStore.setStatus(fromUri, status);
        }
    }

    @Override
    public final void setFilePath(String fromUri, String filePath) {
        if (cacheStore != null) {
            cacheStore.setFilePath(fromUri, filePath);
        }
    }

    @Override
    public final void setDownloaded(String fromUri, boolean downloaded) {
        if (cacheStore != null) {
            cacheStore.setDownloaded(fromUri, downloaded);
        }
    }

    /**
     * Returns true if the file is already cached on disk or a download was started, and false for
     * a null store, a null or empty URI, or no network. A true result does not mean the download
     * succeeded. With forceDownload the cache check is skipped and the file is fetched again.
     */
    public final boolean downloadAudio(final String fromUri, final boolean forceDownload, final boolean autoplay) {

        if (cacheStore != null && fromUri != null && fromUri.length() > 0) {
            // Example: forceDownload is false and the URI is in the store, but its file was
            // removed from disk; file.exists() fails, so the code falls through to a fresh
            // download over the network.
            if (!forceDownload && cacheStore.contains(fromUri)) {
                final String toPath = cacheStore.getFilePath(fromUri);
                File file = new File(toPath);
                if (file.exists()) {
                    // The file is on disk, so the entry is marked READY and the ALREADY_IN_CACHE
                    // broadcast carries the path and autoplay flag in place of a download.
                    cacheStore.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.velsatix.prabhgillnewsong.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.velsatix.prabhgillnewsong.extra.FROM_URI", fromUri);
                    intent.putExtra("com.velsatix.prabhgillnewsong.extra.TO_PATH", toPath);
                    intent.putExtra("com.velsatix.prabhgillnewsong.extra.AUTOPLAY", autoplay);
                    sendBroadcast(intent);
                    return true;
                }
            }

            if (NetworkUtils.isAvailable()) {
                // The entry is marked QUEUED and gets its new path before the downloader starts,
                // so getFilePath already returns the target path while the download runs.
                cacheStore.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
                // Makes sure the cache directory exists before the downloader writes into it; the
                // result of mkdirs is not checked.
                new File(cacheStore.getCacheDirectory()).mkdirs();
                final String toPath = cacheStore.generateFilePath(fromUri);
                cacheStore.setFilePath(fromUri, toPath);

                Intent svc = new Intent(this, FileDownloader.class);
                svc.putExtra("com.velsatix.prabhgillnewsong.extra.FROM_URI", fromUri);
                // Reads back the path just stored by setFilePath, the same value as toPath.
                svc.putExtra("com.velsatix.prabhgillnewsong.extra.TO_PATH", cacheStore.getFilePath(fromUri));
                svc.putExtra("com.velsatix.prabhgillnewsong.extra.ACCEPT_HEADER", "audio/*");
                svc.putExtra("com.velsatix.prabhgillnewsong.extra.AUTOPLAY", autoplay);
                svc.putExtra("com.velsatix.prabhgillnewsong.extra.OVERWRITE", false);

                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                svc.putStringArrayListExtra("com.velsatix.prabhgillnewsong.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                startService(svc);
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Generic error broadcast with an empty FILE extra and no message; loader and saver errors use
     * it, as do downloader errors that come without a message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.velsatix.prabhgillnewsong.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velsatix.prabhgillnewsong.extra.FILE", "");
        sendBroadcast(intent);
    }

    /**
     * The status is sent as its enum name, so a receiver can turn it back with
     * CacheStatus.valueOf.
     */
    final void broadcastStatusChange(final String fromUri, final CacheItem.CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.velsatix.prabhgillnewsong.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velsatix.prabhgillnewsong.extra.STATUS", status.name());
        intent.putExtra("com.velsatix.prabhgillnewsong.extra.FILE", fromUri);
        sendBroadcast(intent);
    }

    @Override
    public final boolean isQueued(String fromUrl) {
        return cacheStore != null ? cacheStore.isQueued(fromUrl) : false;
    }

    @Override
    public final boolean contains(String fromUrl) {
        return cacheStore != null ? cacheStore.contains(fromUrl) : false;
    }

    @Override
    public final CacheItem.CacheStatus getStatus(String fromUrl) {
        return cacheStore != null ? cacheStore.getStatus(fromUrl) : CacheItem.CacheStatus.NONE;
    }

    @Override
    public final String getFilePath(String fromUrl) {
        return cacheStore != null ? cacheStore.getFilePath(fromUrl) : "";
    }

    @Override
    public final String getTempPath(String fromUrl) {
        return cacheStore != null ? cacheStore.getTempPath(fromUrl) : "";
    }

    @Override
    public final String generateFilePath(String fromUrl) {
        return cacheStore != null ? cacheStore.generateFilePath(fromUrl) : "";
    }

    /**
     * Skips null or empty names, a null store, and a name equal to savingFileName. The store
     * itself goes in the intent as a parcelable, so cacheStore must be an AudioCacheMap here or
     * the cast throws ClassCastException. The saving fields are set before the service starts so a
     * concurrent loadCache waits.
     */
    final void saveCache(final String fileName) {
        if (fileName != null && fileName.length() > 0 && cacheStore != null && !fileName.equals(savingFileName)) {
            Intent svc = new Intent(this, AudioCacheSaver.class);
            svc.putExtra("com.velsatix.prabhgillnewsong.extra.AUDIO_CACHE", (AudioCacheMap) cacheStore);
            svc.putExtra("com.velsatix.prabhgillnewsong.extra.FILENAME", fileName);
            saving = true;
            savingFileName = fileName;
            startService(svc);
        }
    }

    /**
     * Takes the same guards as saveCache, checked against loadingFileName. Example: SAVE_CACHE for
     * cache.dat, then LOAD_CACHE for cache.dat; the load is parked because saving is true, and
     * when SAVED arrives the saver receiver clears saving and calls loadCache again, which now
     * starts the loader.
     */
    final void loadCache(final String fileName) {
        if (fileName != null && fileName.length() > 0 && cacheStore != null && !fileName.equals(loadingFileName)) {
            // While a save runs, the load waits until the saver's result arrives.
            if (saving) {
                pendingLoadFileName = fileName;
                return;
            }
            Intent svc = new Intent(this, AudioCacheLoader.class);
            svc.putExtra("com.velsatix.prabhgillnewsong.extra.FILENAME", fileName);
            loading = true;
            loadingFileName = fileName;
            startService(svc);

            // Clears the parked name when the load being started now is the one that was parked.
            if (fileName.equals(pendingLoadFileName)) {
                pendingLoadFileName = "";
            }
        }
    }

    /**
     * Returns false for a null store, a null or empty URI, no network, or a URI not in the store.
     * Otherwise it returns true, including when the stored path is empty and nothing is done. When
     * the file exists, DeleteFileTask deletes it asynchronously and the outcome arrives later as a
     * DELETED or ERROR broadcast.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        if (cacheStore != null && fromUri != null && fromUri.length() > 0 && NetworkUtils.isAvailable()) {
            if (cacheStore.contains(fromUri)) {
                final String filePath = cacheStore.getFilePath(fromUri);
                if (filePath != null && filePath.length() > 0) {
                    File file = new File(filePath);
                    if (file.exists()) {
                        new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
                            @Override
                            public final void onComplete(boolean fileDeleted) {
                                // The entry is kept in the store, marked not downloaded with
                                // status READY, unless onDestroy has already dropped the store.
                                if (fileDeleted) {
                                    if (cacheStore != null) {
                                        cacheStore.setDownloaded(fromUri, false);
                                        cacheStore.setStatus(fromUri, CacheItem.CacheStatus.READY);
                                    }

                                    // DELETED is broadcast with the URI and the deleted path even
                                    // when the store has already been dropped.
                                    Intent intent = new Intent();
                                    intent.setAction("com.velsatix.prabhgillnewsong.AudioCache.broadcast.DELETED");
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    intent.putExtra("com.velsatix.prabhgillnewsong.extra.FROM_URI", fromUri);
                                    intent.putExtra("com.velsatix.prabhgillnewsong.extra.TO_PATH", filePath);
                                    sendBroadcast(intent);
                                } else {
                                    // The message is built from a string resource with the file
                                    // path, and FILE carries the URI, as in the downloader's error
                                    // broadcast.
                                    String errorMessage = getString(R.string.unable_to_delete_file, filePath);
                                    Intent intent = new Intent();
                                    intent.setAction("com.velsatix.prabhgillnewsong.AudioCache.broadcast.ERROR");
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    intent.putExtra("com.velsatix.prabhgillnewsong.extra.ERROR_MESSAGE", errorMessage);
                                    intent.putExtra("com.velsatix.prabhgillnewsong.extra.FILE", fromUri);
                                    sendBroadcast(intent);
                                }
                            }
                        }).execute(filePath);

                    } else {
                        // The file is already gone, so the entry is reset right away without any
                        // broadcast.
                        cacheStore.setDownloaded(fromUri, false);
                        cacheStore.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    }
                }
            } else {
                return false;
            }
        } else {
            return false;
        }

        return true;
    }

    final void broadcastCancelled(final String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.velsatix.prabhgillnewsong.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velsatix.prabhgillnewsong.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this service, so bound clients call its
        // methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // A fresh map replaces a null store or the shared EMPTY instance, so later setters never
        // write into EMPTY.
        if (cacheStore == null || cacheStore == AudioCacheMap.EMPTY) {
            cacheStore = new AudioCacheMap();
        }

        // Each status change in the store becomes a STATUS_CHANGE broadcast and then goes to the
        // external listener; the loader receiver attaches the same kind of listener to any store
        // it loads.
        cacheStore.setListener(new CacheListener() {
            @Override
            public final void onStatusChanged(String fromUri, CacheItem.CacheStatus status) {
                broadcastStatusChange(fromUri, status);
                if (listener != null) {
                    listener.onStatusChanged(fromUri, status);
                }
            }
        });

        // Each receiver is registered only while its field is null, so a second onCreate does not
        // register it twice.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.velsatix.prabhgillnewsong.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.velsatix.prabhgillnewsong.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.velsatix.prabhgillnewsong.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.velsatix.prabhgillnewsong.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.velsatix.prabhgillnewsong.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.velsatix.prabhgillnewsong.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.velsatix.prabhgillnewsong.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, intentFilter);
                // A fresh saver registration starts with no save in progress; the loader block
                // below does the same for loading.
                saving = false;
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.velsatix.prabhgillnewsong.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.velsatix.prabhgillnewsong.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.velsatix.prabhgillnewsong.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, intentFilter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * On API 33 and later the receiver is registered with RECEIVER_NOT_EXPORTED, so broadcasts
     * from other apps are not delivered to it; older versions use the two-argument form.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, intentFilter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, then the store is saved under loadedFileName. The
        // listener is detached and the store dropped last, so the forwarding methods return
        // defaults from then on.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        saveCache(loadedFileName);
        if (cacheStore != null) {
            cacheStore.setListener(null);
        }
        cacheStore = null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Dispatches on the intent action. SAVE_CACHE and LOAD_CACHE fall back to the fixed
        // default file name when no FILENAME extra is given, and DOWNLOAD passes its OVERWRITE
        // extra as forceDownload.
        final String action = intent.getAction();

        if (action.equals("com.velsatix.prabhgillnewsong.AudioCache.action.START")) {
            // Starting the service needs no further work.
        } else if (action.equals("com.velsatix.prabhgillnewsong.AudioCache.action.SAVE_CACHE")) {
            final String fileName = intent.getStringExtra("com.velsatix.prabhgillnewsong.extra.FILENAME");
            saveCache(fileName == null || fileName.length() == 0 ? "com.velsatix.prabhgillnewsong_cache.dat" : fileName);
        } else if (action.equals("com.velsatix.prabhgillnewsong.AudioCache.action.LOAD_CACHE")) {
            final String fileName = intent.getStringExtra("com.velsatix.prabhgillnewsong.extra.FILENAME");
            loadCache(fileName == null || fileName.length() == 0 ? "com.velsatix.prabhgillnewsong_cache.dat" : fileName);
        } else if (action.equals("com.velsatix.prabhgillnewsong.AudioCache.action.SET_ITEM")) {
            // Not handled here.
        } else if (action.equals("com.velsatix.prabhgillnewsong.AudioCache.action.DOWNLOAD")) {
            downloadAudio(intent.getStringExtra("com.velsatix.prabhgillnewsong.extra.FROM_URI"), intent.getBooleanExtra("com.velsatix.prabhgillnewsong.extra.OVERWRITE", false), intent.getBooleanExtra("com.velsatix.prabhgillnewsong.extra.AUTOPLAY", false));
        } else if (action.equals("com.velsatix.prabhgillnewsong.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.velsatix.prabhgillnewsong.extra.FROM_URI"));
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // just to redeliver this start.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again.
        return true;
    }

    /**
     * Handles loader results only for the current loadingFileName, so a result from an older load
     * is ignored. Every outcome clears the loading fields.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velsatix.prabhgillnewsong.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.velsatix.prabhgillnewsong.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    loadedFileName = fileName;
                    // The store is replaced by the map the loader sent, and the listener is
                    // attached to this new object just as onCreate did for the old one.
                    cacheStore = (AudioCacheMap) intent.getParcelableExtra("com.velsatix.prabhgillnewsong.extra.AUDIO_CACHE");
                    if (fileName.equals(pendingLoadFileName)) {
                        pendingLoadFileName = "";
                    }
                    cacheStore.setListener(new CacheListener() {
                        @Override
                        public final void onStatusChanged(String itemFromUri, CacheItem.CacheStatus status) {
                            broadcastStatusChange(itemFromUri, status);
                            if (listener != null) {
                                listener.onStatusChanged(itemFromUri, status);
                            }
                        }
                    });

                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.velsatix.prabhgillnewsong.AudioCache.broadcast.LOADED");
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedIntent.putExtra("com.velsatix.prabhgillnewsong.extra.FILENAME", fileName);
                    sendBroadcast(loadedIntent);

                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.velsatix.prabhgillnewsong.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.velsatix.prabhgillnewsong.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.velsatix.prabhgillnewsong.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.velsatix.prabhgillnewsong.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * On SAVED, CANCELLED or ERROR for the current savingFileName, it broadcasts the outcome and
     * clears the saving fields. It then starts any parked load, which can now run because saving
     * is false.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velsatix.prabhgillnewsong.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra("com.velsatix.prabhgillnewsong.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.velsatix.prabhgillnewsong.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.velsatix.prabhgillnewsong.extra.FILENAME", fileName);
                    sendBroadcast(savedIntent);

                    saving = false;
                    savingFileName = "";

                    // A load requested while saving runs once the save has finished.
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.velsatix.prabhgillnewsong.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.velsatix.prabhgillnewsong.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    saving = false;
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.velsatix.prabhgillnewsong.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.velsatix.prabhgillnewsong.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    saving = false;
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Turns FileDownloader broadcasts into store updates and AudioCache broadcasts. It acts only
     * on a non-empty URI for which cacheStore.isQueued returns true.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.velsatix.prabhgillnewsong.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.velsatix.prabhgillnewsong.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cacheStore.isQueued(fromUri)) {
                        final String toPath = intent.getStringExtra("com.velsatix.prabhgillnewsong.extra.TO_PATH");

                        // The entry moves to DOWNLOADING before the DOWNLOADING broadcast, so
                        // listeners see the new status first.
                        cacheStore.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);

                        Intent svcIntent = new Intent();
                        svcIntent.setAction("com.velsatix.prabhgillnewsong.AudioCache.broadcast.DOWNLOADING");
                        svcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        svcIntent.putExtra("com.velsatix.prabhgillnewsong.extra.FROM_URI", fromUri);
                        svcIntent.putExtra("com.velsatix.prabhgillnewsong.extra.TO_PATH", toPath);
                        sendBroadcast(svcIntent);
                    }
                }
            }
            // This is a separate if, not else-if, but the action strings differ, so at most one of
            // the first two branches runs for a given intent.
            if ("com.velsatix.prabhgillnewsong.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.velsatix.prabhgillnewsong.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cacheStore.isQueued(fromUri)) {
                        final String toPath = intent.getStringExtra("com.velsatix.prabhgillnewsong.extra.TO_PATH");

                        // The downloaded flag is set before the status, so whoever reacts to the
                        // DOWNLOADED status sees the item as downloaded.
                        cacheStore.setDownloaded(fromUri, true);
                        cacheStore.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

                        // The autoplay flag is read from the downloader's broadcast and passed on,
                        // carrying the value given to downloadAudio.
                        final boolean autoplay = intent.getBooleanExtra("com.velsatix.prabhgillnewsong.extra.AUTOPLAY", false);

                        Intent svcIntent = new Intent();
                        svcIntent.setAction("com.velsatix.prabhgillnewsong.AudioCache.broadcast.DOWNLOADED");
                        svcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        svcIntent.putExtra("com.velsatix.prabhgillnewsong.extra.FROM_URI", fromUri);
                        svcIntent.putExtra("com.velsatix.prabhgillnewsong.extra.TO_PATH", toPath);
                        svcIntent.putExtra("com.velsatix.prabhgillnewsong.extra.AUTOPLAY", autoplay);
                        sendBroadcast(svcIntent);
                    }
                }
            } else if ("com.velsatix.prabhgillnewsong.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.velsatix.prabhgillnewsong.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cacheStore.isQueued(fromUri)) {
                        // A cancelled download only changes the entry's status here; no AudioCache
                        // broadcast is sent from this branch.
                        cacheStore.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                    }
                }
            } else if ("com.velsatix.prabhgillnewsong.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.velsatix.prabhgillnewsong.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cacheStore.isQueued(fromUri)) {
                        cacheStore.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                        final String errorMessage = intent.getStringExtra("com.velsatix.prabhgillnewsong.extra.ERROR_MESSAGE");
                        // Without a message the generic error broadcast is sent; otherwise the
                        // message is sent in ERROR_MESSAGE and the URI in FILE.
                        if (errorMessage == null || errorMessage.length() <= 0) {
                            broadcastError();
                        } else {
                            Intent svcIntent = new Intent();
                            svcIntent.setAction("com.velsatix.prabhgillnewsong.AudioCache.broadcast.ERROR");
                            svcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            svcIntent.putExtra("com.velsatix.prabhgillnewsong.extra.ERROR_MESSAGE", errorMessage);
                            svcIntent.putExtra("com.velsatix.prabhgillnewsong.extra.FILE", fromUri);
                            sendBroadcast(svcIntent);
                        }
                    }
                }
            }
        }
    }
}
