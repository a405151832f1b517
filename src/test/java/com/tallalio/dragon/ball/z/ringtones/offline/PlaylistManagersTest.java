/*
 * Runs one set of tests against each of five playlist manager IntentServices, which differ in
 * class, in the names of their static status and playlist accessors, and in the resource section
 * they expand. Manager bundles those statics as method references so the tests stay generic. The
 * parameterized runner creates one test instance per manager and names it with toString. Jobs go
 * in as action intents whose names and extras are built from the manager's name. Host.start runs
 * the worker and idles the main looper, and a receiver collects the manager's broadcasts for the
 * checks.
 */
package com.tallalio.dragon.ball.z.ringtones.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each job of each playlist manager, started as Android starts an IntentService. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {

    private static final String PACKAGE = "com.tallalio.dragon.ball.z.ringtones.offline.";
    /**
     * Extras are named with this prefix followed by the key, e.g. "FILENAME" or "STATUS".
     */
    private static final String EXTRA = PACKAGE + "PlaylistManager.extra.";
    private static final String FILE = "test_playlist.json";
    /**
     * One day in milliseconds, a maximum age that a just-written file always meets.
     */
    private static final long DAY = 86400000L;

    /** One manager: its statics, and the section whose arrays it expands. */
    static final class Manager {
        final String name;
        final Class<? extends IntentService> service;
        final String section;
        final List<String> tracks;
        /**
         * Reads the stored status from a context; the managers expose it as readStatus or
         * getStatus.
         */
        final Function<ContextWrapper, PlaylistStatus> status;
        final Predicate<ContextWrapper> loading;
        final Predicate<ContextWrapper> saving;
        final Predicate<ContextWrapper> expanding;
        final Supplier<Playlist> current;
        final Consumer<Playlist> setCurrent;

        Manager(String name, Class<? extends IntentService> service, String section, String tracks,
                Function<ContextWrapper, PlaylistStatus> status, Predicate<ContextWrapper> loading,
                Predicate<ContextWrapper> saving, Predicate<ContextWrapper> expanding,
                Supplier<Playlist> current, Consumer<Playlist> setCurrent) {
            this.name = name;
            this.service = service;
            this.section = section;
            // The expected track uris in order, e.g. "a,b,c" becomes [a, b, c]; uris(...) of the
            // expanded playlist must equal this list.
            this.tracks = Arrays.asList(tracks.split(","));
            this.status = status;
            this.loading = loading;
            this.saving = saving;
            this.expanding = expanding;
            this.current = current;
            this.setCurrent = setCurrent;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * The name pattern "{0}" uses Manager.toString, so each run is labelled with the manager's
     * name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // The first two managers expand the same section, Audio317423, and expect the same three
        // tones.
        return Arrays.asList(new Object[][] {
            {new Manager("Audio317421", Audio317421_PlaylistManager.class, "Audio317423",
                    "low_tone.ogg,middle_tone.ogg,high_tone.ogg",
                    Audio317421_PlaylistManager::readStatus, Audio317421_PlaylistManager::isLoadingOrExpanding,
                    Audio317421_PlaylistManager::isSavingOrExpanding, Audio317421_PlaylistManager::isExpanding,
                    Audio317421_PlaylistManager::getCurrentPlaylist, Audio317421_PlaylistManager::setCurrentPlaylist)},
            {new Manager("Audio317423", Audio317423_PlaylistManager.class, "Audio317423",
                    "low_tone.ogg,middle_tone.ogg,high_tone.ogg",
                    Audio317423_PlaylistManager::readStatus, Audio317423_PlaylistManager::isLoadingOrExpanding,
                    Audio317423_PlaylistManager::isSavingOrExpanding, Audio317423_PlaylistManager::isExpanding,
                    Audio317423_PlaylistManager::getCurrentPlaylist, Audio317423_PlaylistManager::setCurrentPlaylist)},
            {new Manager("Audio322598", Audio322598_PlaylistManager.class, "Audio322598",
                    "hello.ogg,ring.ogg,alarm.ogg",
                    Audio322598_PlaylistManager::getStatus, Audio322598_PlaylistManager::isLoadingOrExpanding,
                    Audio322598_PlaylistManager::isSavingOrExpanding, Audio322598_PlaylistManager::isExpanding,
                    Audio322598_PlaylistManager::getPlaylist, Audio322598_PlaylistManager::setPlaylist)},
            {new Manager("Audio322599", Audio322599_PlaylistManager.class, "Audio322599",
                    "beep.ogg,buzz.ogg,chirp.ogg,double_beep.ogg",
                    Audio322599_PlaylistManager::getStatus, Audio322599_PlaylistManager::isLoadingOrExpanding,
                    Audio322599_PlaylistManager::isSavingOrExpanding, Audio322599_PlaylistManager::isExpanding,
                    Audio322599_PlaylistManager::getCurrentPlaylist, Audio322599_PlaylistManager::setCurrentPlaylist)},
            {new Manager("Audio322600", Audio322600_PlaylistManager.class, "Audio322600",
                    "one.ogg,two.ogg,three.ogg,four.ogg",
                    Audio322600_PlaylistManager::readStatus, Audio322600_PlaylistManager::isLoadingOrExpanding,
                    Audio322600_PlaylistManager::isSavingOrExpanding, Audio322600_PlaylistManager::isExpanding,
                    Audio322600_PlaylistManager::getCurrentPlaylist, Audio322600_PlaylistManager::setCurrentPlaylist)},
        });
    }

    private final Manager manager;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();

    public PlaylistManagersTest(Manager manager) {
        this.manager = manager;
    }

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        // Only these five broadcasts of this manager are recorded, so actions() lists exactly the
        // manager's reports in arrival order.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(broadcast(name));
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    private String broadcast(String name) {
        // For example "…Audio322598.PlaylistManager.broadcast.PLAYLIST_SAVED".
        return PACKAGE + manager.name + ".PlaylistManager.broadcast." + name;
    }

    private Intent action(String name) {
        return new Intent(PACKAGE + manager.name + ".PlaylistManager.action." + name, null, app,
                manager.service);
    }

    private int array(String kind) {
        // Looks up an array resource such as "Audio322598_track_files"; getIdentifier returns 0 if
        // no such resource exists.
        return app.getResources().getIdentifier(manager.section + "_track_" + kind, "array",
                app.getPackageName());
    }

    /** The empty playlist that the activities hand over before asking for an expansion. */
    private Playlist starter() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        // For "Audio322598" the number is "322598", and the path becomes
        // "Audio322598/playlist_798648_671848_322598".
        String number = manager.section.substring("Audio".length());
        expander.path = manager.section + "/playlist_798648_671848_" + number;
        Playlist playlist = expander.build();
        // Installed as the manager's current playlist before expanding;
        // expandSavesAndLoadGivesTheSameTracks compares its id with the PLAYLIST_ID of the
        // expanded broadcast.
        manager.setCurrent.accept(playlist);
        return playlist;
    }

    private Intent expand() {
        Intent intent = action("EXPAND");
        intent.putExtra(EXTRA + "FILES_RES_ID", array("files"));
        intent.putExtra(EXTRA + "TITLES_RES_ID", array("titles"));
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"));
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"));
        intent.putExtra(EXTRA + "FILENAME", FILE);
        // This asks for a save right after the expansion, which is why PLAYLIST_SAVED follows
        // PLAYLIST_EXPANDED and the file exists afterwards.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private Intent load(String file, long maxAge) {
        Intent intent = action("LOAD");
        intent.putExtra(EXTRA + "FILENAME", file);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : received) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    private static List<String> uris(Playlist playlist) {
        List<String> uris = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            uris.add(playlist.getTrackUri(i));
        }
        return uris;
    }

    /**
     * Asserts that exactly one broadcast arrived, with that action and STATUS extra, then clears
     * the list for the next step.
     */
    private void assertOnly(String broadcast, String status) {
        assertEquals(Arrays.asList(broadcast(broadcast)), actions());
        assertEquals(status, received.get(0).getStringExtra(EXTRA + "STATUS"));
        received.clear();
    }

    @Test
    public void expandSavesAndLoadGivesTheSameTracks() {
        Playlist starter = starter();
        Host.start(expand());
        assertEquals(Arrays.asList(broadcast("PLAYLIST_EXPANDED"), broadcast("PLAYLIST_SAVED")), actions());
        assertEquals(starter.id, received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(manager.tracks, uris(manager.current.get()));
        assertTrue(new File(app.getFilesDir(), FILE).exists());
        assertEquals(PlaylistStatus.SAVED, manager.status.apply(app));

        // Clearing the current playlist makes sure the load is what fills it again.
        manager.setCurrent.accept(null);
        received.clear();
        Host.start(load(FILE, DAY));
        assertOnly("PLAYLIST_LOADED", null);
        assertEquals(manager.tracks, uris(manager.current.get()));
        // The folder survives the round trip through the saved file.
        assertEquals(starter.folder, manager.current.get().folder);
    }

    @Test
    public void loadRefusesAStaleFile() throws InterruptedException {
        starter();
        Host.start(expand());
        received.clear();
        // Waits 5 ms so that the file is older than the 1 ms maximum age used below, which makes
        // the load report STALE.
        Thread.sleep(5);
        Host.start(load(FILE, 1));
        assertOnly("PLAYLIST_NOT_LOADED", "STALE");
    }

    @Test
    public void loadReportsAMissingFileAndAMissingName() {
        Host.start(load("absent.json", DAY));
        assertOnly("PLAYLIST_NOT_LOADED", "NOT_FOUND");
        // A missing name is an error, not a NOT_FOUND.
        Host.start(load(null, DAY));
        assertOnly("ERROR", "ERROR_LOADING");
    }

    @Test
    public void cancelEndsARunningExpansion() throws Exception {
        starter();
        IntentService service = Host.service(manager.service);
        CountDownLatch inside = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // Installed before the job starts, so the worker's first read of the files array blocks.
        holdExpansion(service, inside, release);

        // Handed directly rather than through Host.start, which would wait for the worker and so
        // never return while the read is held.
        service.onStartCommand(expand(), 0, 1);
        // Once the latch opens, the worker is inside the expansion and the stored status must be
        // EXPANDING.
        assertTrue(inside.await(10, TimeUnit.SECONDS));
        assertTrue(manager.expanding.test(app));
        // CANCEL arrives while the worker is still held; only then is it released.
        service.onStartCommand(action("CANCEL"), 0, 2);
        release.countDown();
        Host.waitForWorker(service);
        // Idling delivers the broadcasts sent by the worker, so assertOnly sees all of them.
        Host.idle();

        assertOnly("ERROR", "CANCELLED_EXPANDING");
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, manager.status.apply(app));
        // A cancelled expansion saves nothing.
        assertTrue(!new File(app.getFilesDir(), FILE).exists());
    }

    @Test
    public void cancelBeforeAnExpansionIsReportedOnce() {
        starter();
        // A CANCEL with nothing running, followed by an expansion, must produce a single cancelled
        // report and leave the status CANCELLED_EXPANDING.
        Host.start(action("CANCEL"));
        Host.start(expand());

        assertOnly("ERROR", "CANCELLED_EXPANDING");
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, manager.status.apply(app));
    }

    /** Makes the service's read of the files array wait, once the expander exists, for release. */
    private void holdExpansion(IntentService service, CountDownLatch inside, CountDownLatch release)
            throws ReflectiveOperationException {
        // Replacing the base context of the service, a ContextWrapper, makes its getResources
        // return the held resources, without changing the real context.
        Field base = ContextWrapper.class.getDeclaredField("mBase");
        base.setAccessible(true);
        Context real = (Context) base.get(service);
        Resources resources = real.getResources();
        int files = array("files");
        Resources held = new Resources(resources.getAssets(), resources.getDisplayMetrics(),
                resources.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                // Only the files array blocks; every other id reads straight through.
                if (id == files) {
                    inside.countDown();
                    try {
                        // The 10 s limit keeps a broken test from hanging forever.
                        release.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        throw new IllegalStateException(e);
                    }
                }
                return resources.getStringArray(id);
            }
        };
        base.set(service, new ContextWrapper(real) {
            @Override
            public Resources getResources() {
                return held;
            }
        });
    }

    @Test
    public void statusMethodsReportTheStoredStatus() {
        for (PlaylistStatus status : PlaylistStatus.values()) {
            // Writes the status under key "STATUS" in preferences named after the manager; commit
            // writes synchronously, so the read just after it sees the value.
            app.getSharedPreferences(PACKAGE + manager.name + ".PlaylistManager", Context.MODE_PRIVATE)
                    .edit().putString("STATUS", status.name()).commit();
            assertEquals(status, manager.status.apply(app));
            // EXPANDING counts as loading and as saving too, so each predicate is checked for
            // every stored status.
            assertEquals(status == PlaylistStatus.EXPANDING, manager.expanding.test(app));
            assertEquals(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING,
                    manager.loading.test(app));
            assertEquals(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING,
                    manager.saving.test(app));
        }
    }
}
