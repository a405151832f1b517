package com.tallalio.dragon.ball.z.ringtones.offline;

import static com.tallalio.dragon.ball.z.ringtones.offline.PlaylistStatus.*;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.tallalio.dragon.ball.z.ringtones.offline.Playlist.PlaylistExpander;
import com.tallalio.dragon.ball.z.ringtones.offline.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves the shared playlist. onHandleIntent runs one queued
 * intent at a time on a worker thread, while onStartCommand and onDestroy run on the main thread,
 * so cancel requests can reach a running operation. Every outcome is reported through a broadcast.
 */
public class Audio322600_PlaylistManager extends IntentService {

    // Shared preferences name and key
    private static final String PREFERENCES_NAME =
            "com.tallalio.dragon.ball.z.ringtones.offline.Audio322600.PlaylistManager";
    /**
     * The stored value is a PlaylistStatus constant name, so renaming a constant makes older saved
     * values unreadable by readStatus.
     */
    private static final String SAVED_STATUS_KEY = "STATUS";

    // Actions
    private static final String ACTION_LOAD =
            "com.tallalio.dragon.ball.z.ringtones.offline.Audio322600.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.tallalio.dragon.ball.z.ringtones.offline.Audio322600.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.tallalio.dragon.ball.z.ringtones.offline.Audio322600.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.tallalio.dragon.ball.z.ringtones.offline.Audio322600.PlaylistManager.action.CANCEL";

    // Broadcasts
    private static final String ACTION_PLAYLIST_LOADED =
            "com.tallalio.dragon.ball.z.ringtones.offline.Audio322600.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * LOAD reports NOT_LOADED only when the loader returned no playlist. Cancellation and a
     * missing filename report ERROR instead.
     */
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.tallalio.dragon.ball.z.ringtones.offline.Audio322600.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED =
            "com.tallalio.dragon.ball.z.ringtones.offline.Audio322600.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED =
            "com.tallalio.dragon.ball.z.ringtones.offline.Audio322600.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR =
            "com.tallalio.dragon.ball.z.ringtones.offline.Audio322600.PlaylistManager.broadcast.ERROR";

    // Extras
    private static final String EXTRA_FILENAME =
            "com.tallalio.dragon.ball.z.ringtones.offline.PlaylistManager.extra.FILENAME";
    /**
     * Carries PlaylistStatus.name(), so receivers can turn it back into the enum with valueOf.
     */
    private static final String EXTRA_STATUS =
            "com.tallalio.dragon.ball.z.ringtones.offline.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.tallalio.dragon.ball.z.ringtones.offline.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * A value of zero or less turns off the age check in loadPlaylist.
     */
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
    /**
     * Honoured only when the filename extra is not empty. A null filename still passes this check
     * and then fails in savePlaylist with ERROR_SAVING.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.tallalio.dragon.ball.z.ringtones.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Defaults
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
    /**
     * Default used when a resource id extra is absent. Android never assigns 0 to a real resource,
     * so getStringArray cannot resolve it.
     */
    private static final int UNKNOWN_RESOURCE_ID = 0;

	// Instance state
	private volatile PlaylistStatus status = UNKNOWN;
	/**
	 * These fields are volatile because the worker thread writes them and the main thread reads
	 * them in onStartCommand and onDestroy.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Set only by a cancel intent and never cleared, so it stays true until this service instance
	 * is destroyed.
	 */
	private volatile boolean cancelled;

	// Private objects
	private static Playlist currentPlaylist;


