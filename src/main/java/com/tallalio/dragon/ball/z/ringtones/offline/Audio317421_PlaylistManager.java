package com.tallalio.dragon.ball.z.ringtones.offline;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This <code>IntentService</code> loads, expands and saves playlists in the
 * background, storing its status in the shared preferences and broadcasting
 * the results.
 */
public class Audio317421_PlaylistManager extends IntentService {
	/**
	 * Status is stored under the key "STATUS" as the enum constant's name, so renaming a
	 * PlaylistStatus constant makes stored values unreadable.
	 */
	private static final String SHARED_PREFS_FILE =
			"com.tallalio.dragon.ball.z.ringtones.offline.Audio317421.PlaylistManager";
	
	private static final String EXTRA_STATUS =
			"com.tallalio.dragon.ball.z.ringtones.offline.PlaylistManager.extra.STATUS";
	
	private static final String EXTRA_FILENAME =
			"com.tallalio.dragon.ball.z.ringtones.offline.PlaylistManager.extra.FILENAME";
	
	private static final String EXTRA_PLAYLIST_ID =
			"com.tallalio.dragon.ball.z.ringtones.offline.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.tallalio.dragon.ball.z.ringtones.offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String EXTRA_FILES_RES_ID =
			"com.tallalio.dragon.ball.z.ringtones.offline.PlaylistManager.extra.FILES_RES_ID";
	
	private static final String EXTRA_TITLES_RES_ID =
			"com.tallalio.dragon.ball.z.ringtones.offline.PlaylistManager.extra.TITLES_RES_ID";
	
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.tallalio.dragon.ball.z.ringtones.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.tallalio.dragon.ball.z.ringtones.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.tallalio.dragon.ball.z.ringtones.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String ACTION_LOAD =
			"com.tallalio.dragon.ball.z.ringtones.offline.Audio317421.PlaylistManager.action.LOAD";
	
	private static final String ACTION_EXPAND =
			"com.tallalio.dragon.ball.z.ringtones.offline.Audio317421.PlaylistManager.action.EXPAND";
	
	private static final String ACTION_SAVE =
			"com.tallalio.dragon.ball.z.ringtones.offline.Audio317421.PlaylistManager.action.SAVE";
	
	private static final String ACTION_CANCEL =
			"com.tallalio.dragon.ball.z.ringtones.offline.Audio317421.PlaylistManager.action.CANCEL";
	
	private static final String BROADCAST_PLAYLIST_LOADED =
			"com.tallalio.dragon.ball.z.ringtones.offline.Audio317421.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.tallalio.dragon.ball.z.ringtones.offline.Audio317421.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	private static final String BROADCAST_PLAYLIST_SAVED =
			"com.tallalio.dragon.ball.z.ringtones.offline.Audio317421.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.tallalio.dragon.ball.z.ringtones.offline.Audio317421.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	private static final String BROADCAST_ERROR =
			"com.tallalio.dragon.ball.z.ringtones.offline.Audio317421.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Static, so the playlist outlives a single service instance in the process; EXPAND and SAVE
	 * act on it, and getCurrentPlaylist exposes it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * These are written by onHandleIntent on the IntentService worker thread and read by
	 * onStartCommand and onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set only in onStartCommand and never cleared on this instance.
	 */
	private volatile boolean cancelled;

	public Audio317421_PlaylistManager() {
		super("Audio317421_PlaylistManager");
	}
	
	/**
	 * Gives UNKNOWN when there are no prefs or no key; a stored name that matches no constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs =
				context.getSharedPreferences(Audio317421_PlaylistManager.SHARED_PREFS_FILE, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(
					prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	/**
	 * Returns true if the stored status says that a playlist is being
	 * expanded; otherwise returns false.
	 * 
	 * @return True or false.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns true if the stored status says that a playlist is being saved
	 * or expanded; otherwise returns false.
	 * 
	 * @param context - context
	 * @return True or false.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns true if the stored status says that a playlist is being loaded
	 * or expanded; otherwise returns false.
	 * 
	 * @param context - context
	 * @return True or false.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * The field is updated first because broadcastError reads it; commit() writes synchronously,
	 * so the stored value is current when this returns.
	 */
	private void writeStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs =
				this.getSharedPreferences(Audio317421_PlaylistManager.SHARED_PREFS_FILE, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns null on STALE, NOT_FOUND or ERROR_LOADING, and also when the loader is cancelled
	 * after the header, in which case the status is left as it was.
	 */
	private Playlist loadPlaylist(String file, long maxAge) {
		Playlist playlist = null;
		
		// Published to the field before reading so that a cancel in onStartCommand can reach it.
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				// Taken before the header is read, so read time does not count toward the age.
				// With maxAge 86400000 and a timestamp 90000000 ms earlier, diff 90000000 > maxAge
				// gives STALE.
				long currTime = System.currentTimeMillis();
				loader.open(this, file);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long diff = currTime - loader.timestamp;
				
					//A maxAge value of zero or less means the file's age is not checked.
					//Otherwise, if the file's time lies after the moment this function
					//began, or more than maxAge ago, then set the status to STALE and
					//return null.
					if (maxAge > 0 && (diff < 0 || diff > maxAge)) {
						writeStatus(PlaylistStatus.STALE);
						return playlist;
					}
						
					playlist = loader.readPlaylist(this);
					
					//the file is either new enough to use, or we're not using ages
					writeStatus(PlaylistStatus.FRESH);
				} else if (loader.hasFailed()) {
					writeStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				//There is a file name, but no file with that name, so mark the status
				//accordingly
				writeStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				writeStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * A null playlist, or a null or empty name, ends in ERROR_SAVING plus an error broadcast, as
	 * does an IOException.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			Intent intent;
			
			writeStatus(PlaylistStatus.SAVING);
			
			//Create a loader using the playlist param. PlaylistLoader will be used in 
			//order to save the playlist to a file.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader == null) {
				return;
			}
			
			try {
				//Save the playlist to a file. If the save succeeded, broadcast a message
				//stating this.
				loader.save(this, fileName);
			
				// SAVED is stored before the broadcast, so receivers that read the prefs see it.
				writeStatus(PlaylistStatus.SAVED);
			
				intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, fileName);
				sendBroadcast(intent);
			
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		writeStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * EXTRA_STATUS carries the status field as it is now, so callers must call writeStatus first.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				Playlist playlist;
				Intent broadcast;
				
				// LOADING is written even for a request that is rejected just below for having no
				// file name.
				writeStatus(PlaylistStatus.LOADING);
				
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				//Defaults to one day.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
					86400000L);
				
