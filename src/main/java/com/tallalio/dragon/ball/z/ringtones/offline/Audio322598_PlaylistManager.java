/*
 * Runs playlist work in the background one intent at a time: it loads a Playlist from a file,
 * expands the current playlist from four string-array resources, or saves it, and reports each
 * outcome as a broadcast. onHandleIntent dispatches on the LOAD, EXPAND and SAVE actions, using
 * loadPlaylist and savePlaylist as helpers; EXPAND can also end in a save. The result of a
 * successful load or expand lands in the static currentPlaylist, which callers read and replace
 * through getPlaylist and setPlaylist. Each step records a PlaylistStatus both in a field and in
 * private SharedPreferences under "STATUS", so other components can poll it through the static
 * status helpers. A CANCEL intent acts at once in onStartCommand, on the main thread, by flagging
 * the active loader and expander while the worker thread is busy.
 */
package com.tallalio.dragon.ball.z.ringtones.offline;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio322598_PlaylistManager extends IntentService {

    /**
     * Contains the most recently loaded/expanded playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * Replaced by each load and each save, so it refers to the latest one; volatile because
     * onStartCommand and onDestroy read it on the main thread while onHandleIntent writes it on
     * the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Created anew for each EXPAND that gets past the cancel check, and cancelled from the main
     * thread.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * In-memory copy of the value setStatus last wrote; broadcasts take their STATUS extra from
     * here, not from preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by a CANCEL intent and never cleared in this class, so later in this instance every LOAD
     * ends as CANCELLED_LOADING and every EXPAND as CANCELLED_EXPANDING; SAVE ignores it.
     */
    private volatile boolean cancelled;

    public Audio322598_PlaylistManager() {
        super("Audio322598_PlaylistManager");
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Reads the persisted value, so it works from any component even when no service instance
     * exists; a missing key gives UNKNOWN, and valueOf expects a constant name as setStatus stores
     * it.
     */
    static PlaylistStatus getStatus( ContextWrapper ctx ) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences( "com.tallalio.dragon.ball.z.ringtones.offline.Audio322598.PlaylistManager", MODE_PRIVATE );
        if ( prefs != null && prefs.contains( "STATUS" ) ) {
            status = PlaylistStatus.valueOf( prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
        }
        return status;
    }

    static boolean isExpanding( ContextWrapper ctx ) {
        return PlaylistStatus.EXPANDING == getStatus( ctx );
    }

    static boolean isLoadingOrExpanding( ContextWrapper ctx ) {
        PlaylistStatus status = getStatus( ctx );
        return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
    }

    static boolean isSavingOrExpanding( ContextWrapper ctx ) {
        PlaylistStatus status = getStatus( ctx );
        return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
    }

    /**
     * Replaces the shared playlist without checks; EXPAND and SAVE both take it as their input.
     */
    static void setPlaylist( Playlist playlist ) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId ) {
        if ( intent != null ) {
            if ( "com.tallalio.dragon.ball.z.ringtones.offline.Audio322598.PlaylistManager.action.CANCEL".equals( intent.getAction() ) ) {
                cancelled = true;
                if ( loader != null ) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if ( expander != null ) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand( intent, flags, startId );
    }

    @Override
    public void onDestroy() {
        if ( status != PlaylistStatus.SAVING && loader != null && ( loader.isRunning() || loader.isPending() ) ) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if ( expander != null && ( expander.isRunning() || expander.isPending() ) ) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent( Intent intent ) {
        if ( intent == null ) {
            return;
        }
        final String action = intent.getAction();
        if ( "com.tallalio.dragon.ball.z.ringtones.offline.Audio322598.PlaylistManager.action.LOAD".equals( action ) ) {
            setStatus( PlaylistStatus.LOADING );
            String loadFromFileName = intent.getStringExtra( "com.tallalio.dragon.ball.z.ringtones.offline.PlaylistManager.extra.FILENAME" );
            //defaults to one day
            long maxPlaylistAgeMilliSecs = intent.getLongExtra( "com.tallalio.dragon.ball.z.ringtones.offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L );
            // A null name sends ERROR with no FILENAME extra, since broadcastError skips null
            // values; an empty name is sent as is.
            if ( loadFromFileName == null || "".equals( loadFromFileName ) ) {
                setStatus( PlaylistStatus.ERROR_LOADING );
                broadcastError( loadFromFileName, null );
                return;
            }
            Playlist loadedPlaylist = loadPlaylist( loadFromFileName, maxPlaylistAgeMilliSecs );
            // Checked after loading because a cancel can arrive from the main thread while
            // loadPlaylist runs; an expander kept from an earlier EXPAND also counts here if it
            // reports cancelled.
            if ( cancelled || ( loader != null && loader.isCancelled() ) || ( expander != null && expander.isCancelled() ) ) {
                setStatus( PlaylistStatus.CANCELLED_LOADING );
                broadcastError( loadFromFileName, null );
                return;
            }
            // currentPlaylist is kept as it is. The STATUS extra tells why: STALE, NOT_FOUND or
            // ERROR_LOADING.
            if ( loadedPlaylist == null ) {
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction( "com.tallalio.dragon.ball.z.ringtones.offline.Audio322598.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
                notLoadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
                notLoadedIntent.putExtra( "com.tallalio.dragon.ball.z.ringtones.offline.PlaylistManager.extra.STATUS", status.name() );
                notLoadedIntent.putExtra( "com.tallalio.dragon.ball.z.ringtones.offline.PlaylistManager.extra.FILENAME", loadFromFileName );
                sendBroadcast( notLoadedIntent );
            } else {
                if ( loadedPlaylist != null ) {
                    //playlist has been loaded 
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction( "com.tallalio.dragon.ball.z.ringtones.offline.Audio322598.PlaylistManager.broadcast.PLAYLIST_LOADED" );
                    loadedIntent.addCategory( Intent.CATEGORY_DEFAULT );
                    //set the current Playlist
                    currentPlaylist = loadedPlaylist;
                    // currentPlaylist was set before this broadcast goes out, so a receiver that
                    // calls getPlaylist gets the new playlist; status stays FRESH as loadPlaylist
                    // left it.
                    loadedIntent.putExtra( "com.tallalio.dragon.ball.z.ringtones.offline.PlaylistManager.extra.FILENAME", loadFromFileName );
                    sendBroadcast( loadedIntent );
                }
            }
        } else {
            if ( "com.tallalio.dragon.ball.z.ringtones.offline.Audio322598.PlaylistManager.action.EXPAND".equals( action ) ) {
                setStatus( PlaylistStatus.EXPANDING );
                // A local copy keeps the input fixed even if setPlaylist swaps the static field
                // during expansion.
                Playlist inputPlaylist = currentPlaylist;
                if ( inputPlaylist == null ) {
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, null );
                    return;
                }
                String inputPlaylistId = inputPlaylist.id;
                // All four ids must name string-array resources: the default 0 is not a valid
                // resource id, and getStringArray throws Resources.NotFoundException for an id it
                // cannot find, which this method does not catch.
                int filesResId = intent.getIntExtra( "com.tallalio.dragon.ball.z.ringtones.offline.PlaylistManager.extra.FILES_RES_ID", 0 );
                int titlesResId = intent.getIntExtra( "com.tallalio.dragon.ball.z.ringtones.offline.PlaylistManager.extra.TITLES_RES_ID", 0 );
                int descriptionsResId = intent.getIntExtra( "com.tallalio.dragon.ball.z.ringtones.offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
                int tracktypesResId = intent.getIntExtra( "com.tallalio.dragon.ball.z.ringtones.offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
                String saveExpandedToFileName = intent.getStringExtra( "com.tallalio.dragon.ball.z.ringtones.offline.PlaylistManager.extra.FILENAME" );
                boolean saveExpanded = false;
                // Only an empty name turns saving off; a null name passes this check, and if
                // SAVE_AFTER_EXPANDING is true savePlaylist then sets ERROR_SAVING and sends
                // ERROR.
                if ( !"".equals( saveExpandedToFileName ) ) {
                    saveExpanded = intent.getBooleanExtra( "com.tallalio.dragon.ball.z.ringtones.offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false );
                }
                Playlist expandedPlaylist = null;
                if ( cancelled ) {
                    setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                    broadcastError( null, inputPlaylistId );
                    return;
                } else {
                    Resources res = getResources();
                    if ( res != null ) {
                        // The expander gets the input's id, name, author, version, description and
                        // artwork URL, and build() produces a new Playlist rather than changing
                        // the input.
                        expander = new Playlist.PlaylistExpander( inputPlaylist.id, inputPlaylist.name );
                        if ( expander != null ) {
                            String[] files = res.getStringArray( filesResId );
                            String[] titles = res.getStringArray( titlesResId );
                            String[] descriptions = res.getStringArray( descriptionsResId );
                            String[] tracktypes = res.getStringArray( tracktypesResId );
                            expander.author = inputPlaylist.author;
                            expander.version = inputPlaylist.version;
                            expander.description = inputPlaylist.description;
                            expander.artworkUrl = inputPlaylist.artworkUrl;
                            expandedPlaylist = expander.expand( files, titles, descriptions, tracktypes ).build();
                        }
                    }
                }
                // Checked again because the expander may be cancelled from the main thread during
                // expand.
                if ( expander != null && expander.isCancelled() ) {
                    setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                    broadcastError( null, inputPlaylistId );
                    return;
                }
                if ( expandedPlaylist == null ) {
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, inputPlaylistId );
                } else {
                    setStatus( PlaylistStatus.EXPANDED );
                    if ( expandedPlaylist != null ) {
                        //playlist has been expanded 
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction( "com.tallalio.dragon.ball.z.ringtones.offline.Audio322598.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
                        expandedIntent.addCategory( Intent.CATEGORY_DEFAULT );
                        //set the current Playlist
                        currentPlaylist = expandedPlaylist;
                        // The expanded playlist keeps the input's id, so receivers can match this
                        // broadcast to the playlist they asked for.
                        expandedIntent.putExtra( "com.tallalio.dragon.ball.z.ringtones.offline.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id );
                        sendBroadcast( expandedIntent );
                    }
                    // Saving comes after the broadcast, so PLAYLIST_EXPANDED always precedes
                    // PLAYLIST_SAVED, and status moves from EXPANDED to SAVING and then SAVED or
                    // ERROR_SAVING.
                    if ( saveExpanded ) {
                        savePlaylist( expandedPlaylist, saveExpandedToFileName );
                    }
                }
            } else {
                if ( "com.tallalio.dragon.ball.z.ringtones.offline.Audio322598.PlaylistManager.action.SAVE".equals( action ) ) {
                    setStatus( PlaylistStatus.SAVING );
                    String saveToFileName = intent.getStringExtra( "com.tallalio.dragon.ball.z.ringtones.offline.PlaylistManager.extra.FILENAME" );
                    // With no current playlist, savePlaylist sets ERROR_SAVING and sends ERROR.
                    savePlaylist( currentPlaylist, saveToFileName );
                } else {
                    if ( "com.tallalio.dragon.ball.z.ringtones.offline.Audio322598.PlaylistManager.action.CANCEL".equals( action ) ) {
                        //cancelling is handled in onStartCommand
                    }
                }
            }
        }
    }

    /**
     * Returns a playlist only when the status ends as FRESH; on cancel, failure, STALE, NOT_FOUND
     * or an IOException it returns null and leaves the reason in status, except a plain cancel,
     * which leaves LOADING for the caller to replace.
     */
    private Playlist loadPlaylist( String filename, long maxPlaylistAgeMilliSecs ) {
        Playlist loadedPlaylist = null;
        loader = new Playlist.PlaylistLoader();
        if ( loader != null ) {
            try {
                // Taken before open, so time spent opening the file does not count toward the age.
                long currentTimeMillis = System.currentTimeMillis();
                loader.open( this, filename );
                if ( loader.isCancelled() || loader.hasFailed() ) {
                    //cancelled or failed to load
                    if ( loader.hasFailed() ) {
                        setStatus( PlaylistStatus.ERROR_LOADING );
                    }
                } else {
                    // Example: with the one-day default of 86400000 and a file stamped 90000000 ms
                    // before now, age exceeds the limit and the result is STALE; a timestamp in
                    // the future gives a negative age and is STALE as well.
                    long age = currentTimeMillis - loader.timestamp;
                    if ( maxPlaylistAgeMilliSecs > 0 && ( age < 0 || age > maxPlaylistAgeMilliSecs ) ) {
                        setStatus( PlaylistStatus.STALE );
                    } else {
                        loadedPlaylist = loader.readPlaylist( this );
                        setStatus( PlaylistStatus.FRESH );
                    }
                }
            } catch ( FileNotFoundException ex ) {
                setStatus( PlaylistStatus.NOT_FOUND );
            } catch ( IOException ex ) {
                ex.printStackTrace();
                setStatus( PlaylistStatus.ERROR_LOADING );
            }
        }
        return loadedPlaylist;
    }

    private void savePlaylist( Playlist playlistToSave, String saveToFileName ) {
        if ( playlistToSave == null || saveToFileName == null || "".equals( saveToFileName ) ) {
            setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( saveToFileName, null );
        } else {
            setStatus( PlaylistStatus.SAVING );
            // The save loader replaces the field so onDestroy can see it, and because status is
            // SAVING, onDestroy leaves it running.
            loader = new Playlist.PlaylistLoader( playlistToSave );
            if ( loader != null ) {
                try {
                    loader.save( this, saveToFileName );
                    setStatus( PlaylistStatus.SAVED );
                    Intent savedIntent = new Intent();
                    savedIntent.setAction( "com.tallalio.dragon.ball.z.ringtones.offline.Audio322598.PlaylistManager.broadcast.PLAYLIST_SAVED" );
                    savedIntent.addCategory( Intent.CATEGORY_DEFAULT );
                    savedIntent.putExtra( "com.tallalio.dragon.ball.z.ringtones.offline.PlaylistManager.extra.FILENAME", saveToFileName );
                    sendBroadcast( savedIntent );
                } catch ( IOException ex ) {
                    ex.printStackTrace();
                    setStatus( PlaylistStatus.ERROR_SAVING );
                    broadcastError( saveToFileName, null );
                }
            }
        }
    }

    /**
     * The field is written first and commit() writes the preference synchronously, so getStatus
     * returns the new value as soon as this method returns.
     */
    private void setStatus( PlaylistStatus newValue ) {
        this.status = newValue;
        SharedPreferences prefs = getSharedPreferences( "com.tallalio.dragon.ball.z.ringtones.offline.Audio322598.PlaylistManager", MODE_PRIVATE );
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
                editor.putString( "STATUS", newValue.name() );
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the status field, so callers set the reason with setStatus
     * before calling this.
     */
    private void broadcastError( String filename, String playlistId ) {
        Intent errorIntent = new Intent();
        errorIntent.setAction( "com.tallalio.dragon.ball.z.ringtones.offline.Audio322598.PlaylistManager.broadcast.ERROR" );
        errorIntent.addCategory( Intent.CATEGORY_DEFAULT );
        errorIntent.putExtra( "com.tallalio.dragon.ball.z.ringtones.offline.PlaylistManager.extra.STATUS", status.name() );
        if ( filename != null ) {
            errorIntent.putExtra( "com.tallalio.dragon.ball.z.ringtones.offline.PlaylistManager.extra.FILENAME", filename );
        }
        if ( playlistId != null ) {
            errorIntent.putExtra( "com.tallalio.dragon.ball.z.ringtones.offline.PlaylistManager.extra.PLAYLIST_ID", playlistId );
        }
        sendBroadcast( errorIntent );
    }
}