	/**
	 * The name is passed to IntentService, which uses it for its worker thread.
	 */
	public Audio322600_PlaylistManager() {
	    super("Audio322600_PlaylistManager");
    }


    
    /**
     * Static so callers can ask for the status without a running service instance. Returns UNKNOWN
     * if nothing was ever saved. A stored name that matches no constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(
	        ContextWrapper contextWrapper) {
        
        // Initialize return value
        PlaylistStatus ret = UNKNOWN;
        
		// Get access to existing or new saved preferences
        // NOTE: shared preferences is used because some status values need
        //       to survive after the service's onDestroy() instance method
        //       is called
        SharedPreferences prefs =
                contextWrapper.getSharedPreferences(
                        PREFERENCES_NAME, MODE_PRIVATE);

        // Do we have preferences?
        if (prefs != null) {
           
            // Does the status key exist?
            if ( prefs.contains(SAVED_STATUS_KEY) ) {

                // Read the status value
                ret = PlaylistStatus.valueOf(
                        prefs.getString(SAVED_STATUS_KEY, UNKNOWN.name()));
                        
            }
                
        }

        // Return the value calculated above
        return ret;
        
    }   
    
    
    
    /**
     * The playlist is static, so it outlives the service instance and is shared by every instance.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        
        // Set the current playlist to the parameter value
        currentPlaylist = playlist;
        
    }

    
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
        
        // Reads the persisted status, not the instance field, so it works even after the service
        // is gone.
        return readStatus(contextWrapper) == EXPANDING;
        
    }
    

    
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        
    	// This local reads the persisted status and hides the instance field of the same name.
    	PlaylistStatus status = readStatus(contextWrapper);
    	
        // EXPANDING counts as loading, so callers waiting on a load also wait for an expansion.
        return  status == LOADING || status == EXPANDING;
        
    }
    

    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        
    	PlaylistStatus status = readStatus(contextWrapper);
    	
        // EXPANDING counts as saving too, since an expansion may be followed by a save.
        return  status == SAVING || status == EXPANDING;
        
    }
    
    

    static Playlist getCurrentPlaylist() {
        
        return currentPlaylist;
        
    }

    


    @Override
    public void onCreate() {

	    super.onCreate();
	    
	    // NOTE: nothing else done here
	}
    
    

    /**
     * A running load is left alone while SAVING, because the loader field then holds the save
     * loader. An expansion is always cancelled.
     */
    @Override
    public void onDestroy() {

        if ( 
                status != SAVING
                && loader != null
                && (loader.isPending() || loader.isRunning())
        ) {
            
            loader.state = PlaylistLoader.LoadState.CANCELLED;
            
        }

        if ( 
                expander != null
                && (expander.isPending() || expander.isRunning())
        ) {
            
            expander.cancel();
            
        }
        
        super.onDestroy();
        
    }

    
    