				if (fileName == null || "".equals(fileName)) {
					writeStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				
				playlist = loadPlaylist(fileName, maxAgeMillisecs);
				
				//If the user canceled loading the playlist while it was loading, then
				//cancel the load process and broadcast a failure.
				if (cancelled || (loader != null && loader.isCancelled()) 
						|| (expander != null && expander.isCancelled())) {
					// A cancel overrides a successful load: the loaded playlist is dropped and
					// currentPlaylist keeps its old value. A cancelled expander from an earlier
					// EXPAND also counts.
					writeStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				//Otherwise, if the playlist loaded, broadcast a success. 
				else if (playlist != null) {
					if (playlist != null) {
						broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast so that receivers calling getCurrentPlaylist
						// get this playlist. The status stays FRESH; no LOADED status is written.
						currentPlaylist = playlist;
						//Put the file name in the broadcast, so receivers can match it
						broadcast.putExtra(EXTRA_FILENAME, fileName);
						sendBroadcast(broadcast);
					}
					return;
				}
				//Otherwise, broadcast that the playlist was not loaded.
				else {
					broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries what loadPlaylist left behind: STALE, NOT_FOUND or ERROR_LOADING.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, fileName);
					sendBroadcast(broadcast);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				Playlist expandedPlaylist = null;
				
				writeStatus(PlaylistStatus.EXPANDING);
				
				// A local copy, so a concurrent setCurrentPlaylist cannot swap the playlist
				// mid-expansion.
				Playlist starterPlaylist = currentPlaylist;
				
				if (starterPlaylist == null) {
					writeStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				String playlistId = starterPlaylist.id;
				boolean saveAfterExpanding = false;
				//Get the extras.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String newFileName = intent.getStringExtra(EXTRA_FILENAME);
				// A missing file name still passes this test, and savePlaylist then reports
				// ERROR_SAVING.
				if (!"".equals(newFileName) 
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
					saveAfterExpanding = true;
				}
				
				//If the user canceled expanding the playlist, then broadcast a failure.
				if (cancelled) {
					writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, starterPlaylist.id);
					return;
				}
				//Else create the expanded playlist from the resource arrays.
				else if (starterPlaylist != null) {
					Resources res = this.getResources();
					if (res != null) {
						// Stored in the field before expand runs so that a cancel can reach it.
						expander = new Playlist.PlaylistExpander(starterPlaylist.id, 
							starterPlaylist.name);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res
									.getStringArray(titlesResId);
							String[] descriptions = res
									.getStringArray(descriptionsResId);
							String[] trackTypes = res
									.getStringArray(trackTypesResId);
							
							// Copied so the expanded playlist keeps the starter's description,
							// URIs and timestamp.
							expander.description = starterPlaylist.description;
							expander.streamUri = starterPlaylist.streamUri;
							expander.fileUri = starterPlaylist.fileUri;
							expander.timestamp = starterPlaylist.timestamp;
							
							expandedPlaylist = expander.expand(files, 
								titles,
								descriptions, 
								trackTypes).build();
						}
					}
				}
				
				//If the user canceled expanding the playlist while it was expanding, then
				//broadcast a failure.
				if (expander != null && expander.isCancelled()) {
					writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				//Otherwise if the playlist expanded successfully, then broadcast that.
				else if (expandedPlaylist != null) {
					writeStatus(PlaylistStatus.EXPANDED);
					
					if (expandedPlaylist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast. The save comes afterwards, so the status moves
						// EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
						currentPlaylist = expandedPlaylist;
						//Put the id param in the broadcast, so receivers can match it
						broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						sendBroadcast(broadcast);
					}
					
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, newFileName);
					}
					
					return;
				}
				//Otherwise, set the status to error and broadcast that failure.
				else {
					writeStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				writeStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, fileName);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// The cancel itself is handled in onStartCommand on the main thread; by the time
				// this queued intent arrives here, nothing is left to do.
				;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, so it can flag a cancel while onHandleIntent is still busy with
		// an earlier intent.
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is never cancelled on destroy; only loads and expansions are.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
}
