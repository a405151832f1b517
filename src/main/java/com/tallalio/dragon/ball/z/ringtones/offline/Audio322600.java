/*
 * Shows a track list with playback controls, keeps it in step with a bound AudioService, and
 * offers per-track actions such as setting a ringtone, sharing, caching and showing track
 * information. onCreate either builds the playlist from four array resources or, for an expandable
 * playlist, asks Audio322600_PlaylistManager to load or expand it, and PlaylistManagerReceiver
 * adopts the result. onStart binds the player and registers three broadcast receivers, and onStop
 * unbinds, unregisters and saves an expandable playlist, so the two must stay paired. The playlist
 * and audioService fields are shared by the service connection, the receivers and the UI handlers,
 * which compare them through matches() and isPlayingThisPlaylist(). Ringtone actions first check
 * the write-settings permission and then the storage permission, carrying the pending request in
 * two fields until setRingtone runs.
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

/*
 * Audio322600 is the list view for the audio playlist. The track files, titles,
 * descriptions and types come from the Audio322600_track_* array resources.
 */
public class Audio322600 extends AndromoActivity implements View.OnClickListener, TrackListAdapter.TrackSelectListener, TrackListAdapter.TrackMenuListener
{
	// Members.
	/*package*/ int fallbackTitleRes = -1;
	/**
	 * Action code (1 ringtone, 2 notification sound, 3 alarm) waiting on a permission dialog, the
	 * storage permission request or the system write-settings screen; -1 means nothing is pending,
	 * and each path that ends a request resets this and pendingTrackIndex together.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Track index that goes with pendingRequestCode; onRequestPermissionsResult and
	 * onActivityResult take the track from here, not from their callback arguments.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Reloaded from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Created on first use by showToast and then reused, with only its text replaced on later
	 * calls.
	 */
	private Toast toast = null;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Tint for the play, pause, previous and next buttons, the title and time texts, and for an
	 * active shuffle or repeat indicator; applyToolbarTheme replaces this starting value.
	 */
	private int primaryColor = 0xdfffffff;
	/**
	 * Tint for an inactive shuffle or repeat indicator; applyToolbarTheme derives it from the
	 * toolbar theme background and primaryColor, or sets it equal to primaryColor when the theme
	 * has no toolbar_theme attribute.
	 */
	private int secondaryColor = 0xdfffffff;
	private int toolbarColor;
	private Playlist playlist;
	/**
	 * Set only by playerConnection once the bind completes and cleared in onDestroy, so every user
	 * checks it for null; the binding is asynchronous and the UI can run before it arrives.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * True from a bindService call until onStop; with serviceBound it keeps onStart and playTrack
	 * from binding twice, and it tells onStop that unbindService is needed even if the connection
	 * has not arrived yet.
	 */
	private boolean serviceStarting = false;
	/**
	 * Filled by cacheConnection; the context menu's download, cancel and delete actions call it
	 * directly when set, and the download and delete actions otherwise send an intent to
	 * AudioCacheService.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private AudioCacheStore cacheStore;
	/**
	 * Background cache-state pass; cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheTask;
	private AudioServiceReceiver serviceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * These flags decide both which entries onCreateTrackMenu adds and whether
	 * onContextItemSelected acts on the chosen entry.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	/**
	 * Decides in onCreateOptionsMenu whether the share item is shown as an action icon or removed
	 * from the menu.
	 */
	private boolean shareMenuVisible = true;
	private static boolean enabled = true;
	private SeekBar seekBar;
	private TextView trackTitleText;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Visibility that the next blink tick applies to the current time text; flipped after each
	 * tick.
	 */
	private boolean blinkOn = false;
	private final Handler handler = new Handler();
	/**
	 * Each tick toggles the current time text so the position flashes while playback is paused;
	 * startBlink runs it when the service reports Paused, and stopBlink or onDestroy end it.
	 */
	private BlinkController blinker = new BlinkController(new Runnable()
		{
			@Override
			public final void run()
			{
				// Ticks that run before the time text has been looked up change nothing, not even
				// blinkOn.
				if (currentTimeText != null)
				{
					currentTimeText.setVisibility(blinkOn? View.VISIBLE : View.INVISIBLE);
					blinkOn = !blinkOn;
				}
			}
		});
	/**
	 * True when the track arrays describe a playlist that Audio322600_PlaylistManager must load or
	 * expand; the playlist then arrives by broadcast instead of being built in onCreate, and
	 * onStop and onRestart save or reload it. Carried through the saved instance state.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or refreshList starts track 0 and then clears the
	 * flag.
	 */
	private boolean pendingRefresh;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingConfig;
	/**
	 * The options menu's refresh item, or null before the menu exists or when needsRefresh is
	 * false; the spinner methods expand and collapse its action view.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers a spinner start asked for before refreshItem existed, so onCreateOptionsMenu can
	 * start it later; saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh button in the options menu; set together with playlistExpandable and saved
	 * across recreation.
	 */
	private boolean needsRefresh;
	/**
	 * True while the track info dialog (id 2) should show its texts; cleared by the dialog's OK
	 * and cancel handlers and saved across recreation.
	 */
	boolean showingTrackInfo;
	private int lastRotation = -1;
	/**
	 * Last title passed to setTrackTitle, kept even when the view is missing, so onCreate can
	 * restore it and the receivers can compare it with the no_track string.
	 */
	private String statusText;
	/**
	 * Inflated content of the track info dialog; onPrepareDialog fills it and onSaveInstanceState
	 * reads its scroll position.
	 */
	private View infoView;
	/**
	 * The info* fields hold the texts of the track info dialog, written by fillTrackInfo and
	 * carried through the saved instance state so a recreated dialog shows the same values and
	 * scroll position.
	 */
	int infoScrollY;
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;
	/**
	 * Track whose information is being looked up behind progress dialog 3; set before
	 * showDialog(3), cleared when the lookup finishes, fails or is cancelled, and saved as a
	 * parcelable so onCreate knows a lookup was under way.
	 */
	AudioItem pendingItem;
	/**
	 * Lookup task started in onPrepareDialog; cancelled by the progress dialog's cancel handler
	 * and in onDestroy, and cleared by showTrackInfo.
	 */
	TrackInfoTask infoTask;
	/**
	 * URL that isNewHtml compares against to decide whether a live stream needs a new metadata
	 * lookup; volatile, so a write from another thread is seen by the UI thread. Saved under the
	 * key "LastBad7Html".
	 */
	volatile String lastHtml;
	/**
	 * Static, so every instance shares one helper; isParentReachable asks it about this activity.
	 */
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

	// Progress updater periodically updates the position shown for the current track.
	private Runnable progressUpdater = new Runnable()
		{
			// Each pass shows the service's current position on the seek bar and as text, then
			// reposts itself one second later only while the service reports playing, so a pause
			// or stop ends the loop without removing callbacks. A position of -1 shows 0:00.
			// Nothing is shown while the service or the seek bar is missing.
			@Override
			public final void run()
			{
				if (audioService != null)
				{
					if (seekBar != null)
					{
						// Show current position within track.
						int pos = audioService.getCurrentPosition();
						if (pos != -1)
						{
							seekBar.setProgress(pos);
							setCurrentTimeText(formatTime(pos));
						}
						else
						{
							seekBar.setProgress(pos);
							setCurrentTimeText("0:00");
						}

						// Move the indicator again in the future unless track has finished.
						if (audioService.isPlaying())
						{
							seekBar.postDelayed(progressUpdater, 1000);
						}
						return;
					}
					isLoggingEnabled();
				}
			}
		};

