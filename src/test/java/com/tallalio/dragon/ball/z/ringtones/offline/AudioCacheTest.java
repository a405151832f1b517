/*
 * Tests the audio cache service end to end against a small HTTP server on the loopback address. It
 * covers downloads, repeat downloads, refused content types, deletes, cancels, saving and loading
 * the cache, and the cache map on its own. Each test starts AudioCacheService through Host, which
 * also hands on the intents that service passes to startService, such as the downloader's. It then
 * checks the broadcasts Robolectric recorded, the files on disk and the service's status queries.
 * setUp points java.io.tmpdir at the app's cache folder and starts the server, and tearDown stops
 * the server and restores the property.
 */
package com.tallalio.dragon.ball.z.ringtones.offline;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Prefix for the cache service's actions; a suffix such as "DOWNLOAD" or "SAVE_CACHE"
     * completes the action name in intent().
     */
    private static final String ACTION = "com.tallalio.dragon.ball.z.ringtones.offline.AudioCache.action.";
    /**
     * Prefix of the service's broadcast actions, which broadcasts() strips and lastBroadcast()
     * prepends.
     */
    private static final String BROADCAST = "com.tallalio.dragon.ball.z.ringtones.offline.AudioCache.broadcast.";
    /**
     * ISO_8859_1 turns each character of the literal into exactly one byte, so the stored file can
     * be compared byte for byte with this array.
     */
    private static final byte[] SOUND = "RIFF\0\0\0\0WAVEfmt sound-bytes".getBytes(StandardCharsets.ISO_8859_1);

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counts hits on /sound.wav; secondDownloadIsAlreadyInCache expects exactly 1 after two
     * DOWNLOAD actions, which shows the second was answered from the cache.
     */
    private final AtomicInteger soundRequests = new AtomicInteger();
    /**
     * One entry per /sound.wav request, holding its Accept header or null if the client sent none.
     */
    private final List<String> acceptHeaders = new ArrayList<>();
    private HttpServer server;
    private String base;
    private String tmpdir;

    @Before
    public void setUp() throws IOException {
        // Android points java.io.tmpdir at the app's cache folder; Robolectric leaves it alone.
        tmpdir = System.getProperty("java.io.tmpdir");
        // The downloaded file is expected under the cache folder (see
        // downloadStoresTheServedSound), so the property must be set before any service runs.
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        // Port 0 lets the system pick a free port, and base is built from the port actually bound;
        // a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/sound.wav", exchange -> {
            soundRequests.incrementAndGet();
            acceptHeaders.add(exchange.getRequestHeaders().getFirst("Accept"));
            respond(exchange, "audio/wav", SOUND);
        });
        server.createContext("/page.html",
                exchange -> respond(exchange, "text/html; charset=utf-8", "<html></html>".getBytes()));
        // Sends a kilobyte every 20 ms, for at most 10 s or until the client goes.
        server.createContext("/slow.wav", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            // A response length of 0 makes the server send a chunked body of open length, so the
            // client cannot know when it ends; 500 writes of 1 KB with 20 ms pauses give about 500
            // KB over about 10 s.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream body = exchange.getResponseBody()) {
                for (int i = 0; i < 500; i++) {
                    body.write(new byte[1024]);
                    body.flush();
                    Thread.sleep(20);
                }
            } catch (IOException | InterruptedException e) {
                // The client went away.
            }
        });
        server.start();
        // Every test builds its uris from base, for example base + "/sound.wav".
        base = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // Stops at once without waiting for open exchanges, so a /slow.wav handler still writing
        // ends through its own IOException.
        server.stop(0);
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    /**
     * Headers must be set before sendResponseHeaders, which sends them; the exact body length is
     * declared so the client sees a complete fixed-length response.
     */
    private static void respond(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Intent intent(String action, String extra, String value) {
        // The explicit component lets Host find the service class from the intent.
        Intent intent = new Intent(ACTION + action, null, RuntimeEnvironment.getApplication(),
                AudioCacheService.class);
        return intent.putExtra(extra, value);
    }

    /** Starts the cache service with the action, then runs the services that it starts. */
    private static AudioCacheService start(String action, String extra, String value) {
        // Host keeps one instance per service class, so repeated calls in one test reach the same
        // AudioCacheService; running the started services afterwards lets work the cache service
        // delegated finish before the test asserts.
        AudioCacheService service = Host.start(intent(action, extra, value));
        Host.runStartedServices();
        return service;
    }

    /** The cache service's broadcasts so far, by the last part of their action. */
    private List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            String action = intent.getAction();
            // STATUS_CHANGE broadcasts are left out, so the lists compare only the outcome events,
            // e.g. ["DOWNLOADING", "DOWNLOADED"].
            if (action.startsWith(BROADCAST) && !action.endsWith("STATUS_CHANGE")) {
                actions.add(action.substring(BROADCAST.length()));
            }
        }
        return actions;
    }

    /**
     * Returns the latest broadcast with exactly that action, or null if there is none yet; await
     * relies on the null.
     */
    private Intent lastBroadcast(String name) {
        Intent found = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ((BROADCAST + name).equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    /** Idles the main looper until the condition holds, for at most 5 s. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of 10 ms, about 5 s; idling the main looper each round delivers
        // broadcasts posted from background threads, and the final assert fails the test if the
        // condition never held.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            Host.idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void downloadStoresTheServedSound() throws IOException {
        String uri = base + "/sound.wav";
        AudioCacheService service = start("DOWNLOAD", AudioCacheService.EXTRA_FROM_URI, uri);

        assertEquals(asList("DOWNLOADING", "DOWNLOADED"), broadcasts());
        String toPath = lastBroadcast("DOWNLOADED").getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        assertArrayEquals(SOUND, Files.readAllBytes(new File(toPath).toPath()));
        // The file lands under the cache folder because setUp made it the temporary directory.
        assertTrue(toPath.startsWith(app.getCacheDir().getPath()));
        // Exactly one request was made, and it asked for any audio type.
        assertEquals(asList("audio/*"), acceptHeaders);
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getStatus(uri));
        assertTrue(service.getItem(uri).downloaded);
    }

    @Test
    public void secondDownloadIsAlreadyInCache() {
        String uri = base + "/sound.wav";
        start("DOWNLOAD", AudioCacheService.EXTRA_FROM_URI, uri);
        // The second DOWNLOAD reaches the same service instance, which already holds the uri.
        AudioCacheService service = start("DOWNLOAD", AudioCacheService.EXTRA_FROM_URI, uri);

        assertEquals(asList("DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE"), broadcasts());
        assertEquals(1, soundRequests.get());
        assertEquals(CacheItem.CacheState.READY, service.getStatus(uri));
    }

    @Test
    public void htmlPageIsRefused() {
        String uri = base + "/page.html";
        AudioCacheService service = start("DOWNLOAD", AudioCacheService.EXTRA_FROM_URI, uri);

        // The page is served as text/html, so the download ends in ERROR, whose message names that
        // type and whose EXTRA_FILE is the uri; no file is left at the item's path.
        assertEquals(asList("DOWNLOADING", "ERROR"), broadcasts());
        assertTrue(lastBroadcast("ERROR").getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("text/html"));
        assertEquals(uri, lastBroadcast("ERROR").getStringExtra(AudioCacheService.EXTRA_FILE));
        assertEquals(CacheItem.CacheState.ERROR, service.getStatus(uri));
        assertFalse(new File(service.getPath(uri)).exists());
    }

    @Test
    public void deleteRemovesTheFile() throws InterruptedException {
        String uri = base + "/sound.wav";
        AudioCacheService service = start("DOWNLOAD", AudioCacheService.EXTRA_FROM_URI, uri);
        File file = new File(service.getPath(uri));
        assertTrue(file.exists());

        start("DELETE", AudioCacheService.EXTRA_FROM_URI, uri);
        // The deletion is reported later than start() returns, so the test polls for the DELETED
        // broadcast.
        await(() -> lastBroadcast("DELETED") != null);

        assertFalse(file.exists());
        assertEquals(uri, lastBroadcast("DELETED").getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        // The entry stays in the cache after a delete: its status is READY again and it is marked
        // as not downloaded.
        assertEquals(CacheItem.CacheState.READY, service.getStatus(uri));
        assertFalse(service.getItem(uri).downloaded);
    }

    @Test
    public void deleteEndingAfterTheServiceStoppedIsStillReported() throws InterruptedException {
        String uri = base + "/sound.wav";
        AudioCacheService service = start("DOWNLOAD", AudioCacheService.EXTRA_FROM_URI, uri);
        File file = new File(service.getPath(uri));

        // deleteCachedFile is called directly and the service is destroyed straight after, so the
        // DELETED broadcast must still come once the service is gone.
        service.deleteCachedFile(uri);
        service.onDestroy();
        await(() -> lastBroadcast("DELETED") != null);

        assertFalse(file.exists());
    }

    @Test
    public void cancelStopsARunningDownload() throws InterruptedException {
        String uri = base + "/slow.wav";
        // Only Host.start is used, not runStartedServices, so the downloader's intent waits in the
        // queue and the test hands it over itself.
        AudioCacheService service = Host.start(intent("DOWNLOAD", AudioCacheService.EXTRA_FROM_URI, uri));
        // Handed without waiting, so the download runs while the test goes on.
        Host.service(FileDownloader.class).onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        // The server keeps sending for up to 10 s, so the download is still running when the
        // status becomes DOWNLOADING.
        await(() -> service.getStatus(uri) == CacheItem.CacheState.DOWNLOADING);

        // Cancelling mid-transfer must leave the status CANCELLED and remove the partial file;
        // runStartedServices delivers whatever the cancel passed to startService.
        service.cancelDownload(uri);
        Host.runStartedServices();

        assertEquals(CacheItem.CacheState.CANCELLED, service.getStatus(uri));
        assertFalse(new File(service.getPath(uri)).exists());
    }

    @Test
    public void aNewServiceLoadsTheSavedCache() {
        String uri = base + "/sound.wav";
        AudioCacheService first = start("DOWNLOAD", AudioCacheService.EXTRA_FROM_URI, uri);
        // The list is DOWNLOADING, DOWNLOADED and then SAVED, hence index 2.
        start("SAVE_CACHE", AudioCacheService.EXTRA_FILENAME, "test_cache.dat");
        assertEquals("SAVED", broadcasts().get(2));

        // Built directly rather than through Host, so this is a second instance, separate from the
        // one Host keeps, whose cache is filled only by the load below.
        AudioCacheService second = Robolectric.buildService(AudioCacheService.class).create().get();
        // Handed straight to onStartCommand because Host.start would route the intent to the first
        // instance.
        second.onStartCommand(intent("LOAD_CACHE", AudioCacheService.EXTRA_FILENAME, "test_cache.dat"), 0, 1);
        Host.runStartedServices();

        // The fourth outcome broadcast, after the three from the download and the save.
        assertEquals("LOADED", broadcasts().get(3));
        assertTrue(second.contains(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, second.getStatus(uri));
        assertEquals(first.getPath(uri), second.getPath(uri));
        assertTrue(second.getItem(uri).downloaded);
    }

    @Test
    public void loadingAMissingFileIsCancelled() {
        // No file has this name, so the load ends with CANCELLED carrying the filename, and
        // nothing else is broadcast.
        start("LOAD_CACHE", AudioCacheService.EXTRA_FILENAME, "absent.dat");

        assertEquals(asList("CANCELLED"), broadcasts());
        assertEquals("absent.dat", lastBroadcast("CANCELLED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
    }

    @Test
    public void settingAStatusAddsTheUriAndTellsTheListener() {
        // Exercises the map directly, with no service or server.
        AudioCacheMap map = new AudioCacheMap();
        List<String> heard = new ArrayList<>();
        map.setListener((uri, status) -> heard.add(uri + " " + status));

        assertFalse(map.isCached("a"));
        map.setItemStatus("a", CacheItem.CacheState.QUEUED);
        // The repeated QUEUED produces no second listener call, as heard shows: the listener hears
        // only changes of status.
        map.setItemStatus("a", CacheItem.CacheState.QUEUED);
        // Setting only a path also adds the uri, as isCached("b") shows.
        map.setItemPath("b", "/x/b.mp3");
        map.setItemStatus("a", CacheItem.CacheState.DOWNLOADING);

        assertTrue(map.isCached("a"));
        assertTrue(map.isCached("b"));
        assertEquals(CacheItem.CacheState.DOWNLOADING, map.getStatus("a"));
        // A uri never added reports NONE, and its path equals its temporary path.
        assertEquals(CacheItem.CacheState.NONE, map.getStatus("c"));
        assertEquals(asList("a QUEUED", "a DOWNLOADING"), heard);
        assertEquals("/x/b.mp3", map.getPath("b"));
        assertEquals(map.getTempPath("c"), map.getPath("c"));
    }
}
