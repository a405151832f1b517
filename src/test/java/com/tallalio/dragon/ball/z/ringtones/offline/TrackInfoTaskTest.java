/*
 * Runs OnlineInfoTask against a local HTTP server that serves a statistics page, and checks the
 * fields it parses and the null it gives for any other page. The AsyncTask executor is replaced in
 * setUp, and each test sets page before calling lookUp, which reads the handler's current body.
 */
package com.tallalio.dragon.ball.z.ringtones.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The online lookup reads a station's statistics page, served here by a local server.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    /**
     * Bound to port 0 so the system picks a free port, which lookUp reads back into the stream
     * URL.
     */
    private HttpServer station;
    /**
     * Read by the handler on every request, so each assignment changes the next lookup's response.
     */
    private String page;
    /**
     * Every delivered result is appended, null included, so a null result still appears as an
     * entry.
     */
    private final List<TrackMetadata> results = new ArrayList<TrackMetadata>();

    @Before
    public void setUp() throws IOException {
        // Tasks run at once on the calling thread, so the lookup finishes before execute returns.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        station = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Only /7.html answers, while the task is given a /stream URL on the same server.
        station.createContext("/7.html", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = page.getBytes("UTF-8");
                // The declared length is the byte count of the UTF-8 body, not the string length.
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        station.start();
    }

    @After
    public void tearDown() {
        // A delay of 0 closes the server at once, freeing the port for the next test.
        station.stop(0);
    }

    private TrackMetadata lookUp() {
        new OnlineInfoTask(new InfoListener() {
            @Override
            public void onInfoReady(TrackMetadata metadata) {
                results.add(metadata);
            }
        }).execute("http://localhost:" + station.getAddress().getPort() + "/stream");
        // Takes the newest entry, the result of this call.
        return results.get(results.size() - 1);
    }

    @Test
    public void onlineLookupReadsTheStatisticsBesideTheStreamAndGivesNullForAnyOtherPage() {
        // The six leading numbers map in order to current, status, peak, max, unique and bitrate;
        // the rest, comma included, becomes the title.
        page = "<html><body>12,1,40,100,30,128,Band - Song, live</body></html>";
        TrackMetadata metadata = lookUp();
        assertEquals(12, metadata.currentListeners);
        assertEquals(1, metadata.status);
        assertEquals(40, metadata.peakListeners);
        assertEquals(100, metadata.maxListeners);
        assertEquals(30, metadata.uniqueListeners);
        assertEquals(128, metadata.bitrate);
        assertEquals("Band - Song, live", metadata.getStreamTitle());

        // A page without the values gives null.
        page = "<html><body>Not found</body></html>";
        assertNull(lookUp());
    }
}
