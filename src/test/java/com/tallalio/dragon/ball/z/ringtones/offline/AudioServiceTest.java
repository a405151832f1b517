/*
 * Tests playback by AudioService and SoundboardService on Robolectric's MediaPlayer shadow, where
 * every sound lasts Host.DURATION ms. Each test binds the service as an activity would, takes the
 * service object out of the returned binder and gives it a playlist of asset tracks. It then sends
 * actions with Host.start and moves playback on by advancing the main looper's clock with elapse.
 * A receiver registered in setUp records state, position, text, track and error broadcasts in
 * arrival order, and states() and last() read that list.
 */
package com.tallalio.dragon.ball.z.ringtones.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String SOUNDBOARD = "com.tallalio.dragon.ball.z.ringtones.offline.soundboard.action.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main looper as broadcasts are delivered; a test may clear it so that it shows
     * only later events.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
        filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        filter.addAction(AudioService.BROADCAST_TRACK_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Binds the service as the activities do and hands it a three-track playlist through the binder. */
    private <T extends AudioService> T bindWithPlaylist(Class<T> serviceClass, String... uris) {
        // Must run before bindService: it tells the shadow application which binder to return for
        // this component.
        Host.bind(serviceClass);
        final List<IBinder> bound = new ArrayList<IBinder>();
        // The intent names serviceClass explicitly so the shadow application connects it to the
        // binder registered by Host.bind.
        app.bindService(new Intent(AudioService.ACTION_START, null, app, serviceClass), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound.add(binder);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {}
        }, Context.BIND_AUTO_CREATE);
        // onServiceConnected is posted to the main looper, so without this idle bound stays empty
        // and get(0) fails.
        Host.idle();
        // The binder is a ServiceBinder whose serviceReference points back at the service; the
        // cast is unchecked but holds because the service was bound by its own class.
        @SuppressWarnings("unchecked")
        T bound0 = (T) ((ServiceBinder) bound.get(0)).serviceReference.get();
        // With no uris given, the playlist has the three default tones at indexes 0, 1 and 2.
        playlist = playlistOf(uris.length > 0 ? uris : new String[] {"low_tone.ogg", "middle_tone.ogg", "high_tone.ogg"});
        bound0.setPlaylist(playlist);
        // Stored so that send() and play() route intents to this service's class, whose single
        // instance Host keeps.
        service = bound0;
        return bound0;
    }

    /** Asset tracks of section Audio317423, one per uri. */
    private static Playlist playlistOf(String... uris) {
        List<AudioItem> items = new ArrayList<AudioItem>();
        for (String uri : uris) {
            // Each track is an asset titled "Track " plus its uri, with an empty description.
            items.add(new AudioItem(uri, "Track " + uri, "", AudioItem.TrackType.ASSET));
        }
        Playlist playlist = new Playlist(items);
        // The folder under which the asset tracks are looked up; an unknown name such as
        // missing.ogg is not found there.
        playlist.folder = "Audio317423/playlist_798648_671848_317423";
        return playlist;
    }

    private void send(String action) {
        Host.start(new Intent(action, null, app, service.getClass()));
    }

    /**
     * EXTRA_PLAYER_TYPE 0 is sent with every play request here; the index picks the playlist
     * entry.
     */
    private void play(String action, int index) {
        Host.start(new Intent(action, null, app, service.getClass())
                .putExtra(AudioService.EXTRA_TRACK_INDEX, index)
                .putExtra(AudioService.EXTRA_PLAYER_TYPE, 0));
    }

    private void elapse(int ms) {
        // Advancing the paused main looper's clock runs the delayed messages of the MediaPlayer
        // shadow, so playback position moves and completion fires once DURATION has passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private List<String> states() {
        List<String> states = new ArrayList<String>();
        for (Intent intent : broadcasts) {
            if (AudioService.BROADCAST_STATE_CHANGED.equals(intent.getAction())) {
                states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
            }
        }
        return states;
    }

    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        bindWithPlaylist(AudioService.class);
        // OFF: a middle track goes on to the next, the last one stops.
        play(AudioService.ACTION_PLAY, 1);
        // One millisecond past the track's length ends track 1, so with repeat OFF playback moves
        // on to index 2.
        elapse(Host.DURATION + 1);
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        elapse(Host.DURATION + 1);
        // Track 2 is the last one, so its end stops the service.
        assertTrue(service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(AudioService.ACTION_PLAY, 2);
        // ALL_TRACKS wraps from the last index back to 0 and keeps playing.
        elapse(Host.DURATION + 1);
        assertEquals(0, playlist.getCurrentIndex());
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(AudioService.ACTION_PLAY, 2);
        // Cleared so that states() shows only the restart of the same track: Preparing, then
        // Playing.
        broadcasts.clear();
        elapse(Host.DURATION + 1);
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(List.of("Preparing", "Playing"), states());
    }

    @Test
    public void aPauseWhilePreparingLeavesTheSoundPaused() {
        bindWithPlaylist(AudioService.class);
        // Called directly rather than through Host.start, so the main looper is not idled and
        // preparation is still pending when the state is checked.
        service.onStartCommand(new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 0), 0, 1);
        assertEquals(AudioService.PlaybackState.Preparing, service.getState());
        send(AudioService.ACTION_PAUSE);

        // The pause taken while preparing leaves the service paused and prepared, and after 500 ms
        // the position is still 0, so the sound never started.
        assertTrue(service.isPaused());
        assertTrue(service.isPrepared());
        elapse(500);
        assertEquals(0, service.getCurrentPosition());

        // A play after the pause, still while preparing, plays once prepared.
        for (String action : new String[] {AudioService.ACTION_PLAY, AudioService.ACTION_PAUSE,
                AudioService.ACTION_PLAY}) {
            service.onStartCommand(new Intent(action, null, app, AudioService.class)
                    .putExtra(AudioService.EXTRA_TRACK_INDEX, 1), 0, 1);
        }
        // Idling completes the preparation; the last PLAY of the loop wins, so the sound plays.
        Host.idle();
        assertTrue(service.isPlaying());
    }

    @Test
    public void aMissingSoundSendsError() {
        // missing.ogg is not among the assets, so playing index 1 must end in an error broadcast
        // and a stopped service that never reached Playing.
        bindWithPlaylist(AudioService.class, "low_tone.ogg", "missing.ogg", "high_tone.ogg");
        play(AudioService.ACTION_PLAY, 1);

        assertNotNull(last(AudioService.BROADCAST_ERROR).getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
        assertTrue(service.isStopped());
        assertFalse(states().contains("Playing"));
    }

    @Test
    public void soundboardPlayWhilePlayingStartsAgainFromZero() {
        bindWithPlaylist(SoundboardService.class);
        play(SOUNDBOARD + "PLAY", 0);
        elapse(700);
        // After 700 ms of simulated time the position is exactly 700.
        assertEquals(700, service.getCurrentPosition());

        play(SOUNDBOARD + "PLAY", 0);
        // Playing the same track again restarts it from 0 rather than continuing.
        assertEquals(0, service.getCurrentPosition());
        assertTrue(service.isPlaying());
    }

    @Test
    public void soundboardUrlPlaysTheAddress() {
        bindWithPlaylist(SoundboardService.class);
        // The address travels as the intent's data, not as a playlist index, and becomes the title
        // of a streamed sound.
        Host.start(new Intent(SOUNDBOARD + "URL", Uri.parse("https://example.com/sound.ogg"), app,
                SoundboardService.class));

        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
        assertEquals("https://example.com/sound.ogg", service.getTrackTitle());
    }

    @Test
    public void soundboardConditionalPauseAndResume() {
        bindWithPlaylist(SoundboardService.class);
        send(SOUNDBOARD + "PAUSE_IF_PLAYING");
        send(SOUNDBOARD + "PLAY_IF_PAUSED");
        // With nothing played yet, neither conditional action changes the stopped state.
        assertTrue(service.isStopped());

        play(SOUNDBOARD + "PLAY", 0);
        send(SOUNDBOARD + "PLAY_IF_PAUSED");
        assertTrue(service.isPlaying());
        send(SOUNDBOARD + "PAUSE_IF_PLAYING");
        assertTrue(service.isPaused());
        // A second PAUSE_IF_PLAYING while already paused leaves the service paused.
        send(SOUNDBOARD + "PAUSE_IF_PLAYING");
        assertTrue(service.isPaused());
        send(SOUNDBOARD + "PLAY_IF_PAUSED");
        assertTrue(service.isPlaying());
    }
}