	/**
	 * Receives the player binding. On connect it stores the service, shows its state, restarts the
	 * blink for a paused service and reconciles playlists before updating the shuffle and repeat
	 * indicators.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
		{
			@Override
			public final void onServiceConnected(ComponentName className, IBinder binder)
			{
				// The binder must be a ServiceBinder; its serviceReference supplies the
				// AudioService instance.
				audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
				serviceBound = true;

				// Show current player status.
				refreshPlaybackUi();
				isLoggingEnabled();
				// A service that is already paused when the bind completes gets the blink here,
				// since no state broadcast may follow.
				if (audioService.getState() == AudioService.PlaybackState.Paused)
				{
					startBlink();
				}

				// Reconcile rules: a non-empty service playlist that matches by content replaces
				// the playlist field, so UI and service then hold the same object; an empty or
				// missing one receives this screen's playlist; a non-empty one with other content
				// keeps playing, and isPlayingThisPlaylist then keeps this screen's controls
				// inactive.
				if ((playlist != null) && (audioService != null))
				{
					// Get the service's current playlist.
					Playlist p = audioService.getPlaylist();
					if ((p != null) && (p.size() != 0))
					{
						if (playlist.matches(p))
						{
							// Use the service's playlist, but reuse the adapter.
							playlist = p;

							// Start at the beginning.
							audioService.startPosition = 0;
							// isCacheEnabled() returns false, so auto-play is switched off in both
							// branches.
							audioService.setAutoPlay(isCacheEnabled());
							isCacheEnabled();

							TrackListAdapter listAdapter = (TrackListAdapter)recyclerView.getAdapter();
							if (listAdapter != null)
							{
								listAdapter.setPlaylist(p);
							}
						}
					}
					else
					{
						// The service has no playlist right now, so give it the one we have.
						audioService.setPlaylist(playlist);

						// Start at the beginning.
						audioService.startPosition = 0;
						audioService.setAutoPlay(isCacheEnabled());
					}
					isCacheEnabled();

					// Do a refresh if one is pending.
					if (pendingRefresh)
					{
						// Starts the first track only now that the service exists; playTrack needs
						// audioService to send the play command.
						playTrack(0);
						pendingRefresh = false;
					}
				}

				// Set the shuffle and repeat indicators.
				updateModeIndicators();
			}

			@Override
			public final void onServiceDisconnected(ComponentName className)
			{
				// Only the flag is cleared; audioService keeps its reference until onDestroy.
				serviceBound = false;
			}
		};

	private ServiceConnection cacheConnection = new ServiceConnection()
		{
			@Override
			public final void onServiceConnected(ComponentName className, IBinder binder)
			{
				// On connect the cache service is given this screen's cache data file to queue.
				cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
				cacheBound = true;
				cacheService.queueFile("Audio322600_cache.dat");
				isCacheEnabled();
			}

			@Override
			public final void onServiceDisconnected(ComponentName className)
			{
				cacheBound = false;
				// The cache store belongs to the connection and is dropped with it.
				cacheStore = null;
				isCacheEnabled();
			}
		};

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
		// -1 means no swatch was found, so the controls keep their background; the text color is
		// passed on in both cases, and applyToolbarTheme treats -1 as a request to read colors
		// from the theme.
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTheme(textColor);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio322600_activity_title);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Get the developer-friendly string that uniquely identifies the type
	 * of this activity.
	 * @return Activity type name, as text.
	 */
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio322600_activity_title);

		// Inflate the music controls.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		// The controls layout is inflated into the stub; if inflation yields nothing, the stub is
		// hidden so no empty space remains.
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// The inflated root keeps the ID set in its own layout.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons are cached in fields that updatePlayPauseButtons also fills
		// lazily. This activity is the click listener for all six controls and tells them apart by
		// view ID in onClick.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		// audio_main must provide R.id.recycler; playTrack, refreshList, onClick and the receivers
		// use recyclerView without checking for null.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved once per instance; supplies the title in share texts when no track description
		// is available.
		if (fallbackTitleRes == -1)
		{
			fallbackTitleRes = ColorResolver.getTitleRes(this);
		}

		// Restore the saved state.
		boolean gettingTrackInfo;
		if (savedInstanceState != null)
		{
			// gettingTrackInfo starts from the saved dialog flag and becomes true as well when a
			// lookup item was saved; it changes the maximum age passed to loadPlaylist below.
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;
			// Each key read here must match the key onSaveInstanceState writes.
			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
				gettingTrackInfo = true;
			}
			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			gettingTrackInfo = false;
		}

		pendingRefresh = false;
		// While the manager is already loading or expanding, no new request is made; the playlist
		// arrives through PlaylistManagerReceiver when the manager broadcasts its result.
		if (!Audio322600_PlaylistManager.isLoadingOrExpanding(this))
		{
			// isExpandable inspects the type and file arrays to decide between the manager path
			// and building the list here.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio322600_track_types, R.array.Audio322600_track_files);
			if (playlistExpandable)
			{
				needsRefresh = true;
				// The maximum age is 86,400,000 ms, which is one day, on a normal start, and 0
				// when the info dialog was showing or being fetched; the manager answers with
				// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
				loadPlaylist((!showingTrackInfo && !gettingTrackInfo)? 86400000L : 0L);
			}
			else
			{
				// Build the playlist from the resources.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio322600/playlist_798648_671848_322600";
				Playlist.PlaylistExpander builder = expander.fromResources(this,
					R.array.Audio322600_track_files,
					R.array.Audio322600_track_titles,
					R.array.Audio322600_track_descriptions,
					R.array.Audio322600_track_types);
				// Shuffle and repeat modes come from the stored preferences, so a rebuilt playlist
				// keeps the user's last choice.
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.activityClassName = getClass().getName();
				playlist = builder.build();
				// This first refreshList call creates the adapter.
				refreshList();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// The expandable flag is computed only on a fresh start; after recreation the
				// saved value is kept.
				needsRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio322600_track_types, R.array.Audio322600_track_files);
			}
			// A manager that is expanding shows the spinner; a load in progress does not.
			if (Audio322600_PlaylistManager.isExpanding(this))
			{
				startRefreshSpinner();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}
		// -1 takes colors from the toolbar theme; onToolbarSwatchReady may apply them again with
		// the swatch text color.
		applyToolbarTheme(-1);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * The playlist's current index is set first, so the selection moves even when nothing plays.
	 * Playback needs an adapter that returns an item for the index and a bound service; without
	 * either, no play command is sent.
	 */
	private void playTrack(int trackIndex)
	{
		// Inform the playlist as well.
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}

		// Get the track based on the index.
		TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null)? (AudioItem)adapter.getItem(trackIndex) : null;
		if (item != null)
		{
			if (audioService != null)
			{
				// Give the service the playlist.
				audioService.setPlaylist(playlist);

				// Tell the service to start playing from the beginning.
				audioService.startPosition = 0;
				// Auto-play is turned off for every playback started from this screen.
				audioService.setAutoPlay(false);

				// Tell the service to play a track by the index within the playlist.
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// The service picks the track from this extra; startService starts the service if
				// needed and delivers the play command in one step.
				playIntent.putExtra("com.tallalio.dragon.ball.z.ringtones.offline.extra.TRACK_INDEX", trackIndex);
				startService(playIntent);
				// Clearing the cached title view makes refreshPlaybackUi, which sets the title
				// only while trackTitleText is null, show the new track's title.
				trackTitleText = null;

				// We might not be bound to the service yet in this case.
				if (!serviceBound)
				{
					serviceStarting = true;
					// The play intent doubles as the bind intent; serviceStarting stops onStart
					// from binding again before the connection arrives.
					bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					refreshPlaybackUi();
				}
			}
		}
	}

	// Layout methods.
	private String getRingtoneTypeName(int ringtoneType)
	{
		int nameId = 0;
		// Only the three RingtoneManager types map to names; any other value throws
		// IllegalArgumentException. setRingtone passes the type it received, which comes from one
		// of those three constants.
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				nameId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(nameId);
	}

	private void setTrackTitle(String title)
	{
		// statusText is written before the view lookup, so the title survives in saved state even
		// when the view does not exist yet.
		statusText = title;
		if (trackTitleText == null)
		{
			trackTitleText = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleText != null)
		{
			trackTitleText.setText(title);
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeText == null)
		{
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeText != null)
		{
			currentTimeText.setText(text);
		}
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeText == null)
		{
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeText != null)
		{
			totalTimeText.setText(text);
		}
	}

	private void showToast(String text)
	{
		// Null or empty text shows no toast.
		if ((text != null) && (text.length() > 0))
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Asks the manager to rebuild the playlist from the four track arrays and save it as
	 * Audio322600_playlist.json. A playlist built here without the arrays, carrying the current
	 * modes and activity class, becomes the manager's current playlist first. A PLAYLIST_EXPANDED
	 * broadcast, or an ERROR broadcast with status ERROR_EXPANDING, stops the spinner started
	 * here.
	 */
	private void expandPlaylist()
	{
		// Expand the playlist.
		Intent intent = new Intent("com.tallalio.dragon.ball.z.ringtones.offline.Audio322600.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio322600_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio322600/playlist_798648_671848_322600";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.activityClassName = getClass().getName();
		Audio322600_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.tallalio.dragon.ball.z.ringtones.offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio322600_track_files);
		intent.putExtra("com.tallalio.dragon.ball.z.ringtones.offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio322600_track_titles);
		intent.putExtra("com.tallalio.dragon.ball.z.ringtones.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio322600_track_descriptions);
		intent.putExtra("com.tallalio.dragon.ball.z.ringtones.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio322600_track_types);
		intent.putExtra("com.tallalio.dragon.ball.z.ringtones.offline.PlaylistManager.extra.FILENAME", "Audio322600_playlist.json");
		intent.putExtra("com.tallalio.dragon.ball.z.ringtones.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}

	// Update list view rows to reflect changes in the playlist.
	private void refreshList()
	{
		// Sanity check.
		if (recyclerView == null)
		{
			return;
		}

		// Create the adapter if needed, otherwise give it the playlist.
		if (recyclerView.getAdapter() == null)
		{
			// The activity is passed three times: as the context and as the TrackSelectListener
			// and TrackMenuListener it implements.
			recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio322600));
		}
		else
		{
			TrackListAdapter listAdapter = (TrackListAdapter)recyclerView.getAdapter();
			if (listAdapter != null)
			{
				listAdapter.setPlaylist(playlist);
			}
		}

		// Restore list view state.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			// The row index comes from this activity's own preferences (getPreferences), written
			// by savePlaybackState, not from the named file getPrefs opens; 0 when nothing was
			// saved.
			int scrollIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(scrollIndex);
			}
		}

		// Start playing now?
		if (pendingRefresh && (playlist != null) && (audioService != null))
		{
			// See if we are reusing an existing service-based playlist.
			boolean reusingPlaylist = playlist.matches(audioService.getPlaylist());
			// && binds tighter than ||, so this reads isStopped() || (isPaused() &&
			// !reusingPlaylist). Playback starts when the service is idle, or when it is paused on
			// a different playlist. A service paused on this same playlist is left alone.
			if (audioService.isStopped() || audioService.isPaused() && !reusingPlaylist)
			{
				playTrack(0);
			}
			pendingRefresh = false;
		}
	}

	/**
	 * A named preferences file, separate from getPreferences, that holds PLAYLIST_MODE and
	 * REPEAT_MODE.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.tallalio.dragon.ball.z.ringtones.offline.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The stored PLAYLIST_MODE wins; a missing key yields the default name SEQUENTIAL, and a
	 * stored name that is not a ShuffleMode constant makes valueOf throw IllegalArgumentException.
	 * The playlist, the service and SEQUENTIAL are consulted only when no preferences object is
	 * returned.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;

		// Get mode from prefs if available.
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String s = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(s);
		}

		// Couldn't get mode from prefs, so use playlist or service or fall back to a default.
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else
			{
				if (audioService != null)
				{
					mode = audioService.getShuffleMode();
				}
				else
				{
					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}

		return mode;
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton shuffleImage = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null)
		{
			switch (mode)
			{
			// An active mode is tinted with primaryColor and an inactive one with secondaryColor.
			// SHUFFLE keeps the current drawable and only changes the tint.
			case SEQUENTIAL:
				shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Applies the mode to the UI playlist, then to the service's playlist, updates the indicator,
	 * stores it under PLAYLIST_MODE and shows the optional toast. Only SHUFFLE reorders; switching
	 * to SEQUENTIAL only changes the mode field.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
	{
		// Shuffle the playlist that is in the UI.
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		// Shuffle the playlist that may be in the music service.
		Playlist servicePlaylist = (audioService != null)? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// With no UI playlist the service's list is shuffled; otherwise only when
				// isSameOrder reports that its order differs from the freshly shuffled UI list.
				boolean needShuffle = (playlist != null)? !servicePlaylist.isSameOrder(playlist) : true;
				if (needShuffle)
				{
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		// Save the shuffle mode.
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if ((toastMessage != null) && (toastMessage.length() > 0))
		{
			showToast(toastMessage);
		}
	}

	/**
	 * Same lookup as getShuffleMode, using REPEAT_MODE with default OFF; an unknown stored name
	 * throws from valueOf.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;

		// Get mode from prefs if available.
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String s = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(s);
		}

		// Couldn't get mode from prefs, so use playlist or service or fall back to a default.
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else
			{
				if (audioService != null)
				{
					mode = audioService.getRepeatMode();
				}
				else
				{
					mode = Playlist.RepeatMode.OFF;
				}
			}
		}

		return mode;
	}

	/**
	 * Unlike shuffle, the service gets the mode through its setter while the playlist field is
	 * assigned separately, and nothing is reordered. The choice is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
	{
		// Apply the new repeat mode to the current service.
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		// Update the playlist as well.
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		// Keep the setting for the future.
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if ((toastMessage != null) && (toastMessage.length() > 0))
		{
			showToast(toastMessage);
		}
	}

	/**
	 * OFF shows the plain repeat icon in secondaryColor, ONE_TRACK the repeat-one icon in
	 * primaryColor, and ALL_TRACKS the plain icon in primaryColor; any other value is drawn like
	 * OFF.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatImage != null)
		{
			switch (mode)
			{
			case OFF:
				repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				// The next call replaces this filter, so ALL_TRACKS ends up tinted with
				// primaryColor in SRC_IN mode.
				repeatImage.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				repeatImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	// Reads the service once and shows the current position, title and length.
	private void refreshPlaybackUi()
	{
		// The seek bar is looked up on each call because onStop clears the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// The controls are live only when the service plays this screen's playlist; otherwise
			// the seek bar is disabled and the play and pause buttons are left as they were.
			if ((audioService != null) && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);

				// An unprepared service has no duration yet, so only the progress is reset.
				if (audioService.isPrepared())
				{
					// Show duration of track in seek bar.
					seekBar.setMax(audioService.getDuration());

					// Show current title.
					if (trackTitleText == null)
					{
						setTrackTitle(audioService.getTrackTitle());
					}

					// Show current position within track.
					int pos = audioService.getCurrentPosition();
					String time;
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						time = TimeFormatter.format(pos);
					}
					else
					{
						seekBar.setProgress(0);
						time = "0:00";
					}
					setCurrentTimeText(time);

					// Show total length.
					int duration = audioService.getDuration();
					// A duration of -1 shows 0:00 as the total.
					setTotalTimeText((duration != -1)? TimeFormatter.format(duration) : "0:00");

					// Only animate the indicator if track is playing.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					// There is no track.
					seekBar.setProgress(0);
				}

				// User can seek now.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
					{
						// Only react to changes made by the user.
						@Override
						public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
						{
							// Only drags by the user seek, and only when the service plays this
							// playlist; the time text follows the thumb either way.
							if (fromUser && (audioService != null))
							{
								if (isPlayingThisPlaylist())
								{
									audioService.seekTo(progress);
								}

								// Show the new position right away.
								setCurrentTimeText(formatTime(progress));
							}
						}

						@Override
						public final void onStartTrackingTouch(SeekBar bar)
						{
						}

						@Override
						public final void onStopTrackingTouch(SeekBar bar)
						{
						}
					});

				// Update the button states.
				updatePlayPauseButtons(audioService.isPlaying());
				// Returning here skips the disabling step that follows for the inactive case.
				return;
			}

			// User cannot seek right now.
			seekBar.setEnabled(false);
		}
	}

	// Start/stop spinner.
	private void startRefreshSpinner()
	{
		// If the refresh item does not exist yet, the request stays in startProgressWhenReady, and
		// onCreateOptionsMenu starts the spinner once the item is found.
		startProgressWhenReady = true;
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		}
	}

	private void stopRefreshSpinner()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		// Clearing the flag also drops a start that was requested before the menu existed.
		startProgressWhenReady = false;
	}

	// Show/hide play and pause buttons.
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Only use the buttons if this playlist is active.
		isPlaying = isPlaying && isPlayingThisPlaylist();

		// Set visibility of play button.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			// Play and pause are shown in turn, never both; a service playing another playlist
			// counts as not playing here, so play is offered.
			if (isPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		// Set visibility of pause button.
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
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

	private boolean isPlayingThisPlaylist()
	{
		// matches() compares by content, so a service holding an equal playlist built elsewhere
		// also counts as playing this one.
		return (audioService != null) && (playlist != null)
			&& playlist.matches(audioService.getPlaylist());
	}

	private boolean canWriteSettings()
	{
		// Below API 23 (M) there is no runtime write-settings permission, so true is returned.
		boolean result = true; // Assume true below M.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
		return result;
	}

	private static String getEventName()
	{
		// Returns "audio_event".
		return ("Audio").toLowerCase() + "_event";
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		// The same click listener serves both buttons and tells them apart through the which
		// argument.
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Records the pending action, then runs it at once when storage permission is already granted:
	 * code 1 sets a ringtone, 2 a notification sound, 3 an alarm, each for trackIndex. Otherwise a
	 * rationale dialog or the system request follows, and onRequestPermissionsResult finishes the
	 * job. Example: alarm on track 4 with permission held calls setRingtone(4, TYPE_ALARM) and
	 * clears the pending fields.
	 */
	private void ensureStoragePermission(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		// Any value other than PERMISSION_GRANTED leads to a rationale dialog or a permission
		// request.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// The rationale dialog asks first; only its OK button sends the permission request,
			// using the request code stored in pendingRequestCode.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message,
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
							case DialogInterface.BUTTON_POSITIVE:
								// Request the permission once the user has explicitly agreed.
								ActivityCompat.requestPermissions(Audio322600.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
								break;
							default:
								// User clicked Cancel.
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					});
			}
			else
			{
				// Request permission now.
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			}
		}
		else
		{
			// Run the command now.
			switch (requestCode)
			{
			// Codes other than 1, 2 and 3 run nothing but still clear the pending fields.
			case 1:
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Stores the pending action, then offers the system write-settings screen for this package.
	 * The screen is opened with request code 50, and onActivityResult resumes the request from the
	 * stored fields on return.
	 */
	private void showWriteSettingsDialog(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message,
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
					case DialogInterface.BUTTON_POSITIVE:
						// Let the user grant the permission in the system settings.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.tallalio.dragon.ball.z.ringtones.offline"));
						startActivityForResult(intent, 50);
						break;
					default:
						// User clicked Cancel.
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	private boolean hasPhoneService()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having phone service; only an explicit
		// PHONE_TYPE_NONE rules ringtones out.
		return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * track is not a live stream and, for the ringtone type only, the device has phone service;
	 * the first failed check shows its own long toast. When all pass, SetRingtoneService receives
	 * the item, the playlist folder and the type.
	 */
	private void setRingtone(int trackIndex, int ringtoneType)
	{
		// See if we have mounted external storage.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			// Make sure there's a playlist.
			if (playlist != null)
			{
				// Get the track.
				AudioItem item = playlist.isValidIndex(trackIndex)? playlist.getItem(trackIndex) : null;
				if (item != null)
				{
					// Make sure the track is not a live stream.
					if (!item.type.isLiveStream())
					{
						// Ringtones need a device with phone service.
						if (hasPhoneService() || (ringtoneType != RingtoneManager.TYPE_RINGTONE))
						{
							// Set the ringtone.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.tallalio.dragon.ball.z.ringtones.offline.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.tallalio.dragon.ball.z.ringtones.offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.tallalio.dragon.ball.z.ringtones.offline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
						else
						{
							Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Builds the share text: the title, then artist, album and year in parentheses when present,
	 * then the URI for a remote track; with no title the URI alone. The result is wrapped in the
	 * listening_to string. Example: title "Intro", artist "Band", no album, year "1990", local
	 * file gives "Intro (Band, 1990)" inside that string.
	 */
	private String describeTrack(AudioItem item)
	{
		String output = "";
		if (item != null)
		{
			// Add the title.
			String title = item.title;
			if ((title != null) && (title.length() > 0))
			{
				output = title;

				// Get optional artist, album and year.
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				// Add them in parentheses if there are any.
				boolean haveArtist = (artist != null) && (artist.length() > 0);
				boolean haveAlbum = (album != null) && (album.length() > 0);
				boolean haveYear = (year != null) && (year.length() > 0);
				// The parenthesised part joins only the present fields with ", ", so no empty slot
				// or dangling comma appears.
				if (haveArtist || haveAlbum || haveYear)
				{
					output = output + " (";
					if (haveArtist)
					{
						output = output + artist;
						if (haveAlbum)
						{
							output = output + ", " + album;
						}
						if (haveYear)
						{
							output = output + ", " + year;
						}
					}
					else if (haveAlbum)
					{
						output = output + album;
						if (haveYear)
						{
							output = output + ", " + year;
						}
					}
					else if (haveYear)
					{
						output = output + year;
					}
					output = output + ")";
				}

				// Add the track's link as well.
				if (item.isRemote())
				{
					String uri = item.uri;

					// Separate from title by one space.
					if (output.length() > 0)
					{
						output = output + " ";
					}

					output = output + uri;
				}
			}
			else
			{
				// There's no title. Use the URI if there is one.
				String uri = item.uri;
				if ((uri != null) && (uri.length() > 0))
				{
					output = item.uri;
				}
			}
		}
		// The wrapping happens even for a null item, which then contributes an empty text.
		output = getString(R.string.listening_to, output);
		return output;
	}

	@Override
	public final void onTrackSelected(int trackIndex)
	{
		// Sanity check.
		if (trackIndex < 0)
		{
			// Negative indices are ignored, so no play command is sent for them.
			return;
		}

		playTrack(trackIndex);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry uses its group ID as the action and its item ID as the track index, which
	 * onContextItemSelected decodes: 6 track info, 1 ringtone, 2 notification sound, 3 alarm, 4
	 * share. Nothing is added for an invalid index.
	 */
	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int trackIndex)
	{
		if ((playlist != null) && playlist.isValidIndex(trackIndex))
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);

				// Track information.
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtones are only offered on devices with phone service.
			if (ringtoneEnabled && hasPhoneService())
			{
				// Ringtone entries appear only on devices with phone service, the same test
				// setRingtone applies.
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled)
			{
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled)
			{
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled)
			{
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item ID is the track index and the group ID is the action.
		int trackIndex = item.getItemId();
		// An item ID of -1 carries no track and goes straight to the superclass.
		if (trackIndex != -1)
		{
			int group = item.getGroupId();
			// Group IDs are the ones onCreateTrackMenu adds: 1 ringtone, 2 notification, 3 alarm,
			// 4 share, 6 track info. Groups 11 to 19 are handled by the inner switch, and any
			// other group goes to the superclass. Group 6 takes the else branch below, which opens
			// progress dialog 3.
			if (group != 6)
			{
				Intent intent = null;
				boolean shouldUpdateDisplay = false;
				// The label lets an inner case leave both switches with break groups and reach the
				// final return true without the analytics calls; a plain break in the inner switch
				// (cases 11, 14 and 15) reaches those calls and also returns true.
				groups:
				switch (group)
				{
				// Ringtone, notification and alarm actions check the write-settings permission
				// first, then the storage permission; either path returns true while the request
				// continues asynchronously.
				case 1:
					if (ringtoneEnabled)
					{
						if (canWriteSettings())
						{
							ensureStoragePermission(1, trackIndex);
							return true;
						}
						showWriteSettingsDialog(1, trackIndex);
						return true;
					}
					break;
				case 2:
					if (notificationEnabled)
					{
						if (canWriteSettings())
						{
							ensureStoragePermission(2, trackIndex);
							return true;
						}
						showWriteSettingsDialog(2, trackIndex);
						return true;
					}
					break;
				case 3:
					if (alarmEnabled)
					{
						if (canWriteSettings())
						{
							ensureStoragePermission(3, trackIndex);
							return true;
						}
						showWriteSettingsDialog(3, trackIndex);
						return true;
					}
					break;
				// Without a playlist or track a toast explains the failure, no intent is started
				// and the method still returns true after the switch.
				case 4:
					if (shareEnabled)
					{
						if (playlist != null)
						{
							AudioItem track = playlist.getItem(trackIndex);
							if (track != null)
							{
								String text = describeTrack(track);
								if (text.length() == 0)
								{
									// Falls back to the title resolved from fallbackTitleRes when
									// the description is empty.
									text = getString(R.string.listening_to, ColorResolver.getTitle(this, fallbackTitleRes));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							}
							else
							{
								Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
						}
						if (intent != null)
						{
							startActivity(intent);
							return true;
						}
					}
					break;
				default:
					switch (group)
					{
					// Group 11 downloads a cacheable, non-live track, directly when the cache
					// service is bound and otherwise through a DOWNLOAD intent with AUTOPLAY true.
					case 11:
						// Download the track and play it when done.
						if (playlist != null)
						{
							AudioItem track = playlist.getItem(trackIndex);
							if ((track != null) && track.isCacheable() && !track.type.isLiveStream())
							{
								if (cacheService != null)
								{
									cacheService.download(track.uri, false, true);
									break;
								}

								// Service isn't running right now. Send it a command.
								Intent downloadIntent = new Intent("com.tallalio.dragon.ball.z.ringtones.offline.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
								downloadIntent.putExtra("com.tallalio.dragon.ball.z.ringtones.offline.extra.FROM_URI", track.uri);
								downloadIntent.putExtra("com.tallalio.dragon.ball.z.ringtones.offline.extra.AUTOPLAY", true);
								startService(downloadIntent);
								break;
							}
						}
						// Tracks that are missing, not cacheable or live streams end here without
						// a download.
						break groups;
					case 12:
						// Download the track without playing it.
						if (playlist != null)
						{
							AudioItem track = playlist.getItem(trackIndex);
							if ((track != null) && track.isCacheable() && !track.type.isLiveStream())
							{
								if (cacheService != null)
								{
									cacheService.download(track.uri, false, false);
									return true;
								}

								// Service isn't running right now. Send it a command.
								Intent downloadIntent = new Intent("com.tallalio.dragon.ball.z.ringtones.offline.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
								downloadIntent.putExtra("com.tallalio.dragon.ball.z.ringtones.offline.extra.FROM_URI", track.uri);
								downloadIntent.putExtra("com.tallalio.dragon.ball.z.ringtones.offline.extra.AUTOPLAY", false);
								startService(downloadIntent);
								return true;
							}
						}
						break groups;
					// Cancelling needs a bound cache service; there is no intent fallback for it.
					case 13:
						if ((playlist != null) && (cacheService != null))
						{
							AudioItem track = playlist.getItem(trackIndex);
							if (track != null)
							{
								cacheService.cancelDownload(track.uri);
								return true;
							}
						}
						break groups;
					// Groups 14 and 15 both start the track through playTrack.
					case 14:
					case 15:
						playTrack(trackIndex);
						break;
					// Pause and stop act only when the service plays this playlist and the chosen
					// row is its current track; otherwise nothing is sent.
					case 16:
						// Pause the track if it is the current one.
						if ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
						{
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pauseIntent);
							return true;
						}
						break groups;
					case 17:
						// Stop the track if it is the current one.
						if ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
						{
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopIntent);
							return true;
						}
						break groups;
					// For the current track the service seeks to 0 and the cached size is reset;
					// for other tracks only the cached size is reset, which needs a bound cache
					// service. The rows are redrawn when anything changed.
					case 18:
						// Reset the track's progress.
						if ((audioService != null) && (playlist != null))
						{
							if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
							{
								audioService.startPosition = 0;
								audioService.setAutoPlay(false);
								audioService.seekTo(0);
								if (cacheService != null)
								{
									cacheService.setItemSize(playlist.getTrackUri(trackIndex), 0);
								}
								shouldUpdateDisplay = true;
							}
							else if (cacheService != null)
							{
								cacheService.setItemSize(playlist.getTrackUri(trackIndex), 0);
								shouldUpdateDisplay = true;
							}
							if (shouldUpdateDisplay)
							{
								// Refresh list.
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null)
								{
									adapter.notifyDataSetChanged();
									return true;
								}
							}
						}
						break groups;
					case 19:
						// Delete the cached file.
						if (playlist != null)
						{
							AudioItem track = playlist.getItem(trackIndex);
							if (track != null)
							{
								if (cacheService != null)
								{
									cacheService.deleteCachedFile(track.uri);
									return true;
								}

								// Service isn't running right now. Send it a command.
								Intent deleteIntent = new Intent("com.tallalio.dragon.ball.z.ringtones.offline.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
								deleteIntent.putExtra("com.tallalio.dragon.ball.z.ringtones.offline.extra.FROM_URI", track.uri);
								startService(deleteIntent);
								return true;
							}
						}
						break groups;
					default:
						return super.onContextItemSelected(item);
					}
					getEventName();
					getActivityTitleForAnalytics();
					return true;
				}
			}
			else if (playlist != null)
			{
				// Show the track information.
				AudioItem track = playlist.getItem(trackIndex);
				if (track != null)
				{
					track.type.isLiveStream();
					// The track is stored before showDialog(3) because onPrepareDialog reads
					// pendingItem to start the lookup.
					pendingItem = track;
					showDialog(3);
				}
			}
			return true;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// Make the share icon appear on the action bar.
		if (shareMenuVisible)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			// Remove the share icon.
			menu.removeItem(R.id.share);
		}

		// The refresh button stays only for expandable playlists; a spinner request made before
		// the menu existed starts now that the item is known.
		if (needsRefresh)
		{
			// Keep the refresh button.
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				startRefreshSpinner();
			}
		}
		else
		{
			// Remove the refresh button.
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The superclass's three-argument variant finishes the menu setup.
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	// Handle menu item events.
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Items left unhandled are offered to the superclass at the end, whose answer is returned.
		boolean handledEvent;
		switch (item.getItemId())
		{
		// This item only shows the no_current_track toast.
		case R.id.goto_current_track:
			Toast.makeText(this,
				R.string.no_current_track,
				Toast.LENGTH_LONG).show();
			handledEvent = true;
			break;

		case R.id.refresh:
			// Save the playback state and reload the playlist.
			savePlaybackState();
			// The scroll position and player state are stored before the playlist is rebuilt.
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handledEvent = true;
			break;

			// Select one of the repeat modes.
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handledEvent = true;
				break;
			}
			handledEvent = false;
			break;

		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handledEvent = true;
				break;
			}
			handledEvent = false;
			break;

		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handledEvent = true;
				break;
			}
			handledEvent = false;
			break;

			// Share the track that's currently playing.
		case R.id.share:
			{
				// The text comes from the prepared service's title and remote URI, else from the
				// playlist's selected track, else from the fallback title.
				String description = "";
				if ((audioService != null) && audioService.isPrepared())
				{
					String title = audioService.getTrackTitle();

					// Do not use the placeholder text for no track.
					if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
					{
						description = getString(R.string.listening_to, title);
					}

					// Add the track link if there is one.
					AudioItem currentTrack = audioService.getCurrentItem();
					if ((currentTrack != null) && currentTrack.isRemote())
					{
						if (description.length() > 0)
						{
							description = description + " ";
						}
						description = description + currentTrack.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					// Describe the selected track.
					description = describeTrack(playlist.getCurrentItem());
				}

				// Use a fallback description.
				if (description.length() == 0)
				{
					description = getString(R.string.listening_to, ColorResolver.getTitle(this, fallbackTitleRes));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, description);
				startActivity(intent);
				handledEvent = true;
			}
			break;

			// Select one of the shuffle modes.
		case R.id.shuffle_mode_off:
			// The shuffle items apply the mode but leave handledEvent false, so the item is also
			// offered to the superclass.
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handledEvent = false;
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handledEvent = false;
			break;

		case R.id.stop:
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			handledEvent = true;
			break;

		default:
			handledEvent = false;
			break;
		}

		if (!handledEvent)
		{
			if (super.onOptionsItemSelected(item))
			{
				return true;
			}
			return false;
		}

		return true;
	}

	/**
	 * Managed dialogs: 2 is the track info dialog whose view is kept in infoView, and 3 is the
	 * indeterminate progress shown while a lookup runs. Both are filled or started in
	 * onPrepareDialog; other IDs go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
		case 2:
			// Track information.
			LayoutInflater layoutInflater = LayoutInflater.from(this);
			infoView = layoutInflater.inflate(R.layout.audio_track_info, null);

			dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setView(infoView)
				.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialogInterface, int which)
						{
							// Both ways of closing the info dialog clear showingTrackInfo, so a
							// later save does not restore it as open.
							showingTrackInfo = false;
						}
					}
				)
				.setOnCancelListener(
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialogInterface)
						{
							showingTrackInfo = false;
						}
					}
				)
				.create();
			break;
		case 3:
			// Progress while getting track information.
			final ProgressDialog progress = new ProgressDialog(this);
			String message = getString(R.string.getting_track_info);
			progress.setMessage(message);
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						// Cancelling the progress dialog stops the lookup and forgets its item.
						// Removing the dialog makes the next request build it again. The field is
						// read once, since the lookup's callback clears it on its own thread.
						TrackInfoTask task = infoTask;
						if (task != null)
						{
							task.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
			dialog = progress;
			break;
		default:
			return super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == 2)
		{
			// Each section (artist, album, year, stream details, description) shows its heading,
			// line and text only for a non-empty value and hides all three otherwise; an empty
			// title shows the track_has_no_title string.
			if (showingTrackInfo && (infoView != null))
			{
				// Apply values to the UI.
				TextView textView;
				TextView titleText = (TextView)infoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					String title = ((infoTitle != null) && (infoTitle.length() > 0))? infoTitle : getString(R.string.track_has_no_title);
					titleText.setText(title);
				}

				{
					// Show or hide the artist.
					View heading = infoView.findViewById(R.id.artist_heading);
					View line = infoView.findViewById(R.id.artist_line);
					textView = (TextView)infoView.findViewById(R.id.artist_text);
					if ((infoArtist != null) && (infoArtist.length() > 0))
					{
						if (heading != null) { heading.setVisibility(View.VISIBLE); }
						if (line != null) { line.setVisibility(View.VISIBLE); }
						if (textView != null)
						{
							textView.setText(infoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null) { heading.setVisibility(View.GONE); }
						if (line != null) { line.setVisibility(View.GONE); }
						if (textView != null) { textView.setVisibility(View.GONE); }
					}
				}

				{
					// Show or hide the album title.
					View heading = infoView.findViewById(R.id.album_heading);
					View line = infoView.findViewById(R.id.album_line);
					textView = (TextView)infoView.findViewById(R.id.album_text);
					if ((infoAlbum != null) && (infoAlbum.length() > 0))
					{
						if (heading != null) { heading.setVisibility(View.VISIBLE); }
						if (line != null) { line.setVisibility(View.VISIBLE); }
						if (textView != null)
						{
							textView.setText(infoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null) { heading.setVisibility(View.GONE); }
						if (line != null) { line.setVisibility(View.GONE); }
						if (textView != null) { textView.setVisibility(View.GONE); }
					}
				}

				{
					// Show or hide the track year.
					View heading = infoView.findViewById(R.id.year_heading);
					View line = infoView.findViewById(R.id.year_line);
					textView = (TextView)infoView.findViewById(R.id.year_text);
					if ((infoYear != null) && (infoYear.length() > 0))
					{
						if (heading != null) { heading.setVisibility(View.VISIBLE); }
						if (line != null) { line.setVisibility(View.VISIBLE); }
						if (textView != null)
						{
							textView.setText(infoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null) { heading.setVisibility(View.GONE); }
						if (line != null) { line.setVisibility(View.GONE); }
						if (textView != null) { textView.setVisibility(View.GONE); }
					}
				}

				{
					// Show or hide the Shoutcast details.
					View heading = infoView.findViewById(R.id.shoutcast_heading);
					View line = infoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)infoView.findViewById(R.id.shoutcast_text);
					if ((infoShoutcast != null) && (infoShoutcast.length() > 0))
					{
						if (heading != null) { heading.setVisibility(View.VISIBLE); }
						if (line != null) { line.setVisibility(View.VISIBLE); }
						if (textView != null)
						{
							textView.setText(infoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null) { heading.setVisibility(View.GONE); }
						if (line != null) { line.setVisibility(View.GONE); }
						if (textView != null) { textView.setVisibility(View.GONE); }
					}
				}

				{
					// Show or hide the track description.
					View heading = infoView.findViewById(R.id.description_heading);
					View line = infoView.findViewById(R.id.description_line);
					textView = (TextView)infoView.findViewById(R.id.description_text);
					if ((infoDescription != null) && (infoDescription.length() > 0))
					{
						if (heading != null) { heading.setVisibility(View.VISIBLE); }
						if (line != null) { line.setVisibility(View.VISIBLE); }
						if (textView != null)
						{
							textView.setText(infoDescription);
							textView.setVisibility(View.VISIBLE);

							// Scroll to the saved location once laid out.
							final ScrollView scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								scrollView.post(new Runnable()
									{
										@Override
										public void run()
										{
											scrollView.scrollTo(0, infoScrollY);
										}
									});
							}
						}
					}
					else
					{
						if (heading != null) { heading.setVisibility(View.GONE); }
						if (line != null) { line.setVisibility(View.GONE); }
						if (textView != null) { textView.setVisibility(View.GONE); }
					}
				}
			}
		}
		else if (id == 3)
		{
			// Preparing the progress dialog starts the lookup: a live stream with a URL other than
			// lastHtml uses OnlineInfoTask, a live stream with the same URL shows the dialog with
			// empty metadata, an asset uses AssetTrackInfoTask, and any other track uses
			// HtmlTrackInfoTask. Each result reaches showTrackInfo through the listener.
			final AudioItem item = pendingItem;
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					if (isNewHtml(item.uri))
					{
						// Save the item that is getting info.
						pendingItem = item;

						// Get the stream's metadata.
						InfoListener listener = new InfoListener()
							{
								@Override
								public void onInfoReady(TrackMetadata metadata)
								{
									showTrackInfo(item, metadata);
								}
							};
						OnlineInfoTask task = new OnlineInfoTask(listener);
						infoTask = task;
						task.execute(new String[]{item.uri});
						return;
					}

					// Show info dialog without metadata.
					showTrackInfo(item, TrackMetadata.empty());
					return;
				}

				// Save the item that is getting info.
				pendingItem = item;

				InfoListener listener = new InfoListener()
					{
						@Override
						public void onInfoReady(TrackMetadata metadata)
						{
							showTrackInfo(item, metadata);
						}
					};

				if (item.isAsset())
				{
					// This is a local asset file.
					AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
					infoTask = task;
					try
					{
						String trackUri = item.uri;
						String folder = playlist.folder;
						// Example: folder "sounds" and URI "intro.mp3" open "sounds/intro.mp3"; a
						// null or empty folder opens the URI as given.
						String pathname = ((folder != null) && !"".equals(folder))?
							folder + "/" + trackUri :
							trackUri;
						task.execute(new AssetFileDescriptor[]{getAssets().openFd(pathname)});
						return;
					}
					catch (IOException e)
					{
						// A file that cannot be opened clears the lookup state and still shows the
						// info dialog, with null metadata that fillTrackInfo treats like empty
						// metadata.
						e.printStackTrace();
						infoTask = null;
						pendingItem = null;
						if (handler != null)
						{
							// Show info dialog.
							handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										showTrackInfo(item, null);
									}
								});
						}
						return;
					}
				}

				// Get the track's information from its URI.
				HtmlTrackInfoTask task = new HtmlTrackInfoTask(listener);
				infoTask = task;
				task.execute(new String[]{item.uri});
				return;
			}

			// There is no item, so just close the progress dialog.
			if (handler != null)
			{
				// With no item there is nothing to look up; the removal is posted so it runs after
				// this prepare call returns.
				handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(3);
						}
					});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Check the current shuffle mode.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu submenu = item.getSubMenu();
			if (submenu != null)
			{
				// Any mode other than SEQUENTIAL checks the shuffle-on item.
				item = submenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		// Check the current repeat mode.
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu submenu = item.getSubMenu();
			if (submenu != null)
			{
				int targetId;
				switch (getRepeatMode())
				{
				case OFF:
				default:
					targetId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					targetId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					targetId = R.id.repeat_mode_all;
					break;
				}
				item = submenu.findItem(targetId);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case 1:
			// grantResults can be empty when the request is interrupted, so the length is checked
			// first. The track index comes from the pending field, not from the callback.
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// The pending fields are cleared for every request code, after the granted branch has read
		// pendingTrackIndex.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returning from the system's write settings screen.
		if (requestCode == 50)
		{
			// On return from the settings screen the permission is checked again; if granted, the
			// stored action moves on to the storage permission step, otherwise it is dropped. The
			// superclass is called for every request code.
			if (canWriteSettings())
			{
				if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
				{
					ensureStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Cancel background tasks. The field is read once, since the lookup's callback clears it
		// on its own thread.
		TrackInfoTask task = infoTask;
		if (task != null)
		{
			task.cancel(true);
			infoTask = null;
		}

		// The blink ticks hold this activity, so they end with it.
		if (blinker != null)
		{
			blinker.stop();
		}

		pendingItem = null;
		audioService = null;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saving on each pause keeps the list position current for refreshList after a restart.
		savePlaybackState();
		retainingConfig = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that this instance is being retained across a configuration change; onPause clears
		// it.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	private void savePlaybackState()
	{
		// Get the current list index.
		int scrollIndex = 0;
		if (layoutManager != null)
		{
			// The first fully visible row is saved; RecyclerView.NO_POSITION, as when no row is
			// fully visible, becomes 0.
			scrollIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (scrollIndex == RecyclerView.NO_POSITION)
			{
				scrollIndex = 0;
			}
		}
		else
		{
			return;
		}

		// Save the current list index and playback state.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", scrollIndex);
				if (playlist != null)
				{
					// Player state and current index are saved only when a playlist exists; the
					// list position is written in every case.
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise no
		// scroll key is written and onCreate falls back to 0.
		if (showingTrackInfo && (infoView != null))
		{
			View scrollView = infoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				// Save the scroll position.
				infoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", infoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", infoTitle);
		outState.putString("TrackInfoAlbum", infoAlbum);
		outState.putString("TrackInfoArtist", infoArtist);
		outState.putString("TrackInfoYear", infoYear);
		outState.putString("TrackInfoShoutcast", infoShoutcast);
		outState.putString("TrackInfoDescription", infoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needsRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable playlists reload on restart: an EXPANDED status triggers a new
		// expansion, a SAVED status loads the file with a one-day maximum age, and other statuses
		// do nothing.
		if (playlistExpandable)
		{
			AdLoader.refresh();
			PlaylistStatus playlistStatus = Audio322600_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (playlistStatus == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * Receives lookup results; the finished task and item are cleared at once, before the posted
	 * dialog work runs.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
	{
		// Clear out the finished task.
		infoTask = null;
		pendingItem = null;

		// handler was created with the activity on its thread, so the dialog work runs there
		// whichever thread delivers the result.
		if (handler != null)
		{
			// Show info dialog.
			handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						// The progress dialog is removed before the info dialog opens, and the
						// scroll offset is reset so a new track starts at the top.
						removeDialog(3);
						fillTrackInfo(item, metadata);
						infoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);
						isNewHtml(item.uri);
					}
				});
		}
	}

	// Set the texts shown by the track info dialog.
	private void fillTrackInfo(AudioItem item, TrackMetadata metadata)
	{
		String metadataText;
		// Only a result that is not the object TrackMetadata.empty() returns counts as real
		// metadata; null and that object both produce the title and description alone.
		if ((metadata != null) && (metadata != TrackMetadata.empty()))
		{
			String sep = System.getProperty("line.separator");
			// A non-empty stream title is appended after two line separators, putting it below the
			// track title.
			infoTitle = (metadata.getStreamTitle().length() > 0)?
				item.title + sep + sep + metadata.getStreamTitle() :
				item.title;
			// A non-zero status selects the online string, zero the offline string; the listener
			// counts and bitrate follow on separate lines.
			metadataText = getString((metadata.status != 0)?
						R.string.metadata_status_online : R.string.metadata_status_offline) + sep
					+ getString(R.string.metadata_current_listeners,
						metadata.currentListeners,
						metadata.uniqueListeners) + sep
					+ getString(R.string.metadata_peak_listeners,
						metadata.peakListeners) + sep
					+ getString(R.string.metadata_max_listeners,
						metadata.maxListeners) + sep
					+ getString(R.string.metadata_bitrate,
						metadata.bitrate);
		}
		else
		{
			infoTitle = item.title;
			metadataText = "";
		}
		infoShoutcast = metadataText;
		// Artist, album and year are emptied, so their dialog sections stay hidden.
		infoArtist = "";
		infoAlbum = "";
		infoYear = "";
		infoDescription = item.description;
	}

	// Music controls.
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			Intent intent;
			switch (view.getId())
			{
			case R.id.play:
				if (audioService != null)
				{
					// Give the service the playlist.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					// Tell the service to play the current track.
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// The current playlist index is played, or 0 without a playlist; the service
					// receives this screen's playlist first.
					intent.putExtra("com.tallalio.dragon.ball.z.ringtones.offline.extra.TRACK_INDEX", (playlist != null)? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.tallalio.dragon.ball.z.ringtones.offline.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null)
				{
					// Tell the service to pause the current track.
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.stop:
				if (audioService != null)
				{
					// Tell the service to stop playing.
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.prev:
				// When the service plays this playlist the previous and next buttons send its
				// rewind or skip action; otherwise they only move the playlist selection and
				// redraw the rows, or toast when there is no playlist.
				if (isPlayingThisPlaylist())
				{
					// Tell the service to go to the previous track.
					intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					// Only move the selection in the playlist.
					playlist.moveToPrevious();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				if (isPlayingThisPlaylist())
				{
					// Tell the service to go to the next track.
					intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					// Only move the selection in the playlist.
					playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.indicator_shuffle:
				// Any mode other than SEQUENTIAL is switched back to SEQUENTIAL.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				// Each press steps OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
				// naming the new mode.
				switch (getRepeatMode())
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
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// onStart must stay paired with onStop: the bind and each receiver registered here are
		// undone there, and the null checks keep a receiver from being registered twice.
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the service.
		if (!serviceBound && !serviceStarting)
		{
			// The START intent binds with BIND_AUTO_CREATE; playerConnection completes the setup
			// asynchronously.
			serviceStarting = true;
			Intent intent = new Intent("com.tallalio.dragon.ball.z.ringtones.offline.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.tallalio.dragon.ball.z.ringtones.offline.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Listen for player events.
		if (serviceReceiver == null)
		{
			// Player broadcasts drive the title, buttons, blink and seek bar through
			// AudioServiceReceiver.
			IntentFilter intentFilter = new IntentFilter("com.tallalio.dragon.ball.z.ringtones.offline.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.tallalio.dragon.ball.z.ringtones.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.tallalio.dragon.ball.z.ringtones.offline.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.tallalio.dragon.ball.z.ringtones.offline.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.tallalio.dragon.ball.z.ringtones.offline.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			serviceReceiver = new AudioServiceReceiver();
			if (serviceReceiver != null)
			{
				registerReceiver(serviceReceiver, intentFilter);
			}
		}

		// Listen for ringtone status changes.
		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.tallalio.dragon.ball.z.ringtones.offline.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.tallalio.dragon.ball.z.ringtones.offline.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		// Listen for playlist manager events.
		if (playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.tallalio.dragon.ball.z.ringtones.offline.Audio322600.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.tallalio.dragon.ball.z.ringtones.offline.Audio322600.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.tallalio.dragon.ball.z.ringtones.offline.Audio322600.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.tallalio.dragon.ball.z.ringtones.offline.Audio322600.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.tallalio.dragon.ball.z.ringtones.offline.Audio322600.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// Update player if we can right now.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding.
		if (playlistExpandable && !Audio322600_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbind from the service.
		if (serviceBound || serviceStarting)
		{
			// A bind still in flight is unbound as well, which is why serviceStarting is part of
			// the test.
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
		}

		// Unregister receiver for service events.
		if (serviceReceiver != null)
		{
			unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}

		// Unregister receiver for ringtone status changes.
		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		// Unregister receiver for playlist manager events.
		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The cached views are dropped so the next refreshPlaybackUi and setTrackTitle look them
		// up again.
		trackTitleText = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	/**
	 * True for any non-null URL that differs from lastHtml; when lastHtml is null every non-null
	 * URL counts as new.
	 */
	private boolean isNewHtml(String url)
	{
		return (url != null) && !url.equals(lastHtml);
	}

	/**
	 * With textColor -1 the primary color comes from the toolbar theme's background when the theme
	 * attribute exists, and otherwise keeps its previous value; any other value is used as given.
	 */
	private void applyToolbarTheme(int textColor)
	{
		// Save the primary color, from the toolbar theme if none is given.
		if (textColor == -1)
		{
			int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeRes != 0)
			{
				textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemeBackground(this, themeRes));
				primaryColor = textColor;
			}
		}
		else
		{
			primaryColor = textColor;
		}

		// The indicators use a secondary color.
		secondaryColor = primaryColor;
		// The secondary color starts equal to the primary and is replaced by one derived from the
		// toolbar theme background when that theme is set.
		int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeRes != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeBackground(this, themeRes), primaryColor);
		}

		final ImageView playImage = (ImageView)findViewById(R.id.play);
		if (playImage != null)
		{
			playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseImage = (ImageView)findViewById(R.id.pause);
		if (pauseImage != null)
		{
			pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleText = (TextView)findViewById(R.id.track_title);
		if (titleText != null)
		{
			titleText.setTextColor(primaryColor);
		}
		TextView currentText = (TextView)findViewById(R.id.time_current);
		if (currentText != null)
		{
			currentText.setTextColor(primaryColor);
		}
		final ImageView prevImage = (ImageView)findViewById(R.id.prev);
		if (prevImage != null)
		{
			prevImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView nextImage = (ImageView)findViewById(R.id.next);
		if (nextImage != null)
		{
			nextImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null)
		{
			shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatImage != null)
		{
			repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalText = (TextView)findViewById(R.id.time_total);
		if (totalText != null)
		{
			totalText.setTextColor(primaryColor);
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Starts a LOAD request for Audio322600_playlist.json with the given maximum age; the manager
	 * answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMilliseconds)
	{
		// Load the saved file.
		Intent intent = new Intent("com.tallalio.dragon.ball.z.ringtones.offline.Audio322600.PlaylistManager.action.LOAD", null, this, Audio322600_PlaylistManager.class);
		intent.putExtra("com.tallalio.dragon.ball.z.ringtones.offline.PlaylistManager.extra.FILENAME", "Audio322600_playlist.json");
		intent.putExtra("com.tallalio.dragon.ball.z.ringtones.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	// Save the current playlist.
	private void savePlaylist()
	{
		Intent intent = new Intent("com.tallalio.dragon.ball.z.ringtones.offline.Audio322600.PlaylistManager.action.SAVE", null, this, Audio322600_PlaylistManager.class);
		intent.putExtra("com.tallalio.dragon.ball.z.ringtones.offline.PlaylistManager.extra.FILENAME", "Audio322600_playlist.json");
		// The playlist is handed over through the manager's static setter before the SAVE intent
		// starts; the intent itself carries only the filename.
		Audio322600_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// Give the service the new playlist, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// When the service has no playlist the new one is handed over directly. When it holds a
		// different object, the new list is handed over only if it matches by content, with the
		// service's current track selected in it; a non-matching list is not handed over.
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.validate();
				if (!servicePlaylist.isSameObject(playlist))
				{
					if (!servicePlaylist.matches(newPlaylist))
					{
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service playlist's index is trusted only when its item equals the
					// service's current item; otherwise the current item is searched in the new
					// playlist, first as an item and then by URI.
					if ((index == -1) || !AudioItem.same(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOf(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					// An index that is still -1 or out of range leaves the new playlist's
					// selection unchanged.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's playback state is copied so the rows show the right state for the
				// adopted list.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private boolean isCachedFileAvailable(String uri)
	{
		// True only with a bound cache service, a non-empty URI and an existing file at the path
		// the service reports.
		return (cacheService != null) && (uri != null) && (uri.length() > 0) && new File(cacheService.getPath(uri)).exists();
	}

	private void updateModeIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private void startBlink()
	{
		if (blinker != null)
		{
			blinker.start();
		}
	}

	private void stopBlink()
	{
		// The time text is made visible again so a stop during an invisible blink phase does not
		// leave it hidden.
		if ((blinker != null) && (currentTimeText != null))
		{
			blinker.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Resets both the seek bar and the time text to zero, looking up the seek bar if onStop
	 * cleared it.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private static String formatTime(int position)
	{
		return TimeFormatter.format(position);
	}

	private static boolean isCacheEnabled()
	{
		// Returns false, so every setAutoPlay call that uses it turns auto-play off.
		return false;
	}

	private static boolean isLoggingEnabled()
	{
		return false;
	}

	private static boolean shouldRefreshPlayback()
	{
		return true;
	}

	private static boolean shouldShowNowPlaying()
	{
		return true;
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.tallalio.dragon.ball.z.ringtones.offline.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.tallalio.dragon.ball.z.ringtones.offline.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Applies the manager's results: LOADED and EXPANDED adopt the manager's current playlist with
	 * the stored modes, NOT_LOADED starts an expansion, and an ERROR broadcast stops the spinner
	 * when its status is ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean givePlaylist = true;
			if ("com.tallalio.dragon.ball.z.ringtones.offline.Audio322600.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// && binds tighter than ||: the playlist is not handed over when there is no
				// service, or when the service holds a playlist differing from the one shown
				// before this broadcast. A service with no playlist does receive it.
				if ((audioService == null)
					|| (audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist))
				{
					givePlaylist = false;
				}
				// The modes are read from the preferences before the loaded playlist replaces the
				// field, so the user's choices are applied to it.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loaded = Audio322600_PlaylistManager.getCurrentPlaylist();
				if (loaded != null)
				{
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					// A freshly loaded playlist is written back at once, which also passes it to
					// the manager as the current playlist.
					savePlaylist();
					if (givePlaylist)
					{
						// givePlaylist can only be true here when audioService is non-null, as the
						// test above showed.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					shouldRefreshPlayback();
					refreshPlaybackUi();
					isLoggingEnabled();
					if ((audioService != null) && isPlayingThisPlaylist()
						&& (audioService.getState() == AudioService.PlaybackState.Paused))
					{
						startBlink();
					}
					isCacheEnabled();
				}
				return;
			}
			if ("com.tallalio.dragon.ball.z.ringtones.offline.Audio322600.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
				return;
			}
			if ("com.tallalio.dragon.ball.z.ringtones.offline.Audio322600.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				if ((audioService == null)
					|| (audioService.getPlaylist() != null) && !audioService.getPlaylist().matches(playlist))
				{
					givePlaylist = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expanded = Audio322600_PlaylistManager.getCurrentPlaylist();
				if (expanded != null)
				{
					playlist = expanded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					if (givePlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					isCacheEnabled();
				}
				stopRefreshSpinner();
				return;
			}
			// True only for the ERROR action; PLAYLIST_SAVED and unknown actions do nothing.
			if (!"com.tallalio.dragon.ball.z.ringtones.offline.Audio322600.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.tallalio.dragon.ball.z.ringtones.offline.Audio322600.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.tallalio.dragon.ball.z.ringtones.offline.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// A status name that is not a PlaylistStatus constant makes valueOf throw;
					// saving and loading errors change nothing, and an expansion error stops the
					// spinner.
					switch (PlaylistStatus.valueOf(status))
					{
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						stopRefreshSpinner();
						return;
					default:
						return;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			isCacheEnabled();
		}
	}

	/**
	 * Player broadcasts about another playlist, or any broadcast while no service is bound, are
	 * ignored before the action is inspected.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingThisPlaylist())
			{
				return;
			}
			if ("com.tallalio.dragon.ball.z.ringtones.offline.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.tallalio.dragon.ball.z.ringtones.offline.extra.STATE");
				intent.getIntExtra("com.tallalio.dragon.ball.z.ringtones.offline.extra.PLAYER_TYPE", 0);
				// Maps player states to the UI: Preparing shows the new title and zero progress,
				// Stopped clears progress and title, Playing refreshes everything, and Paused
				// shows play and starts the blink. A missing STATE extra makes valueOf throw.
				switch (AudioService.PlaybackState.valueOf(state))
				{
				case Preparing:
					if (audioService != null)
					{
						setTrackTitle(audioService.getTrackTitle());
					}
					updatePlayPauseButtons(true);
					stopBlink();
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlink();
					// The title is blanked on stop unless it already shows the no_track string.
					if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle("");
					}
					break;
				case Playing:
					shouldRefreshPlayback();
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					stopBlink();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					startBlink();
					break;
				default:
					break;
				}
				// Every handled state change redraws the rows, so per-track indicators follow the
				// player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.tallalio.dragon.ball.z.ringtones.offline.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.tallalio.dragon.ball.z.ringtones.offline.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(formatTime(position));
					return;
				}
				isLoggingEnabled();
				return;
			}
			if ("com.tallalio.dragon.ball.z.ringtones.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				shouldShowNowPlaying();
				String text = intent.getStringExtra("com.tallalio.dragon.ball.z.ringtones.offline.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no_track string; non-empty text is blanked while the
				// service is stopped and the title is not the no_track string.
				if ((text != null) && (text.length() != 0))
				{
					if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
						&& (statusText != null)
						&& !statusText.equals(getString(R.string.no_track)))
					{
						text = "";
					}
				}
				else
				{
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
				return;
			}
			// True only for the ERROR action; the error message, when present, replaces the title.
			if (!"com.tallalio.dragon.ball.z.ringtones.offline.broadcast.TRACK_CHANGED".equals(action)
				&& "com.tallalio.dragon.ball.z.ringtones.offline.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.tallalio.dragon.ball.z.ringtones.offline.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	// Brings the cache states of the playlist's tracks in line with the player.
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be assigned before execute; the background pass reads this activity's playlist and
		 * services directly.
		 */
		Audio322600 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			// For each track of this playlist a downloaded file that is missing, or any download
			// while caching is disabled, is marked incomplete; queued tracks start downloading
			// when auto-download is on; and stale PLAYING or STREAMING states are reset. The loop
			// checks isCancelled on each pass, so cancel(true) from onStop ends it early.
			Playlist list = activity.playlist;
			boolean changed = false;
			if ((list != null) && (activity.cacheService != null))
			{
				boolean cacheEnabled = CacheSettings.isEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null)
				{
					boolean playingThis = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service plays another playlist, no track of this one can match the
					// empty item, so every PLAYING or STREAMING state here is reset to STOPPED.
					AudioItem current = playingThis? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; (i < count) && !isCancelled(); i++)
					{
						AudioItem track = activity.playlist.getItem(i);
						if (track != null)
						{
							String uri = track.uri;
							boolean isCurrent = track.matchesTrack(current);
							if (activity.cacheService.contains(uri))
							{
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// The complete flag is cleared unless caching is enabled and the
								// file still exists.
								if (cacheItem.downloaded && !(cacheEnabled && activity.isCachedFileAvailable(uri)))
								{
									activity.cacheService.setItemComplete(uri, false);
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Only cacheable, non-live queued tracks start downloading; a
								// queued track is never reset to STOPPED in this pass.
								if (autoDownload && (state == CacheItem.CacheState.QUEUED))
								{
									if (track.isCacheable() && !track.type.isLiveStream())
									{
										activity.cacheService.download(track.uri, false, false);
									}
								}
								else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && (!playingThis || !isCurrent))
								{
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (playingThis && isCurrent)
							{
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										newState = CacheItem.CacheState.STREAMING;
									}
									else
									{
										newState = CacheItem.CacheState.PLAYING;
									}
								}
								else
								{
									// A current track that is neither playing nor paused keeps its
									// status; continue skips the update below.
									if (!activity.audioService.isPaused())
									{
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.setItemStatus(uri, newState);
								changed = true;
							}
						}
					}
				}
				else
				{
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; (i < count) && !isCancelled(); i++)
					{
						AudioItem track = activity.playlist.getItem(i);
						if (track != null)
						{
							String uri = track.uri;
							// Without a bound player only the downloaded flags are corrected, and
							// playback states stay unchanged.
							if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).downloaded && !(cacheEnabled && activity.isCachedFileAvailable(uri)))
							{
								activity.cacheService.setItemComplete(uri, false);
								changed = true;
							}
						}
					}
				}
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			// Rows are redrawn only when the pass changed something and was not cancelled.
			if (!isCancelled() && changed && (activity.recyclerView != null))
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
