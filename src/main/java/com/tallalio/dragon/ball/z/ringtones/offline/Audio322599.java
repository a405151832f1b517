/*
 * Shows a list of audio tracks, drives a bound playback service from that list, and mirrors the
 * service's state in a seek bar, time labels, play and pause buttons, and a time label that blinks
 * while paused. The playlist is either built straight from resource arrays or, when those arrays
 * need expanding, loaded, expanded and saved by Audio322599_PlaylistManager, whose results arrive
 * as broadcasts handled by PlaylistManagerReceiver. onStart binds the service and registers three
 * receivers, playerConnection then reconciles this screen's playlist with the service's, and
 * onStop saves, cancels the cache sync, unbinds and unregisters. Context menu actions set a track
 * as ringtone, notification or alarm sound through a chain of write-settings and storage
 * permission steps, or share a track, fetch track info or manage cached copies. Shuffle and repeat
 * modes live in a named preference store and are applied both to this screen's playlist and to the
 * service's.
 */
package com.tallalio.dragon.ball.z.ringtones.offline;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * refreshList passes this activity three times to the TrackListAdapter constructor, so list taps
 * reach onTrackSelected and row menus reach onCreateTrackMenu, while onCreate registers it as the
 * click listener of the play, pause, prev, next, shuffle and repeat buttons handled in onClick.
 */
public class Audio322599 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackSelectListener, TrackListAdapter.TrackMenuListener
{
    private static boolean sActive = true;
    /**
     * Static, so every instance of this activity shares one helper; isParentReachable is its only
     * user here.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    /**
     * This screen's track list, null until onCreate builds it or a PlaylistManagerReceiver handler
     * installs the manager's copy. On bind it may be replaced by the service's matching playlist,
     * so both then share one object and one current index. Every reader checks it for null first.
     */
    private Playlist playlist;

    /**
     * Together with pendingTrackIndex, holds a sound-setting request across dialogs and the
     * settings screen; -1 in both means nothing is pending. Each path that ends the flow, whether
     * granted, denied, cancelled or done, puts both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * serviceStarting is set as soon as bindService is called and is not cleared when the
     * connection arrives, so onStop unbinds when either flag is set, and onStart binds only when
     * both are false, which prevents a second bind while the first is still connecting.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * These four flags start true and gate both the items onCreateTrackMenu adds and the actions
     * onContextItemSelected carries out for groups 1 to 4.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;

    /**
     * Read by onCreateOptionsMenu: true keeps the share item pinned in the toolbar, false removes
     * it from the menu.
     */
    private boolean shareMenuVisible = true;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved
     * under StatusText, and the Stopped and NOW_PLAYING_TEXT_CHANGED handlers compare it with the
     * no_track string to decide whether to blank the title.
     */
    private String statusText;

    /**
     * Null until playerConnection receives the service and again after onDestroy;
     * onServiceDisconnected leaves it as is, so every use checks for null rather than relying on
     * serviceBound.
     */
    private AudioService audioService;
    /**
     * Assigned only by cacheConnection. The context menu cache actions fall back to sending
     * intents to AudioCacheService while it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * The three receivers are non-null exactly while registered: onStart creates and registers
     * each one, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Looked up again by each refreshPlaybackUi call and set to null in onStop, so every user
     * tolerates null.
     */
    private SeekBar seekBar;

    /**
     * Once-a-second progress loop. refreshPlaybackUi starts it only when the service is playing
     * this screen's playlist. Each run copies the service position into the bar and time label,
     * then posts itself again only while the service still reports playing, so the loop ends by
     * itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();

                    // A position of -1 means the service has none, so the label shows 0:00 rather
                    // than a formatted -1.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // Posting on the seek bar keeps the next tick on the UI thread. The 1000
                        // ms delay is the refresh interval of the label.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Connection for the playback service, bound by onStart and by playTrack. On connect it fills
     * in the UI and reconciles the two playlists; on disconnect it only clears serviceBound.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The service instance is taken from the binder's serviceReference and cast, so the
            // binder must be a ServiceBinder that holds an AudioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            refreshPlaybackUi();

            // A service that is already paused starts the blinking time here, because no Paused
            // broadcast arrives for a state that existed before the bind.
            if (audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                {
                    blinker.start();
                }
            }

            // Reconciliation has three outcomes. If the service holds a non-empty playlist that
            // matches, this screen adopts the service's object and hands it to the adapter, so
            // both show the same current track. If the service has no playlist or an empty one, it
            // gets this screen's playlist. If it holds a different non-empty playlist, nothing
            // changes and it keeps playing its own.
            if (playlist != null && audioService != null)
            {
                Playlist service_playlist = audioService.getPlaylist();

                if (service_playlist != null && service_playlist.size() != 0)
                {
                    if (playlist.matches(service_playlist))
                    {
                        playlist = service_playlist;
                        // Each outcome that touches the service resets startPosition to 0 and
                        // turns autoplay off, so binding alone never starts playback.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.setPlaylist(service_playlist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // A refresh that was waiting for the service plays the first track now and clears
                // the flag, so it happens at most once.
                if (pendingRefresh)
                {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            // The indicators are redrawn from the stored modes once the service exists, as in the
            // PLAYLIST_LOADED handler.
            updateShuffleIndicator(getShuffleModePref());
            updateRepeatIndicator(getRepeatModePref());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared; audioService keeps its old reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service. On connect it keeps the instance, marks cacheBound and
     * queues the cache data file by name. On disconnect it clears cacheBound and cacheStore but
     * leaves audioCacheService in place.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            audioCacheService.queueFile("Audio322599_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheStore = null;
        }
    };

    /**
     * Registered between onStart and onStop for the two result actions of SetRingtoneService,
     * which setAsSound starts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Neither result of setting a sound needs handling here.
            if ("com.tallalio.dragon.ball.z.ringtones.offline.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.tallalio.dragon.ball.z.ringtones.offline.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Turns the service's broadcasts into UI updates while this screen is started. Each branch
     * writes views only, apart from statusText through setTrackTitle.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts are dropped whenever the service is bound to another playlist, or to
            // none, so playback driven from elsewhere never moves this screen's bar, buttons or
            // title.
            if (!isPlayingPlaylist())
            {
                return;
            }

            if ("com.tallalio.dragon.ball.z.ringtones.offline.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.tallalio.dragon.ball.z.ringtones.offline.extra.STATE");
                intent.getIntExtra("com.tallalio.dragon.ball.z.ringtones.offline.extra.PLAYER_TYPE", 0);
                // The state arrives as an enum constant name and is turned back into the constant
                // with valueOf.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state)
                {
                    // Preparing shows the track title, switches to the pause button and resets the
                    // bar and time to zero before any position is known.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getTrackTitle());
                        }

                        updatePlayControls(true);

                        if (blinker != null && currentTimeView != null)
                        {
                            // Stopping the blinker can leave the time label INVISIBLE in
                            // mid-blink, so each branch that stops it also makes the label visible
                            // again.
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        break;

                    case Playing:
                        // refreshPlaybackUi sets the bar's maximum to the new duration and starts
                        // the progress loop, which a Preparing broadcast could not do because no
                        // duration existed yet.
                        refreshPlaybackUi();
                        updatePlayControls(true);

                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        // Paused brings the play button back and starts the blinking time label.
                        updatePlayControls(false);

                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;

                    case Stopped:
                        if (seekBar == null)
                        {
                            // seekBar may be null after onStop or before the first refresh, so it
                            // is looked up again before being reset.
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayControls(false);

                        if (blinker != null && currentTimeView != null)
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // The title is blanked only when it shows something other than the
                        // no_track text. With statusText "Song A" the stop clears it to "", while
                        // a screen already showing no_track keeps that text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the whole list so that each row can reflect the new
                // playing state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.tallalio.dragon.ball.z.ringtones.offline.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The service sends the new position directly, so the bar and label follow a
                    // seek without waiting for the next progress tick.
                    int position = intent.getIntExtra("com.tallalio.dragon.ball.z.ringtones.offline.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.tallalio.dragon.ball.z.ringtones.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.tallalio.dragon.ball.z.ringtones.offline.extra.NOW_PLAYING_TEXT");

                // A missing or empty text shows no_track. With the service stopped and the title
                // showing something other than no_track, any new text is replaced by "". For
                // example, statusText "Song A", state Stopped and incoming "Song B" give a blank
                // title.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }

                setTrackTitle(text);
            }
            else if ("com.tallalio.dragon.ball.z.ringtones.offline.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.tallalio.dragon.ball.z.ringtones.offline.broadcast.ERROR".equals(action))
            {
                // A service error message takes the title's place and becomes statusText; a null
                // message leaves the title unchanged.
                String message = intent.getStringExtra("com.tallalio.dragon.ball.z.ringtones.offline.extra.ERROR_MESSAGE");

                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Handles the playlist manager's replies: LOADED and EXPANDED install the manager's current
     * playlist, NOT_LOADED falls back to expansion, and ERROR hides the spinner when an expansion
     * failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.tallalio.dragon.ball.z.ringtones.offline.Audio322599.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Evaluated before the playlist field is replaced, so it compares the service with
                // this screen's old playlist. A service without a playlist counts as matching, and
                // a missing service counts as not matching.
                boolean service_playlist_matches = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

                // The stored shuffle and repeat preferences are forced onto the loaded playlist,
                // so the modes saved in the file never override the user's current choice.
                Playlist.RepeatMode repeat_mode = getRepeatModePref();
                Playlist.ShuffleMode shuffle_mode = getShuffleModePref();
                Playlist newPlaylist = Audio322599_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeat_mode;
                    playlist.shuffleMode = shuffle_mode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleModePref());
                    updateRepeatIndicator(getRepeatModePref());
                    // The loaded playlist is written back at once, now carrying the preference
                    // modes and the index syncServicePlaylist chose.
                    savePlaylist();

                    // When the service was on this screen's old playlist, or had none, the new one
                    // is pushed again with startPosition reset, whatever syncServicePlaylist decided.
                    if (service_playlist_matches)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // After the install the seek bar and buttons are redrawn against the new
                    // playlist, since isPlayingPlaylist may now give a different answer.
                    refreshPlaybackUi();

                    // A paused service on this playlist gets its blinker started after the
                    // refresh, as in onServiceConnected.
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.tallalio.dragon.ball.z.ringtones.offline.Audio322599.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A playlist that could not be loaded is rebuilt from the resource arrays, and the
                // spinner stays up until EXPANDED or an expansion error arrives.
                expandPlaylist();
            }
            else if ("com.tallalio.dragon.ball.z.ringtones.offline.Audio322599.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same install steps as PLAYLIST_LOADED but without an explicit save, since
                // expandPlaylist already asked the manager to save after expanding. The spinner is
                // hidden even when no playlist came back.
                boolean service_playlist_matches = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeat_mode = getRepeatModePref();
                Playlist.ShuffleMode shuffle_mode = getShuffleModePref();
                Playlist newPlaylist = Audio322599_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeat_mode;
                    playlist.shuffleMode = shuffle_mode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleModePref());
                    updateRepeatIndicator(getRepeatModePref());

                    if (service_playlist_matches)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshProgress();
            }
            else if ("com.tallalio.dragon.ball.z.ringtones.offline.Audio322599.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.tallalio.dragon.ball.z.ringtones.offline.Audio322599.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.tallalio.dragon.ball.z.ringtones.offline.PlaylistManager.extra.STATUS");

                if (status != null)
                {
                    // The status arrives as an enum constant name. Only ERROR_EXPANDING needs a
                    // reaction, because expandPlaylist is the only request here that shows the
                    // spinner.
                    PlaylistStatus playlist_status = PlaylistStatus.valueOf(status);

                    switch (playlist_status)
                    {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Last swatch colour from onToolbarSwatchReady, painted as the background of the music
     * controls.
     */
    private int toolbarColor;

