/*
 * Fetches a station's statistics page with 15-second connect and read timeouts, reads it whole as
 * UTF-8 into html, and then parses that into metadata; both fields come from TrackInfoTask.
 */
package com.tallalio.dragon.ball.z.ringtones.offline;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks a live stream up through its station's statistics page, "7.html" beside the stream URL.
 */
public class OnlineInfoTask extends TrackInfoTask<String> {

    private static final int TIMEOUT = 15000;

    public OnlineInfoTask(InfoListener listener) {
        super(listener);
    }

    public OnlineInfoTask(TrackInfoTask.DonePickingListener listener) {
        super(listener);
    }

    @Override
    void lookUp(String streamUrl) throws Exception {
        URL statistics = new URL(new URL(streamUrl), "7.html");
        HttpURLConnection connection = (HttpURLConnection) statistics.openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        // The stations serve the page only to a browser.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try {
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // A cancel stops reading after the current chunk, and the partial page read so far is
            // still parsed.
            while ((count = in.read(buffer)) != -1 && !isCancelled()) {
                page.write(buffer, 0, count);
            }
            html = page.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
        metadata = TrackMetadata.parse(html);
    }
}
