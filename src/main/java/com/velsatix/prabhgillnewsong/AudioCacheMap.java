package com.velsatix.prabhgillnewsong;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * CacheStore that keeps its entries in memory, keyed by URI. A setter on an unknown URI adds the
 * entry. Its parcel carries every entry but not the listener.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.entry(in.readString());
                item.filePath = in.readString();
                item.status = CacheItem.CacheStatus.valueOf(in.readString());
                item.priority = in.readInt();
                item.downloaded = in.readInt() != 0;
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };

    private final Map<String, CacheItem> items = new HashMap<>();
    private CacheListener listener;

    private CacheItem entry(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(fromUri, item);
        }
        return item;
    }

    @Override
    public final CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The app's own folder on external storage; it needs no Context.
     */
    @Override
    public final String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.velsatix.prabhgillnewsong/cache").getPath();
    }

    @Override
    public final void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public final void setPriority(String fromUri, int priority) {
        entry(fromUri).priority = priority;
    }

    @Override
    public final void setPriorityAndStatus(String fromUri, int priority, CacheItem.CacheStatus status) {
        setPriority(fromUri, priority);
        setStatus(fromUri, status);
    }

    /**
     * Calls the listener when the entry's status changes.
     */
    @Override
    public final void setStatus(String fromUri, CacheItem.CacheStatus status) {
        CacheItem item = entry(fromUri);
        if (item.status != status) {
            item.status = status;
            if (listener != null) {
                listener.onStatusChanged(fromUri, status);
            }
        }
    }

    @Override
    public final void setFilePath(String fromUri, String filePath) {
        entry(fromUri).filePath = filePath;
    }

    @Override
    public final void setDownloaded(String fromUri, boolean downloaded) {
        entry(fromUri).downloaded = downloaded;
    }

    /**
     * True while the entry waits for or runs its download.
     */
    @Override
    public final boolean isQueued(String fromUrl) {
        CacheItem.CacheStatus status = getStatus(fromUrl);
        return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
    }

    @Override
    public final boolean contains(String fromUrl) {
        return items.containsKey(fromUrl);
    }

    @Override
    public final CacheItem.CacheStatus getStatus(String fromUrl) {
        return getItem(fromUrl).getStatus();
    }

    @Override
    public final String getFilePath(String fromUrl) {
        return getItem(fromUrl).getFilePath();
    }

    @Override
    public final String getTempPath(String fromUrl) {
        return contains(fromUrl) ? getFilePath(fromUrl) + ".tmp" : "";
    }

    /**
     * A path in the cache directory that no file holds yet, with the URI's file extension.
     */
    @Override
    public final String generateFilePath(String fromUrl) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(fromUrl);
        String suffix = extension.length() > 0 ? "." + extension : "";
        File file;
        do {
            file = new File(getCacheDirectory(), UUID.randomUUID() + suffix);
        } while (file.exists());
        return file.getPath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.filePath);
            out.writeString(item.status.name());
            out.writeInt(item.priority);
            out.writeInt(item.downloaded ? 1 : 0);
        }
    }
}
