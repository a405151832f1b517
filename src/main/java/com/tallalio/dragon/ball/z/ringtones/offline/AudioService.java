package com.tallalio.dragon.ball.z.ringtones.offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays the bound playlist through MediaPlayer. The activities bind it by class, drive it with the
 * intents that its get*Action methods name, and follow it through its broadcasts. Asset items are
 * opened from the assets under the playlist's folder, other items from their uri. When a track
 * ends, the playlist's repeat mode decides what plays next.
 */
public class AudioService extends Service {
    public static final String ACTION_START = "com.tallalio.dragon.ball.z.ringtones.offline.audio.action.START";

    public static final String ACTION_PLAY = "com.tallalio.dragon.ball.z.ringtones.offline.audio.action.PLAY";

    public static final String ACTION_PAUSE = "com.tallalio.dragon.ball.z.ringtones.offline.audio.action.PAUSE";

    public static final String ACTION_STOP = "com.tallalio.dragon.ball.z.ringtones.offline.audio.action.STOP";

    public static final String ACTION_SKIP = "com.tallalio.dragon.ball.z.ringtones.offline.audio.action.SKIP";

    public static final String ACTION_REWIND = "com.tallalio.dragon.ball.z.ringtones.offline.audio.action.REWIND";

    public static final String BROADCAST_STATE_CHANGED = "com.tallalio.dragon.ball.z.ringtones.offline.broadcast.STATE_CHANGED";

    public static final String BROADCAST_POSITION_CHANGED = "com.tallalio.dragon.ball.z.ringtones.offline.broadcast.POSITION_CHANGED";

    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.tallalio.dragon.ball.z.ringtones.offline.broadcast.NOW_PLAYING_TEXT_CHANGED";

    public static final String BROADCAST_TRACK_CHANGED = "com.tallalio.dragon.ball.z.ringtones.offline.broadcast.TRACK_CHANGED";

    public static final String BROADCAST_ERROR = "com.tallalio.dragon.ball.z.ringtones.offline.broadcast.ERROR";

    public static final String EXTRA_TRACK_INDEX = "com.tallalio.dragon.ball.z.ringtones.offline.extra.TRACK_INDEX";

    public static final String EXTRA_PLAYER_TYPE = "com.tallalio.dragon.ball.z.ringtones.offline.extra.PLAYER_TYPE";

    public static final String EXTRA_STATE = "com.tallalio.dragon.ball.z.ringtones.offline.extra.STATE";

    public static final String EXTRA_SEEK_POSITION = "com.tallalio.dragon.ball.z.ringtones.offline.extra.SEEK_POSITION";

    public static final String EXTRA_NOW_PLAYING_TEXT = "com.tallalio.dragon.ball.z.ringtones.offline.extra.NOW_PLAYING_TEXT";

    public static final String EXTRA_ERROR_MESSAGE = "com.tallalio.dragon.ball.z.ringtones.offline.extra.ERROR_MESSAGE";

    private static final String NOTIFICATION_CHANNEL = "playback";

    private static final int NOTIFICATION_ID = 1;

    /** The names are sent in STATE_CHANGED and read back with valueOf. */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    enum FocusState { NONE, REQUESTED }

    /**
     * The MediaPlayer of the current sound. It knows whether that sound is prepared and whether it
     * is a live stream, which is what seeking needs.
     */
    static final class AudioPlayer extends MediaPlayer {
        boolean prepared = false;
        boolean liveStream = false;

        boolean supports(MediaFeatures.Feature feature) {
            switch (feature) {
                case SEEK_TO:
                    return prepared && !liveStream;
                default:
                    return false;
            }
        }
    }

    /**
     * Requests and abandons audio focus for the service, and pauses and resumes the sound as focus
     * is lost and regained. A transient loss keeps the request, so focus comes back to it.
     */
    final class FocusListener implements AudioManager.OnAudioFocusChangeListener {
        private boolean pausedByFocusLoss = false;

