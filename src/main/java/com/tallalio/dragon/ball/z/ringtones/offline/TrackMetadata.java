package com.tallalio.dragon.ball.z.ringtones.offline;

import java.io.IOException;

/**
 * What a live stream's statistics page reports: the song on air, whether the station is up, its
 * listener counts and its bitrate.
 */
public class TrackMetadata {

    private static final TrackMetadata EMPTY = new TrackMetadata("", 0, 0, 0, 0, 0, 0);

    /** Non-zero while the station is online. */
    public final int status;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String streamTitle;

    TrackMetadata(String streamTitle, int status, int currentListeners, int uniqueListeners,
                  int peakListeners, int maxListeners, int bitrate) {
        this.streamTitle = streamTitle;
        this.status = status;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
    }

    /**
     * The one "no metadata" value; callers compare it by reference.
     */
    public static TrackMetadata empty() {
        return EMPTY;
    }

    public String getStreamTitle() {
        return streamTitle;
    }

    /**
     * Reads a statistics page ("7.html"): its text, once the tags are removed, is "current
     * listeners, status, peak, max, unique listeners, bitrate, song title". The title may hold
     * commas of its own.
     */
    static TrackMetadata parse(String page) throws IOException {
        String text = page.replaceAll("<[^>]*>", "").trim();
        String[] fields = text.split(",", 7);
        if (fields.length < 7) {
            throw new IOException("Not a statistics page: " + text);
        }
        try {
            return new TrackMetadata(fields[6].trim(),
                    Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[5].trim()));
        } catch (NumberFormatException e) {
            throw new IOException("Not a statistics page: " + text, e);
        }
    }
}
