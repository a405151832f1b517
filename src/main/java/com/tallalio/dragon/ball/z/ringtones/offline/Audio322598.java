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
 * Serves as its own click listener for the transport buttons and as both track-select and
 * track-menu listener for TrackListAdapter, which is why the adapter is built with this passed
 * three times.
 */
public class Audio322598 extends AndromoActivity
		implements View.OnClickListener, TrackListAdapter.TrackSelectListener, TrackListAdapter.TrackMenuListener {

	private static boolean sDefaultEnabled = true;

	/**
	 * Shared by every instance of the screen; only isParentReachable uses it.
	 */
	private static AndromoActivity.NavigationHelper navigationHelper =
			new AndromoActivity.NavigationHelper();

	/**
	 * -1 means not yet resolved; onCreate fills it once from ColorResolver, and the share actions
	 * fall back to the title it names.
	 */
	private int fallbackTitleRes = -1;

	/**
	 * These three codes are sent to requestPermissions, stored in permissionRequestCode, and also
	 * select which RingtoneManager type is applied once permission is granted.
	 */
	private final static int REQUEST_RINGTONE_PERMISSION = 1;
	private final static int REQUEST_NOTIFICATION_PERMISSION = 2;
	private final static int REQUEST_ALARM_PERMISSION = 3;

	/**
	 * Both are -1 whenever no ringtone permission flow is running; onActivityResult resumes the
	 * flow only when neither is -1.
	 */
	private int permissionRequestCode = -1;
	private int pendingTrackIndex = -1;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * The screen's own list; onServiceConnected may replace it with the service's instance when
	 * the two match.
	 */
	private Playlist playlist;
	private AudioCacheStore cacheStore;

	/**
	 * Views are looked up lazily and cached; onStop clears titleView and seekBar so they are found
	 * again after a restart.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * One Toast is reused, so a new message replaces the text of the previous one instead of
	 * queueing a second toast.
	 */
	private Toast toast = null;

	/**
	 * Starting tints only; applyThemeColors overwrites both before the icons are drawn with them.
	 */
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;

	/**
	 * audioService is set by onServiceConnected and kept after onStop; serviceBound means the
	 * connection is up, serviceStarting that a bind has been requested, and onStop unbinds if
	 * either is set.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	private boolean serviceStarting = false;

	/**
	 * Feature switches read by onCreateTrackMenu, onContextItemSelected and onCreateOptionsMenu.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	private int toolbarColor;

	/**
	 * True when the playlist is produced by the manager service rather than built directly; kept
	 * across recreation as "PlaylistIsExpandable".
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next adapter refresh or service connection starts playback at track 0 and
	 * then clears it.
	 */
	private boolean pendingRefresh;
	private boolean retainingInstance;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set whenever the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	private boolean startProgressWhenReady;

	/**
	 * blinkOn is the visibility to apply on the next blink tick; uiHandler is created on the UI
	 * thread with the instance, so work posted to it runs there.
	 */
	private boolean blinkOn = false;
	private final Handler uiHandler = new Handler();

	/**
	 * Each receiver is non-null only while registered, between onStart and onStop.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioReceiver;

	// Toggles the current time view on each tick while blinking
	private BlinkController blinkController = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				// blinkOn starts false, so the first tick hides the time and the next shows it;
				// stopBlink forces it visible so it is never left hidden.
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * pendingItem is the row whose info is being fetched and is saved as "GettingTrackInfo";
	 * showingTrackInfo tells onPrepareDialog to fill dialog 2 and is saved so the dialog content
	 * survives recreation.
	 */
	boolean showingTrackInfo;
	AudioItem pendingItem;
	TrackInfoTask infoTask;
	/**
	 * Compared against a track URI in hasNewHtml; restored and saved under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;
	int trackInfoScrollY;
	/**
	 * The content view of dialog 2, inflated in onCreateDialog and searched by onPrepareDialog and
	 * onSaveInstanceState.
	 */
	private View trackInfoView;
	String trackInfoTitle;

	/**
	 * Texts shown in dialog 2; setTrackMetadata clears artist, album and year, so those rows stay
	 * hidden for fresh lookups.
	 */
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoDescription;
	String trackInfoShoutcast;
	String trackInfoYear;


	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * Rotation read once in onCreate; -1 if no display was available.
	 */
	private int displayRotation = -1;
	/**
	 * Last text passed to setTrackTitle; compared with the no_track string and saved as
	 * "StatusText".
	 */
	private String statusText;

	/**
	 * Builds the share text for a track. For title "Song", album "Best" and year "1999" with no
	 * artist it gives "Song (Best, 1999)"; a remote track also gets its URI after a space. The
	 * result always goes through the listening_to string, even when the label is empty.
	 */
	private String buildTrackLabel(AudioItem track) {
		String label = "";
		if (track != null) {
			String title = track.title;
			if (title != null && title.length() > 0) {
				String album = track.album;
				String artist = track.artist;
				String year = track.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// The parenthesis appears only when at least one of album, artist or year is
				// non-empty, and present parts are joined by ", " in the order album, artist,
				// year.
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				if (track.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += track.uri;
				}
				label = title;
			} else {
				// With no title the URI is the whole label; with neither title nor URI the label
				// stays empty.
				String fileName = track.uri;
				if (fileName != null && fileName.length() > 0) {
					label = track.uri;
				}
			}
		}
		return getString(R.string.listening_to, label);
	}

	/**
	 * Records the request code and track position first. The permission callbacks and
	 * onActivityResult get only the request code and read the position back from
	 * pendingTrackIndex. Both fields return to -1 when the flow ends, whether by grant, decline
	 * or cancel.
	 */
	private void setTypeWithPermission(int requestCode, int itemPosition) {
		permissionRequestCode = requestCode;
		pendingTrackIndex = itemPosition;
		// Runs when the storage permission is missing; otherwise the branch at the end applies the
		// sound at once.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// With a rationale due, the request is made only after the user confirms; any other
			// button or a cancel ends the flow and clears both saved values.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case Dialog.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio322598.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
										break;
									default:
										permissionRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
							}
				});
			} else {
				// The result arrives in onRequestPermissionsResult, which reads the position back
				// from pendingTrackIndex.
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// Permission already held: the code selects the ringtone type, and the saved values
			// are cleared afterwards because the flow is complete.
			switch (requestCode) {
				case REQUEST_RINGTONE_PERMISSION:
					setRingtoneFromItem(itemPosition, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_NOTIFICATION_PERMISSION:
					setRingtoneFromItem(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_ALARM_PERMISSION:
					setRingtoneFromItem(itemPosition, RingtoneManager.TYPE_ALARM);
					break;
			}
			permissionRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}


	/**
	 * Asks the manager service to load the playlist file, with maxAge passed as its maximum-age
	 * extra in milliseconds. The answer comes as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast, and the second one leads to expandPlaylist.
	 */
	private void loadPlaylistFile(long maxAge) {
		Intent intent = new Intent("com.tallalio.dragon.ball.z.ringtones.offline.Audio322598.PlaylistManager.action.LOAD",
				null,
				this,
				Audio322598_PlaylistManager.class);
		intent.putExtra("com.tallalio.dragon.ball.z.ringtones.offline.PlaylistManager.extra.FILENAME", "Audio322598_playlist.json");
		intent.putExtra("com.tallalio.dragon.ball.z.ringtones.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Fills the dialog 2 fields from a track and its metadata. With stream title "Live set" and
	 * track title "Radio", the title becomes "Radio", two line separators, then "Live set".
	 */
	private void setTrackMetadata(AudioItem track, TrackMetadata metadata) {
		String shoutcast = "";
		// TrackMetadata.empty() is compared by reference and treated like null.
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String eol = System.getProperty("line.separator");
			trackInfoTitle = metadata.getStreamTitle().length() > 0 ? (track.title + eol + eol + metadata.getStreamTitle()) : track.title;
			// A non-zero status shows the online text. The block has five lines: status, current
			// and unique listeners, peak, maximum and bitrate.
			shoutcast = getString(metadata.status
						!= 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
					+ eol + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
					+ eol + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
					+ eol + getString(R.string.metadata_max_listeners, metadata.maxListeners)
					+ eol + getString(R.string.metadata_bitrate, metadata.bitrate);
		} else {
			trackInfoTitle = track.title;
		}
		trackInfoShoutcast = shoutcast;
		// Artist, album and year are always emptied here, so onPrepareDialog hides their rows;
		// only title, stream data and description can show.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = track.description;
	}

	/**
	 * Called from the lookup callbacks; the dialog work is posted to uiHandler so it runs on the
	 * main thread. pendingItem and infoTask are cleared first, so a later cancel or a saved state
	 * no longer refers to the finished lookup.
	 */
	private void showTrackInfo(final AudioItem track, final TrackMetadata metadata) {
		pendingItem = null;
		infoTask = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@SuppressWarnings("deprecation")
				@Override
				public final void run() {
					// Removes the progress dialog and resets the scroll. showingTrackInfo must be
					// set before showDialog(2), because onPrepareDialog leaves the view unfilled
					// otherwise.
					Audio322598.this.removeDialog(3);
					setTrackMetadata(track, metadata);
					Audio322598.this.trackInfoScrollY = 0;
					showingTrackInfo = true;
					Audio322598.this.showDialog(2);
					hasNewHtml(track.uri);
				}
			});
		}
	}

	/**
	 * True for any non-null URL that differs from lastBadHtml; while lastBadHtml is null every
	 * non-null URL passes.
	 */
	private boolean hasNewHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Used when system-settings write access is missing. OK opens the system screen for this
	 * package with request code 50, and onActivityResult picks the flow up from the two saved
	 * fields; any other button or a cancel clears them.
	 */
	private void requestWriteSettingsPermission(int requestCode, int itemPosition) {
		permissionRequestCode = requestCode;
		pendingTrackIndex = itemPosition;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.tallalio.dragon.ball.z.ringtones.offline"));
								startActivityForResult(intent, 50);
								break;
							default:
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * The same listener serves OK and Cancel, so callers tell them apart by the which argument;
	 * cancelListener covers dismissal by back or a touch outside.
	 */
	private void showConfirmDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		@SuppressWarnings("deprecation") android.support.v7.app.AlertDialog.Builder builder =
				new android.support.v7.app.AlertDialog.Builder(this)
						.setMessage(text)
						.setPositiveButton(android.R.string.ok, listener)
						.setNegativeButton(android.R.string.cancel, listener)
						.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	/**
	 * Applies the mode to the screen's list and to the service's list. The service list is
	 * shuffled only if isSameOrder does not report it already in the screen list's order. The mode
	 * is then saved as PLAYLIST_MODE. Menu callers pass null, so only the shuffle button shows a
	 * toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String playlistMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null
				? audioService.getPlaylist()
				: null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE
				&& (playlist == null || !servicePlaylist.isSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(mode);
		// Save the mode
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so the next readShuffleMode sees the new value.
				editor.commit();
			}
		}
		if (playlistMessage != null && playlistMessage.length() > 0) {
			showToast(playlistMessage);
		}
	}

	/**
	 * The pause button shows only when the service reports playing and holds this screen's
	 * playlist; exactly one of the two buttons is visible after each call.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean playing = isPlaying
				&& isPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * OFF, and any other mode through the default label, returns early with the secondary tint.
	 * ONE_TRACK uses the repeat-one icon. For ALL_TRACKS the theme filter set first is replaced by
	 * the primaryColor filter applied after the switch.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			int color = 0;
			switch (mode) {
				default:
				case OFF:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
				case ONE_TRACK:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;
				case ALL_TRACKS:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;
			}
			repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pushes the mode to the service and the local list, redraws the icon and saves it as
	 * REPEAT_MODE; a toast appears only for a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String playlistMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		// Save the mode
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (playlistMessage != null && playlistMessage.length() > 0) {
			showToast(playlistMessage);
		}
	}

	/**
	 * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL. valueOf throws IllegalArgumentException for a
	 * stored name that is not a constant. The fallback chain is used only when getPrefs gives
	 * null.
	 */
	private Playlist.ShuffleMode readShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Null or empty text shows nothing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * A named preference file for the repeat and shuffle modes; the list position goes instead to
	 * the per-activity getPreferences file.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.tallalio.dragon.ball.z.ringtones.offline.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * textColor -1 means derive the primary colour from the toolbar theme's background; with no
	 * toolbar theme, primaryColor keeps its previous value. The secondary colour starts equal to
	 * the primary and is refined from the theme. Primary tints the buttons, title and times;
	 * secondary tints the shuffle and repeat indicators.
	 */
	private void applyThemeColors(int textColor) {

		if (textColor == -1) {
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				textColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemeBackground(this, toolbarTheme));
				primaryColor = textColor;
			}
		} else {
			primaryColor = textColor;
		}
		secondaryColor = primaryColor;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeBackground(this, toolbarTheme), primaryColor);
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(primaryColor);
		}
		TextView current = (TextView) findViewById(R.id.time_current);
		if (current != null) {
			current.setTextColor(primaryColor);
		}
		ImageView previous = (ImageView) findViewById(R.id.prev);
		if (previous != null) {
			previous.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView total = (TextView) findViewById(R.id.time_total);
		if (total != null) {
			total.setTextColor(primaryColor);
		}
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, valid index, not a live
	 * stream, and voice radio for the ringtone type. The first failure shows a long toast.
	 * Otherwise the item, the playlist folder and the type go to SetRingtoneService, whose result
	 * broadcasts reach SetRingtoneReceiver.
	 */
	private void setRingtoneFromItem(int itemPosition, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(itemPosition) ? playlist.getItem(itemPosition) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!hasVoiceRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.tallalio.dragon.ball.z.ringtones.offline.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.tallalio.dragon.ball.z.ringtones.offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.tallalio.dragon.ball.z.ringtones.offline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to their labels and throws IllegalArgumentException for
	 * any other value; the shown callers pass only those three.
	 */
	private String typeLabel(int ringtoneType) {
		int labelId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_NOTIFICATION:
				labelId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				labelId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_ALARM:
				labelId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(labelId);
	}

	/**
	 * Sets the current index, hands the playlist to the service and sends the play action with
	 * TRACK_INDEX. titleView is cleared so refreshSeekBar reads the title again. If the service is
	 * not bound yet, the same intent is used to bind, and onServiceConnected does the refresh. If
	 * the adapter has no item, the index still changes but nothing is started. recyclerView must
	 * already be set by onCreate.
	 */
	private void playTrackAt(int adapterPosition) {
		if (playlist != null) {
			playlist.setCurrentIndex(adapterPosition);
		}
		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null
				? (AudioItem)adapter.getItem(adapterPosition)
				: null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.tallalio.dragon.ball.z.ringtones.offline.extra.TRACK_INDEX", adapterPosition);
			startService(intent);
			titleView = null;
			if (!serviceBound) {
				serviceStarting = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshSeekBar();
			}
		}
	}

	/**
	 * Creates the adapter on first use and reuses it after that. The scroll position saved as
	 * "listIndex" by savePlaylistPosition is restored, defaulting to row 0.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView != null) {
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter == null) {
				recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio322598));
			} else {
				TrackListAdapter trackAdapter = (TrackListAdapter) adapter;
				if (trackAdapter != null) {
					trackAdapter.setPlaylist(playlist);
				}
			}
			// Restore the list position, if we saved it
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}
			// If the playlist player was playing, get it ready to start playing with new playlist
			if (pendingRefresh && playlist != null && audioService != null) {
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrackAt(0);
				}
				pendingRefresh = false;
			}
		}
	}

	/**
	 * Before the options menu exists there is no refresh item. The request is kept in
	 * startProgressWhenReady and replayed by onCreateOptionsMenu, and it survives recreation under
	 * "StartProgressWhenActionReady".
	 */
	private void showRefreshSpinner() {
		startProgressWhenReady = refreshItem == null;
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
		}
	}

	/**
	 * Also drops any queued spinner request, so a later onCreateOptionsMenu does not show it
	 * again.
	 */
	private void hideRefreshSpinner() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * The expander holds only settings (path, modes and class name); its built playlist is passed
	 * to the manager through the static setPlaylist before the intent is sent. The resource array
	 * ids let the service build the tracks, and SAVE_AFTER_EXPANDING asks it to write the file
	 * afterwards. The spinner stays until PLAYLIST_EXPANDED or ERROR_EXPANDING hides it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.tallalio.dragon.ball.z.ringtones.offline.Audio322598.PlaylistManager.action.EXPAND",
				null,
				this.getApplicationContext(),
				Audio322598_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio322598/playlist_798648_671848_322598";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = readShuffleMode();
		expander.repeatMode = readRepeatMode();
		expander.activityClassName = getClass().getName();
		Audio322598_PlaylistManager.setPlaylist(expander.build());
		intent.putExtra("com.tallalio.dragon.ball.z.ringtones.offline.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio322598_track_files);
		intent.putExtra("com.tallalio.dragon.ball.z.ringtones.offline.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio322598_track_titles);
		intent.putExtra("com.tallalio.dragon.ball.z.ringtones.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio322598_track_descriptions);
		intent.putExtra("com.tallalio.dragon.ball.z.ringtones.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio322598_track_types);
		intent.putExtra("com.tallalio.dragon.ball.z.ringtones.offline.PlaylistManager.extra.FILENAME",
				"Audio322598_playlist.json");
		intent.putExtra("com.tallalio.dragon.ball.z.ringtones.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshSpinner();
	}

	/**
	 * True whenever a service is held and its playlist matches this screen's, whatever the
	 * playback state; the receivers and seek bar use it to ignore another screen's playback.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null
				&& playlist != null
				&& playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Looks the view up on first use and caches it; setTotalTime below follows the same pattern.
	 */
	private void setCurrentTime(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	private void setTotalTime(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * Runs only when the time view is known; the view is forced visible so a stop between ticks
	 * cannot leave it hidden.
	 */
	private void stopBlink() {
		if (blinkController != null && currentTimeView != null) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlink() {
		if (blinkController != null) {
			blinkController.start();
		}
	}

	/**
	 * Saves the first fully visible row, using 0 when none is, plus the player state name and
	 * current index. Only "listIndex" is read back in this class, by refreshPlaylistAdapter.
	 */
	private void savePlaylistPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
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
	 * A missing TelephonyManager counts as having voice; otherwise any phone type except NONE
	 * does. Both the ringtone menu entry and setRingtoneFromItem depend on it.
	 */
	private boolean hasVoiceRadio() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * From API 23 (M) writing system settings needs Settings.System.canWrite; earlier versions
	 * always allow it.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Passes the current playlist to the manager through its static setPlaylist and sends the SAVE
	 * action; the PLAYLIST_SAVED broadcast triggers no action here.
	 */
	private void savePlaylistFile() {
		Intent intent = new Intent("com.tallalio.dragon.ball.z.ringtones.offline.Audio322598.PlaylistManager.action.SAVE",
				null,
				this,
				Audio322598_PlaylistManager.class);
		intent.putExtra("com.tallalio.dragon.ball.z.ringtones.offline.PlaylistManager.extra.FILENAME", "Audio322598_playlist.json");
		Audio322598_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Returns "audio_event".
	 */
	private static String eventName() {
		return "Audio".toLowerCase() + "_event";
	}


	/**
	 * Sets the bar to 0 and the time to "0:00", finding the bar first if it is not cached.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Always looks the bar up again. It is enabled only while the service holds this screen's
	 * playlist. Once the service is prepared, the max is the duration and the progress is the
	 * position, with -1 shown as 0 and "0:00". seekUpdater is scheduled one second ahead only
	 * while playing.
	 */
	private void refreshSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					if (titleView == null) {
						setTrackTitle(audioService.getTrackTitle());
					}
					int pos = audioService.getCurrentPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					setTotalTime(duration != -1 ?
							TimeFormatter.format(duration) : "0:00");
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener is attached on each refresh. Only user drags act: the service
				// seeks only when it holds this playlist, but the time text follows the drag
				// either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {

					}
					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {

					}
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * statusText is stored even when the view cannot be found, so the text is still saved and
	 * restored.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(trackTitle);
		}
	}

	/**
	 * SEQUENTIAL uses the secondary tint and SHUFFLE the primary one; any other mode resets the
	 * icon and returns with the secondary tint.
	 */
	private void updateShuffleIcon(final Playlist.ShuffleMode mode) {
		ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;
				case SHUFFLE:
					color = primaryColor;
					break;
				default:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * On connect the service is read from the binder's serviceReference. A paused service starts
	 * the blink. If the service has a non-empty playlist that matches, the screen adopts that
	 * instance so index and state come from the service; if it has none, the screen's list is
	 * handed over. The icons are then redrawn from the saved modes.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
											 IBinder binder) {
			audioService =
					(AudioService) ((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;
			refreshSeekBar();
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlink();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.matches(servicePlaylist)) {
						// Use the service's copy of the playlist (its state could have changed)
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						// Update the playlist the adapter has, too.
						TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				if (pendingRefresh) {
					playTrackAt(0);
					pendingRefresh = false;
				}
			}
			updateShuffleIcon(readShuffleMode());
			updateRepeatIcon(readRepeatMode());

		}
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
											 IBinder binder) {
			cacheService =
					(AudioCacheService) ((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;
			cacheService.loadCache("Audio322598_cache.dat");

		}
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheStore = null;
		}
	};

	/**
	 * Reposts itself every 1000 ms while the service reports playing and stops once it does not;
	 * it does nothing while the service or bar is missing.
	 */
	private Runnable seekUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null && seekBar != null) {
				int pos = audioService.getCurrentPosition();
				if (pos != -1) {
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				} else {
					seekBar.setProgress(pos);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(seekUpdater, 1000L);
				}
			}
		}
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Every broadcast is ignored unless the service holds this screen's playlist, so a playlist
	 * started elsewhere does not update these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlaylistPlaying()) {
				if ("com.tallalio.dragon.ball.z.ringtones.offline.broadcast.STATE_CHANGED".equals(action)) {
					String stateExtra = intent.getStringExtra("com.tallalio.dragon.ball.z.ringtones.offline.extra.STATE");
					intent.getIntExtra("com.tallalio.dragon.ball.z.ringtones.offline.extra.PLAYER_TYPE", 0);
					// valueOf maps the STATE extra to a PlaybackState and throws if the extra is
					// not a constant name.
					switch (AudioService.PlaybackState.valueOf(stateExtra)) {
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getTrackTitle());
							}
							updatePlayPauseButtons(true);
							stopBlink();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
						case Playing:
							refreshSeekBar();
							updatePlayPauseButtons(true);
							stopBlink();
							break;
						case Paused:
							updatePlayPauseButtons(false);
							startBlink();
							break;
						case Stopped:
							resetSeekBar();
							updatePlayPauseButtons(false);
							stopBlink();
							// On stop a real title is blanked, while the no_track placeholder is
							// left showing.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						default:
							break;
					}
					// After any state change the list redraws so its rows can show the new state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.tallalio.dragon.ball.z.ringtones.offline.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra("com.tallalio.dragon.ball.z.ringtones.offline.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
				} else if ("com.tallalio.dragon.ball.z.ringtones.offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlaying = intent.getStringExtra("com.tallalio.dragon.ball.z.ringtones.offline.extra.NOW_PLAYING_TEXT");
					// Empty now-playing text becomes the no_track string. A non-empty text that
					// arrives while stopped, with a real title showing, is blanked instead.
					if (nowPlaying == null || nowPlaying.length() == 0) {
						nowPlaying = getString(R.string.no_track);
					} else {
						if (audioService != null
								&& audioService.getState() == AudioService.PlaybackState.Stopped
								&& statusText != null
								&& !statusText.equals(getString(R.string.no_track)))
						{
							nowPlaying = "";
						}
					}
					setTrackTitle(nowPlaying);

				} else if ("com.tallalio.dragon.ball.z.ringtones.offline.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.tallalio.dragon.ball.z.ringtones.offline.broadcast.ERROR".equals(action)) {
					// An error message replaces the title; a broadcast without a message changes
					// nothing.
					String errorMessage = intent.getStringExtra("com.tallalio.dragon.ball.z.ringtones.offline.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.tallalio.dragon.ball.z.ringtones.offline.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.tallalio.dragon.ball.z.ringtones.offline.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	/**
	 * Applies manager results to the screen. LOADED and EXPANDED both adopt the manager's playlist
	 * with the saved repeat and shuffle modes. NOT_LOADED falls back to expanding. ERROR only
	 * hides the spinner for ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.tallalio.dragon.ball.z.ringtones.offline.Audio322598.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced, so it compares the service against the
				// old list: true when the service has no list or has that one.
				boolean servicePlaying = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeat = readRepeatMode();
				Playlist.ShuffleMode shuffle = readShuffleMode();
				Playlist result = Audio322598_PlaylistManager.getPlaylist();
				if (result != null) {
					// Modes from the preferences override whatever the loaded file holds.
					playlist = result;
					// Update the repeat/shuffle state
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					// Sync service playlist with loaded playlist
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIcon(readShuffleMode());
					updateRepeatIcon(readRepeatMode());
					// The loaded list is saved again right away.
					savePlaylistFile();
					if (servicePlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshSeekBar();
					// Resumes blinking if the service is paused on the newly adopted list.
					if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlink();
					}
				}
			} else if ("com.tallalio.dragon.ball.z.ringtones.offline.Audio322598.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.tallalio.dragon.ball.z.ringtones.offline.Audio322598.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as for PLAYLIST_LOADED, except that nothing is saved here, since
				// expandPlaylist already asked the manager to save after expanding.
				boolean servicePlaying = audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeat = readRepeatMode();
				Playlist.ShuffleMode shuffle = readShuffleMode();
				Playlist result = Audio322598_PlaylistManager.getPlaylist();
				if (result != null) {
					playlist = result;
					// Update the repeat/shuffle state
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					// Sync service playlist with expanded playlist
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIcon(readShuffleMode());
					updateRepeatIcon(readRepeatMode());
					if (servicePlaying) {
						// Sync service playlist with expanded playlist
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The spinner is hidden even when the manager returned no playlist.
				hideRefreshSpinner();
			} else if ("com.tallalio.dragon.ball.z.ringtones.offline.Audio322598.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.tallalio.dragon.ball.z.ringtones.offline.Audio322598.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra is a PlaylistStatus name; a missing extra gives null and
				// nothing happens, and a name that is not a constant makes valueOf throw.
				String status = intent.getStringExtra("com.tallalio.dragon.ball.z.ringtones.offline.PlaylistManager.extra.STATUS");
				PlaylistStatus statusCode = status != null
						? PlaylistStatus.valueOf(status)
						: null;
				if (statusCode != null) {
					switch (statusCode) {
						case ERROR_EXPANDING:
							hideRefreshSpinner();
							break;
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
					}
				}
			}
		}
	}

	/**
	 * Reconciles cache records with the playlist in the background and returns a Boolean saying
	 * whether any record changed; onPostExecute redraws the list only for a change and only if not
	 * cancelled. The loops check isCancelled on each track so onStop's cancel ends them early.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio322598 activity;
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean updated = false;
			Playlist playlist = activity.playlist;
			if (playlist != null && activity.cacheService != null) {
				boolean cacheEnabled = CacheSettings.isEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean servicePlaying = activity.playlist.matches(activity.audioService.getPlaylist());
					// When the service is on another playlist an empty item stands in as the
					// comparison target for matchesTrack.
					AudioItem servicePlayerItem = servicePlaying ?
							activity.audioService.getCurrentItem()
							: AudioItem.empty();
					int numTracks = activity.playlist.size();
					for (int i = 0; i < numTracks && !isCancelled(); ++i) {
						AudioItem track = activity.playlist.getItem(i);
						if (track != null) {
							String uri = track.uri;
							boolean playingItem = track.matchesTrack(servicePlayerItem);
							if (activity.cacheService.contains(uri)) {
								CacheItem stored = activity.cacheService.getItem(uri);
								if (stored.downloaded) {
									// A downloaded flag is kept only when cacheEnabled is set and
									// the cached file exists; otherwise it is cleared.
									boolean exists =
											cacheEnabled
													&& activity.cacheService != null
													&& uri != null
													&& uri.length() > 0
													&& new File(activity.cacheService.getPath(uri)).exists();
									if (!exists) {
										activity.cacheService.setItemComplete(uri, false);
										updated = true;
									}
								}
								CacheItem.CacheState state = stored.state;
								// With auto-download on, queued records start downloading, but
								// only for cacheable tracks that are not live streams.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (track.isCacheable()
											&& !track.type.isLiveStream()) {
										activity.cacheService.download(track.uri, false, false);
									}
								} else if ((state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING)
										&& (!servicePlaying || !playingItem)) {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}
							// The service's current track gets STREAMING or PLAYING while it
							// plays, or PAUSED while paused; in any other state the record is left
							// as it is.
							if (servicePlaying && playingItem) {
								if (activity.audioService.isPlaying()) {
									CacheItem.CacheState newState = activity.audioService.isStreaming()
											? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
									activity.cacheService.setItemStatus(uri, newState);
									updated = true;
								} else {
									if (activity.audioService.isPaused()) {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
										updated = true;
									}
								}
							}
						}
					}
				} else {
					// Without a service only the downloaded flag is checked, using the same
					// file-existence test as above.
					int numTracks = activity.playlist.size();
					for (int i = 0; i < numTracks && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.contains(uri)) {
								CacheItem stored = activity.cacheService.getItem(uri);
								if (stored.downloaded) {
									boolean exists = cacheEnabled
											&& activity.cacheService != null
											&& uri != null
											&& uri.length() > 0
											&& new File(activity.cacheService.getPath(uri)).exists();
									if (!exists) {
										activity.cacheService.setItemComplete(uri, false);
										updated = true;
									}
								}
							}
						}
					}
				}
			}
			return new Boolean(updated);
		}
		@Override
		protected final void onCancelled() {
		}
		@Override
		protected final void onPostExecute(Object result) {
			boolean updated = (Boolean)result;
			if (!isCancelled()) {
				if (updated && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * Reads REPEAT_MODE, defaulting to OFF; like readShuffleMode, valueOf throws for an unknown
	 * stored name, and the fallbacks apply only without a preference file.
	 */
	private Playlist.RepeatMode readRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			} else if (audioService != null) {
				return audioService.getRepeatMode();
			} else {
				return Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Hands a freshly loaded or expanded playlist to the service while keeping the service's
	 * current track. If the service holds a non-matching playlist it is left untouched and the
	 * method returns early. Otherwise the service's current index is kept when it still points at
	 * the service's current item; if not, the item is looked up in the new list by item and then
	 * by URI. For example, a current track now at row 2 instead of row 4 makes the new list
	 * current at 2.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.validate();
				// isSameObject is checked against the field playlist, not newPlaylist. Both callers
				// assign the field just before calling, so the two name the same list.
				if (!servicePlaylist.isSameObject(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						// If the service's playlist is a different one, don't change it
						return;
					}
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.same(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							trackIndex = newPlaylist.indexOf(item);
							if (trackIndex == -1) {
								// If we didn't get a match using the item, try the URI
								trackIndex = newPlaylist.indexOf(item.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					// An index that is still -1, or out of range, leaves the new list's current
					// index unchanged.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The player state is copied so the list rows match the service even when the
				// index is unchanged.
				newPlaylist.playerState = audioService.getState();
			}
			// Reached whenever the service is held; a service that had no playlist simply receives
			// the new one.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	@Override
	public final void onTrackSelected(int adapterPosition) {
		// Negative positions, such as a row no longer in the adapter, are ignored.
		if (adapterPosition < 0) {
			return;
		}
		playTrackAt(adapterPosition);
		// eventName and getActivityTitleForAnalytics are called here and their return values are
		// discarded.
		eventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The group id encodes the action and the item id the row position, which
	 * onContextItemSelected decodes. Track info appears only for a real item, the ringtone entry
	 * only with voice radio, and the other entries follow their feature switches.
	 */
	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int adapterPosition) {
		if (playlist != null && playlist.isValidIndex(adapterPosition)) {
			AudioItem item = playlist.getItem(adapterPosition);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, adapterPosition, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasVoiceRadio()) {
				menu.add(1, adapterPosition, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, adapterPosition, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, adapterPosition, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, adapterPosition, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/*
	* Lifecycle
	*/

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Called at the start of the full lifecycle
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio322598_activity_title);
		// Inflates the playback controls into the stub. With the inflated id set to NO_ID the
		// inflated root keeps the id from its own layout, which onToolbarSwatchReady later finds
		// as R.id.music_controls.
		ViewStub includeControls = (ViewStub) findViewById(R.id.music_controls);
		if (includeControls != null) {
			includeControls.setLayoutResource(R.layout.music_controls);
			includeControls.setInflatedId(View.NO_ID);
			View inflated = includeControls.inflate();
			if (inflated == null) {
				includeControls.setVisibility(View.GONE);
			}
		}
		ImageButton button = (ImageButton) findViewById(R.id.play);
		if (button != null) {
			button.setOnClickListener(this);
		}
		// The buttons are cached even when null; updatePlayPauseButtons looks them up again if so.
		playButton = button;
		button = (ImageButton) findViewById(R.id.pause);
		if (button != null) {
			button.setOnClickListener(this);
		}
		pauseButton = button;
		button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// The layout must contain the recycler; its layout manager is also used to save and
		// restore the scroll position.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
		if (fallbackTitleRes == -1) {
			fallbackTitleRes = ColorResolver.getTitleRes(this);
		}
		boolean gettingTrackInfo = false;
		// Restores the info dialog state, the title text and the menu flags saved by
		// onSaveInstanceState; missing keys give false, null or 0.
		if (savedInstanceState != null) {
			// Restore value of members from saved state
			// Restore info dialog state from saved state
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				gettingTrackInfo = true;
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
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		pendingRefresh = false;
		// When the manager is idle, an expandable playlist is loaded from the file. The max age is
		// 0 while an info dialog is showing or pending, otherwise 1000 * 60 * 60 * 24 = 86,400,000
		// ms, one day. A non-expandable playlist is built at once from the resource arrays.
		if (!Audio322598_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio322598_track_types, R.array.Audio322598_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylistFile(showingTrackInfo || gettingTrackInfo
						? 0 : (1000 * 60 * 60 * 24));
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio322598/playlist_798648_671848_322598";
				expander =
						expander.fromResources(this,
								R.array.Audio322598_track_files,
								R.array.Audio322598_track_titles,
								R.array.Audio322598_track_descriptions,
								R.array.Audio322598_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = readShuffleMode();
				expander.repeatMode = readRepeatMode();
				expander.activityClassName = getClass().getName();
				playlist = expander.build();
				refreshPlaylistAdapter();
			}
		} else {
			// While the manager is busy its result arrives by broadcast after onStart registers
			// the receiver; only a fresh start needs the flags computed, since a recreation
			// restored them.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable =
						Playlist.isExpandable(this, R.array.Audio322598_track_types, R.array.Audio322598_track_files);
			}
			// If the playlist is expanding, re-enable progress spinner
			if (Audio322598_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}

		// The volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 makes the first tint come from the toolbar theme; onToolbarSwatchReady applies the
		// real colours later.
		applyThemeColors(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onRestart() {
		// Called when you return to activity from Home screen
		super.onRestart();
		// Returning to the screen re-expands a playlist left EXPANDED and reloads a SAVED one with
		// the one-day max age; other statuses trigger nothing.
		if (playlistExpandable) {
			AdLoader.refresh();
			PlaylistStatus status = Audio322598_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFile(1000 * 60 * 60 * 24);
			}
		}
	}

	@Override
	protected void onStart() {
		// Called after onCreate
		super.onStart();
		// Bind the audio service here
		playerType =
				PodcastPreferences.getPlayerType(this);
		// serviceStarting stops a second bind while the first connection is still pending.
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent intent = new Intent(
					"com.tallalio.dragon.ball.z.ringtones.offline.audio.action.START",
					null,
					this,
					AudioService.class);
			// Player type 0 is sent as the PLAYER_TYPE extra; the playerType read just above is
			// not used for it.
			intent.putExtra("com.tallalio.dragon.ball.z.ringtones.offline.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only when not already held, and onStop unregisters and
		// clears them, so the pairs stay balanced.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.tallalio.dragon.ball.z.ringtones.offline.broadcast.STATE_CHANGED");
			filter.addAction("com.tallalio.dragon.ball.z.ringtones.offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.tallalio.dragon.ball.z.ringtones.offline.broadcast.POSITION_CHANGED");
			filter.addAction("com.tallalio.dragon.ball.z.ringtones.offline.broadcast.TRACK_CHANGED");
			filter.addAction("com.tallalio.dragon.ball.z.ringtones.offline.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.tallalio.dragon.ball.z.ringtones.offline.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.tallalio.dragon.ball.z.ringtones.offline.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.tallalio.dragon.ball.z.ringtones.offline.Audio322598.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.tallalio.dragon.ball.z.ringtones.offline.Audio322598.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.tallalio.dragon.ball.z.ringtones.offline.Audio322598.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.tallalio.dragon.ball.z.ringtones.offline.Audio322598.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.tallalio.dragon.ball.z.ringtones.offline.Audio322598.PlaylistManager.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
	        if (playlistReceiver != null) {
		        registerReceiver(playlistReceiver, filter);
	        }
		}

		// Uses whatever service is already held; with none yet the bar is just disabled until
		// onServiceConnected refreshes it.
		refreshSeekBar();
	}

	@Override
	protected void onStop() {
		// Called when you leave the activity (stop using it)
		// But it may be recreated if user comes back
		super.onStop();
		// The playlist is saved unless the manager is already saving or expanding.
		if (playlistExpandable && !Audio322598_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinds if a bind was even requested, so a connection still pending is also released.
		if (serviceBound || serviceStarting) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cleared so the next onStart looks the views up again.
		titleView = null;
		seekBar = null;
		hideRefreshSpinner();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saved on every pause so the list can scroll back to the same row.
		savePlaylistPosition();
		retainingInstance = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * The dialog's scroll offset is read live only while dialog 2 is showing; otherwise no offset
	 * is stored and onCreate restores 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedState) {
		// Called before onStop
		super.onSaveInstanceState(savedState);

		// Save info dialog state here
		if (pendingItem != null) {
			savedState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedState.putString("LastBad7Html", lastBadHtml);
		savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedState.putString("TrackInfoTitle", trackInfoTitle);
		savedState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedState.putString("TrackInfoArtist", trackInfoArtist);
		savedState.putString("TrackInfoYear", trackInfoYear);
		savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedState.putString("TrackInfoDescription", trackInfoDescription);
		savedState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedState.putString("StatusText", statusText);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The share item is pinned to the toolbar, or removed when sharing is off. The refresh item is
	 * kept only when needRefreshAction is set, and a spinner request queued earlier is replayed
	 * now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem doShareItem = menu.findItem(R.id.share);
			if (doShareItem != null) {
				doShareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (doShareItem != null) {
					doShareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					doShareItem.setIcon(R.drawable.ic_share_black_24dp);

				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshSpinner();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Delegates to the base activity's three-argument overload.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the menu entries that match the saved shuffle and repeat modes each time the menu
	 * opens; OFF and unknown repeat modes check repeat_mode_off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
		if (submenuItem != null) {
			SubMenu submenu = submenuItem.getSubMenu();
			if (submenu != null) {
				int menuItemId = readShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem item = submenu.findItem(menuItemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		submenuItem = menu.findItem(R.id.repeat_mode);
		if (submenuItem != null) {
			SubMenu submenu = submenuItem.getSubMenu();
			if (submenu != null) {
				int menuItemId = R.id.repeat_mode_off;
				Playlist.RepeatMode mode = readRepeatMode();
				switch (mode) {
					case ONE_TRACK:
						menuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuItemId = R.id.repeat_mode_all;
						break;
					case OFF:
						break;
				}
				MenuItem item = submenu.findItem(menuItemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Shuffle choices leave handled false, so the base class sees those items too. Repeat choices
	 * apply only when a playlist exists; without one they also fall through to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(
							audioService.getStopAction(),
							null,
							this,
							audioService.getClass()));
				}
				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				savePlaylistPosition();
				expandPlaylist();
				eventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.share:
				// The share text prefers the service's track title and a remote URI, then the
				// playlist's current item, then the screen title from fallbackTitleRes.
				String title = "";
				if (audioService != null && audioService.isPrepared()) {
					String trackTitle = audioService.getTrackTitle();
					if (trackTitle != null && trackTitle.length() > 0
							&&  !trackTitle.equals(getString(R.string.no_track))) {
						title = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (title.length() > 0) {
							title += " ";
						}
						title += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					title = buildTrackLabel(currentItem);
				}
				if (title.length() == 0) {
					title = getString(R.string.listening_to, ColorResolver.getTitle(this, fallbackTitleRes));
				}
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, title);
				startActivity(share);
				handled = true;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Item id -1 goes straight to the base class. Groups 1 to 3 first secure system-settings write
	 * access (API 23 and up) and then storage permission before the sound is set. Cases that break
	 * out of the switch still return true at the end.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getItemId() == -1) {
			return super.onContextItemSelected(item);
		}
		int itemIndex = item.getItemId();
		switch (item.getGroupId()) {
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setTypeWithPermission(REQUEST_RINGTONE_PERMISSION, itemIndex);
					} else {
						requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSION, itemIndex);
					}
					return true;
				}
				break;
			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setTypeWithPermission(REQUEST_NOTIFICATION_PERMISSION, itemIndex);
					} else {
						requestWriteSettingsPermission(REQUEST_NOTIFICATION_PERMISSION, itemIndex);
					}
					return true;
				}
				break;
			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setTypeWithPermission(REQUEST_ALARM_PERMISSION, itemIndex);
					} else {
						requestWriteSettingsPermission(REQUEST_ALARM_PERMISSION, itemIndex);
					}
					return true;
				}
				break;
			case 4:
				if (shareEnabled) {
					Intent doShare = null;
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(itemIndex);
						if (trackItem != null) {
							String title = buildTrackLabel(trackItem);
							if (title.length() == 0) {
								title = getString(R.string.listening_to,
										ColorResolver.getTitle(this, fallbackTitleRes));
							}
							doShare = new Intent(Intent.ACTION_SEND);
							doShare.setType("text/plain");
							doShare.putExtra(Intent.EXTRA_TEXT, title);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (doShare != null) {
						startActivity(doShare);
					}
					return true;
				}
				break;
			// Starts a download through the bound cache service, or by start intent with AUTOPLAY
			// true when none is bound; only for cacheable tracks that are not live streams.
			case 11:
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(itemIndex);
					if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(trackItem.uri, false, true);
						} else {
							Intent intent = new Intent("com.tallalio.dragon.ball.z.ringtones.offline.AudioCache.action.DOWNLOAD",
									null,
									this.getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.tallalio.dragon.ball.z.ringtones.offline.extra.FROM_URI", trackItem.uri);
							intent.putExtra("com.tallalio.dragon.ball.z.ringtones.offline.extra.AUTOPLAY", true);
							startService(intent);
						}
						eventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			// Same as group 11 but with AUTOPLAY false, and this case returns true directly.
			case 12:
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(itemIndex);
					if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(trackItem.uri, false, false);
						} else {
							Intent intent = new Intent("com.tallalio.dragon.ball.z.ringtones.offline.AudioCache.action.DOWNLOAD",
									null,
									this.getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.tallalio.dragon.ball.z.ringtones.offline.extra.FROM_URI", trackItem.uri);
							intent.putExtra("com.tallalio.dragon.ball.z.ringtones.offline.extra.AUTOPLAY", false);
							startService(intent);
						}
						return true;
					}
				}
				break;
			case 13:
				if (playlist != null && cacheService != null) {
					AudioItem trackItem = playlist.getItem(itemIndex);
					if (trackItem != null) {
						cacheService.cancelDownload(trackItem.uri);
					}
					return true;
				}
				break;
			case 15: // Play
			case 14:
				playTrackAt(itemIndex);
				eventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only when the row is the service's current track on this
			// playlist.
			case 16: // Pause
				if (audioService != null && playlist != null) {
					if (playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentIndex(itemIndex)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(
								audioService.getPauseAction(),
								null,
								this,
								audioService.getClass()));
						return true;
					}
				}
				break;
			case 17: // Stop
				if (audioService != null && playlist != null) {
					if (playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentIndex(itemIndex)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(
								audioService.getStopAction(),
								null,
								this,
								audioService.getClass()));
						return true;
					}
				}
				break;
			// Seeks to the start if the row is the current track, and records a size of 0 for its
			// URI in the cache service when one is bound.
			case 18: // Remove from cache
				if (audioService != null && playlist != null) {
					boolean updated = false;
					if (playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentIndex(itemIndex)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemSize(playlist.getTrackUri(itemIndex), 0);
						}
						updated = true;
					} else if (cacheService != null) {
						cacheService.setItemSize(playlist.getTrackUri(itemIndex), 0);
						updated = true;
					}
					if (updated) {
						RecyclerView.Adapter adapter =
								recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(itemIndex);
					if (trackItem != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(trackItem.uri);
						} else {
							Intent intent = new Intent("com.tallalio.dragon.ball.z.ringtones.offline.AudioCache.action.DELETE",
									null,
									this.getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra("com.tallalio.dragon.ball.z.ringtones.offline.extra.FROM_URI", trackItem.uri);
							startService(intent);
						}
						return true;
					}
				}
				break;
			// Stores the row as pendingItem and opens dialog 3; its onPrepareDialog starts the
			// lookup.
			case 6: // Track info
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(itemIndex);
					if (trackItem != null) {
						trackItem.type.isLiveStream();
						pendingItem = trackItem;
						showDialog(3);
					}
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/*
	* Dialogs
	*/

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2's view is inflated once and kept in trackInfoView so onPrepareDialog can fill
		// it; closing it with OK or cancel clears showingTrackInfo. Dialog 3 is an indeterminate
		// progress dialog.
		switch (id) {
			case 2: // Info
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				@SuppressWarnings("deprecation") android.support.v7.app.AlertDialog.Builder builder =
						new android.support.v7.app.AlertDialog.Builder(this)
								.setView(trackInfoView)
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
											@Override
											public final void onClick(DialogInterface dialog, int which) {

												showingTrackInfo = false;
											}
										}
								)
								.setOnCancelListener(new DialogInterface.OnCancelListener() {
											@Override
											public final void onCancel(DialogInterface dialog) {

												showingTrackInfo = false;
											}
										}
								);
				return builder.create();
			case 3: // Getting track info
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@SuppressWarnings("deprecation")
					@Override
					public final void onCancel(DialogInterface dialog) {

						// Canceling the progress dialog stops the running task and removes dialog
						// 3, so it is built fresh next time. The field is read once, since the
						// lookup's callback clears it on its own thread.
						TrackInfoTask task = infoTask;
						if (task != null) {
							task.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return dialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2: // Info
				// Skips filling unless showingTrackInfo is set, which showTrackInfo and a restored
				// state ensure.
				if (!showingTrackInfo || trackInfoView == null) {
					break;
				}
				TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}
				// Each optional section (artist, album, year, stream data, description) shows its
				// heading, rule and text only when its string is non-empty, and hides all three
				// otherwise.
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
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
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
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
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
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
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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
				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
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
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The saved scroll offset is applied in a posted task so it runs after
							// layout; it is restored only when a description is shown.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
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
			case 3: // Getting track info
				final AudioItem item = pendingItem;
				if (item != null) {
					// Live streams use OnlineInfoTask unless the URL equals lastBadHtml, in which
					// case the dialog opens at once with empty metadata.
					if (item.type.isLiveStream()) {
						// Online
						if (hasNewHtml(item.uri)) {
							pendingItem = item;
							final OnlineInfoTask.DonePickingListener infoListener =
									new OnlineInfoTask.DonePickingListener() {
										@Override
										public final void onDonePicking(final String html, TrackMetadata metadata) {
											showTrackInfo(item, metadata);
										}
									};
							final OnlineInfoTask task = new OnlineInfoTask(infoListener);
							infoTask = task;
							task.execute(new String[]{item.uri});
						} else {
							showTrackInfo(item, TrackMetadata.empty());
						}
						break;
					}
					// Local
					pendingItem = item;
					final TrackInfoTask.DonePickingListener infoListener =
							new TrackInfoTask.DonePickingListener() {
						@Override
						public final void onDonePicking(final String html, TrackMetadata metadata) {
							showTrackInfo(item, metadata);
						}
					};
					// Asset tracks are opened from the app assets, prefixed by the playlist folder
					// when one is set, so folder "tracks" and URI "a.mp3" open "tracks/a.mp3". If
					// opening fails, the info dialog opens with empty metadata instead.
					if (item.isAsset()) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(infoListener);
						infoTask = task;
						try {
							String filename = item.uri;
							String trackFolder = playlist.folder;
							if (trackFolder != null
									&& !"".equals(trackFolder)) {
								filename = trackFolder + "/" + filename;
							}
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									@SuppressWarnings("deprecation")
									@Override
									public final void run() {

										removeDialog(3);
										showTrackInfo(item, TrackMetadata.empty());
									}
								});
							}
						}
					} else {
						// Other local tracks are looked up by URI with HtmlTrackInfoTask.
						HtmlTrackInfoTask task = new HtmlTrackInfoTask(infoListener);
						infoTask = task;
						task.execute(new String[]{item.uri});
					}
					break;
				}
				// With no pending item the progress dialog is removed and an error toast shown.
				if (uiHandler != null) {
					uiHandler.post(new Runnable() {
						@SuppressWarnings("deprecation")
						@Override
						public final void run() {

							removeDialog(3);
							showToast(getString(R.string.error_could_not_get_selected_item));
						}
					});
				}
				break;
		}
	}

	@Override
	protected void onDestroy() {
		// Called at the end of the full lifecycle
		super.onDestroy();
		// Read once: the lookup's callback clears the field on its own thread.
		TrackInfoTask task = infoTask;
		if (task != null) {
			task.cancel(true);
			infoTask = null;
		}
		// The blink ticks hold this activity, so they end with it.
		if (blinkController != null) {
			blinkController.stop();
		}
		// The service reference is dropped so nothing keeps using it after the screen is gone.
		pendingItem = null;
		audioService = null;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 is the settings screen opened by requestWriteSettingsPermission. If write access
		// is now granted, the flow continues into the storage permission step with the saved code
		// and row; otherwise both saved values are cleared.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
					setTypeWithPermission(permissionRequestCode, pendingTrackIndex);
				}
			} else {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The grant result carries no position, so the saved pendingTrackIndex is used. A
		// denial or an empty result array sets nothing, and the saved values are cleared in every
		// case.
		switch (requestCode) {
			case REQUEST_RINGTONE_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_NOTIFICATION_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_ALARM_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			// Codes not started by this class go to the base activity.
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * A swatch of -1 leaves the controls' background as it is; the text colour is applied either
	 * way, and -1 there again means derive it from the theme.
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
		applyThemeColors(textColor);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void onUserLeaveHint() {

	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio322598_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Sets a flag that onPause clears again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Parent screen class names come from a resource array; isParentReachable asks the shared
	 * navigation helper with the "material" argument.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	/**
	 * Next and previous send skip or rewind to the service when it holds this playlist; otherwise
	 * they only move the local current index and redraw the list, without starting playback.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
				case R.id.next:
					if (isPlaylistPlaying()) {
						startService(new Intent(
								audioService.getSkipAction(),
								null,
								this,
								audioService.getClass()));
					} else if (playlist != null) {
						playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.prev:
					if (isPlaylistPlaying()) {
						startService(new Intent(
								audioService.getRewindAction(),
								null,
								this,
								audioService.getClass()));
					} else if (playlist != null) {
						playlist.moveToPrevious();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				// Play hands the screen's playlist to the service and starts at its current index,
				// or at 0 with no playlist, with player type 0.
				case R.id.play:
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						intent.putExtra(
								"com.tallalio.dragon.ball.z.ringtones.offline.extra.TRACK_INDEX",
								playlist != null ? playlist.getCurrentIndex() : 0);
						intent.putExtra(
								"com.tallalio.dragon.ball.z.ringtones.offline.extra.PLAYER_TYPE",
								0);
						startService(intent);
						eventName();
						getActivityTitleForAnalytics();
					}
					break;
				case R.id.pause:
					if (audioService != null) {
						startService(new Intent(
								audioService.getPauseAction(),
								null,
								this,
								audioService.getClass()));
					}
					break;
				case R.id.stop:
					if (audioService != null) {
						startService(new Intent(
								audioService.getStopAction(),
								null,
								this,
								audioService.getClass()));
					}
					break;
				// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
				// toast for each step.
				case R.id.indicator_repeat:
					Playlist.RepeatMode mode = readRepeatMode();
					switch (mode) {
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
					}
					break;
				case R.id.indicator_shuffle:
					// The shuffle button toggles between SEQUENTIAL and SHUFFLE based on the saved
					// mode and shows a toast.
					if (readShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;
			}
		}
	}
}