    /**
     * Asks the playlist manager service to load the JSON playlist file with a maximum age in
     * milliseconds. onCreate passes 0 while track info is pending or shown and 86400000, which is
     * 24 hours, otherwise; onRestart passes 86400000. The outcome comes back as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.tallalio.dragon.ball.z.ringtones.offline.Audio322599.PlaylistManager.action.LOAD", null, this, Audio322599_PlaylistManager.class);

        intent.putExtra("com.tallalio.dragon.ball.z.ringtones.offline.PlaylistManager.extra.FILENAME", "Audio322599_playlist.json");
        intent.putExtra("com.tallalio.dragon.ball.z.ringtones.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Builds a new playlist from the resource arrays with the stored modes and this class's name,
     * publishes it as the manager's current playlist, and starts the EXPAND action with the four
     * array ids, the file name and a save-after-expanding flag. Callers are the NOT_LOADED
     * handler, the refresh menu item and onRestart.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.tallalio.dragon.ball.z.ringtones.offline.Audio322599.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio322599_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        builder.path = "Audio322599/playlist_798648_671848_322599";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleModePref();
        builder.repeatMode = getRepeatModePref();
        builder.activityClassName = getClass().getName();

        Playlist newPlaylist = builder.build();

        // Published before the service is started, so the manager already holds the fresh playlist
        // when it handles the EXPAND action.
        Audio322599_PlaylistManager.setCurrentPlaylist(newPlaylist);

        intent.putExtra("com.tallalio.dragon.ball.z.ringtones.offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio322599_track_files);
        intent.putExtra("com.tallalio.dragon.ball.z.ringtones.offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio322599_track_titles);
        intent.putExtra("com.tallalio.dragon.ball.z.ringtones.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio322599_track_descriptions);
        intent.putExtra("com.tallalio.dragon.ball.z.ringtones.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio322599_track_types);
        intent.putExtra("com.tallalio.dragon.ball.z.ringtones.offline.PlaylistManager.extra.FILENAME", "Audio322599_playlist.json");
        intent.putExtra("com.tallalio.dragon.ball.z.ringtones.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner starts at once, or is deferred until the menu exists, and stays up until
        // EXPANDED or ERROR_EXPANDING hides it.
        showRefreshProgress();
    }

    /**
     * Publishes this screen's playlist as the manager's current one, then starts the SAVE action
     * for the same JSON file that loadPlaylist reads. The publish must come first because the
     * intent carries only the file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.tallalio.dragon.ball.z.ringtones.offline.Audio322599.PlaylistManager.action.SAVE", null, this, Audio322599_PlaylistManager.class);

        intent.putExtra("com.tallalio.dragon.ball.z.ringtones.offline.PlaylistManager.extra.FILENAME", "Audio322599_playlist.json");

        Audio322599_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Views looked up lazily and cached. trackTitleView is set back to null by playTrack and
     * onStop, which makes the next setTrackTitle look it up again and lets refreshPlaybackUi fill
     * the title from the service.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Looks the view up only while it is unknown, and does nothing when the layout has no such
     * view.
     */
    private void setTotalTimeText(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTimeText(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    /**
     * Starts the track at position. It moves this playlist's index, gets the row's item from the
     * adapter, and, when both the item and the service exist, hands the playlist to the service
     * and sends its play action with the index in TRACK_INDEX. Without a service or an item, only
     * the index moves.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            // The position travels in the TRACK_INDEX extra, while startPosition stays 0.
            intent.putExtra("com.tallalio.dragon.ball.z.ringtones.offline.extra.TRACK_INDEX", position);
            startService(intent);

            // Forgetting the title view makes the next refreshPlaybackUi fill the title from the
            // service's new track.
            trackTitleView = null;

            // While unbound, the same play intent is used to bind, so the connection callback
            // refreshes the UI; once bound, the UI is refreshed here instead.
            if (!serviceBound)
            {
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Records the text in statusText before touching the view, so a title set while the layout
     * lacks the view still survives onSaveInstanceState.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Always returns "audio_event": the lowercased activity type followed by "_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Aliases for the RingtoneManager sound types. They serve both as switch labels and as the
     * RINGTONE_TYPE value sent to SetRingtoneService.
     */
    private static final int RINGTONE = RingtoneManager.TYPE_RINGTONE;
    private static final int NOTIFICATION = RingtoneManager.TYPE_NOTIFICATION;
    private static final int ALARM = RingtoneManager.TYPE_ALARM;

    /**
     * Maps one of the three types to its display name for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        String s;

        switch (type)
        {
            case RINGTONE:
                s = getString(R.string.ringtone);
                break;

            case NOTIFICATION:
                s = getString(R.string.notification_sound);
                break;

            case ALARM:
                s = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return s;
    }

    /**
     * Permission request codes, each tied to one sound type. requestStoragePermission and
     * onRequestPermissionsResult map them back to RINGTONE, NOTIFICATION or ALARM, and the
     * write-settings step carries them through unchanged.
     */
    private static final int REQUEST_SD_PERMISSION_FOR_RINGTONE = 1;
    private static final int REQUEST_SD_PERMISSION_FOR_EVENT_SOUND = 2;
    private static final int REQUEST_SD_PERMISSION_FOR_ALARM_SOUND = 3;

    /**
     * Stores the request in the pending fields, then acts immediately when write-storage
     * permission is already granted. Otherwise it either shows the rationale dialog, whose OK
     * button asks the system, or asks the system directly, and the answer reaches
     * onRequestPermissionsResult. A granted call with an unknown code sets nothing but still
     * clears the pending fields.
     */
    private void requestStoragePermission(int request_code, int track_position)
    {
        pendingRequestCode = request_code;
        pendingTrackIndex = track_position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener confirm_listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case Dialog.BUTTON_POSITIVE:
                                // The code is read from pendingRequestCode at click time; between
                                // the dialog and the click only these fields carry the request.
                                ActivityCompat.requestPermissions(Audio322599.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            // showConfirmDialog hands this same listener to both buttons, so
                            // Cancel arrives here as BUTTON_NEGATIVE.
                            case Dialog.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                // Dismissing with back or a touch outside ends the request the same way Cancel
                // does.
                DialogInterface.OnCancelListener cancel_listener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(message, confirm_listener, cancel_listener);
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request_code);
            }
        }
        else
        {
            switch (request_code)
            {
                case REQUEST_SD_PERMISSION_FOR_RINGTONE:
                    setAsSound(track_position, RINGTONE);
                    break;

                case REQUEST_SD_PERMISSION_FOR_EVENT_SOUND:
                    setAsSound(track_position, NOTIFICATION);
                    break;

                case REQUEST_SD_PERMISSION_FOR_ALARM_SOUND:
                    setAsSound(track_position, ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Requires mounted external storage, a playlist and a valid index. Live streams are refused
     * for every type, and ringtones are refused on devices without telephony, each with a toast
     * naming the sound type. Otherwise the item, the playlist folder and the type go to
     * SetRingtoneService, whose result broadcasts SetRingtoneReceiver receives.
     */
    private void setAsSound(int track_position, int type)
    {
        String state = Environment.getExternalStorageState();
        boolean has_external_storage = Environment.MEDIA_MOUNTED.equals(state);

        if (has_external_storage)
        {
            if (playlist != null)
            {
                // An index outside the playlist gives a null item, which falls through to the
                // could-not-get-item toast.
                AudioItem item = playlist.isValidIndex(track_position) ? playlist.getItem(track_position) : null;

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    else if (!hasTelephony() && type == RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra("com.tallalio.dragon.ball.z.ringtones.offline.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.tallalio.dragon.ball.z.ringtones.offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.tallalio.dragon.ball.z.ringtones.offline.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only onStop touches it, cancelling it with interruption allowed and dropping the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheStore cacheStore;

    /**
     * The track info dialog's view and text. These fields survive recreation through
     * onSaveInstanceState and onCreate, and onPrepareDialog reads them to fill each section.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched, saved as GettingTrackInfo. onPrepareDialog starts the
     * fetch for it, and the callbacks or a cancel set it back to null.
     */
    AudioItem pendingItem;
    /**
     * Fetch now running, if any; it is cancelled by the progress dialog's cancel and by onDestroy.
     */
    TrackInfoTask currentTask;
    /**
     * Restored from the LastBad7Html key and compared by isBadHtmlChanged before a live-stream
     * fetch. Declared volatile, so a write on one thread is seen by reads on others.
     */
    volatile String lastBadHtml;

    private boolean cacheBound;

    /**
     * True when the track arrays need expansion by the playlist manager. It decides between
     * loading and direct building in onCreate, re-expanding or reloading in onRestart, and saving
     * in onStop, and is saved under PlaylistIsExpandable.
     */
    private boolean playlistExpandable;
    /**
     * When set, refreshList or the service connection plays the first track once both a playlist
     * and a service exist, then clears the flag.
     */
    private boolean pendingRefresh;
    private boolean retainingConfig;

    /**
     * The refresh menu item, whose expanded action view serves as the progress spinner. It is null
     * before the menu exists and when the refresh item is removed.
     */
    private MenuItem refreshMenuItem;

    private boolean startProgressWhenReady;

    /**
     * Keeps the refresh item in the options menu. onCreate sets it from playlistExpandable, and it
     * is saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Only a manager reporting PHONE_TYPE_NONE counts as no telephony; a null manager is treated
     * as a phone. A tablet without a modem reports NONE, so ringtone setting is hidden and refused
     * there.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * One Toast is reused, so quick toggles of shuffle or repeat replace the shown text instead of
     * queueing toasts. A null or empty text shows nothing.
     */
    private void showToast(String s)
    {
        if (s != null && s.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(s);
                toast.show();
            }
        }
    }

    private Toast toast = null;

    /**
     * The same click listener serves OK and Cancel, so it must tell them apart by the button
     * constant. Back or a touch outside goes to cancel_listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener confirm_listener, DialogInterface.OnCancelListener cancel_listener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, confirm_listener).setNegativeButton(android.R.string.cancel, confirm_listener).setOnCancelListener(cancel_listener).create().show();
    }

    /**
     * Before API 23 there is no runtime write-settings permission, so the answer is always true;
     * from API 23 on the system is asked.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Code for the system write-settings screen; onActivityResult matches it to resume the storage
     * step.
     */
    private static final int REQUEST_ANDROID_6_WRITE_SETTINGS_FOR_RINGTONE = 50;

    /**
     * Stores the storage request code and track, then asks for confirmation. OK opens the system
     * write-settings screen for this app, and on return onActivityResult re-checks the permission
     * and passes the stored values to requestStoragePermission. The chain therefore runs write
     * settings, then storage permission, then setAsSound.
     */
    private void requestWriteSettingsPermission(int request_code, int track_position)
    {
        pendingRequestCode = request_code;
        pendingTrackIndex = track_position;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener confirm_listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        // The data URI names this app's package, so the settings screen opens on
                        // this app's entry.
                        intent.setData(Uri.parse("package:com.tallalio.dragon.ball.z.ringtones.offline"));
                        startActivityForResult(intent, REQUEST_ANDROID_6_WRITE_SETTINGS_FOR_RINGTONE);
                        break;

                    case Dialog.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancel_listener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(message, confirm_listener, cancel_listener);
    }

    /**
     * Shows exactly one of play and pause. play_running counts only while the service is on this
     * screen's playlist, so with another screen's playlist playing, isPlaying is false and the
     * play button stays visible.
     */
    private void updatePlayControls(boolean play_running)
    {
        boolean isPlaying = (play_running && isPlayingPlaylist());

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Negative positions are ignored; any other position goes to playTrack.
     */
    @Override
    public void onTrackSelected(int position)
    {
        if (position < 0)
        {
            return;
        }
        else
        {
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds a row's context menu. The item id carries the track position and the group id carries
     * the action: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share.
     * onContextItemSelected decodes the same numbers. An invalid position adds nothing, and a null
     * item gets a generic header and no info entry.
     */
    @Override
    @SuppressWarnings("deprecation")
    public void onCreateTrackMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);

            if (item != null)
            {
                final int groupId = 6;

                menu.setHeaderTitle(item.title);
                menu.add(groupId, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed)
            {
                // The ringtone entry is left out on devices without telephony, matching
                // setAsSound's refusal.
                if (hasTelephony())
                {
                    final int groupId = 1;

                    menu.add(groupId, position, 0, R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationAllowed)
            {
                final int groupId = 2;

                menu.add(groupId, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed)
            {
                final int groupId = 3;

                menu.add(groupId, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed)
            {
                final int groupId = 4;

                menu.add(groupId, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes the item id as the track position and the group id as the action. An id of -1 or an
     * unknown group goes to the superclass. A known group whose action is switched off still
     * breaks out of the switch and returns true, so the superclass never sees it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();

        if (position != -1)
        {
            AudioItem audioItem;

            switch (item.getGroupId())
            {
                case 6:
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            audioItem.type.isLiveStream();

                            // The item is stored and the progress dialog shown; onPrepareDialog
                            // then starts the fetch for pendingItem, so the order of these two
                            // steps matters.
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                    return true;

                case 1:
                    if (ringtoneAllowed)
                    {
                        // When settings are already writable, the flow goes straight to storage
                        // permission; otherwise the write-settings step runs first and carries the
                        // same storage request code.
                        if (canWriteSettings())
                        {
                            requestStoragePermission(REQUEST_SD_PERMISSION_FOR_RINGTONE, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_SD_PERMISSION_FOR_RINGTONE, position);
                        }

                        return true;
                    }
                    break;

                case 2:
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(REQUEST_SD_PERMISSION_FOR_EVENT_SOUND, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_SD_PERMISSION_FOR_EVENT_SOUND, position);
                        }

                        return true;
                    }
                    break;

                case 3:
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(REQUEST_SD_PERMISSION_FOR_ALARM_SOUND, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_SD_PERMISSION_FOR_ALARM_SOUND, position);
                        }

                        return true;
                    }
                    break;

                case 4:
                    if (shareAllowed)
                    {
                        Intent sendIntent = null;

                        if (playlist != null)
                        {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null)
                            {
                                // The share text is the track label built by buildTrackLabel, sent
                                // as plain text through an ACTION_SEND chooser.
                                String label = buildTrackLabel(audioItem);

                                if (label.length() == 0)
                                {
                                    // An empty label falls back to listening_to with the title
                                    // ColorResolver gives for fallbackTitleRes.
                                    label = getString(R.string.listening_to, ColorResolver.getTitle(this, fallbackTitleRes));
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, label);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null)
                        {
                            startActivity(sendIntent);
                        }

                        return true;
                    }
                    break;

                case 11:
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            // Only cacheable items that are not live streams are downloaded; any
                            // other item is silently skipped.
                            boolean downloadable = audioItem.isCacheable() && (!audioItem.type.isLiveStream());

                            if (downloadable)
                            {
                                // The bound cache service is called directly; without it the same
                                // request goes out as a DOWNLOAD intent with AUTOPLAY true.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(audioItem.uri, false, true);
                                }
                                else
                                {
                                    Intent intent = new Intent("com.tallalio.dragon.ball.z.ringtones.offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                    intent.putExtra("com.tallalio.dragon.ball.z.ringtones.offline.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.tallalio.dragon.ball.z.ringtones.offline.extra.AUTOPLAY", true);
                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }

                    break;

                case 17:
                    if (audioService != null && playlist != null)
                    {
                        // Stopping applies only when the service is on this playlist and the row
                        // is its current track; any other row does nothing.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                            startService(intent);
                        }
                    }

                    break;

                case 18:
                    if (audioService != null && playlist != null)
                    {
                        boolean updateCachedItems = false;

                        // For the current track on this playlist, the service rewinds to 0 as
                        // well. In either branch, a bound cache service gets the item's size reset
                        // to 0 and the list is redrawn.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null)
                            {
                                audioCacheService.setItemSize(playlist.getTrackUri(position), 0);
                            }

                            updateCachedItems = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setItemSize(playlist.getTrackUri(position), 0);
                            updateCachedItems = true;
                        }

                        if (updateCachedItems)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;

                case 19:
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            // Deletion goes to the bound cache service directly, or as a DELETE
                            // intent when it is not bound.
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                            else
                            {
                                Intent intent = new Intent("com.tallalio.dragon.ball.z.ringtones.offline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.tallalio.dragon.ball.z.ringtones.offline.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }

                    break;

                case 12:
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            // Same as group 11 but without autoplay: the direct call passes false
                            // as its last argument and the intent sets AUTOPLAY false.
                            boolean downloadable = audioItem.isCacheable() && (!audioItem.type.isLiveStream());

                            if (downloadable)
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(audioItem.uri, false, false);
                                }
                                else
                                {
                                    Intent intent = new Intent("com.tallalio.dragon.ball.z.ringtones.offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                    intent.putExtra("com.tallalio.dragon.ball.z.ringtones.offline.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.tallalio.dragon.ball.z.ringtones.offline.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }

                    break;

                case 13:
                    if (playlist != null && audioCacheService != null)
                    {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            // Cancelling needs a bound cache service; without one nothing happens.
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }

                    break;

                case 15:
                case 14:
                    // Groups 14 and 15 both play the row, as a tap does.
                    playTrack(position);

                    getEventName();
                    getActivityTitleForAnalytics();

                    break;

                case 16:
                    if (audioService != null && playlist != null)
                    {
                        // Pausing, like stopping, applies only to the service's current track on
                        // this playlist.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                            startService(intent);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Ids passed to showDialog and handled by onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Builds the share text. A track with a title gets the non-empty artist, album and year in
     * brackets, separated by commas, and a remote item then gets its uri appended after a space. A
     * track without a title uses its uri alone. For example, title "Song", artist "A", no album
     * and year "1999" give "Song (A, 1999)", wrapped by listening_to. A null item wraps "".
     */
    private String buildTrackLabel(AudioItem item)
    {
        String s = "";

        if (item != null)
        {
            if (item.title == null || item.title.length() == 0)
            {
                if (item.uri != null && item.uri.length() > 0)
                {
                    s = item.uri;
                }
            }
            else
            {
                boolean have_artist = (item.artist != null && item.artist.length() > 0);
                boolean have_album = (item.album != null && item.album.length() > 0);
                boolean have_year = (item.year != null && item.year.length() > 0);

                s = item.title;

                if (have_artist || have_album || have_year)
                {
                    s += " (";

                    if (have_artist)
                    {
                        s += item.artist;

                        if (have_album)
                        {
                            s += ", " + item.album;
                        }

                        if (have_year)
                        {
                            s += ", " + item.year;
                        }
                    }
                    else if (have_album)
                    {
                        s += item.album;

                        if (have_year)
                        {
                            s += ", " + item.year;
                        }
                    }
                    else
                    {
                        if (have_year)
                        {
                            s += item.year;
                        }
                    }

                    s += ")";
                }

                if (item.isRemote())
                {
                    if (s.length() > 0)
                    {
                        s += " ";
                    }

                    s += item.uri;
                }
            }
        }

        return getString(R.string.listening_to, s);
    }

    /**
     * Applies the mode to this screen's playlist, shuffling it on SHUFFLE, and then to the
     * service's playlist. It redraws the indicator, stores the mode under PLAYLIST_MODE, and shows
     * the toast when one is given. commit writes synchronously, so getShuffleModePref sees the new
     * mode right away.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle_mode, String toast_msg)
    {
        Playlist currentPlaylist;

        currentPlaylist = playlist;

        if (currentPlaylist != null)
        {
            currentPlaylist.shuffleMode = shuffle_mode;

            if (shuffle_mode == Playlist.ShuffleMode.SHUFFLE)
            {
                currentPlaylist.shuffle();
            }
        }

        currentPlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (currentPlaylist != null)
        {
            currentPlaylist.shuffleMode = shuffle_mode;

            if (shuffle_mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's playlist is shuffled only when its order differs from this
                // screen's, or when this screen has none, so a playlist already in that order is
                // not reshuffled.
                boolean mismatch = (playlist != null) ? (!currentPlaylist.isSameOrder(playlist)) : true;
                if (mismatch)
                {
                    currentPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffle_mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffle_mode.name());
                editor.commit();
            }
        }

        if (toast_msg != null && toast_msg.length() > 0)
        {
            showToast(toast_msg);
        }
    }

    /**
     * SHUFFLE keeps the current image and only tints it with primaryColor; SEQUENTIAL and any
     * other mode reset the shuffle icon and tint it with secondaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffle_mode)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null)
        {
            int color;

            switch (shuffle_mode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;

                case SHUFFLE:
                    color = primaryColor;
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; the other modes use the plain repeat icon. OFF is
     * tinted secondaryColor, and both repeating modes primaryColor, which the final setColorFilter
     * applies.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeat_mode)
    {
        ImageView rep_indicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (rep_indicator != null)
        {
            int color;

            switch (repeat_mode)
            {
                case OFF:
                    rep_indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;

                case ONE_TRACK:
                    rep_indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;

                case ALL_TRACKS:
                    rep_indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    rep_indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;

                default:
                    rep_indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
            }

            rep_indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service and on this screen's playlist field, redraws the indicator,
     * stores the mode under REPEAT_MODE with a synchronous commit, and shows the toast when one is
     * given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat_mode, String toastMsg)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeat_mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeat_mode;
        }

        updateRepeatIndicator(repeat_mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeat_mode.name());
                editor.commit();
            }
        }

        if (toastMsg != null && toastMsg.length() > 0)
        {
            showToast(toastMsg);
        }
    }

    /**
     * Named store for the shuffle and repeat modes. The list position and player state go to
     * getPreferences(MODE_PRIVATE), the activity's own store.
     */
    private static final String PREFS_NAME = "com.tallalio.dragon.ball.z.ringtones.offline.AudioActivity";

    /**
     * Named store shared by every activity that uses this name, unlike getPreferences, which is
     * private to this activity.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Returns the stored mode, defaulting to OFF when none is stored. The playlist, service and
     * OFF fallbacks below apply only if no store is returned. A stored name that is not a constant
     * makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatModePref()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeat_mode = (prefs != null) ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;

        if (repeat_mode == null)
        {
            if (playlist != null)
            {
                repeat_mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeat_mode = audioService.getRepeatMode();
            }
            else
            {
                repeat_mode = Playlist.RepeatMode.OFF;
            }
        }

        return repeat_mode;
    }

    /**
     * Same lookup for shuffle: the stored PLAYLIST_MODE name, defaulting to SEQUENTIAL, with the
     * same fallbacks and the same valueOf behaviour.
     */
    private Playlist.ShuffleMode getShuffleModePref()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffle_mode = (prefs != null) ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;

        if (shuffle_mode == null)
        {
            if (playlist != null)
            {
                shuffle_mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffle_mode = audioService.getShuffleMode();
            }
            else
            {
                shuffle_mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffle_mode;
    }

    /**
     * Writes the first fully visible row, or 0 when none is fully visible, to this activity's
     * private preferences as listIndex, plus the player state and current track when a playlist
     * exists. refreshList scrolls back to listIndex. Nothing is written before the layout manager
     * exists.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }

            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", index);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when a service and a playlist both exist and the playlist matches the one the
     * service holds; most service-driven UI is gated on this.
     */
    private boolean isPlayingPlaylist()
    {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    // Hands the new playlist to the service, keeping the service's current track where it still exists.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.validate();

                // Callers have already stored newPlaylist in the playlist field. When the
                // service's playlist isSameObject as that field, the index mapping below is skipped and
                // only the playback state is copied.
                if (!servicePlaylist.isSameObject(playlist))
                {
                    // A service playing a different playlist is left alone, and the method returns
                    // before pushing anything.
                    if (!servicePlaylist.matches(newPlaylist))
                    {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    // The service's index is trusted only if its item is still the service's
                    // current item. Otherwise the current item is looked up in the new list, first
                    // as an item and then by uri. For example, with index 3 stale and the current
                    // item found at 5, the new playlist gets index 5.
                    if (index == -1 || !AudioItem.same(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null)
                        {
                            index = newPlaylist.indexOf(item);

                            if (index == -1)
                            {
                                index = newPlaylist.indexOf(item.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index of -1 or one outside the new list leaves the new playlist's own
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                newPlaylist.playerState = audioService.getState();
            }

            // The push happens whenever a service exists, including when it had no playlist, so
            // the service always ends up holding the new object unless it returned above.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, then scrolls to the
     * saved listIndex. A pending refresh starts the first track when the service is stopped, or
     * when it is paused on another playlist.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio322599));
        }
        else
        {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }

        if (pendingRefresh && playlist != null && audioService != null)
        {
            boolean matching_playlist = playlist.matches(audioService.getPlaylist());

            // A service playing, or paused on this same playlist, is left undisturbed.
            if (audioService.isStopped() || (audioService.isPaused() && !matching_playlist))
            {
                playTrack(0);
            }

            pendingRefresh = false;
        }
    }

    /**
     * If the menu item does not exist yet, startProgressWhenReady records that the spinner must start
     * once onCreateOptionsMenu finds it. The flag is false when the spinner starts now, and
     * onSaveInstanceState stores it.
     */
    private void showRefreshProgress()
    {
        boolean startWhenReady = false;

        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        else
        {
            startWhenReady = true;
        }

        startProgressWhenReady = startWhenReady;
    }

    /**
     * Clears startProgressWhenReady as well, so a later onCreateOptionsMenu does not start the
     * spinner again.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up afresh and enables it only while the service is on this playlist. When
     * the service is prepared, it sets the bar's maximum to the duration, fills both times and
     * starts the progress loop if playing. A fresh seek listener and the play buttons follow.
     */
    private void refreshPlaybackUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            boolean on_this_track = (audioService != null && isPlayingPlaylist()) ? true : false;

            // The SeekBar is active only while the service is on this screen's playlist. It then
            // spans the track duration in the same units as getCurrentPosition.
            seekBar.setEnabled(on_this_track);

            if (on_this_track)
            {
                AudioService service_player = audioService;

                if (service_player.isPrepared())
                {
                    seekBar.setMax(service_player.getDuration());

                    // The title is fetched from the service only when the title view is still
                    // unknown, which playTrack and onStop arrange by setting it to null.
                    if (trackTitleView == null)
                    {
                        setTrackTitle(service_player.getTrackTitle());
                    }

                    String time;
                    int position = service_player.getCurrentPosition();

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }

                    setCurrentTimeText(time);

                    String duration;
                    int time_total = service_player.getDuration();

                    // A duration of -1 shows 0:00, the same rule the position uses.
                    if (time_total != -1)
                    {
                        duration = TimeFormatter.format(time_total);
                    }
                    else
                    {
                        duration = "0:00";
                    }

                    setTotalTimeText(duration);

                    if (service_player.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // Each call installs a new listener in place of the old one. Only changes made by
                // the user seek, and the service is moved only while it is on this playlist, while
                // the label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingPlaylist())
                            {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                // Called once the listener is set, so the button state matches the service even
                // when it is not yet prepared.
                updatePlayControls(audioService.isPlaying());
            }
        }
    }

    /**
     * Created on the thread that builds the activity, the main thread. Fetch callbacks post dialog
     * work through it so that work runs on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Bundle keys for onSaveInstanceState; onCreate reads STATUS_TEXT through the same literal
     * "StatusText".
     */
    private static final String STATUS_TEXT = "StatusText";

    private static final String START_PROGRESS_ON_READY = "StartProgressWhenActionReady";

    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";

    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * The settings screen's result code is not used; the permission is re-checked directly. If it
     * is now granted and a request is pending, the storage step runs with the stored code and
     * track; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int request_code, int result_code, Intent data)
    {
        if (request_code == REQUEST_ANDROID_6_WRITE_SETTINGS_FOR_RINGTONE)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(request_code, result_code, data);
    }

    /**
     * True when url is non-null and differs from lastBadHtml, so a null argument gives false.
     */
    private boolean isBadHtmlChanged(String url)
    {
        return ((url != null) && (!url.equals(lastBadHtml)));
    }

    /**
     * True only with a bound cache service, a non-empty uri, and a file present at the path the
     * service maps that uri to.
     */
    private boolean cachedFileExists(String uri)
    {
        return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * Background pass over the playlist that brings cache entries in line with the files on disk
     * and with the service's playback state, then redraws the list if anything changed. Everything
     * is reached through the activity field, which must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio322599 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean updated_cache = false;

            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // Both cache settings are read once before the loop, so a change made during the
                // pass takes effect on the next run.
                boolean cacheEnabled = CacheSettings.isEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean playing_playlist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() is used as the
                    // current item, so no entry is treated as current.
                    AudioItem current_item = (playing_playlist) ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // The loop checks isCancelled on each pass, so onStop's cancel stops it
                    // between items.
                    for (int i = 0, size = activity.playlist.size(); (i < size) && (!isCancelled()); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean item_is_current = item.matchesTrack(current_item);

                            if (activity.audioCacheService.contains(uri))
                            {
                                CacheItem cache_item = activity.audioCacheService.getItem(uri);

                                // A complete entry is marked incomplete unless caching is
                                // on and its file exists.
                                if (cache_item.downloaded && !(cacheEnabled && activity.cachedFileExists(uri)))
                                {
                                    activity.audioCacheService.setItemComplete(uri, false);
                                    updated_cache = true;
                                }

                                CacheItem.CacheState state = cache_item.state;

                                // With auto-download on, queued entries for downloadable, non-live
                                // items are downloaded again.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isCacheable() && (!item.type.isLiveStream()))
                                    {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && ((!playing_playlist) || (!item_is_current)))
                                {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    updated_cache = true;
                                }
                            }

                            // The service's current track on this playlist gets STREAMING or
                            // PLAYING while playing and PAUSED while paused; any other state
                            // leaves it unchanged.
                            if (playing_playlist && item_is_current)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    updated_cache = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    updated_cache = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service, only the completion check runs, since there is no current
                    // track to mark.
                    for (int i = 0, size = activity.playlist.size(); ((i < size) && (!isCancelled())); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String uri = item.uri;

                            if (activity.audioCacheService.contains(uri) && activity.audioCacheService.getItem(uri).downloaded && !(cacheEnabled && activity.cachedFileExists(uri)))
                            {
                                activity.audioCacheService.setItemComplete(uri, false);
                                updated_cache = true;
                            }
                        }
                    }
                }
            }

            // Boxed because the task's generic types are raw Object.
            return new Boolean(updated_cache);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            boolean updated_cache = (Boolean) result;

            // A cancelled pass or one that changed nothing leaves the list alone.
            if ((!isCancelled()) && updated_cache && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Each blink tick applies the current value and then flips it, so ticks alternate between
     * visible and invisible.
     */
    private boolean blinkVisible = false;

    private BlinkController blinker = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Starting colours before applyThemeColors replaces them. secondaryColor starts as a copy of
     * primaryColor.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = primaryColor;
    /**
     * -1 until onCreate asks ColorResolver for it; the share actions use it to build their
     * fallback title.
     */
    int fallbackTitleRes = -1;

    /**
     * With textColor -1, primaryColor comes from the toolbar theme's background, and stays as it
     * was when the theme attribute is 0; any other value is used as given. secondaryColor is
     * derived from that background and primaryColor. Buttons and time labels get primaryColor, and
     * the two indicators get secondaryColor until their update methods recolour them.
     */
    private void applyThemeColors(int textColor)
    {
        if (textColor == -1)
        {
            int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (themeRes != 0)
            {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemeBackground(this, themeRes));
            }
        }
        else
        {
            primaryColor = textColor;
        }

        secondaryColor = primaryColor;

        int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (themeRes != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeBackground(this, themeRes), primaryColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);

        if (play != null)
        {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);

        if (pause != null)
        {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);

        if (title != null)
        {
            title.setTextColor(primaryColor);
        }

        TextView current_time = (TextView) findViewById(R.id.time_current);

        if (current_time != null)
        {
            current_time.setTextColor(primaryColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);

        if (prev != null)
        {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);

        if (next != null)
        {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle_indicator = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffle_indicator != null)
        {
            shuffle_indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat_indicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeat_indicator != null)
        {
            repeat_indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView total_time = (TextView) findViewById(R.id.time_total);

        if (total_time != null)
        {
            total_time.setTextColor(primaryColor);
        }
    }

    /**
     * Overridden with an empty body, so the superclass's handling does not run.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        // -1 means no swatch color, and the controls background is left as is. The text color
        // goes to the controls, where -1 falls back to the theme.
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    /**
     * Inflates the options menu, pins or removes share, and keeps or removes refresh. The refresh
     * item is captured here, so a spinner requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuinflater = getMenuInflater();

        menuinflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible)
        {
            MenuItem share_item = menu.findItem(R.id.share);

            if (share_item != null)
            {
                // Keeps share in the toolbar.
                share_item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (share_item != null)
            {
                share_item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share_item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // A boolean result tells the superclass whether the menu should be shown.
        return super.onCreateOptionsMenu(menuinflater, menu, false);
    }

    /**
     * Items not marked handled here go on to the superclass. The shuffle cases leave result false,
     * so the superclass sees them too. Repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        boolean result = false;

        switch (id)
        {
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }
                result = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.share:
                String track_label = "";

                // With a prepared service, the share text is its track title, unless that title
                // equals no_track, followed by the current item's uri for remote items. Without
                // one, it is the playlist's current item through buildTrackLabel. For example,
                // title "Song" of a remote item gives listening_to("Song") followed by a space and
                // the uri.
                if (audioService != null && audioService.isPrepared())
                {
                    String trackTitle = audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0)
                    {
                        String no_track = getString(R.string.no_track);

                        if (!trackTitle.equals(no_track))
                        {
                            track_label = getString(R.string.listening_to, trackTitle);
                        }
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (track_label.length() > 0)
                        {
                            track_label += " ";
                        }

                        track_label += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    track_label = buildTrackLabel(playlist.getCurrentItem());
                }

                // An empty label falls back to listening_to with the title ColorResolver gives for
                // fallbackTitleRes.
                if (track_label.length() == 0)
                {
                    track_label = getString(R.string.listening_to, ColorResolver.getTitle(this, fallbackTitleRes));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, track_label);
                startActivity(intent);
                result = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            default:
                break;

            case R.id.refresh:
                // The list position is saved first so that the rebuilt list, once installed,
                // scrolls back to the same row.
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                result = true;
                break;
        }

        if (!result)
        {
            if (super.onOptionsItemSelected(item))
            {
                result = true;
            }
        }

        return result;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // pendingTrackIndex holds the track position stored by requestStoragePermission. A
        // denied or empty result does nothing.
        switch (requestCode)
        {
            case REQUEST_SD_PERMISSION_FOR_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RINGTONE);
                }
                break;

            case REQUEST_SD_PERMISSION_FOR_EVENT_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, NOTIFICATION);
                }
                break;

            case REQUEST_SD_PERMISSION_FOR_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after every result, unknown codes included, so a later callback cannot replay
        // the same request.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks the submenu entries that match the stored modes. Any shuffle mode other than
     * SEQUENTIAL checks "on", and an unknown repeat mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null)
            {
                Playlist.ShuffleMode shuffle_pref = getShuffleModePref();
                int resource_id = (shuffle_pref == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checked_item = submenu.findItem(resource_id);

                if (checked_item != null)
                {
                    checked_item.setChecked(true);
                }
            }
        }

        MenuItem repeat_item = menu.findItem(R.id.repeat_mode);

        if (repeat_item != null)
        {
            SubMenu submenu = repeat_item.getSubMenu();

            if (submenu != null)
            {
                Playlist.RepeatMode repeat_pref = getRepeatModePref();
                int resource_id;

                switch (repeat_pref)
                {
                    case OFF:
                        resource_id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        resource_id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        resource_id = R.id.repeat_mode_all;
                        break;

                    default:
                        resource_id = R.id.repeat_mode_off;
                        break;
                }

                MenuItem checked_item = submenu.findItem(resource_id);

                if (checked_item != null)
                {
                    checked_item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    private int lastRotation = -1;

    /**
     * Dispatches the control buttons. Play, stop and pause act only with a service. Prev and next
     * send rewind or skip to a service on this playlist; otherwise they move this playlist's index
     * and redraw the list without starting playback. Shuffle toggles its mode, and repeat cycles
     * OFF, ONE_TRACK, ALL_TRACKS, then OFF again, each with a toast.
     */
    public void onClick(View view)
    {
        if (view != null)
        {
            switch (view.getId())
            {
                default:
                    break;

                case R.id.play:
                    if (audioService != null)
                    {
                        // The service gets this screen's playlist before the play intent, and the
                        // intent carries the current index, or 0 without a playlist.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;

                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                        intent.putExtra("com.tallalio.dragon.ball.z.ringtones.offline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.tallalio.dragon.ball.z.ringtones.offline.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }

                    break;

                case R.id.stop:
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                        startService(intent);
                    }

                    break;

                case R.id.pause:
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                        startService(intent);
                    }

                    break;

                case R.id.prev:
                    if (isPlayingPlaylist())
                    {
                        Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());

                        startService(intent);
                    }
                    else if (playlist != null)
                    {
                        // Without the service on this playlist, only the highlighted row moves and
                        // nothing is played.
                        playlist.moveToPrevious();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    break;

                case R.id.next:
                    if (isPlayingPlaylist())
                    {
                        Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());

                        startService(intent);
                    }
                    else if (playlist != null)
                    {
                        playlist.moveToNext(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    break;

                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffle_mode = getShuffleModePref();

                    if (shuffle_mode == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }

                    break;

                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeat_mode = getRepeatModePref();

                    switch (repeat_mode)
                    {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;

                        default:
                            break;
                    }
            }
        }
    }

    /**
     * Analytics name and type of this screen: its title string and the fixed type "Audio".
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio322599_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Parent activity class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Reachability of the parent is decided by the shared helper for the "material" key.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Inflates the controls, wires the buttons and the list, restores saved dialog and menu state,
     * and then chooses a playlist source. If the manager is idle, an expandable playlist is loaded
     * from file, and any other is built from the resource arrays at once. If the manager is busy,
     * its result arrives later through PlaylistManagerReceiver. Volume keys, the ad, the rotation
     * and the theme colours come last.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);

        setToolbarTitle(R.string.Audio322599_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated controls keep the ids from their own layout, which the lookups in this
            // class rely on.
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();

            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in their fields for updatePlayControls; the other buttons are
        // only wired.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);

        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);

        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);

        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // The layout must contain the recycler, since its methods are called without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (fallbackTitleRes == -1)
        {
            fallbackTitleRes = ColorResolver.getTitleRes(this);
        }

        boolean getting_track_info = false;

        // Restores the dialog, title and menu state that onSaveInstanceState wrote; a pending item
        // marks a track info fetch in progress.
        if (bundle != null)
        {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            getting_track_info = (pendingItem != null);
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");

            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = bundle.getBoolean(START_PROGRESS_ON_READY);
            needRefreshAction = bundle.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = bundle.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        pendingRefresh = false;

        if (!Audio322599_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio322599_track_types, R.array.Audio322599_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                // 0 is passed while track info is pending or shown, otherwise 86400000 ms, that is
                // 24 hours, as the maximum age of the saved file.
                long maxAge = (getting_track_info || showingTrackInfo) ? 0 : 86400000;

                loadPlaylist(maxAge);
            }
            else
            {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

                builder.path = "Audio322599/playlist_798648_671848_322599";

                // A playlist that needs no expansion is built here from the four resource arrays
                // and installed directly, with no manager round trip.
                Playlist.PlaylistExpander tracks_builder = builder.fromResources(this, R.array.Audio322599_track_files, R.array.Audio322599_track_titles, R.array.Audio322599_track_descriptions, R.array.Audio322599_track_types);

                tracks_builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks_builder.shuffleMode = getShuffleModePref();
                tracks_builder.repeatMode = getRepeatModePref();
                tracks_builder.activityClassName = getClass().getName();
                playlist = tracks_builder.build();

                refreshList();
            }
        }
        else
        {
            // While the manager is busy, only first creation decides expandability here, since a
            // recreated screen restored it from the bundle. An expansion in progress keeps the
            // spinner up.
            if (bundle == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio322599_track_types, R.array.Audio322599_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio322599_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdLoader.loadContentAd(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 takes the text colour from the toolbar theme until onToolbarSwatchReady supplies a
        // swatch.
        applyThemeColors(-1);
    }

    /**
     * A delayed ad load refills the same content ad layout that onCreate filled.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdLoader.loadContentAd(this, contentAdLayout);
    }

    /**
     * DIALOG_TRACK_INFO inflates a fresh trackInfoView each time it is created, and its OK button
     * and cancel both clear showingTrackInfo. DIALOG_GETTING_TRACK_INFO is an indeterminate
     * progress dialog whose cancel stops the fetch.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int dialog_id)
    {
        Dialog dialog = null;

        switch (dialog_id)
        {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog cancels the running fetch and forgets its
                        // item. The field is read once, since the fetch's callback clears it on
                        // its own thread.
                        TrackInfoTask task = currentTask;
                        if (task != null)
                        {
                            task.cancel(true);
                            currentTask = null;
                            pendingItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(dialog_id);
                break;
        }

        return dialog;
    }

    /**
     * Runs on the fetch's callback thread. It clears the task and item at once, then posts the UI
     * work: removing the progress dialog, filling the info fields and showing the info dialog.
     * With metadata, the title gets the stream title after a blank line, such as "Radio" plus two
     * line separators plus "Song", and a status and statistics block is built.
     */
    private void showTrackInfoDialog(final AudioItem item, final TrackMetadata metadata)
    {
        currentTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcast = "";
                    String newline = System.getProperty("line.separator");

                    // Metadata that is the very object TrackMetadata.empty() returns counts as
                    // none; only the title and description are then shown.
                    if (metadata != null && metadata != TrackMetadata.empty())
                    {
                        int resource_id;
                        String status;
                        StringBuilder shoutcast_builder = new StringBuilder();
                        String title = metadata.getStreamTitle();

                        if (title.length() > 0)
                        {
                            title = item.title + newline + newline + title;
                        }
                        else
                        {
                            title = item.title;
                        }

                        trackInfoTitle = title;
                        // A nonzero status selects the online status text.
                        resource_id = (metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        status = getString(resource_id);

                        shoutcast_builder.append(status).append(newline).append(getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(newline).
                                append(getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(newline).append(getString(R.string.metadata_max_listeners, metadata.maxListeners)).
                                append(newline).append(getString(R.string.metadata_bitrate, metadata.bitrate));
                        shoutcast = shoutcast_builder.toString();

                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked so that values from a previous track do
                    // not reappear in the dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isBadHtmlChanged(item.uri);
                }
            });
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // A running fetch is cancelled with interruption allowed. The field is read once, since
        // the fetch's callback clears it on its own thread.
        TrackInfoTask task = currentTask;
        if (task != null)
        {
            task.cancel(true);
            currentTask = null;
        }

        // The blink ticks hold this activity, so they end with it.
        if (blinker != null)
        {
            blinker.stop();
        }

        // Later callbacks see audioService as null and skip their service calls.
        pendingItem = null;
        audioService = null;
    }

    /**
     * For the info dialog, each section appears only when its text is non-empty, and the title
     * falls back to track_has_no_title. For the progress dialog, the fetch for pendingItem starts
     * here: OnlineInfoTask for a live stream whose uri differs from lastBadHtml,
     * AssetTrackInfoTask for assets, HtmlTrackInfoTask otherwise. Without an item the dialog is
     * removed.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected void onPrepareDialog(int dialog_id, Dialog dialog)
    {
        super.onPrepareDialog(dialog_id, dialog);

        if (dialog_id == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleText != null)
                {
                    String title = (trackInfoTitle == null || trackInfoTitle.length() == 0) ? getString(R.string.track_has_no_title) : trackInfoTitle;

                    titleText.setText(title);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            // Posted so the scroll runs after layout, when the content height is
                            // known and the saved offset can be reached.
                            scrollView.post(new Runnable()
                            {
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (dialog_id == DIALOG_GETTING_TRACK_INFO)
        {
            final AudioItem item = pendingItem;

            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // A live stream whose uri equals lastBadHtml, or has a null uri, skips the
                    // network and shows the dialog with empty metadata.
                    if (isBadHtmlChanged(item.uri))
                    {
                        pendingItem = item;

                        OnlineInfoTask task = new OnlineInfoTask(new InfoListener()
                        {
                            public void onInfoReady(TrackMetadata metadata)
                            {
                                showTrackInfoDialog(item, metadata);
                            }
                        });

                        currentTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }

                    showTrackInfoDialog(item, TrackMetadata.empty());
                    return;
                }

                pendingItem = item;

                // Shared by the asset and web fetches. Both callbacks clear the task and item on
                // the calling thread and post the dialog work to the handler. A missing title or
                // description falls back to the item's own.
                HtmlTrackInfoTask.PodcastTrackInfoHandler infoHandler = new HtmlTrackInfoTask.PodcastTrackInfoHandler()
                {
                    public void handleTrackInfo(final String title, final String album, final String artist, final String year, final String description)
                    {
                        currentTask = null;
                        pendingItem = null;

                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                public void run()
                                {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                                    trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = (description != null && description.length() > 0) ? description : item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }

                    public void handleException(Exception e)
                    {
                        e.printStackTrace();
                        currentTask = null;
                        pendingItem = null;

                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                public void run()
                                {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            });
                        }
                    }
                };

                if (item.isAsset())
                {
                    AssetTrackInfoTask task = new AssetTrackInfoTask(infoHandler);

                    currentTask = task;

                    try
                    {
                        String uri = item.uri;
                        String folder = playlist.folder;
                        // An asset path is the playlist folder joined to the uri with a slash, for
                        // example folder "sounds" and uri "a.mp3" give "sounds/a.mp3". A null or
                        // empty folder uses the uri alone.
                        String path = (folder != null && !"".equals(folder)) ? folder + "/" + uri : uri;

                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e)
                    {
                        // An asset that cannot be opened ends the fetch the same way
                        // handleException does, with the progress dialog removed.
                        e.printStackTrace();
                        currentTask = null;
                        pendingItem = null;

                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                public void run()
                                {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            });
                        }

                        return;
                    }
                }

                HtmlTrackInfoTask task = new HtmlTrackInfoTask(infoHandler);

                currentTask = task;
                task.execute(new String[]{item.uri});
                return;
            }

            // With no pending item, for instance after a cancel, the progress dialog is removed
            // instead of waiting on a fetch.
            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    public void run()
                    {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saved on every pause, so the list position survives both leaving the screen and
        // recreation.
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // An expandable playlist is refreshed on return: EXPANDED state expands again, SAVED state
        // reloads with a 24-hour maximum age, and any other state waits.
        if (playlistExpandable)
        {
            AdLoader.refresh();

            PlaylistStatus status = Audio322599_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // the mark.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Stored only when set, so onCreate's getParcelable returns null when no fetch was
        // running.
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is shown; otherwise the
        // last value is not written and onCreate defaults it to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean(START_PROGRESS_ON_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Binds the service with the START action unless a bind is already done or under way,
     * registers the three receivers once each, and redraws the controls. Broadcasts sent while
     * stopped are missed, and the refresh at the end brings the UI back in line.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarting)
        {
            serviceStarting = true;

            Intent intent = new Intent("com.tallalio.dragon.ball.z.ringtones.offline.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.tallalio.dragon.ball.z.ringtones.offline.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.tallalio.dragon.ball.z.ringtones.offline.broadcast.STATE_CHANGED");

            filter.addAction("com.tallalio.dragon.ball.z.ringtones.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.tallalio.dragon.ball.z.ringtones.offline.broadcast.POSITION_CHANGED");
            filter.addAction("com.tallalio.dragon.ball.z.ringtones.offline.broadcast.TRACK_CHANGED");
            filter.addAction("com.tallalio.dragon.ball.z.ringtones.offline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.tallalio.dragon.ball.z.ringtones.offline.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.tallalio.dragon.ball.z.ringtones.offline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.tallalio.dragon.ball.z.ringtones.offline.Audio322599.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.tallalio.dragon.ball.z.ringtones.offline.Audio322599.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.tallalio.dragon.ball.z.ringtones.offline.Audio322599.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.tallalio.dragon.ball.z.ringtones.offline.Audio322599.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.tallalio.dragon.ball.z.ringtones.offline.Audio322599.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The playlist is saved only when the manager is neither saving nor expanding, so this
        // save does not run alongside another save or an expansion.
        if (playlistExpandable && !Audio322599_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding runs even when the connection never arrived, because bindService was already
        // called.
        if (serviceBound || serviceStarting)
        {
            unbindService(playerConnection);

            serviceBound = false;
            serviceStarting = false;
        }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped so that lookups after onStart find the current ones.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * Supplies audio_main as this screen's content layout.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
}