    /**
     * Each action persists its in-progress status before doing any work, so readStatus reflects it
     * at once. LOAD sends exactly one broadcast: LOADED, NOT_LOADED (carrying whatever status
     * loadPlaylist left), or ERROR on cancel or an empty filename. EXPAND checks the cancel flag
     * before expanding and expander.isCancelled() afterwards. On success it replaces
     * currentPlaylist, broadcasts EXPANDED, and then optionally saves. CANCEL does nothing here,
     * because onStartCommand already acted on it.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

	    Playlist playlist;
	    Intent broadcast;
	    String action, filename, playlistId;
	    boolean save;
	    int filesResId, titlesResId, descriptionsResId, trackTypesResId;
	    
	    // Is there an intent we got here with?
	    if (intent != null) {
	        
	        // Get the action
	        action = intent.getAction();
	
	        // Is it a load action?
	        if (ACTION_LOAD.equals(action)) {
	
	            // Set the status to LOADING
	            setStatus(LOADING);
	            
	            // Get the filename extra
	            filename = intent.getStringExtra(EXTRA_FILENAME);

	            // Get the maximum age extra
	            long maxAge = intent.getLongExtra(
	                    EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
	
	            // Was the filename extra provided?
	            if (filename != null && ! "".equals(filename)) {
                
	                // Attempt to load the playlist
	                playlist = loadPlaylist(filename, maxAge);
	                
	                // Was the load cancelled?
	                if (cancelled
	                        || (loader != null && loader.isCancelled())
	                        || (expander != null && expander.isCancelled())) {
	                    
	                    // Set the status to CANCELLED_LOADING
	                    setStatus(CANCELLED_LOADING);
	                    
	                    // Broadcast the status
	                    broadcastError(filename, null);
	                    
	                    // Return immediately
	                    return;
	                    
	                }
	
	                // Did we successfully load the playlist?
	                else if (playlist != null) {
	                    
	                    if (playlist != null) {

	                        // Initialize a new instance of the intent to broadcast
	                        broadcast = new Intent();
	                        
	                        // Set the intent's action
	                        broadcast.setAction(ACTION_PLAYLIST_LOADED);
	        
	                        // Set the intent's category
	                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	
	                        // Set current playlist
	                        currentPlaylist = playlist;
	
	                        // Pass back the filename
	                        broadcast.putExtra(
	                                EXTRA_FILENAME, filename);
	                        
	                     // Broadcast the intent
	                        sendBroadcast(broadcast);
	                        
	                    }
	                    
	                    // Return immediately
	                    return;
	                    
	                }
	                
	                // Something went wrong reading the file
	                else {

	                    // Initialize a new instance of the intent to broadcast
	                    broadcast = new Intent();
	                    
	                    // Set the intent's action
	                    broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
	    
	                    // Set the intent's category
	                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	
	                    // Pass back the error
	                    broadcast.putExtra(
	                            EXTRA_STATUS, status.name());
	                            
	                    // Pass back the filename
	                    broadcast.putExtra(
	                            EXTRA_FILENAME, filename);
	                            
                     // Broadcast the intent
	                    sendBroadcast(broadcast);
	                    
	                    // Return immediately
	                    return;
	                    
	                }

	            }
	            
	            // There was no filename supplied
	            else {
	                
	                // Set the status to ERROR_LOADING
                    setStatus(ERROR_LOADING);
                    
                    // Broadcast the status
                    broadcastError(filename, null);
                    
                    // Return immediately
                    return;
                    
                }

	            
	        } // action LOAD
	        
	        // Is it an expand action?
	        else if (ACTION_EXPAND.equals(action)) {

	            // Set the status to EXPANDING
	            setStatus(EXPANDING);
	            
				// Capture the current playlist
				playlist = currentPlaylist;
				
				// Did we get one?
				if (playlist != null) {
					
		            // Capture the id
					playlistId = playlist.id;
					
		            // Get the files, titles, descriptions, and track types 
		            //                  resource ids
		            filesResId =
                        intent.getIntExtra(
                                EXTRA_FILES_RES_ID,
                                UNKNOWN_RESOURCE_ID);

		            titlesResId =
                        intent.getIntExtra(
                                EXTRA_TITLES_RES_ID,
                                UNKNOWN_RESOURCE_ID);
		            
		            descriptionsResId =
                        intent.getIntExtra(
                                EXTRA_DESCRIPTIONS_RES_ID,
                                UNKNOWN_RESOURCE_ID);

		            trackTypesResId =
                        intent.getIntExtra(
                                EXTRA_TRACK_TYPES_RES_ID,
                                UNKNOWN_RESOURCE_ID);

		            // Get the filename extra, if one was provided
		            filename = intent.getStringExtra(EXTRA_FILENAME);
		            
		            // Should the expanded playlist be saved afterwards?
		            save =
		                    ! "".equals(filename)
		                    && intent.getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Was the cancel operation called?
                    if (cancelled) {
                        
                        // Set status to CANCELLED_EXPANDING
                        setStatus(CANCELLED_EXPANDING);
                        
                        // Broadcast the playlist id
                        broadcastError(null, playlistId);
                        
                        // No playlist expanded 
                        playlist = null;
                        
                        // Return immediately
                        return;
                        
                    }
                    
                    // No cancel operation was called
					
					// Was a valid playlist provided?
					else if (playlist != null) {
					
					    // Get resources
					    Resources resources = getResources();

					    // Do we have interface resources?
					    if (resources != null) {
					        
					        // Instantiate a new expander
					        expander =
					                new PlaylistExpander(
					                        playlist.id, playlist.name);
					        
					        // Did we get one?
					        if (expander != null) {
					            
			                    // Create string arrays of the resources
			                    String[] files =
			                            resources.getStringArray(
	                                        filesResId);
			                    String[] titles =
			                            resources.getStringArray(
	                                        titlesResId);
			                    String[] descriptions =
			                            resources.getStringArray(
	                                        descriptionsResId);
			                    String[] trackTypes =
			                            resources.getStringArray(
	                                        trackTypesResId);
			                    
					            // Set the expander up to expand the old playlist
					            // into a new one
					            expander.description = playlist.description;
					            expander.author = playlist.author;
					            expander.category = playlist.category;
					            expander.notes = playlist.notes;
					            
					            // Expand the playlist
					            playlist =
					                    expander
					                    .expand(
		                                    files,
		                                    titles,
		                                    descriptions,
		                                    trackTypes)
		                                    
		                                    .build();
					            
					        }

					        // No expander was instantiated 
					        else {
					            
					            // Set playlist to null
					            playlist = null;
					            
					        }
					        
					    }
					    
					    // There aren't any resources 
					    else {
					        
					        // Set playlist to null
					        playlist = null;
					        
					    }
					    
					}
					
					// A valid playlist hasn't been provided 
					else {
					    
					    // Set playlist to null
					    playlist = null;
					    
					}
					
				}
				
				// There was no current playlist
				else {

					// Set the status to ERROR_EXPANDING
					setStatus(ERROR_EXPANDING);

					// Broadcast the status
					broadcastError(null, null);

					// Return immediately
					return;
		            
				}
				
                // Was this this operation cancelled?
                if (
                        expander != null
                        && expander.isCancelled()
                )

                {
                    
                    // Set status to CANCELLED_EXPANDING
                    setStatus(CANCELLED_EXPANDING);
                    
                    // Broadcast the playlist id
                    broadcastError(null, playlistId);
                    
                }

                // Was nothing cancelled 
                else {
                    
                    // Did we get back a valid expanded playlist?
                    if (playlist != null) {

	                    // Set the status to EXPANDED
	                    setStatus(EXPANDED);
	                    
	                    if (playlist != null) {

                        // Initialize a new instance of the intent to broadcast
                        broadcast = new Intent();
                        
                        // Set the intent's action
                        broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
        
                        // Set the intent's category
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                    
                        // Set current playlist
                        currentPlaylist = playlist;

                        // Pass back the playlist id
                        broadcast.putExtra(
                                EXTRA_PLAYLIST_ID, playlist.id);
                        
                     // Broadcast the intent
                        sendBroadcast(broadcast);
                        
	                    }
	                    
	                    // Save the playlist (if flag'd)
	                    if (save)
	                        savePlaylist(playlist, filename);
	                    
	                }
                    
                    // The expanded playlist was not returned 
                    else {

	                    // Set the status to ERROR_EXPANDING
	                    setStatus(ERROR_EXPANDING);
	                    
	                    // Broadcast the playlist id
	                    broadcastError(null, playlistId);
	                    
                    }
                    
	            }
                
	            
	        } // action EXPAND
	        
	        // Is it a save action?
	        else if (ACTION_SAVE.equals(action)) {
	
	            // Set the status to SAVING
	            setStatus(SAVING);
	            
	            // Get the filename extra
	            filename = intent.getStringExtra(EXTRA_FILENAME);

	            // Save the playlist
	            savePlaylist(currentPlaylist, filename);
	
	            
	        } // action SAVE
	        
	        // Is it a cancel action?
	        else if (ACTION_CANCEL.equals(action)) {
	    
	            // Nothing to do; cancelling is handled in onStartCommand()
	            
	        } // action CANCEL
	        
	    } // intent != null

        
    }

	
    
	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is still busy rather than after it. super is still called, so the cancel intent is
	 * queued and later reaches the empty CANCEL branch.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
     
        // Is the intent a cancel action?
        if (
                intent != null
                && ACTION_CANCEL.equals(intent.getAction())
        ) {
            
            // Indicate that the current operation, if any,
            // should be cancelled as soon as possible
            cancelled = true;
            
            // Is a loader available to cancel the load??
            if (loader != null) {
            
                // Set the flag to cancel the load operation
                loader.state = PlaylistLoader.LoadState.CANCELLED;
            
            }

            // Is a expander available to cancel the expander operation??
            if (expander != null) {
        
                // Set the flag to cancel the expander operation
                expander.cancel();
            
            }
	        
            // Stop self
            stopSelf();

        } // intent != null
        
        // Return default implementation from super class
        return super.onStartCommand(intent, flags, startId);
    }


    
    /**
     * Stores the loader in the field first so a cancel can reach it. Returns null on STALE,
     * NOT_FOUND or ERROR_LOADING. If the loader reports cancelled after open, it also returns null
     * and leaves the status as LOADING; if it reports failed, the status is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        
        Playlist ret = null;
        
        // Initialize the loader
        loader = new PlaylistLoader();

        // Did we install a new loader?
        if (loader != null) {
        
            // A good loading process
            try {
                
                // Get current system time
                long systemTime = System.currentTimeMillis();
                
                // The clock is read before open, so the time spent opening does not add to the
                // age. FileNotFoundException must stay caught before IOException, because as its
                // subclass the reverse order would not compile.
                loader.open(this, filename);
                
                // Did it go well?
                if ( ! (loader.isCancelled() || loader.hasFailed())) {
                    
                    // Grab the age of the saved playlist
                    long age = systemTime - loader.timestamp;
                    
                    // Has maxAge been provided?
                    if (maxAge > 0
                            
                            // Is the timestamp after the system time?
                            && (age < 0
                                    
                                    // or, is the timestamp too old given the maxAge
                                    || age > maxAge)
                      ) {
                
                        // Mark the read error
                        setStatus(STALE);
                        
                        // Nothing loaded
                        return null;
                          
                    }
                    
                    // Grab the loaded playlist
                    ret = loader.readPlaylist(this);
                    
                    // The playlist is fresh
                    setStatus(FRESH);
                    
                } // loader ready 
                
                // Did the load fail?
                else if (loader.hasFailed()) {
                    
                    // Mark the read error
                    setStatus(ERROR_LOADING);
                    
                }

            }
                
            // The saved playlist didn't exist!
            catch (FileNotFoundException fnfe) {
                
                // Assign null
                ret = null;
                
                // Set new status
                setStatus(NOT_FOUND);
                
            }

            // There was some other problem
            catch (IOException e) {
                
                // Print the stack for debugging
                e.printStackTrace();
                
                // Assign null
                ret = null;
                
                // Set new status
                setStatus(ERROR_LOADING);
                
            }
            
        } // loading initialized

        // Return the value calculated above
        return ret;
        
    }


    
    /**
     * Needs a non-null playlist and a non-empty filename, otherwise it sets ERROR_SAVING. Success
     * broadcasts SAVED and returns. An IOException sets ERROR_SAVING and falls through to the
     * ERROR broadcast. Replacing the loader field together with the SAVING status keeps onDestroy
     * from cancelling the save.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        Intent intent;

        // Do we have both a playlist and a filename?
        if (playlist != null && filename != null && ! "".equals(filename)) {
            
            // Set the status to SAVING
            setStatus(SAVING);
            
            // Instantiate a loader
            loader = new PlaylistLoader(playlist);

            // Did we instantiate one?
            if (loader != null) {
            
                // Try to save the playlist to file (a good action)
                try {
                    
                    // Example of the age check in loadPlaylist: with the default 86400000 ms (24
                    // h), a file stamped 25 h ago has an age of 90000000, which is more than
                    // maxAge, so it is STALE. A timestamp in the future gives a negative age and
                    // is also STALE.
                    loader.save(this, filename);
                    
                    // Set the status to SAVED
                    setStatus(SAVED);

                    // Initialize a new instance of the intent to return
                    intent = new Intent();
                    
                    // Set the intent's action
                    intent.setAction(ACTION_PLAYLIST_SAVED);
    
                    // Set the intent's category
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    
                    // Pass back the filename
                    intent.putExtra(
                            EXTRA_FILENAME, filename);
                    
                 // Broadcast the intent
                    sendBroadcast(intent);
                    
                    // Return immediately
                    return;
                    
                }  
                
                // Something went wrong writing the file
                catch (IOException ioe) {

                    // Print the stack for debugging
                    ioe.printStackTrace();

                    // Set the status to ERROR_SAVING
                    setStatus(ERROR_SAVING);
                    
                }

            }

            // Didn't get a loader
            else {

                // Return immediately
                return;
                
            }
            
        } // playlist and filename provided
        
        // There was either no playlist and/or no filename provided
        else {

            // Set the status to ERROR_SAVING
            setStatus(ERROR_SAVING);
            
        }
        
        // Broadcast an error
        // NOTE: the status is passed along, because there are several
        //       different things that can cause an error
        broadcastError(filename, null);
        
    }
    

    
    /**
     * Updates the field before the preferences because broadcastError reads the field. commit()
     * writes synchronously, so a readStatus made right after returns the new value. Blocking is
     * acceptable here because every caller runs on the worker thread.
     */
    private void setStatus(PlaylistStatus newStatus) {
        
        // Set the status to parameter value
        status = newStatus;
        
        // Get access to existing or new saved preferences
        // NOTE: shared preferences is used because some status values need
        //       to survive after the service's onDestroy() instance method
        //       is called
        SharedPreferences prefs = getSharedPreferences(
                        PREFERENCES_NAME, MODE_PRIVATE);
        
        // Do we have preferences?
        if (prefs != null) {
            
            // Get an editor
            SharedPreferences.Editor editor = prefs.edit();
            
            // Do we have an editor?
            if (editor != null) {
                
                // Store the status name
                editor.putString(SAVED_STATUS_KEY, newStatus.name());
                
                // Commit the change
                editor.commit();
                
            }
            
        } // prefs != null
        
    }
    
    

    /**
     * The status extra comes from the status field, so setStatus must be called before this. Null
     * arguments leave their extras out of the intent.
     */
    private void broadcastError(
            String filename, String playlistId) {
        
        // Initialize a new instance of the intent to return
        Intent intent = new Intent();
        
        // Set the intent's action
        intent.setAction(ACTION_ERROR);

        // Set the intent's category
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Pass back the error
        intent.putExtra(
                EXTRA_STATUS, status.name());
        
        // Were we given a filename?
        if (filename != null) {
            
            // Pass back the filename
            intent.putExtra(
                    EXTRA_FILENAME, filename);
            
        }
        
        // Were we given a playlist id?
        if (playlistId != null) {
            
            // Pass back the playlist id
            intent.putExtra(
                    EXTRA_PLAYLIST_ID, playlistId);
            
        }
        
     // Broadcast the intent
        sendBroadcast(intent);
        
    }

    

}
