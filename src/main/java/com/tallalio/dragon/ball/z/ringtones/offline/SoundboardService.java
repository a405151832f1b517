/*
 * Runs a sound-playback service on top of AudioService: onStartCommand maps each incoming action
 * string to one of the inherited playback commands, and the action getters report those same
 * strings back. Audio focus is requested and abandoned through focusListener, with focusState
 * recording whether a request is outstanding so that a repeated request or an abandon without a
 * request is skipped. Once the player is prepared the service marks itself Playing, posts a
 * notification and enters the foreground, while its playback event hooks do nothing.
 */
package com.tallalio.dragon.ball.z.ringtones.offline;

import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    protected AudioFocusRequest audioFocusRequest = null;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

        // Null intents are ignored, and an action that matches none of the strings below falls
        // through every branch and does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.tallalio.dragon.ball.z.ringtones.offline.soundboard.action.PLAY".equals(action)) {
                play(intent);

            } else if ("com.tallalio.dragon.ball.z.ringtones.offline.soundboard.action.PAUSE".equals(action)) {
                pause(true);

            } else if ("com.tallalio.dragon.ball.z.ringtones.offline.soundboard.action.SKIP".equals(action)) {
                skip();

            } else if ("com.tallalio.dragon.ball.z.ringtones.offline.soundboard.action.STOP".equals(action)) {
                stop();

            } else if ("com.tallalio.dragon.ball.z.ringtones.offline.soundboard.action.REWIND".equals(action)) {
            	rewind();

            } else if ("com.tallalio.dragon.ball.z.ringtones.offline.soundboard.action.URL".equals(action)) {
                handleUrl(intent);

            } else if ("com.tallalio.dragon.ball.z.ringtones.offline.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();

            } else if ("com.tallalio.dragon.ball.z.ringtones.offline.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                // PLAY_IF_PAUSED goes to resume, which receives the whole intent, unlike the other
                // control actions.
                resume(intent);
            }
        }

        // If the process is killed, the system does not recreate the service unless new start
        // intents are pending, so playback is never restarted automatically.
        return START_NOT_STICKY;
    }

	@Override
	final int getStreamType() {
		// Sounds are tagged with the system stream, so their volume follows the system volume
		// rather than the media volume.
		return AudioManager.STREAM_SYSTEM;
	}
	
	@Override
	public final String getPlayAction() {
		// Each action getter must return exactly the string tested in onStartCommand; changing one
		// without the other turns that action into a no-op.
		return "com.tallalio.dragon.ball.z.ringtones.offline.soundboard.action.PLAY";
	}

	@Override
	public final String getPauseAction() {
		return "com.tallalio.dragon.ball.z.ringtones.offline.soundboard.action.PAUSE";
	}

	@Override
	public final String getStopAction() {
		return "com.tallalio.dragon.ball.z.ringtones.offline.soundboard.action.STOP";
	}

	@Override
	public final String getSkipAction() {
		return "com.tallalio.dragon.ball.z.ringtones.offline.soundboard.action.SKIP";
	}

	@Override
	public final String getRewindAction() {
		return "com.tallalio.dragon.ball.z.ringtones.offline.soundboard.action.REWIND";
	}

    @Override
    final AudioFocusRequest getAudioFocusRequest() {
        // Built once and cached, because on Android O and later abandoning focus must pass the
        // same AudioFocusRequest object that was used to request it.
        if (audioFocusRequest == null) {
            // Delayed gain is accepted, so focus may be granted later, and setWillPauseWhenDucked
            // means the system does not duck automatically but notifies the listener instead.
            audioFocusRequest = new AudioFocusRequest
                    .Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
        }
        return audioFocusRequest;
    }

	@Override
	final void requestAudioFocus() {
		// AudioFocusRequest exists only from API 26 (O), so older devices use the stream-based
		// request.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The state becomes REQUESTED only when the listener reports success; while it is
			// already REQUESTED, further calls do nothing.
			if (focusState != FocusState.REQUESTED && focusListener != null
					&& (focusListener.requestFocus(getAudioFocusRequest()))) {
				focusState = FocusState.REQUESTED;
			}
		} else {
			if (focusState != FocusState.REQUESTED && focusListener != null
					&& (focusListener.requestFocus(AudioManager.STREAM_MUSIC))) {
				focusState = FocusState.REQUESTED;
			}
		}
	}

	@Override
	final void abandonAudioFocus() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Focus is abandoned only if it was requested; if abandoning fails, focusState stays
			// REQUESTED, so a later call tries again.
			if (focusState == FocusState.REQUESTED && focusListener != null
					&& (focusListener.abandonFocus(getAudioFocusRequest()))) {
				focusState = FocusState.NONE;
			}
		} else {
			if (focusState == FocusState.REQUESTED && focusListener != null
					&& (focusListener.abandonFocus())) {
				focusState = FocusState.NONE;
			}
		}
	}

	@Override
	final int getFocusGain() {
		return AudioManager.AUDIOFOCUS_GAIN_TRANSIENT;
	}

	/**
	 * Stop, pause, resume, completion, title and track events need no extra handling in this
	 * service.
	 */
	@Override
	protected final void onPlaybackStop() {}

	@Override
	protected final void onPlaybackPause() {}

	@Override
	protected final void onPlaybackResume() {}

	@Override
	protected final void onPlaybackComplete() {}

	@Override
	protected final void onTitleChanged(String title) {}

	@Override
	protected final void onTrackChanged(String title, long duration) {}

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this service instance.
        return new ServiceBinder<SoundboardService>(this);
    }

    /**
     * Called when the MediaPlayer finishes preparing; the notification text is the track title
     * followed by the playing string in parentheses.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        setState(AudioService.PlaybackState.Playing);
        showNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startForeground();
    }

    // A sound that is already playing starts again from the beginning.
    @Override
    final void play(Intent intent) {
        // Rewinding happens only when the player reports SEEK_TO support. Otherwise playback goes
        // straight to super.play.
        if (state == PlaybackState.Playing && mediaPlayer != null && mediaPlayer.supports(MediaFeatures.Feature.SEEK_TO)) {
            mediaPlayer.seekTo(0);
        }
        // Whether or not it rewound, the base play then handles the intent.
        super.play(intent);
    }

}
