package com.tallalio.dragon.ball.z.ringtones.offline;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * A section's list of tracks with a current index, its repeat and shuffle modes, and the folder
 * in the assets that its asset tracks' uris are relative to. PlaylistExpander builds one from a
 * section's resource arrays; PlaylistLoader saves it to and reads it from the app's private files.
 */
public class Playlist {

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum ExpandMode {
        AUTOMATIC
    }

    /** Why the playlist moves on: a user's skip, or the end of the current track. */
    public enum AdvanceReason {
        MANUAL,
        TRACK_ENDED
    }

    private static final Random random = new Random();

    public String id;
    public String name;
    public String description;
    public String author;
    public String category;
    public String version;
    public String notes;
    public String artworkUrl;
    public String remoteHost;
    public String remotePath;
    public String localPath;
    public String streamUri;
    public String fileUri;
    public long timestamp;
    /** The folder in the assets that holds the asset tracks: they open as folder + "/" + uri. */
    public String folder;
    /** The activity that shows this playlist. */
    public String activityClassName;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** The player's state for this playlist, kept by AudioService and saved by the activities. */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    private int currentIndex;
    /** The order of play under SHUFFLE, as indexes into items; drawn when first needed. */
    private List<Integer> order;

    Playlist(List<AudioItem> items) {
        this.items = new ArrayList<AudioItem>(items);
        this.currentIndex = this.items.isEmpty() ? -1 : 0;
    }

    /** Called before a playlist is handed to the service; a Playlist keeps its own index valid. */
    static void validate() {
    }

