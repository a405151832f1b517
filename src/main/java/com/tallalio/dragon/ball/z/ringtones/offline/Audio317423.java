/*
 * Shows one fixed playlist of audio tracks in a list, plays them through a bound AudioService, and
 * offers actions for each track: set it as ringtone, notification or alarm sound, share it, show
 * its track info, and manage its download cache. The playlist is either built at once from
 * resource arrays or, when it is expandable, loaded or expanded by the Audio317423_PlaylistManager
 * service. That service passes the Playlist object through static setter and getter calls and
 * reports back by broadcast to PlaylistManagerReceiver. Playback commands go to the audio service
 * as startService intents, and state comes back through the bound service reference and
 * AudioServiceReceiver broadcasts. onStart binds the service and registers the receivers; onStop
 * saves the playlist, unbinds and unregisters, so the two must stay paired. Shuffle and repeat
 * modes are stored in a named preferences file, and the list scroll position in the activity's own
 * preferences.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * The activity is its own listener three times over: the list adapter calls onTrackSelected for
 * taps and onCreateTrackMenu for long presses, and onClick handles the transport and indicator
 * buttons of the player bar. All three read the shared playlist and audioService fields.
 */
public class Audio317423 extends AndromoActivity implements TrackListAdapter.TrackSelectListener,
    TrackListAdapter.TrackMenuListener, View.OnClickListener
{
    /**
     * Set in onCreate and never null-checked afterwards; playTrack and the receivers call
     * getAdapter on it directly, so it must exist before any of them run.
     */
    protected RecyclerView recyclerView;
    /**
     * Used to restore the scroll position in refreshList and to read the first fully visible row
     * in savePlaybackState.
     */
    protected LinearLayoutManager layoutManager;

    private static boolean isFirstRun = true;
    /**
     * Static, so one helper serves every instance of this screen; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    /**
     * The text last written to the track title view. It is kept even when the view is missing, so
     * onSaveInstanceState can store it and the Stopped handling can compare it with the no_track
     * text.
     */
    private String statusText;

    /**
     * True when the track list has to be produced by the playlist manager service rather than read
     * straight from resources. It decides whether onStop saves the list and whether onRestart
     * reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it follows playlistExpandable
     * and survives restarts through the saved state.
     */
    private boolean needRefreshAction;
    /**
     * When true, the next refreshList or service connection starts track 0. onCreate clears it on
     * every creation.
     */
    private boolean pendingRefresh;
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;
    private Playlist playlist;
    /**
     * -1 means no request is waiting. Otherwise it holds 1, 2 or 3 (ringtone, notification,
     * alarm), which doubles as the permission request code so onRequestPermissionsResult can map
     * the answer back.
     */
    private int pendingType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Null means not registered; onStart creates and registers it once, and onStop unregisters it
     * and nulls it again.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * One Toast is kept and given new text, so a quick run of messages updates the same toast
     * instead of stacking several.
     */
    private Toast toast = null;

    /**
     * Default until applyToolbarColors derives a colour from the toolbar theme or receives one.
     * Primary tints the main controls and active indicators; secondary tints indicators whose mode
     * is off.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = primaryColor;

    /**
     * serviceBound turns true in onServiceConnected. serviceStarting turns true as soon as
     * bindService is called, so onStop unbinds even when the connection has not arrived yet, and
     * onStart does not bind twice.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    /**
     * Feature switches: each one gates both the context menu entry and its handler for that
     * action.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * When false, onCreateOptionsMenu removes the share item entirely.
     */
    private boolean showShareAction = true;
    private boolean blinkOn = false;

    /**
     * The track whose info is being fetched. It is set before showDialog(3) and cleared when the
     * lookup ends or is cancelled. It is saved in instance state so a recreated activity knows a
     * lookup was under way.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running lookup. It is cancelled when the progress dialog is cancelled and in onDestroy;
     * the lookup callbacks clear it.
     */
    TrackInfoTask infoLoader;
    /**
     * URI of the last live stream whose lookup returned no info. hasChangedHtml compares against
     * it so the same station is not queried again. It is volatile because the lookup callback
     * writes it off the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog should be on screen. OK and cancel clear it, and
     * onSaveInstanceState stores it so the dialog contents can be rebuilt after a restart.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog. It is captured in onSaveInstanceState and
     * reapplied in onPrepareDialog; a new lookup resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the track info dialog (id 2). Empty or null values hide the matching section
     * in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Created with the activity and bound to the main thread's looper. Lookup callbacks post
     * through it so dialog and field changes happen on the UI thread.
     */
    private final Handler handler = new Handler();
    private AudioCacheStore cacheStore;
    /**
     * Cancelled and dropped in onStop.
     */
    private Audio317423.CacheSyncTask cacheSyncTask;
    /**
     * Taken from the binder in onServiceConnected and dropped in onDestroy. Most playback paths
     * check it for null because it stays unset until the bind completes.
     */
    private AudioService audioService;
    /**
     * Set when cacheConnection connects. The cache actions fall back to sending intents to
     * AudioCacheService while it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Views looked up lazily and cached. onStop nulls trackTitleView and seekBar so they are
     * looked up again after a restart.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    /**
     * Last toolbar swatch colour applied to the player bar background.
     */
    private int toolbarColor;
    /**
     * -1 means not resolved yet; onCreate asks ColorResolver once. Share texts use it when nothing
     * better describes the track.
     */
    int fallbackTitleRes = -1;

    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Until the options menu exists there is no item to animate. startProgressWhenReady then records the
     * request, and onCreateOptionsMenu calls this again once refreshMenuItem is set.
     */
    private void startRefreshing() {
        if (refreshMenuItem == null) {
            startProgressWhenReady = true;
        } else {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
    }

    /**
     * Clearing the flag as well as collapsing the item stops a later onCreateOptionsMenu from
     * starting the animation again.
     */
    private void stopRefreshing() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * A named file shared by every instance of this screen. It holds REPEAT_MODE and
     * PLAYLIST_MODE, unlike getPreferences, which holds the scroll and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.tallalio.dragon.ball.z.ringtones.offline.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Shows the current playlist in the list. The adapter is created on the first call and only
     * given the new playlist afterwards, so the rows keep their adapter. The saved scroll position
     * is then restored, and a pending refresh may start playback.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio317423));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Reads listIndex, written by savePlaybackState; 0 when nothing has been saved.
        SharedPreferences playbackState = getPreferences(MODE_PRIVATE);
        if (playbackState != null) {
            int listIndex = playbackState.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // && binds tighter than ||, so this plays track 0 when the service is stopped, or when it
        // is paused on a different playlist. A paused service on this same list is left paused.
        // The flag is cleared only when a playlist and a service are both present.
        if (pendingRefresh && playlist != null && audioService != null) {
            boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() ||
                        audioService.isPaused() && !isSamePlaylist) {
                playTrack(0);
            }
            pendingRefresh = false;
        }
    }

    /**
     * Reads the stored repeat mode name, defaulting to OFF when nothing is stored. valueOf throws
     * IllegalArgumentException for a stored name that is not a RepeatMode constant. The playlist
     * and service fallbacks are used only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Applies the mode to the service and the local playlist, updates the indicator and persists
     * the name with a synchronous commit. Menu callers pass a null message, so only indicator taps
     * show a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as getRepeatMode under the key PLAYLIST_MODE, defaulting to SEQUENTIAL; valueOf
     * throws on an unknown stored name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Updates the local playlist first (shuffling it when SHUFFLE is chosen), then the service's
     * playlist, then the indicator and the stored preference.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        // The service's list is reshuffled only when its order differs from the local one, so a
        // list that already matches is not scrambled into a different order from what the rows
        // show. With no local playlist it counts as different and is shuffled.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean same;
                if (playlist != null) {
                    same = servicePlaylist.isSameOrder(playlist);
                } else {
                    same = false;
                }
                if (!same) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Empty or null messages are ignored. The toast starts with empty text and is retargeted on
     * each call.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument. Back or
     * outside taps go to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the request, then makes sure WRITE_EXTERNAL_STORAGE is granted before acting. With
     * the permission already granted it maps 1, 2 and 3 to RingtoneManager types and clears the
     * pending fields; any other type value does nothing but is still cleared. Without it, the type
     * is used as the request code, and the result arrives in onRequestPermissionsResult.
     */
    private void requestSetAs(int ringtoneType, int trackIndex) {
        pendingType = ringtoneType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // True after the user has denied once, so an explanation dialog comes first and the
            // request is made only on OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case Dialog.BUTTON_POSITIVE:
                                String[] permissions = new String[] {
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                };
                                // pendingType equals ringtoneType here, so the request code again
                                // encodes which sound type to set once the permission arrives.
                                ActivityCompat.requestPermissions(Audio317423.this,
                                        permissions, pendingType);
                                break;
                            default:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                String[] permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                ActivityCompat.requestPermissions(Audio317423.this, permissions, ringtoneType);
            }
        } else {
            switch (ringtoneType) {
                case 1:
                    setRingtoneType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneType(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Explains the need, then opens the system screen where the user allows this app to change
     * system settings. Request code 50 brings control back to onActivityResult, which rechecks the
     * permission and resumes through requestSetAs.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        pendingType = ringtoneType;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingTrackIndex = -1;
                        break;
                    case Dialog.BUTTON_POSITIVE:
                        // Declining or cancelling clears the pending request, so a later result
                        // cannot act on stale values.
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.tallalio.dragon.ball.z.ringtones.offline"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Group ids encode the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and the
     * item id carries the list position; handleContextItemSelected reads both back. Nothing is
     * added for an invalid position.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info appears only when the item exists, while the sound and share entries
                // depend only on the feature switches.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, matching the check in setRingtoneType.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Runs after permissions are settled. It checks mounted external storage, a playlist, a valid
     * index, a non-live item and, for ringtones, a phone radio, and shows a long toast naming the
     * first failed check. If all pass, it hands the item, playlist folder and type to
     * SetRingtoneService, whose broadcasts reach SetRingtoneReceiver.
     */
    private void setRingtoneType(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    // getTypeLabel throws for values other than the three RingtoneManager types.
                    // Here it only sees types passed in by requestSetAs or
                    // onRequestPermissionsResult.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Audio317423.this, getString(R.string.unable_to_set_live_stream,
                                getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(Audio317423.this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The folder travels with the item, so the service can locate the track's file
                    // relative to it.
                    Intent intent = new Intent(Audio317423.this, SetRingtoneService.class);
                    intent.putExtra("com.tallalio.dragon.ball.z.ringtones.offline.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.tallalio.dragon.ball.z.ringtones.offline.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.tallalio.dragon.ball.z.ringtones.offline.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(Audio317423.this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio317423.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio317423.this, getString(R.string.unable_to_set_no_external_storage,
                    getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The playlist object itself is handed over through the static setter, while the intent
     * carries only the action and the file name. The setter is called before startService so the
     * object is in place when the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.tallalio.dragon.ball.z.ringtones.offline.Audio317423.PlaylistManager.action.SAVE",
                null, this, Audio317423_PlaylistManager.class);
        intent.putExtra("com.tallalio.dragon.ball.z.ringtones.offline.PlaylistManager.extra.FILENAME",
                "Audio317423_playlist.json");
        Audio317423_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Records the first fully visible row, the player state and the current track index. The row
     * is read back as listIndex by refreshList. Nothing is saved before onCreate has created the
     * layout manager.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

            // NO_POSITION (-1) occurs for an empty list or one not yet laid out; it is stored as 0
            // so the later scroll goes to the top.
            if (firstVisible == RecyclerView.NO_POSITION) firstVisible = 0;

            SharedPreferences playbackState = getPreferences(MODE_PRIVATE);
            if (playbackState != null) {
                SharedPreferences.Editor editor = playbackState.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and its playlist matches the one shown here. Transport
     * buttons, the seek bar and the broadcast receiver use it to act only on playback of this
     * list.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Before API 23 the write-settings permission is granted at install time, so true is returned
     * without asking.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Defaults to true when no TelephonyManager is available. A phone type of PHONE_TYPE_NONE
     * means there is no voice radio, and ringtone setting is then refused.
     */
    private boolean hasPhoneService() {
        boolean hasPhoneService = true;
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            int phoneType = telephony.getPhoneType();
            hasPhoneService = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasPhoneService;
    }

    /**
     * Builds the player bar and list, restores saved UI state, and then obtains the playlist in
     * one of three ways: by starting an async load, by building it at once from resources, or by
     * waiting for a manager operation already under way. The service bind happens later, in
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio317423_activity_title);

        // The player controls are inflated from a stub; if inflation gives no view, the stub is
        // hidden so it takes no space.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id given in its own layout.
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The fields may already hold views; either way this activity becomes the click listener,
        // and onClick dispatches by view id.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // setHasFixedSize tells the RecyclerView that adapter changes do not change its own size,
        // so it can skip re-measuring itself.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; the -1 guard keeps a value that is already set.
        if (fallbackTitleRes == -1) {
            fallbackTitleRes = ColorResolver.getTitleRes(this);
        }

        boolean restoreState = (savedInstanceState != null);
        // true when track info was showing or being fetched before the restart
        boolean restoringTrackInfo = false;

        // Each key read here must match one written in onSaveInstanceState, including the odd
        // spelling "LastBad7Html".
        if (restoreState) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }

            // Restoring this flag lets onCreateOptionsMenu restart the refresh animation if an
            // expansion was running before the restart.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A recreation never carries an automatic start of track 0 over from before.
        pendingRefresh = false;

        // isLoadingOrExpanding reports whether the manager service is busy with this playlist. If
        // it is busy, its broadcast will deliver the list; otherwise this screen must ask for one
        // itself.
        if (!Audio317423_PlaylistManager.isLoadingOrExpanding(this)) {
            // playlist does not exist
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio317423_track_types,
                            R.array.Audio317423_track_files);


            // An expandable list is always loaded through the manager, and the refresh item is
            // offered so the user can re-expand it by hand.
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86,400,000 ms is 24 × 60 × 60 × 1000, one day. It drops to 0 when track info is
                // showing or being restored.
                long maxAgeMillis = 86400000L;   // 1 day: 24 * 60 * 60 * 1000;
                if (showingTrackInfo || restoringTrackInfo) {
                    maxAgeMillis = 0;
                }
                // playlist is expandable; load it asynchronously
                loadPlaylist(maxAgeMillis);

            } else {
                // playlist is not expandable; load from resource file in foreground
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio317423/playlist_798648_671848_317423";
                // Builds the playlist synchronously from four parallel resource arrays, stamped
                // with the stored shuffle and repeat modes and this class name, then shows it at
                // once.
                Playlist.PlaylistExpander resourceExpander =
                        expander.fromResources(this,
                                R.array.Audio317423_track_files,
                                R.array.Audio317423_track_titles,
                                R.array.Audio317423_track_descriptions,
                                R.array.Audio317423_track_types);

                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.activityClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();

            }
        } else {
            // playlist exists
            if (!restoreState) {
                // On a fresh start with the manager already busy, expandability is worked out
                // again; after a restart the restored flags are kept.
                playlistExpandable =
                        Playlist.isExpandable(this,
                        R.array.Audio317423_track_types,
                        R.array.Audio317423_track_files);
                needRefreshAction = playlistExpandable;
            }

            // If an expansion is running, the spinner is requested now; it is queued until the
            // menu exists.
            if (Audio317423_PlaylistManager.isExpanding(this)) {
                // loading
                startRefreshing();
            }
        }

        // Makes the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, contentAdLayout);

        // Stores the display rotation in the rotation field declared further down; it stays -1 if
        // no display is returned.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
           rotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to derive the text colour from the toolbar theme instead of
        // taking a supplied colour.
        applyToolbarColors(-1);
    }

    /**
     * Each tick shows or hides the current-time text, so the time blinks while playback is paused.
     * The Paused state starts it; Preparing, Stopped and Playing stop it and leave the text
     * visible.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Updates the seek bar and time text from the service, then posts itself again after 1000 ms
     * while the service reports playing. The chain ends once playback stops or seekBar is null.
     * refreshPlayerControls starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means the service has no position. setProgress clamps negative values to
                    // the bar's minimum, and the time text is forced to 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String progressText = TimeFormatter.format(position);
                        setCurrentTimeText(progressText);
                    } else {
                        seekBar.setProgress(position);
                        String progressText = "0:00";
                        setCurrentTimeText(progressText);
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Looks the view up on first use and caches it. A missing view makes the call a no-op.
     */
    private void setCurrentTimeText(String value) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    private void setTotalTimeText(String value) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    /**
     * The value is stored before the view lookup, so it survives in instance state even when the
     * player bar has no title view.
     */
    private void setStatusText(String value) {
        statusText = value;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(value);
        }
    }

    /**
     * Recolours the player bar. A textColor of -1 derives the primary colour from the toolbar
     * theme's background; any other value is used as is. The secondary colour is then derived from
     * the primary against that background. Primary tints the buttons and texts, secondary the two
     * mode indicators.
     */
    private void applyToolbarColors(int textColor) {
        // If the theme attribute is missing, primaryColor keeps its previous value rather than
        // becoming -1.
        if (textColor == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemeBackground(this, themeId));
                primaryColor = textColor;
            }
        } else {
            primaryColor = textColor;
        }
        secondaryColor = primaryColor;
        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeBackground(this, toolbarThemeId), primaryColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(primaryColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // The indicators get the secondary tint here; updateShuffleIndicator and
        // updateRepeatIndicator later switch an active mode to the primary tint.
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(primaryColor);
        }
    }

    /**
     * Makes trackIndex current and asks the service to play it. Without a bound service, only the
     * playlist index changes. The item is taken from the adapter, so an index the adapter cannot
     * supply ends the call before anything is sent.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        // Returning here leaves the service untouched; the playlist's current index has already
        // moved.
        if (item == null) return;

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            // The play action name and the service class both come from the service instance, and
            // the index travels as an extra.
            Intent trackIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            trackIntent.putExtra("com.tallalio.dragon.ball.z.ringtones.offline.extra.TRACK_INDEX", trackIndex);
            startService(trackIntent);
            // Nulling the cached view makes the next refreshPlayerControls write the new track
            // title into it.
            trackTitleView = null;
            // If no bind is active, the controls are refreshed from onServiceConnected; otherwise
            // they are refreshed at once.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(trackIntent, playerConnection, Context.BIND_AUTO_CREATE);
                // wait for onServiceConnected
            } else {
                refreshPlayerControls();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display label for error toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int ringtoneType) {
        String label = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return label;
    }

    /**
     * Runs after onCreate. Setting refreshMenuItem here is what lets a startRefreshing call queued
     * earlier take effect.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is forced onto the toolbar with its icon; when it is disabled, the item
        // is removed from the inflated menu.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Without a refresh action the field is nulled, so later startRefreshing calls only set
        // the pending flag.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Runs each time the menu is about to show and checks the submenu items that match the stored
     * modes. Because the stored preferences are the source, the checks follow changes made with
     * the indicator buttons too.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
        if (submenuItem != null) {
            SubMenu submenu = submenuItem.getSubMenu();
            if (submenu != null) {
                MenuItem orderItem = submenu.findItem(
                        (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (orderItem != null) {
                    orderItem.setChecked(true);
                }
            }
        }
        submenuItem = menu.findItem(R.id.repeat_mode);
        if (submenuItem != null) {
            SubMenu submenu = submenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                // ALL_TRACKS continues into the OFF case, whose break leaves menuId at
                // repeat_mode_all; OFF keeps the initial repeat_mode_off.
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                    case OFF:
                    default:
                        break;
                }
                MenuItem menuItem = submenu.findItem(menuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Managed dialogs: 2 shows track info and 3 is the indeterminate progress dialog shown while
     * info is fetched. The framework creates each once and calls onPrepareDialog on every show, so
     * contents are filled there, not here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState can
            // reach its parts.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(
                                        R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                // OK and cancel both clear showingTrackInfo, so a later save does not try to
                // restore the dialog's contents.
                return builder.create();

            // Cancelling stops the running lookup. removeDialog then discards the managed dialog,
            // so the next showDialog(3) creates a fresh one and prepares it again.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Read once: the lookup's callback clears the field on its own thread.
                        TrackInfoTask task = infoLoader;
                        if (task != null) {
                            task.cancel(true);
                            infoLoader = null;
                            gettingTrackInfoItem = null;
                            // If no task is running when the user cancels, nothing here runs and
                            // gettingTrackInfoItem keeps its value.
                            removeDialog(3);
                        }
                    }
                };
                progressDialog.setOnCancelListener(cancelListener);
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * For dialog 2 it fills the sections from the trackInfo fields. For dialog 3 it starts the
     * lookup for gettingTrackInfoItem; each lookup path ends by removing dialog 3 and, on success,
     * showing dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Skipped when the dialog is not meant to be showing or its view was never
                // inflated.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }

                TextView titleText = (TextView)
                        trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String text = trackInfoTitle;
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(text);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)
                        trackInfoView.findViewById(R.id.artist_text);
                // The artist, album, year, shoutcast and description sections each follow the same
                // rule: heading, divider and text are shown together when the value is non-empty
                // and hidden together otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)
                        trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)
                        trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)
                        trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)
                        trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Only the description can be long enough to scroll, so the saved offset
                        // is reapplied only in this branch.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted to run after the current preparation pass, when the scroll
                            // view has content to scroll to the saved offset.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                break;

            // Each path here records the loader in infoLoader so cancel and onDestroy can stop it.
            case 3: {
                final AudioItem item = gettingTrackInfoItem;
                // No item to look up. removeDialog is posted rather than called here, so it runs
                // after this preparation pass has finished.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                } else if (item.type.isLiveStream()) {
                    // live streams: query the station
                    if (hasChangedHtml(item.uri)) {
                        // A null result records this station's URI as failing, so the next request
                        // shows only the title without a network query.
                        gettingTrackInfoItem = item;
                        InfoListener streamListener = new InfoListener() {
                            @Override
                            public void onInfoReady(TrackMetadata info) {
                                // Whatever the outcome, showTrackInfo fills the fields and
                                // replaces the progress dialog with the info dialog.
                                if (info == null) {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, info);
                            }
                        };
                        OnlineInfoTask streamTask = new OnlineInfoTask(streamListener);
                        this.infoLoader = streamTask;
                        streamTask.execute(item.uri);
                    } else {
                        // A station that failed before gets the empty metadata at once, which
                        // setTrackInfo treats like no info.
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    // The shared listener is used for both asset and remote tracks. It runs off
                    // the UI thread, so it clears the loader fields and posts everything else to
                    // the handler.
                    gettingTrackInfoItem = item;
                    TrackInfoTask.Listener trackListener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfoLoaded(final String title, final String artist,
                                                      final String album, final String year) {
                            infoLoader = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        // An empty read title falls back to the playlist title;
                                        // the shoutcast section is blanked because it applies only
                                        // to streams.
                                        trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                                        trackInfoArtist = artist;
                                        trackInfoAlbum = album;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };

                    // Asset tracks are opened through the AssetManager. The folder prefix is added
                    // only when it is non-empty; for example folder "sounds" and uri "a.mp3" give
                    // "sounds/a.mp3".
                    if (item.isAsset()) {
                        // Local tracks (Assets)
                        AssetTrackInfoTask localTask = new AssetTrackInfoTask(trackListener);
                        this.infoLoader = localTask;
                        try {
                            String path = item.uri;
                            String folder = this.playlist.folder;
                            if (!(folder == null || "".equals(folder))) {
                                path = folder + "/" + path;
                            }
                            // openFd throws IOException for a missing asset or for one stored
                            // compressed in the package. The catch clears the lookup state and
                            // removes the progress dialog without showing any info.
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            localTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.infoLoader = null;
                            gettingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        // Tracks that are neither assets nor live streams are looked up by URI
                        // with the HTML-based task.
                        HtmlTrackInfoTask htmlTask = new HtmlTrackInfoTask(trackListener);
                        this.infoLoader = htmlTask;
                        htmlTask.execute(item.uri);
                    }
                }
                break;
            }
        }
    }

    /**
     * Fills the track-info fields for a live stream. TrackMetadata.empty() is compared by reference
     * and treated like null. For example, item title "Radio" with song "Tune" gives "Radio", a
     * blank line, then "Tune". Artist, album and year are always cleared for streams.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata info) {
        // Status, listeners, peak, maximum and bitrate make five lines joined by the platform line
        // separator. info.status of 0 selects the offline text, any other value the online text.
        String shoutcast;
        if (info != null && info != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getStreamTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getStreamTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called from the stream lookup callback, which may run off the UI thread. The loader fields
     * are cleared at once, and the dialog swap and field writes are posted to the UI thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata info) {
        infoLoader = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasChangedHtml(item.uri);
                }
            });
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio317423_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * False for a null URL or for the URL that failed last; for example, with lastBadHtml equal to
     * uri A, a request for uri A returns false and skips the query.
     */
    private boolean hasChangedHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Needs the cache service to map the URI to a file path. False when that service is not bound
     * or the URI is empty.
     */
    private boolean isCacheFilePresent(String cacheUri) {
        return audioCacheService != null && cacheUri != null && cacheUri.length() > 0
                && new File(audioCacheService.getPath(cacheUri)).exists();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A running info lookup is cancelled so its callback does not touch this finished
        // activity. The field is read once, since that callback clears it on its own thread.
        TrackInfoTask task = infoLoader;
        if (task != null) {
            task.cancel(true);
            infoLoader = null;
        }
        // The blink ticks hold this activity, so they end with it.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        gettingTrackInfoItem = null;
        // Dropping the reference keeps any late callback from issuing commands to the service
        // after this screen is gone.
        audioService = null;
    }

    /**
     * Loads the content ad into the same layout that onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, contentAdLayout);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * Saves every key that onCreate restores. The info dialog's scroll offset is captured only
     * while that dialog is showing; otherwise the key is left out and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (gettingTrackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        state.putString("LastBad7Html", lastBadHtml);

        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Reading the live scroll offset here is what lets onPrepareDialog return the user to the
        // same place after a rotation.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);

        state.putString("TrackInfoShoutcast", trackInfoShoutcast);

        state.putString("TrackInfoDescription", trackInfoDescription);

        // Stores the refresh and expandability flags, so a recreated screen keeps the refresh item
        // and any running spinner without deciding again.
        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves scroll and player state each time the screen leaves the foreground, so refreshList can
     * restore the list position later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Marks that this instance is being kept across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Request 50 comes back from the write-settings screen. That screen gives no useful result
     * code, so the permission is checked again instead. If it is granted, the stored request
     * continues through requestSetAs, which may still ask for storage access.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                boolean allowed = canWriteSettings();
                if (allowed) {
                    if (pendingType != -1 && pendingTrackIndex != -1) {
                        requestSetAs(pendingType, pendingTrackIndex);
                    }
                } else {
                    pendingType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the sound types chosen in requestSetAs. An empty grantResults
     * array, which the platform delivers when a request is interrupted, counts as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after every result, granted or not, including codes
        // passed to super.
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared helper whether the parent screen can be reached, under the "material"
        // key.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    /**
     * -1 until onCreate reads the display rotation.
     */
    private int rotation = -1;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A swatch of -1 means there is no colour, and the player bar background is left as it is. The
     * text colour is passed on as is, and -1 there again means the theme decides.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Shuffle choices are applied but reported unhandled, so the superclass also sees them. Repeat
     * choices are handled only when a playlist exists. Anything else goes to the superclass, whose
     * answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            // Only sends the stop action; the UI changes when the service broadcasts the Stopped
            // state.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Saves the scroll position first, because the expanded list replaces the adapter
            // contents and refreshList restores the saved row.
            case R.id.refresh:
                savePlaybackState(); // remember scroll position
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Builds share text from the playing track if the service is prepared, else from the
            // playlist's current item. For example, a remote track titled "Song" at uri U gives
            // the listening_to text for "Song", then a space, then U.
            case R.id.share:
                String description = "";
                // The no_track placeholder is not a real title, so it is left out; a remote item's
                // URI is still appended.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    description = describeItem(playlist.getCurrentItem());
                }
                // With nothing else to say, the share text names the app title through
                // listening_to.
                if (description.length() == 0) {
                    description = getString(R.string.listening_to,
                            ColorResolver.getTitle(this, fallbackTitleRes));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(sendIntent);
                break;
            default:
                handled = false;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * onCreateTrackMenu stores the list position as the item id, so -1 marks an item that did not
     * come from that menu and goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        } else {
            return handleContextItemSelected(item, position);
        }
    }

    /**
     * Dispatches on the group id, with position naming the track. Unknown groups go to the
     * superclass. Groups that cannot act, because of a missing playlist, service or switch, still
     * count as handled.
     */
    private boolean handleContextItemSelected(MenuItem menuItem, int position) {
        boolean handled = true;
        AudioItem trackItem;
        switch (menuItem.getGroupId()) {
            // The sound actions first make sure the app may write system settings, then go through
            // requestSetAs for storage access; the type code is carried through both permission
            // flows.
            case 1: // Ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestSetAs(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2: // Notification Sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestSetAs(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3: // Alarm Sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestSetAs(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            // Builds a single-item description; errors show a toast and send nothing.
            case 4: // Share
                if (shareEnabled) {
                    String description = "";
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            description = describeItem(item);
                            if (description.length() == 0) {
                                description = getString(R.string.listening_to,
                                        ColorResolver.getTitle(this, fallbackTitleRes));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, description);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            // Only records the item and opens the progress dialog; onPrepareDialog for id 3 starts
            // the actual lookup.
            case 6: // Track Info
                trackItem = null;
                if (playlist != null) {
                    trackItem = playlist.getItem(position);
                }
                if (trackItem != null) {
                    trackItem.type.isLiveStream();
                    gettingTrackInfoItem = trackItem;
                    showDialog(3);
                }
                break;
            // Pause and stop act only when the chosen row is the current track of the playlist
            // being played, so a menu on another row cannot interrupt playback.
            case 16:
                if (audioService != null && playlist != null && isPlayingPlaylist()
                        && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    Intent switchIntent = new Intent(audioService.getPauseAction(), null, Audio317423.this,
                            audioService.getClass());
                    startService(switchIntent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null && isPlayingPlaylist()
                        && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio317423.this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // For the current track of this playlist, playback is rewound to 0 and the cached size
            // is reset. For other rows only the cached size is reset, and only when the cache
            // service is bound. The rows are redrawn only if something changed.
            case 18:
                boolean updated = false;
                if (audioService != null && playlist != null) {
                    if (isPlayingPlaylist() && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getTrackUri(position), 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getTrackUri(position), 0);
                        updated = true;
                    }

                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Live streams and items that cannot be cached are skipped. The bound service is used
            // directly when present; otherwise an intent starts AudioCacheService with the URI and
            // the autoplay flag.
            case 11:
                boolean triedToQueueCache = false;
                if (playlist != null) {
                    trackItem = playlist.getItem(position);
                    if (trackItem != null && trackItem.isCacheable() &&
                            !trackItem.type.isLiveStream()) {
                        triedToQueueCache = true;

                        if (audioCacheService != null) {
                            audioCacheService.download(trackItem.uri,
                                    false, true);
                        } else {
                            // The application context is used, so the cache service is started
                            // without tying it to this activity's context.
                            Intent intent = new Intent("com.tallalio.dragon.ball.z.ringtones.offline.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.tallalio.dragon.ball.z.ringtones.offline.extra.FROM_URI",
                                    trackItem.uri);
                            intent.putExtra("com.tallalio.dragon.ball.z.ringtones.offline.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                    }
                }
                if (triedToQueueCache) {
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            break;
            // Same as group 11, but the download is queued without autoplay.
            case 12:
                if (playlist != null) {
                    trackItem = playlist.getItem(position);
                    if (trackItem != null && trackItem.isCacheable() &&
                            !trackItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(trackItem.uri,
                                    false, false);
                        } else {
                            Intent intent = new Intent("com.tallalio.dragon.ball.z.ringtones.offline.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.tallalio.dragon.ball.z.ringtones.offline.extra.FROM_URI",
                                    trackItem.uri);
                            intent.putExtra("com.tallalio.dragon.ball.z.ringtones.offline.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound service; there is no intent fallback.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            // Deletion works with or without a bound cache service, falling back to a DELETE
            // intent.
            case 19:
                if (playlist != null) {
                    trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(trackItem.uri);
                        } else {
                            Intent intent = new Intent("com.tallalio.dragon.ball.z.ringtones.offline.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.tallalio.dragon.ball.z.ringtones.offline.extra.FROM_URI",
                                    trackItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            // Both groups simply play the chosen row.
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            default:
                handled = false;
                break;
        }

        return handled ? true : super.onContextItemSelected(menuItem);
    }

    /**
     * Builds "title (artist, album, year)", listing only the parts present, and appends the URI
     * for remote items. For example, title "Song", artist "A", no album and year "1999" give "Song
     * (A, 1999)". The result always goes through the listening_to format string.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    String trackInfo = "";
                    trackInfo += " (";
                    if (hasArtist) {
                        trackInfo += artist;
                        if (hasAlbum) {
                            trackInfo += ", ";
                            trackInfo += album;
                        }
                        if (hasYear) {
                            trackInfo += ", ";
                            trackInfo += year;
                        }
                    } else if (hasAlbum) {
                        trackInfo += album;
                        if (hasYear) {
                            trackInfo += ", ";
                            trackInfo += year;
                        }
                    } else if (hasYear) {
                        trackInfo += year;
                    }
                    trackInfo += ")";
                    description = title;
                    description += trackInfo;
                } else {
                    description = title;
                }

                // Remote tracks carry their URI so the recipient can open the stream.
                if (item.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            } else {
                // Without a title the URI alone is used; without either, the description stays
                // empty.
                title = item.uri;
                if (title != null && title.length() > 0) {
                    description = item.uri;
                }

            }
        }
        description = getString(R.string.listening_to, description);
        return description;
    }

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service. The seek
     * bar is disabled and the rest skipped when the service is missing or playing another
     * playlist. It is called on start, on connection, on play requests and on the Playing
     * broadcast.
     */
    private void refreshPlayerControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
            } else {
                seekBar.setEnabled(false);
                return;
            }

            // Duration and position are only meaningful once the service has prepared the track;
            // before that, the bar just shows 0.
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());

                // A null cached view marks a new track or a fresh start (playTrack and onStop null
                // it), so the title is read from the service once.
                if (trackTitleView == null) {
                    setStatusText(audioService.getTrackTitle());
                }

                String timeStr = null;

                // -1 from the service means no position yet, shown as 0:00.
                int progress = audioService.getCurrentPosition();
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    timeStr = TimeFormatter.format(progress);
                } else {
                    seekBar.setProgress(0);
                    timeStr = "0:00";
                }
                setCurrentTimeText(timeStr);

                int duration = audioService.getDuration();
                timeStr = (duration != -1) ? TimeFormatter.format(duration) : "0:00";
                setTotalTimeText(timeStr);

                // Restarts the one-second progress loop only while audio is actually playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // The listener is reinstalled on every refresh. User drags seek the service only while
            // this playlist plays, but the time text follows the thumb regardless.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        String progressTime = TimeFormatter.format(progress);
                        setCurrentTimeText(progressTime);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) { }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) { }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Called by the adapter for row taps.
     */
    @Override
    public void onTrackSelected(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The manager loads the saved JSON file, with an age limit in milliseconds. It answers with
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes PlaylistManagerReceiver call
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // start the PlaylistManager service to load the playlist
        Intent intent = new Intent("com.tallalio.dragon.ball.z.ringtones.offline.Audio317423.PlaylistManager.action.LOAD",
                null, this, Audio317423_PlaylistManager.class);

        intent.putExtra("com.tallalio.dragon.ball.z.ringtones.offline.PlaylistManager.extra.FILENAME",
                "Audio317423_playlist.json");
        intent.putExtra("com.tallalio.dragon.ball.z.ringtones.offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Gives the manager an empty playlist carrying the path, modes and class name, plus the
     * resource array ids to expand it from, and asks it to save the result. The spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        // start the PlaylistManager service to expand a copy of this default playlist
        Intent intent = new Intent("com.tallalio.dragon.ball.z.ringtones.offline.Audio317423.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio317423_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio317423/playlist_798648_671848_317423";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();

        // As with saving, the Playlist object goes through the static setter and only ids and
        // flags go in the intent.
        Audio317423_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.tallalio.dragon.ball.z.ringtones.offline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio317423_track_files);
        intent.putExtra("com.tallalio.dragon.ball.z.ringtones.offline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio317423_track_titles);
        intent.putExtra("com.tallalio.dragon.ball.z.ringtones.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio317423_track_descriptions);
        intent.putExtra("com.tallalio.dragon.ball.z.ringtones.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio317423_track_types);
        intent.putExtra("com.tallalio.dragon.ball.z.ringtones.offline.PlaylistManager.extra.FILENAME",
                "Audio317423_playlist.json");
        intent.putExtra("com.tallalio.dragon.ball.z.ringtones.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        startRefreshing();
    }

    /**
     * Hands a newly loaded or expanded list to the service while keeping its current track. If the
     * service is playing some other playlist that does not match the new one, the service is left
     * alone.
     */
    private void syncServicePlaylist(Playlist loaded) {
        if (audioService != null && loaded != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                // Callers assign playlist = loaded before calling, so this tests whether the
                // service already holds this very object.
                if (!servicePlaylist.isSameObject(playlist)) {
                    if (!servicePlaylist.matches(loaded)) {
                        return;
                    }
                    // The service's own index is trusted only if the item there is still the one
                    // it reports as current. Otherwise the current item is searched for in the new
                    // list, first as an item and then by URI.
                    int externalTrackIndex = servicePlaylist.getCurrentIndex();
                    if (externalTrackIndex == -1 || !AudioItem.same(
                            servicePlaylist.getItem(externalTrackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            externalTrackIndex = loaded.indexOf(currentItem);
                            if (externalTrackIndex == -1) {
                                externalTrackIndex = loaded.indexOf(currentItem.uri);
                            }
                        } else {
                            externalTrackIndex = -1;
                        }
                    }

                    // change selected track on modified playlist
                    if (loaded.isValidIndex(externalTrackIndex)) {
                        // An index not found (-1) is not applied, so the new list keeps whatever
                        // current index it already had.
                        loaded.setCurrentIndex(externalTrackIndex);
                    }
                }
                // The new list takes over the service's playback state, so row indicators show the
                // real state.
                loaded.playerState = audioService.getState();
            }
            audioService.setPlaylist(loaded);
            audioService.startPosition = 0;
        }
    }

    /**
     * The pause button shows only when the caller says playback can be paused and this playlist is
     * the one playing; otherwise the play button shows. Each view is looked up once and cached.
     */
    private void updatePlayPauseButtons(boolean canPause) {
        boolean isPlaying = canPause && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sequential mode shows the plain icon in the secondary tint; shuffle keeps the current icon
     * in the primary tint. Any other mode falls back to the plain icon in the secondary tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Off shows the plain repeat icon in the secondary tint. One-track shows the repeat-one icon
     * and all-tracks the plain icon, both ending in the primary tint from the filter applied after
     * the switch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Runs only when returning from a stop. Expandable lists are brought up to date according to
     * the manager's last recorded status; other statuses leave the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();

            // EXPANDED means the list was expanded but not yet saved, so expansion runs again.
            // SAVED means a saved copy exists and can be loaded if it is younger than the limit.
            PlaylistStatus status = Audio317423_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // use saved list if not too old, re-expand if too old
                long maxAgeMillis = 1000L * 60L * 60L * 24L; // one day
                // The limit is 1000 × 60 × 60 × 24 = 86,400,000 ms, the same one day as in
                // onCreate.
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    /**
     * Starts the bind and registers the three receivers, each only once thanks to the null checks;
     * onStop undoes each of them. The last call refreshes the controls, which stay disabled until
     * the service connects.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read on each start, so a change made elsewhere takes effect the next time this screen
        // becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);

        // The START action is bound with BIND_AUTO_CREATE, which creates the service if needed;
        // onServiceConnected finishes the setup.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent startIntent = new Intent("com.tallalio.dragon.ball.z.ringtones.offline.audio.action.START", null,
                    this, AudioService.class);
            startIntent.putExtra("com.tallalio.dragon.ball.z.ringtones.offline.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Playback broadcasts: state, now-playing text, position, track change and error.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.tallalio.dragon.ball.z.ringtones.offline.broadcast.STATE_CHANGED");
            filter.addAction("com.tallalio.dragon.ball.z.ringtones.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.tallalio.dragon.ball.z.ringtones.offline.broadcast.POSITION_CHANGED");
            filter.addAction("com.tallalio.dragon.ball.z.ringtones.offline.broadcast.TRACK_CHANGED");
            filter.addAction("com.tallalio.dragon.ball.z.ringtones.offline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.tallalio.dragon.ball.z.ringtones.offline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.tallalio.dragon.ball.z.ringtones.offline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.tallalio.dragon.ball.z.ringtones.offline.Audio317423.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.tallalio.dragon.ball.z.ringtones.offline.Audio317423.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.tallalio.dragon.ball.z.ringtones.offline.Audio317423.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.tallalio.dragon.ball.z.ringtones.offline.Audio317423.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.tallalio.dragon.ball.z.ringtones.offline.Audio317423.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs before the bind completes, so at this point it usually just disables the seek bar.
        refreshPlayerControls();
    }

    /**
     * Undoes onStart in the opposite direction and saves the user's playlist first. The cached
     * views are dropped so the next start looks them up again, and the spinner stops because the
     * expansion broadcast can no longer arrive.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The save is skipped while the manager is still saving or expanding.
        if (playlistExpandable && !Audio317423_PlaylistManager.isSavingOrExpanding(this)) {
            // save previously loaded or expanded user playlist
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding on serviceStarting too matters because bindService was already called even if
        // onServiceConnected has not run yet.
        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshing();
    }

    /**
     * On connection it takes the service instance from the binder, refreshes the controls and
     * starts the blink if paused. It then reconciles playlists: an empty service gets this list,
     * and a matching service list replaces the local one, so both share one object.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is expected to be a ServiceBinder; the service comes from its
            // serviceReference.
            audioService = (AudioService) (((ServiceBinder) binder).serviceReference.get());
            serviceBound = true;
            refreshPlayerControls();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // The service has nothing to play, so it gets this list without autoplay.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // Adopting the service's object keeps its current index and state, and the
                    // adapter is pointed at it so the rows show them.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        TrackListAdapter playlistAdapter =
                                (TrackListAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A pending autostart waits until both the playlist and the service are available.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
            // The indicators come from the stored preferences, not from the service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last value.
            serviceBound = false;
        }

    };

    /**
     * On connection the cache index is loaded from the file "Audio317423_cache.dat"; disconnection
     * clears the bound flag and cacheStore.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) (((ServiceBinder) binder).serviceReference.get());
            cacheServiceBound = true;
            audioCacheService.loadCache("Audio317423_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheStore = null;
        }
    };

    /**
     * Routes clicks from the player bar by view id. Transport commands go to the service as
     * intents and take effect when its broadcasts return.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;
        int id = view.getId();
        // Play hands this playlist to the service and plays its current index, or index 0 when
        // there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent startIntent =
                        new Intent(audioService.getPlayAction(),
                                null, Audio317423.this, audioService.getClass());
                int trackIndex;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                } else {
                    trackIndex = 0;
                }
                startIntent.putExtra("com.tallalio.dragon.ball.z.ringtones.offline.extra.TRACK_INDEX", trackIndex);
                startIntent.putExtra("com.tallalio.dragon.ball.z.ringtones.offline.extra.PLAYER_TYPE", 0);
                startService(startIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(),
                        null, Audio317423.this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                        null, Audio317423.this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // While this list plays, prev and next are sent to the service as rewind and skip.
            // Otherwise only the selection moves in the local playlist and the rows are redrawn.
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getRewindAction(),
                        null, Audio317423.this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.moveToPrevious();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getSkipAction(),
                        null, Audio317423.this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between sequential and shuffle and confirms with a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF with a toast for each step.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Registered while started for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.tallalio.dragon.ball.z.ringtones.offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.tallalio.dragon.ball.z.ringtones.offline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist manager results. A loaded or expanded list replaces the current one, takes
     * the stored modes, is synced to the service and shown. A failed load triggers expansion, and
     * an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.tallalio.dragon.ball.z.ringtones.offline.Audio317423.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before playlist is replaced, so it compares the service with the old
                // list. A service without a list also counts as same.
                boolean isSamePlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio317423_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    // Only a service that held nothing or the old version of this list is switched
                    // to the new object.
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlayerControls();
                    // The blink resumes when the reloaded list turns out to be the paused one.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.tallalio.dragon.ball.z.ringtones.offline.Audio317423.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved copy, so the list is rebuilt from resources.
                expandPlaylist();
            } else if ("com.tallalio.dragon.ball.z.ringtones.offline.Audio317423.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same sequence as for a loaded list, but without saving, since expandPlaylist
                // already asks the manager to save after expanding.
                boolean isSamePlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio317423_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Ends the refresh animation started by expandPlaylist, even if no playlist was
                // returned.
                stopRefreshing();
            } else if ("com.tallalio.dragon.ball.z.ringtones.offline.Audio317423.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // nothing to do
            } else if ("com.tallalio.dragon.ball.z.ringtones.offline.Audio317423.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Only the STATUS extra is read; the error carries no playlist.
                String loadStatusName = intent.getStringExtra(
                        "com.tallalio.dragon.ball.z.ringtones.offline.PlaylistManager.extra.STATUS");
                if (loadStatusName != null) {
                    // PlaylistStatus.valueOf throws for a name that is not a PlaylistStatus constant.
                    // Only a failed expand needs the refresh spinner stopped; load and save errors
                    // leave the UI as it is.
                    PlaylistStatus loadStatus = PlaylistStatus.valueOf(loadStatusName);
                    switch (loadStatus) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Handles playback broadcasts, but ignores all of them unless the service is playing this
     * screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            // Without this check, another list's playback would overwrite this screen's player
            // bar.
            if (!isPlayingPlaylist()) return;
            if ("com.tallalio.dragon.ball.z.ringtones.offline.broadcast.STATE_CHANGED".equals(intentAction)) {
                String stateString = intent.getStringExtra("com.tallalio.dragon.ball.z.ringtones.offline.extra.STATE");
                intent.getIntExtra("com.tallalio.dragon.ball.z.ringtones.offline.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                // Each state sets the buttons, the blink and the time text; afterwards the rows
                // are redrawn so each row's state indicator follows.
                switch (state) {
                    // The pause button shows already while preparing, and the time is reset to
                    // 0:00.
                    case Preparing:
                        if (audioService != null) {
                            String text = audioService.getTrackTitle();
                            setStatusText(text);
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // The title is blanked unless it already shows the no_track placeholder.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null &&
                                !statusText.equals(
                                        getString(R.string.no_track))) {
                            setStatusText("");
                        }
                        break;
                    // refreshPlayerControls reads the new duration and restarts the progress loop.
                    case Playing:
                        refreshPlayerControls();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // The time text blinks while paused; the other three states stop the blink and
                    // leave the text visible.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }

                // Row views show per-track state, so any state change redraws the whole list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.tallalio.dragon.ball.z.ringtones.offline.broadcast.POSITION_CHANGED".equals(intentAction)) {
                // The seek bar and time follow the position the service reports.
                if (seekBar != null) {
                    int progress = intent.getIntExtra(
                            "com.tallalio.dragon.ball.z.ringtones.offline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    String progressText = TimeFormatter.format(progress);
                    setCurrentTimeText(progressText);
                }
            } else if ("com.tallalio.dragon.ball.z.ringtones.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                String nowPlayingText = intent
                        .getStringExtra("com.tallalio.dragon.ball.z.ringtones.offline.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. While stopped, a real title is
                // blanked so a stale title does not linger.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setStatusText(nowPlayingText);
            } else if ("com.tallalio.dragon.ball.z.ringtones.offline.broadcast.TRACK_CHANGED".equals(intentAction)) {
            } else if ("com.tallalio.dragon.ball.z.ringtones.offline.broadcast.ERROR".equals(intentAction)) {
                // Errors replace the title with the service's message; a missing message changes
                // nothing.
                String message = intent.getStringExtra(
                        "com.tallalio.dragon.ball.z.ringtones.offline.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles the cache service's records with the files on disk and with playback, on a
     * background thread, and reports whether anything changed. onPostExecute then redraws the
     * rows. It reads the activity's fields directly from the worker thread.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads it without a null check.
         */
        Audio317423 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // A null playlist or an unbound cache service makes the pass a no-op that returns
            // false.
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                // With a bound audio service the pass also syncs play states; without one, it only
                // checks downloaded files.
                if (activity.audioService != null) {
                    boolean isPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When another playlist plays, the empty item is compared instead of the
                    // service's current item.
                    AudioItem currentItem = isPlaying ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int count = activity.playlist.size();
                    // Checking isCancelled each round lets onStop's cancel end the loop early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String cacheUri = item.uri;
                        boolean isCurrentItem = item.matchesTrack(currentItem);
                        if (activity.audioCacheService.contains(cacheUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(cacheUri);

                            // A downloaded item is marked incomplete when caching is disabled or
                            // its file is gone. For example, with caching off, every downloaded
                            // item is reset even if its file still exists.
                            if (cacheItem.downloaded && !(cacheEnabled && activity.isCacheFilePresent(cacheUri))) {
                                activity.audioCacheService.setItemComplete(cacheUri, false);
                                changed = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;

                            // With auto-download on, queued items are started again without
                            // autoplay, but only if they are cacheable and not live streams.
                            if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri, false, false);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!isPlaying || !isCurrentItem)) {
                                // A record marked as playing or streaming that is not the current
                                // track of this playing list is set to STOPPED.
                                activity.audioCacheService.setItemStatus(cacheUri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track's record follows the service: STREAMING or PLAYING
                        // while it plays, PAUSED while paused.
                        if (isPlaying && isCurrentItem) {
                            CacheItem.CacheState newState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                } else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                // A current track that is neither playing nor paused keeps its
                                // record unchanged.
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            activity.audioCacheService.setItemStatus(cacheUri, newState);
                            changed = true;
                        }
                    }
                } else {
                    // Without the audio service, only the downloaded-file check from above is
                    // applied.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String cacheUri = item.uri;
                            if (activity.audioCacheService.contains(cacheUri)
                                    && activity.audioCacheService.getItem(cacheUri).downloaded
                                    && !(cacheEnabled && activity.isCacheFilePresent(cacheUri))) {
                                activity.audioCacheService.setItemComplete(cacheUri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The Boolean is unboxed in onPostExecute.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Runs on the UI thread. The whole list is redrawn only when some record changed.
         */
        @Override
        protected final void onPostExecute(Object obj) {
            boolean changed = ((Boolean)obj).booleanValue();

            if (isCancelled()) return;

            if (changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