        boolean requestFocus(AudioFocusRequest request) {
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean requestFocus(int streamType) {
            return audioManager.requestAudioFocus(this, streamType, getFocusGain())
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus(AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                if (pausedByFocusLoss) {
                    pausedByFocusLoss = false;
                    resume(null);
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                pausedByFocusLoss = false;
                pause(true);
            } else if (isPlaying()) {
                pausedByFocusLoss = true;
                pause(false);
            }
        }
    }

    /** The index the playlist starts from when autoPlay starts it on setPlaylist. */
    int startPosition = 0;

    PlaybackState state = PlaybackState.Stopped;

    FocusState focusState = FocusState.NONE;

    FocusListener focusListener;

    AudioPlayer mediaPlayer;

    private AudioManager audioManager;
    private AudioFocusRequest focusRequest;
    private Notification notification;
    private Playlist playlist;
    private AudioItem currentItem;
    private String trackTitle = "";
    private boolean streaming = false;
    private boolean autoPlay = false;
    /** A pause that came while the sound was preparing; it is paused once prepared. */
    private boolean pauseWhenPrepared = false;
    private int playerType = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        focusListener = new FocusListener();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // START only brings the service up; the activities bind it with this action.
            if (ACTION_PLAY.equals(action)) {
                play(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause(true);
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_SKIP.equals(action)) {
                skip();
            } else if (ACTION_REWIND.equals(action)) {
                rewind();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        abandonAudioFocus();
        stopForeground(true);
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getSkipAction() {
        return ACTION_SKIP;
    }

    public String getRewindAction() {
        return ACTION_REWIND;
    }

    int getStreamType() {
        return AudioManager.STREAM_MUSIC;
    }

    int getFocusGain() {
        return AudioManager.AUDIOFOCUS_GAIN;
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder().setLegacyStreamType(getStreamType()).build();
    }

    /** Built once, so that abandoning focus passes the request that was used to gain it. */
    AudioFocusRequest getAudioFocusRequest() {
        if (focusRequest == null) {
            focusRequest = new AudioFocusRequest.Builder(getFocusGain())
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
        }
        return focusRequest;
    }

    void requestAudioFocus() {
        if (focusState == FocusState.REQUESTED || focusListener == null) return;
        boolean granted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? focusListener.requestFocus(getAudioFocusRequest())
                : focusListener.requestFocus(getStreamType());
        if (granted) {
            focusState = FocusState.REQUESTED;
        }
    }

    void abandonAudioFocus() {
        if (focusState != FocusState.REQUESTED || focusListener == null) return;
        boolean abandoned = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? focusListener.abandonFocus(getAudioFocusRequest())
                : focusListener.abandonFocus();
        if (abandoned) {
            focusState = FocusState.NONE;
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** With autoPlay set, the new playlist starts playing at once from startPosition. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (autoPlay && playlist != null && playlist.isValidIndex(startPosition)) {
            playlist.setCurrentIndex(startPosition);
            playCurrent();
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public PlaybackState getState() {
        return state;
    }

    /** The item being played, or null when nothing from the playlist is loaded. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getTrackTitle() {
        return trackTitle;
    }

    public boolean isPrepared() {
        return mediaPlayer != null && mediaPlayer.prepared;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True when the sound comes from a uri rather than from the assets. */
    public boolean isStreaming() {
        return streaming;
    }

    /** The position in ms, or -1 when no sound is prepared. */
    public int getCurrentPosition() {
        return isPrepared() ? mediaPlayer.getCurrentPosition() : -1;
    }

    /** The duration in ms, or -1 when it is not known. */
    public int getDuration() {
        return isPrepared() ? mediaPlayer.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (mediaPlayer != null && mediaPlayer.supports(MediaFeatures.Feature.SEEK_TO)) {
            mediaPlayer.seekTo(position);
            sendBroadcast(newBroadcast(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    void setState(PlaybackState state) {
        this.state = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        sendBroadcast(newBroadcast(BROADCAST_STATE_CHANGED)
                .putExtra(EXTRA_STATE, state.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    /**
     * Plays the track at TRACK_INDEX, or the playlist's current track without one. With no current
     * track (-1) the playlist starts again from its first track. The track that is already loaded
     * goes on playing, or resumes when paused.
     */
    void play(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
        if (playlist == null) return;
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        if (index == -1) {
            playlist.setCurrentIndex(-1);
            playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
            index = playlist.getCurrentIndex();
        }
        if (!playlist.isValidIndex(index)) return;
        if (state != PlaybackState.Stopped && AudioItem.same(playlist.getItem(index), currentItem)) {
            resume(intent);
            return;
        }
        playlist.setCurrentIndex(index);
        playCurrent();
    }

    /**
     * pause(true) also gives up audio focus; a pause for a transient focus loss keeps it. A sound
     * that is still preparing is paused once it is prepared, unless a play comes before then.
     */
    void pause(boolean abandonFocus) {
        if (state == PlaybackState.Preparing) {
            pauseWhenPrepared = true;
        }
        if (state != PlaybackState.Playing) return;
        mediaPlayer.pause();
        setState(PlaybackState.Paused);
        showNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
        stopForeground(false);
        if (abandonFocus) {
            abandonAudioFocus();
        }
        onPlaybackPause();
    }

    void pauseIfPlaying() {
        if (isPlaying()) {
            pause(true);
        }
    }

    /** Only a paused sound is resumed. */
    void resume(Intent intent) {
        pauseWhenPrepared = false;
        if (state != PlaybackState.Paused) return;
        requestAudioFocus();
        mediaPlayer.start();
        setState(PlaybackState.Playing);
        showNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startForeground();
        onPlaybackResume();
    }

    void stop() {
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        abandonAudioFocus();
        stopForeground(true);
        onPlaybackStop();
    }

    void skip() {
        if (playlist == null) return;
        playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
        playCurrent();
    }

    void rewind() {
        if (playlist == null) return;
        playlist.moveToPrevious();
        playCurrent();
    }

    /** Plays the address in the intent's data, outside the playlist. */
    void handleUrl(Intent intent) {
        String url = intent.getDataString();
        if (url != null) {
            open(null, url, url);
        }
    }

    /**
     * The player starts the sound as soon as it is prepared, then hands over to onPrepared, so a
     * subclass's onPrepared only reports it.
     */
    public void onPrepared(MediaPlayer mp) {
        setState(PlaybackState.Playing);
        showNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startForeground();
    }

    void showNotification(String text) {
        notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true)
                .build();
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(NOTIFICATION_ID, notification);
    }

    void startForeground() {
        if (notification != null) {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    protected void onPlaybackStop() {}

    protected void onPlaybackPause() {}

    protected void onPlaybackResume() {}

    protected void onPlaybackComplete() {}

    protected void onTitleChanged(String title) {}

    protected void onTrackChanged(String title, long duration) {}

    private void playCurrent() {
        AudioItem item = playlist.getItem(playlist.getCurrentIndex());
        if (item == null) {
            stop();
            return;
        }
        String path = item.uri;
        if (item.isAsset() && playlist.folder != null && playlist.folder.length() > 0) {
            path = playlist.folder + "/" + item.uri;
        }
        open(item, item.title, path);
    }

    /**
     * Loads the sound into a new player and prepares it. Without a playlist item the path is a
     * remote address. A sound that cannot be opened stops the service and sends ERROR.
     */
    private void open(AudioItem item, String title, String path) {
        releasePlayer();
        AudioPlayer player = new AudioPlayer();
        boolean asset = item != null && item.isAsset();
        try {
            if (asset) {
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                try {
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                            descriptor.getLength());
                } finally {
                    descriptor.close();
                }
            } else {
                player.setDataSource(path);
            }
        } catch (IOException | IllegalArgumentException e) {
            player.release();
            stop();
            sendBroadcast(newBroadcast(BROADCAST_ERROR)
                    .putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_error_playing, title)));
            return;
        }
        player.liveStream = item != null && item.type != null && item.type.isLiveStream();
        player.setAudioStreamType(getStreamType());
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                ((AudioPlayer) mp).prepared = true;
                mp.start();
                AudioService.this.onPrepared(mp);
                onTrackChanged(getTrackTitle(), mp.getDuration());
                if (pauseWhenPrepared) {
                    pause(true);
                }
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                onPlaybackComplete();
                playNextAfterEnd();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                stop();
                sendBroadcast(newBroadcast(BROADCAST_ERROR)
                        .putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_error_playing, getTrackTitle())));
                return true;
            }
        });
        mediaPlayer = player;
        pauseWhenPrepared = false;
        currentItem = item;
        streaming = !asset;
        trackTitle = title != null ? title : "";
        setState(PlaybackState.Preparing);
        sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        sendBroadcast(newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, trackTitle));
        onTitleChanged(trackTitle);
        requestAudioFocus();
        player.prepareAsync();
    }

    /**
     * The playlist moves on as its repeat mode says: ONE_TRACK keeps the track, ALL_TRACKS wraps
     * to the first, and OFF leaves no current track after the last one, which stops. A sound from
     * handleUrl stops when it ends.
     */
    private void playNextAfterEnd() {
        if (currentItem == null || playlist == null) {
            stop();
            return;
        }
        playlist.moveToNext(Playlist.AdvanceReason.TRACK_ENDED);
        playCurrent();
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