    /**
     * True when one of the section's entries is a playlist (an .m3u list), which the managers
     * expand into the tracks it lists.
     */
    static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        for (int i = 0; i < files.length; i++) {
            if (isListEntry(i < types.length ? types[i] : null, files[i])) {
                return true;
            }
        }
        return false;
    }

    private static boolean isListEntry(String type, String file) {
        return (type != null && AudioItem.TrackType.fromString(type) == AudioItem.TrackType.PLAYLIST)
                || (file != null && file.toLowerCase(Locale.US).endsWith(".m3u"));
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at the index, or null for an index outside the list. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The uri at the index, or null for an index outside the list. */
    public String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** The current index, or -1 when there is no current track. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index outside the list leaves no current track (-1). A track chosen here starts a round
     * of the order of play: the order turns to begin with it.
     */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
        if (order != null && currentIndex != -1) {
            Collections.rotate(order, -order.indexOf(currentIndex));
        }
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    /** The current item, or null when there is none. */
    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The first index whose item is the same track, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matchesTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    /** The first index with this uri, or -1. */
    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist (the same id), though perhaps another copy of it. */
    public boolean matches(Playlist other) {
        return other != null && (id == null ? other.id == null : id.equals(other.id));
    }

    public boolean isSameObject(Object other) {
        return this == other;
    }

    /** True when the other playlist plays the same uris in the same order. */
    public boolean isSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            String uri = getTrackUri(indexAt(i));
            String otherUri = other.getTrackUri(other.indexAt(i));
            if (uri == null ? otherUri != null : !uri.equals(otherUri)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Draws a new random order of play over all the tracks, which SHUFFLE follows; the items keep
     * their places. The current track comes first, so a round from it plays every track once.
     */
    public void shuffle() {
        order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order, random);
        setCurrentIndex(currentIndex);
    }

    /** The index of the track at this place in the order of play. */
    private int indexAt(int place) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order().get(place) : place;
    }

    /** The place of the index in the order of play; -1 for none. */
    private int placeOf(int index) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order().indexOf(index) : index;
    }

    private List<Integer> order() {
        if (order == null) {
            shuffle();
        }
        return order;
    }

    /**
     * Moves the current index on in the order of play: the rows, or under SHUFFLE the order that
     * shuffle() drew. At the end of a track (TRACK_ENDED) ONE_TRACK keeps the same track.
     * Otherwise the next track is taken; past the last one ALL_TRACKS starts a new round from the
     * first, while OFF and ONE_TRACK leave no current track: getCurrentIndex() is then -1 and
     * getCurrentItem() null, which is how "no next track" is signalled. From -1 the first track
     * is next. An empty list always stays at -1.
     */
    public void moveToNext(AdvanceReason reason) {
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK
                && currentIndex != -1) {
            return;
        }
        int place = placeOf(currentIndex);
        if (items.isEmpty()) {
            currentIndex = -1;
        } else if (place + 1 < items.size()) {
            currentIndex = indexAt(place + 1);
        } else {
            currentIndex = repeatMode == RepeatMode.ALL_TRACKS ? indexAt(0) : -1;
        }
    }

    /**
     * Moves the current index back one in the order of play. Before the first track ALL_TRACKS
     * wraps to the last one; the other modes stay on the first. An empty list stays at -1.
     */
    public void moveToPrevious() {
        int place = placeOf(currentIndex);
        if (items.isEmpty()) {
            currentIndex = -1;
        } else if (place > 0) {
            currentIndex = indexAt(place - 1);
        } else {
            currentIndex = indexAt(repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0);
        }
    }

    /**
     * Builds a Playlist from a section's entries. An entry that is a playlist (type "playlist",
     * or a file ending in .m3u) is replaced by the tracks its .m3u lists: a list in the assets is
     * read from the playlist's folder, a list at a URL is fetched. If such a list cannot be read,
     * the expansion has failed and build() gives null.
     */
    public static class PlaylistExpander {

        private enum ExpandState {
            PENDING,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        /**
         * Kept from the last activity that made an expander, so that the managers' expanders,
         * which get no Context, can read the .m3u lists in the assets.
         */
        private static Context appContext;

        public String path;
        public String activityClassName;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String id;
        public String name;
        public String description;
        public String author;
        public String category;
        public String version;
        public String notes;
        public String artworkUrl;
        public String remoteHost;
        public String remotePath;
        public String localPath;
        public String streamUri;
        public String fileUri;
        public long timestamp;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private ExpandState state = ExpandState.PENDING;

        public PlaylistExpander(Context context) {
            appContext = context.getApplicationContext();
        }

        /** The managers' form: the id is also the playlist's path. */
        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.path = id;
            this.name = name;
        }

        public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes,
                int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesRes),
                    resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes),
                    resources.getStringArray(typesRes));
        }

        /** Adds one track per entry, or the tracks that a playlist entry lists. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            if (!moveState(ExpandState.PENDING, ExpandState.RUNNING)) {
                return this;
            }
            try {
                for (int i = 0; i < files.length && isRunning(); i++) {
                    String title = i < titles.length ? titles[i] : "";
                    String description = i < descriptions.length ? descriptions[i] : "";
                    String type = i < types.length ? types[i] : null;
                    if (isListEntry(type, files[i])) {
                        readList(files[i], description);
                    } else {
                        items.add(new AudioItem(files[i], title, description,
                                AudioItem.TrackType.fromString(type)));
                    }
                }
                moveState(ExpandState.RUNNING, ExpandState.FINISHED);
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
                moveState(ExpandState.RUNNING, ExpandState.FAILED);
            }
            return this;
        }

        /**
         * Reads an .m3u list: each line that is not empty and not a comment names a track,
         * relative to the list's own place. "#EXTINF:seconds,title" gives the next track's title;
         * without it the file name is the title.
         */
        private void readList(String file, String description) throws IOException {
            boolean remote = file.startsWith("http://") || file.startsWith("https://");
            InputStream in;
            String base;
            if (remote) {
                in = new URL(file).openStream();
                base = file;
            } else {
                if (appContext == null) {
                    throw new IOException("No context to read the asset " + file);
                }
                in = appContext.getAssets().open(path + "/" + file);
                int slash = file.lastIndexOf('/');
                base = slash == -1 ? "" : file.substring(0, slash + 1);
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            try {
                String title = null;
                String line;
                while ((line = reader.readLine()) != null && isRunning()) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        title = comma == -1 ? null : line.substring(comma + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        String uri = remote ? new URL(new URL(base), line).toString() : base + line;
                        if (title == null || title.length() == 0) {
                            title = uri.substring(uri.lastIndexOf('/') + 1);
                        }
                        items.add(new AudioItem(uri, title, description, remote
                                ? AudioItem.TrackType.URL : AudioItem.TrackType.ASSET));
                        title = null;
                    }
                }
            } finally {
                reader.close();
            }
        }

        /** The playlist, or null if the expansion failed. A cancelled one keeps what it had. */
        public Playlist build() {
            if (getState() == ExpandState.FAILED) {
                return null;
            }
            Playlist playlist = new Playlist(items);
            playlist.id = id != null ? id : path;
            playlist.folder = path;
            playlist.name = name;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.version = version;
            playlist.notes = notes;
            playlist.artworkUrl = artworkUrl;
            playlist.remoteHost = remoteHost;
            playlist.remotePath = remotePath;
            playlist.localPath = localPath;
            playlist.streamUri = streamUri;
            playlist.fileUri = fileUri;
            playlist.timestamp = timestamp;
            playlist.activityClassName = activityClassName;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            return playlist;
        }

        /** Called from another thread; the expansion stops at its next entry or line. */
        public synchronized void cancel() {
            state = ExpandState.CANCELLED;
        }

        public synchronized boolean isPending() {
            return state == ExpandState.PENDING;
        }

        public synchronized boolean isRunning() {
            return state == ExpandState.RUNNING;
        }

        public synchronized boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        private synchronized ExpandState getState() {
            return state;
        }

        private synchronized boolean moveState(ExpandState from, ExpandState to) {
            if (state != from) {
                return false;
            }
            state = to;
            return true;
        }
    }

    /**
     * Saves a playlist to, and reads it from, a file in the app's private files. The file's first
     * line is a JSON header with the time it was saved ("timestamp") and the playlist's fields;
     * its second line is a JSON array of the tracks. open() reads only the header, so that a
     * manager can refuse a stale file before readPlaylist() reads the tracks. A missing file
     * throws FileNotFoundException; other read and write failures throw IOException and leave the
     * loader FAILED.
     */
    public static class PlaylistLoader {

        public enum LoadState {
            PENDING,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        /** Set to CANCELLED from another thread to stop a load. */
        public volatile LoadState state = LoadState.PENDING;
        /** The time the opened file was saved, in ms since the epoch. */
        public long timestamp;

        private Playlist playlist;
        private String fileName;

        public PlaylistLoader() {
        }

        /** A loader that saves this playlist. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        /** Reads the file's header, setting timestamp. */
        public void open(Context context, String fileName) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = LoadState.RUNNING;
            this.fileName = fileName;
            try {
                BufferedReader reader = openReader(context);
                try {
                    timestamp = readHeader(reader).getLong("timestamp");
                } finally {
                    reader.close();
                }
            } catch (IOException | JSONException e) {
                throw failed(e);
            }
        }

        /** Reads the opened file's tracks; null if the load was cancelled. */
        public Playlist readPlaylist(Context context) throws IOException {
            if (isCancelled()) {
                return null;
            }
            try {
                BufferedReader reader = openReader(context);
                try {
                    JSONObject header = readHeader(reader);
                    String line = reader.readLine();
                    JSONArray array = new JSONArray(line != null ? line : "");
                    List<AudioItem> items = new ArrayList<AudioItem>();
                    for (int i = 0; i < array.length() && !isCancelled(); i++) {
                        JSONObject json = array.getJSONObject(i);
                        AudioItem item = new AudioItem(string(json, "uri"), string(json, "title"),
                                string(json, "description"),
                                AudioItem.TrackType.valueOf(json.getString("type")));
                        item.artist = string(json, "artist");
                        item.album = string(json, "album");
                        item.year = string(json, "year");
                        items.add(item);
                    }
                    if (isCancelled()) {
                        return null;
                    }
                    Playlist loaded = new Playlist(items);
                    loaded.timestamp = header.getLong("timestamp");
                    loaded.id = string(header, "id");
                    loaded.name = string(header, "name");
                    loaded.folder = string(header, "folder");
                    loaded.description = string(header, "description");
                    loaded.author = string(header, "author");
                    loaded.category = string(header, "category");
                    loaded.version = string(header, "version");
                    loaded.notes = string(header, "notes");
                    loaded.artworkUrl = string(header, "artworkUrl");
                    loaded.remoteHost = string(header, "remoteHost");
                    loaded.remotePath = string(header, "remotePath");
                    loaded.localPath = string(header, "localPath");
                    loaded.streamUri = string(header, "streamUri");
                    loaded.fileUri = string(header, "fileUri");
                    loaded.activityClassName = string(header, "activityClassName");
                    loaded.repeatMode = RepeatMode.valueOf(header.getString("repeatMode"));
                    loaded.shuffleMode = ShuffleMode.valueOf(header.getString("shuffleMode"));
                    loaded.setCurrentIndex(header.getInt("currentIndex"));
                    state = LoadState.FINISHED;
                    return loaded;
                } finally {
                    reader.close();
                }
            } catch (IOException | JSONException | IllegalArgumentException e) {
                throw failed(e);
            }
        }

        /** Writes the playlist given to the constructor, stamped with the current time. */
        public void save(Context context, String fileName) throws IOException {
            state = LoadState.RUNNING;
            try {
                JSONObject header = new JSONObject();
                header.put("timestamp", System.currentTimeMillis());
                header.put("id", playlist.id);
                header.put("name", playlist.name);
                header.put("folder", playlist.folder);
                header.put("description", playlist.description);
                header.put("author", playlist.author);
                header.put("category", playlist.category);
                header.put("version", playlist.version);
                header.put("notes", playlist.notes);
                header.put("artworkUrl", playlist.artworkUrl);
                header.put("remoteHost", playlist.remoteHost);
                header.put("remotePath", playlist.remotePath);
                header.put("localPath", playlist.localPath);
                header.put("streamUri", playlist.streamUri);
                header.put("fileUri", playlist.fileUri);
                header.put("activityClassName", playlist.activityClassName);
                header.put("repeatMode", playlist.repeatMode.name());
                header.put("shuffleMode", playlist.shuffleMode.name());
                header.put("currentIndex", playlist.getCurrentIndex());
                JSONArray array = new JSONArray();
                for (int i = 0; i < playlist.size(); i++) {
                    AudioItem item = playlist.getItem(i);
                    JSONObject json = new JSONObject();
                    json.put("uri", item.uri);
                    json.put("title", item.title);
                    json.put("description", item.description);
                    json.put("type", item.type.name());
                    json.put("artist", item.artist);
                    json.put("album", item.album);
                    json.put("year", item.year);
                    array.put(json);
                }
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write((header.toString() + "\n" + array.toString() + "\n").getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                state = LoadState.FINISHED;
            } catch (IOException | JSONException e) {
                throw failed(e);
            }
        }

        private BufferedReader openReader(Context context) throws IOException {
            return new BufferedReader(new InputStreamReader(context.openFileInput(fileName), "UTF-8"));
        }

        private static JSONObject readHeader(BufferedReader reader) throws IOException, JSONException {
            String line = reader.readLine();
            return new JSONObject(line != null ? line : "");
        }

        private static String string(JSONObject json, String key) throws JSONException {
            return json.isNull(key) ? null : json.getString(key);
        }

        /** Marks the loader FAILED (unless cancelled) and gives the exception to throw. */
        private IOException failed(Exception e) {
            if (!isCancelled()) {
                state = LoadState.FAILED;
            }
            return e instanceof IOException ? (IOException) e : new IOException(e);
        }
    }
}
