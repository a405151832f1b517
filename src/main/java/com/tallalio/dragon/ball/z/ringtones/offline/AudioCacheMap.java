/*
 * Keeps each cached track's path, size, downloaded flag and state keyed by URI, and saves it two
 * ways: write and read over data streams for the file that AudioCacheSaver and AudioCacheLoader
 * handle, and writeToParcel with CREATOR for intents. Both formats put a count first, then per
 * entry the URI, path, size, flag and state name, so writers and readers must keep that order.
 * getItem never adds, while every setter goes through add. getPath, getTempPath and resolvePath
 * work out where a track's file lies and whether playback uses it.
 */
package com.tallalio.dragon.ball.z.ringtones.offline;

import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache's map from a track's URI to its item. Setting anything on an unknown URI adds
 * the entry, and the listener hears every change of an item's status. Files lie in the cache
 * directory, under the app's cache folder (Android points java.io.tmpdir there).
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {
    /**
     * One instance shared by every user of EMPTY; it holds no items until a setter adds one.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(final Parcel source) {
            final AudioCacheMap map = new AudioCacheMap();
            // Fields are read in exactly the order writeToParcel wrote them.
            final int count = source.readInt();
            for (int i = 0; i < count; i++) {
                // add reuses an existing entry, so a URI repeated in the parcel overwrites the
                // earlier fields instead of making a second item.
                final CacheItem item = map.add(source.readString());
                item.path = source.readString();
                item.size = source.readInt();
                item.downloaded = source.readInt() != 0;
                // valueOf throws IllegalArgumentException for a name that CacheState lacks.
                item.state = CacheItem.CacheState.valueOf(source.readString());
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(final int size) {
            return new AudioCacheMap[size];
        }
    };

    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
    /**
     * Computed once per map from java.io.tmpdir; every temp path lies in its audio_cache
     * subfolder, which this class doesn't create.
     */
    private final String cacheDirectory = new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    /**
     * May be null; only setItemStatus notifies it.
     */
    private CacheListener listener;

    public AudioCacheMap() {
        super();
    }

    /**
     * Reads a map that write() stored.
     */
    public static AudioCacheMap read(final DataInputStream in) throws IOException {
        final AudioCacheMap map = new AudioCacheMap();
        // A truncated stream throws EOFException, an IOException; an unknown state name throws
        // IllegalArgumentException, which AudioCacheLoader reports as ERROR.
        final int count = in.readInt();
        for (int i = 0; i < count; i++) {
            final CacheItem item = map.add(in.readUTF());
            item.path = in.readUTF();
            item.size = in.readInt();
            item.downloaded = in.readBoolean();
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
        }
        return map;
    }

    public void write(final DataOutputStream out) throws IOException {
        // Entries come out in HashMap order, which read doesn't depend on; writeUTF rejects null,
        // so every item's path must be set before writing.
        out.writeInt(items.size());
        for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.path);
            out.writeInt(item.size);
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.state.name());
        }
    }

    /**
     * Every setter goes through here, so setting any field on an unseen URI adds it with an empty
     * item.
     */
    private CacheItem add(final String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(fromUri, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(final String fromUri) {
        final CacheItem item = items.get(fromUri);
        // CacheItem.empty() isn't stored in the map, so editing the returned item doesn't add the
        // URI.
        return (item != null) ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirectory() {
        return cacheDirectory;
    }

    @Override
    public void setListener(final CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setItemSize(final String fromUri, final int size) {
        add(fromUri).size = size;
    }

    @Override
    public void setItemStatusAt(final String fromUri, final int position, final CacheItem.CacheState status) {
        // The position is stored as the item's size, then the status is set, which may notify the
        // listener.
        setItemSize(fromUri, position);
        setItemStatus(fromUri, status);
    }

    @Override
    public void setItemStatus(final String fromUri, final CacheItem.CacheState status) {
        final CacheItem item = add(fromUri);
        // Setting the same state again does nothing, so the listener hears only real changes.
        if (item.state != status) {
            item.state = status;
            if (listener != null) {
                listener.onStateChanged(fromUri, status);
            }
        }
    }

    @Override
    public void setItemPath(final String fromUri, final String path) {
        add(fromUri).path = path;
    }

    @Override
    public void setItemComplete(final String fromUri, final boolean isComplete) {
        add(fromUri).downloaded = isComplete;
    }

    @Override
    public boolean isCached(final String fromUri) {
        // True once any setter or a load has touched the URI, whatever its state or downloaded
        // flag.
        return items.containsKey(fromUri);
    }

    @Override
    public boolean contains(final String fromUri) {
        return items.containsKey(fromUri);
    }

    @Override
    public CacheItem.CacheState getStatus(final String fromUri) {
        return getItem(fromUri).state;
    }

    /**
     * The item's own path, or the path it would be downloaded to.
     */
    @Override
    public String getPath(final String fromUri) {
        final String path = getItem(fromUri).path;
        // A null or empty stored path falls back to the hash-based temp path.
        return (path != null && path.length() > 0) ? path : getTempPath(fromUri);
    }

    /**
     * The file in the cache directory that belongs to the URI, named by its hash and extension.
     */
    @Override
    public String getTempPath(final String fromUri) {
        final String extension = MimeTypeMap.getFileExtensionFromUrl(fromUri);
        // The URI's String hash as eight hex digits: a hash of 255 gives 000000ff, and a negative
        // hash prints as its two's-complement bits, still eight digits; URIs with equal hashes and
        // extensions share a file name.
        final String name = String.format("%08x", fromUri.hashCode());
        // getFileExtensionFromUrl gives an empty string when it finds no extension, so the dot is
        // added only when there is one.
        return new File(cacheDirectory, (extension.length() > 0) ? name + "." + extension : name).getPath();
    }

    /**
     * Where to play the URI from: its file once downloaded and present, else the URI itself.
     */
    @Override
    public String resolvePath(final String fromUri) {
        final CacheItem item = getItem(fromUri);
        // Both the flag and the file on disk are needed, so a deleted or unfinished file makes
        // playback fall back to the URI.
        if (item.downloaded && new File(getPath(fromUri)).exists()) {
            return getPath(fromUri);
        }
        return fromUri;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeInt(items.size());
        for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.path);
            dest.writeInt(item.size);
            // Parcel has no boolean writer here, so the flag goes as 1 or 0 and CREATOR treats any
            // non-zero as true.
            dest.writeInt(item.downloaded ? 1 : 0);
            dest.writeString(item.state.name());
        }
    }
}
