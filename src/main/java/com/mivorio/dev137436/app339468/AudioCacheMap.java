/*
 * Keeps the per-URI download state (status, path, progress, downloaded flag) in a HashMap guarded
 * by the map's own monitor, and reports status changes to one listener. Lookups of unknown URIs
 * return defaults without creating entries, while every setter creates the entry through entry.
 * The same data moves in two forms: writeTo and readFrom for the private file, and writeToParcel
 * with CREATOR for intents. Both forms write the entry count first, then each entry's fields in
 * the same order.
 */
package com.mivorio.dev137436.app339468;

import android.app.ActivityThread;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache: one CacheItem per URI, with its files in the application's cache directory.
 * Reads and writes are synchronized, so a background task may read it while the service writes.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Keyed by URI; nothing here removes an entry.
     */
    private final Map<String, CacheItem> items = new HashMap<>();
    /**
     * At most one listener: setting another replaces it, and null silences status changes.
     */
    private CacheListener listener;

    public AudioCacheMap() {
    }

    @Override
    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public synchronized boolean isDownloaded(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.downloaded;
    }

    @Override
    public synchronized int getProgress(String uri) {
        CacheItem item = items.get(uri);
        // -1 tells an unknown URI apart from one stored at 0.
        return item != null ? item.progress : -1;
    }

    @Override
    public synchronized CacheItem.CacheStatus getStatus(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.status : CacheItem.CacheStatus.NONE;
    }

    @Override
    public synchronized String getFilePath(String uri) {
        CacheItem item = items.get(uri);
        // Unknown URIs and entries without a path both give the empty string, never null.
        return item != null && item.path != null ? item.path : "";
    }

    @Override
    public String getFileName(String uri) {
        String path = getFilePath(uri);
        // For example, a stored path ending in /audio/abc.mp3 gives abc.mp3.
        return path.length() > 0 ? new File(path).getName() : "";
    }

    /**
     * A path no other entry uses: a random name, with the extension of the URI's file if it has one.
     */
    @Override
    public String createPath(String uri) {
        // MimeTypeMap takes the extension from the URI's last segment, so a URI ending in show.mp3
        // gives mp3. Without an extension the name is the bare random UUID.
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        String name = UUID.randomUUID().toString();
        if (extension != null && extension.length() > 0)
            name += "." + extension;
        // Only the path is built: no file or directory is created, and no entry is touched.
        return new File(getDirectory(), name).getAbsolutePath();
    }

    @Override
    public String getDirectory() {
        // Worked out on every call from the current application's cache directory.
        return new File(ActivityThread.currentApplication().getCacheDir(), "audio").getAbsolutePath();
    }

    @Override
    public synchronized void setListener(CacheListener listener) {
        this.listener = listener;
    }

    /**
     * A copy of the entry, or an empty item when the URI is unknown.
     */
    @Override
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        if (item == null)
            return CacheItem.emptyItem();
        // Fields are copied one by one, so a caller that edits the result leaves the stored entry
        // unchanged.
        CacheItem copy = new CacheItem();
        copy.status = item.status;
        copy.path = item.path;
        copy.progress = item.progress;
        copy.downloaded = item.downloaded;
        return copy;
    }

    @Override
    public synchronized void setProgress(String uri, int progress) {
        entry(uri).progress = progress;
    }

    @Override
    public void updateProgress(String uri, int progress, CacheItem.CacheStatus status) {
        // Progress is stored before setStatus runs, so a listener told of the new status already
        // sees the new progress. The two steps take the lock separately.
        synchronized (this) {
            entry(uri).progress = progress;
        }
        setStatus(uri, status);
    }

    /**
     * Tells the listener, outside the lock, when the status differs from the stored one.
     */
    @Override
    public void setStatus(String uri, CacheItem.CacheStatus status) {
        CacheListener toTell;
        synchronized (this) {
            CacheItem item = entry(uri);
            // An equal status stores nothing and calls no listener, so repeated updates with the
            // same status notify once. An unknown URI still gets an entry.
            if (item.status == status)
                return;
            item.status = status;
            // The listener is read under the lock but called after it is released, so other
            // threads are not held up on the map while it runs.
            toTell = listener;
        }
        if (toTell != null)
            toTell.onStatusChanged(uri, status);
    }

    @Override
    public synchronized void setPath(String uri, String path) {
        entry(uri).path = path;
    }

    @Override
    public synchronized void setDownloaded(String uri, boolean downloaded) {
        entry(uri).downloaded = downloaded;
    }

    /**
     * Only called with the lock held, or on a map no other thread has seen yet, as in readFrom and
     * CREATOR.
     */
    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * The file format of AudioCacheSaver and AudioCacheLoader: the number of entries, then per
     * entry its URI, status name, path, progress and downloaded flag.
     */
    public synchronized void writeTo(DataOutputStream out) throws IOException {
        // The lock is held for the whole write, so the count always matches the entries that
        // follow.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            out.writeUTF(e.getKey());
            out.writeUTF(item.status.name());
            // writeUTF cannot take null, so a missing path is written as the empty string and
            // reads back as empty, not null.
            out.writeUTF(item.path != null ? item.path : "");
            out.writeInt(item.progress);
            out.writeBoolean(item.downloaded);
        }
    }

    /**
     * Not synchronized, because the map stays local until it is returned. A URI that appears twice
     * leaves one entry holding the later values.
     */
    public static AudioCacheMap readFrom(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            CacheItem item = map.entry(in.readUTF());
            try {
                item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                // An unknown status name becomes an IOException, so the loader handles it like any
                // other unreadable file.
                throw new IOException(e);
            }
            item.path = in.readUTF();
            item.progress = in.readInt();
            item.downloaded = in.readBoolean();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            dest.writeString(e.getKey());
            dest.writeString(item.status.name());
            // Unlike writeTo, this keeps a null path null through the parcel, since writeString
            // accepts null.
            dest.writeString(item.path);
            dest.writeInt(item.progress);
            dest.writeInt(item.downloaded ? 1 : 0);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            AudioCacheMap map = new AudioCacheMap();
            int count = source.readInt();
            for (int i = 0; i < count; i++) {
                CacheItem item = map.entry(source.readString());
                // Fields must be read in exactly the order writeToParcel wrote them. The listener
                // is not carried across.
                item.status = CacheItem.CacheStatus.valueOf(source.readString());
                item.path = source.readString();
                item.progress = source.readInt();
                item.downloaded = source.readInt() != 0;
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
