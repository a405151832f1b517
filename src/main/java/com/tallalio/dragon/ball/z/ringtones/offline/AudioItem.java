package com.tallalio.dragon.ball.z.ringtones.offline;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: where it is (uri), what it is called, and what kind of source it is.
 * An asset's uri is relative to its playlist's folder in the app's assets; the other types hold a
 * URL.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, as written (in any case) in a section's track_types array: "asset",
     * "url" (a remote file), "stream" (a live stream) or "playlist" (an .m3u list, expanded into
     * the tracks it names).
     */
    public enum TrackType {
        ASSET,
        URL,
        STREAM,
        PLAYLIST;

        public static TrackType fromString(String value) {
            return TrackType.valueOf(value.trim().toUpperCase(Locale.US));
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The item that stands for "no track"; it matches no real track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** True when both are null, or both name the same track. */
    public static boolean same(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.matchesTrack(b);
    }

    /** Same uri, type and title. */
    public boolean matchesTrack(AudioItem other) {
        return other != null
                && equal(uri, other.uri)
                && type == other.type
                && equal(title, other.title);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** True when the uri is a link that can be shared (a remote file or a live stream). */
    public boolean isRemote() {
        return type == TrackType.URL || type == TrackType.STREAM;
    }

    /** Only remote files can be downloaded into the cache; assets and live streams cannot. */
    public boolean isCacheable() {
        return type == TrackType.URL;
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
