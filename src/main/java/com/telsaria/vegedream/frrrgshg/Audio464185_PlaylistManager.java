/*
 * IntentService that loads, saves and expands playlists one request at a time on its worker
 * thread, reporting each outcome as a local broadcast. The intent action selects the branch in
 * onHandleIntent. Cancel requests are caught in onStartCommand on the main thread so they can flag
 * the running loader or builder. Every status change goes through setStatus, which updates an
 * instance field and a SharedPreferences copy that the static query helpers read. The working
 * playlist lives in a static field shared with callers and is replaced on each successful load or
 * expand before the broadcast is sent.
 */
package com.telsaria.vegedream.frrrgshg;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio464185_PlaylistManager extends IntentService {
	
    // Builds an intent asking this service to load the given playlist file
    static Intent createLoadIntent(Context context, String filename) {
    		// A max age of 0 turns off the staleness check in loadFromFile, so a file of any age
    		// is accepted; an intent without this extra gets the load branch's one-day default.
    		Intent intent =  new Intent(ACTION_LOAD, null, context, Audio464185_PlaylistManager.class);
    		intent.putExtra(EXTRA_FILENAME, filename);
    		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    		return intent;
    }

    // Operations that can be performed
    private static final String ACTION_SAVE =
        "com.telsaria.vegedream.frrrgshg.Audio464185.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND =
        "com.telsaria.vegedream.frrrgshg.Audio464185.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD =
        "com.telsaria.vegedream.frrrgshg.Audio464185.PlaylistManager.action.LOAD";
    private static final String ACTION_CANCEL =
        "com.telsaria.vegedream.frrrgshg.Audio464185.PlaylistManager.action.CANCEL";

    // Extras used when requesting EXPAND of a resource-based playlist
    private static final String EXTRA_FILES_RES_ID =
        "com.telsaria.vegedream.frrrgshg.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        "com.telsaria.vegedream.frrrgshg.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.telsaria.vegedream.frrrgshg.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.telsaria.vegedream.frrrgshg.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // Used for most operations (especially load)
    private static final String EXTRA_FILENAME =
        "com.telsaria.vegedream.frrrgshg.PlaylistManager.extra.FILENAME";
    
    // Boolean asking to save after "expanding" operation
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        "com.telsaria.vegedream.frrrgshg.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; 

    // Status values for playlist management operation
    static final String EXTRA_STATUS =
        "com.telsaria.vegedream.frrrgshg.PlaylistManager.extra.STATUS";

    // Playlist id extra
    static final String EXTRA_PLAYLIST_ID =
        "com.telsaria.vegedream.frrrgshg.PlaylistManager.extra.PLAYLIST_ID";
        
    private static final String EXTRA_MAX_AGE_MILLISECS =
    		"com.telsaria.vegedream.frrrgshg.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Broadcasts which can help us get status
    static final String ACTION_PLAYLIST_EXPANDED =
        "com.telsaria.vegedream.frrrgshg.Audio464185.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_LOADED =
    		"com.telsaria.vegedream.frrrgshg.Audio464185.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_SAVED =
        "com.telsaria.vegedream.frrrgshg.Audio464185.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String ACTION_PLAYLIST_NOT_LOADED =
    		"com.telsaria.vegedream.frrrgshg.Audio464185.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_ERROR =
        "com.telsaria.vegedream.frrrgshg.Audio464185.PlaylistManager.broadcast.ERROR";

    // Status Preferences
    private static final String STATUS_PREFS =
            "com.telsaria.vegedream.frrrgshg.Audio464185.PlaylistManager";
        private static final String STATUS_KEY = "STATUS";

    /**
     * Prefix shared by every action and broadcast name in this class; the extra keys use a
     * different prefix.
     */
    public static String getActionPrefix() {
    		return "com.telsaria.vegedream.frrrgshg.Audio464185.PlaylistManager.";
    }

    // Broadcaster to send messages about our status to the rest of the app
    private LocalBroadcastManager broadcaster;
    // Volatile because it may be written in one thread but read in another
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.Builder builder;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request in onStartCommand, and checked by the expand and load branches.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives the service instance between requests. It is the input to SAVE and
     * EXPAND and the result of LOAD and EXPAND.
     */
    private static Playlist currentPlaylist;
    
    public Audio464185_PlaylistManager() {
        super("Audio464185_PlaylistManager");
    }

    @Override
    public void onCreate() {
    		super.onCreate();

    		// Created here, so broadcasting works only after onCreate, which the framework runs
    		// before delivering any intent.
    		broadcaster = LocalBroadcastManager.getInstance(this);
    }


    // Set the current playlist to the given one
    static void setCurrentPlaylist(Playlist playlist)
    {
    		currentPlaylist = playlist;
    }
    
    // Return the saved status
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Reads the persisted status rather than the instance field, so it works from any context
        // even when the service is not running; missing prefs or a missing key give UNKNOWN. The
        // stored string must be an enum constant name, which setStatus ensures by writing name().
        PlaylistStatus mystatus = PlaylistStatus.UNKNOWN;
        	SharedPreferences prefs = context.getSharedPreferences(
            STATUS_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
	        	if (prefs.contains(STATUS_KEY)) {
	        		mystatus = (PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, 
	        				PlaylistStatus.UNKNOWN.name())));
	        	}
        }
    	    
    		return mystatus;
    }
    
    static Playlist getCurrentPlaylist() {
    		return currentPlaylist;
    }
    
    /**
     * All three helpers read the persisted status through getStatus, so they reflect the last
     * setStatus call made by any service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
    		PlaylistStatus myStatus = getStatus(context);
    		if (myStatus == PlaylistStatus.EXPANDING) {
    			return true;
    		}
    		
    		return false;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    		PlaylistStatus myStatus = getStatus(context);
    		if (myStatus == PlaylistStatus.LOADING || myStatus == PlaylistStatus.EXPANDING) {
    			return true;
    		}
    		
    		return false;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus myStatus = getStatus(context);
		if (myStatus == PlaylistStatus.SAVING || myStatus == PlaylistStatus.EXPANDING) {
			return true;
		}
		
		return false;
	}

    
    /**
     * commit() writes synchronously on the calling thread, so the status is on disk before any
     * broadcast that follows.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Make sure we persist it to disk
       	SharedPreferences prefs = getSharedPreferences(
            STATUS_PREFS, Context.MODE_PRIVATE);
       	if (prefs != null) {
	        SharedPreferences.Editor statusEdit = prefs.edit();
	        if (statusEdit != null) {
	            statusEdit.putString(STATUS_KEY, status.name());
	            statusEdit.commit();
	        }
       	}
    }
    
    private void broadcastError(String filename, String playlistId) {
        Intent msgIntent = new Intent();
        msgIntent.setAction(ACTION_ERROR);
        msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status name tells receivers which failure happened, such as ERROR_SAVING or
        // CANCELLED_LOADING.
        msgIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
	        msgIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
		broadcaster.sendBroadcast(msgIntent);
    }
    
    // Given a playlist and a filename, saves it to storage.
    private void savePlaylist(Playlist playlist, String filename) {
		// Bad input
		if (playlist == null || filename == null || "".equals(filename)) {
	    		// This check fails before the loader is touched, so the previous loader field
	    		// stays in place.
	    		setStatus(PlaylistStatus.ERROR_SAVING);
		    	broadcastError(filename, null);
			return;
		}

    		setStatus(PlaylistStatus.SAVING);

    		// Kept in the field so that onDestroy and a cancel request can reach the writer while
    		// it runs.
    		loader = new Playlist.PlaylistLoader(playlist);
    		if (loader == null) return;
    		    	    		
		try {
			loader.write(Audio464185_PlaylistManager.this, filename);
			// SAVED is recorded before the broadcast so a receiver calling getStatus already sees
			// it.
			setStatus(PlaylistStatus.SAVED);
	        	// bail after sending success message
	        	Intent msgIntent = new Intent();
	        	msgIntent.setAction(ACTION_PLAYLIST_SAVED);
	        	msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        	msgIntent.putExtra(EXTRA_FILENAME, filename);
	        	broadcaster.sendBroadcast(msgIntent);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}	
		
    		// There was an error
    		setStatus(PlaylistStatus.ERROR_SAVING);
        // Reached only when write threw an IOException.
        broadcastError(filename, null);
    }

    private Playlist loadFromFile(String filename, long maxAge) {
    		Playlist playlist = null;
    		
    		// A fresh loader is made for each read and shared with the cancel path through the
    		// field.
    		loader = new Playlist.PlaylistLoader();
    		if (loader == null) return playlist;
    				
    		try {
    			long timestamp = System.currentTimeMillis();
    			loader.open(this, filename);	    			
    			// A cancelled read returns null and the caller reports CANCELLED_LOADING; a failed
    			// one is ERROR_LOADING.
    			if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
    			if (loader.isCancelled() || loader.isFailed()) return playlist;
    			
    			// The age is measured from the moment before open(); a negative age means the
    			// file's timestamp lies after that moment. Example: a maxAge of 86400000 and a
    			// two-day-old file give an age of 172800000, so STALE is set and null is returned.
    			long playlistAge = timestamp - loader.timestamp;
    			// Reject playlists older than the requested maximum age
    			if (maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge)) {
    				setStatus(PlaylistStatus.STALE);
    				return playlist;
    			}
    			playlist = loader.read(this);

    			// AudioService is notified before the caller stores and broadcasts the playlist.
    			setStatus(PlaylistStatus.FRESH);
    			AudioService.onPlaylistLoaded(playlist);
    			return playlist;
    		}
        	catch (FileNotFoundException e) {
	            	// FileNotFoundException is a subclass of IOException, so its catch must come
	            	// first for a missing file to get NOT_FOUND instead of ERROR_LOADING.
	            	setStatus(PlaylistStatus.NOT_FOUND);
        	}
    		catch (IOException e) {
	    		e.printStackTrace();
	    		
	    		setStatus(PlaylistStatus.ERROR_LOADING);
	    	}
		
    		// There was an error
    		return null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Trying to expand a playlist
            if (ACTION_EXPAND.equals(action)) {
            	// EXPANDING is persisted first so that isExpanding and the combined checks report
            	// true while the expansion runs.
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	// Need playlist to work on before we can expand it!
            	Playlist expandPlaylist = null;
            	// Initial playlist we're basing things off
            	Playlist currPlaylist = currentPlaylist;
            	if (currPlaylist != null) {
                	// Declared inside the null check, so only the paths that have a current
                	// playlist use it.
                	String playlistId = currPlaylist.id;

            	// Fetch our params from the intent  
            	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// An empty filename disables saving; a null one passes this test and is then
            	// rejected by savePlaylist with ERROR_SAVING.
            	boolean saveAfterExpandingFlag = !"".equals(filename) && 
            			intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
    
                // we were canceled, set status
                if (cancelled) {
	        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        		broadcastError(null, currPlaylist.id);
	        		return;
                } else if (currPlaylist != null) {
	                Resources res = getResources();
	                if (res != null) {
	        	        	// The builder starts from the current playlist's id and name, with the
	        	        	// header fields copied below. It is kept in the field so a cancel can
	        	        	// reach it during the long addTracks and build call.
	        	        	builder = new Playlist.Builder(currPlaylist.id, currPlaylist.name);
	    	        	if (builder != null) {
	    	        		// Copy arrays or string arrays from resource
	    	        		String[] files = res.getStringArray(filesResId);
	                    String[] titles = res.getStringArray(titlesResId);
	                    String[] descriptions = res.getStringArray(descriptionsResId);
	                    String[] trackTypes = res.getStringArray(trackTypesResId);
	                       
	                    // Copy the old header over to the new one
	                    builder.description = currPlaylist.description;
	                    builder.creator = currPlaylist.creator;
	                    builder.version = currPlaylist.version;
	                    builder.createdAt = currPlaylist.createdAt;
	        	        			    	        	        			        	        				    	        	        			
	    	        		expandPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
	    	        	}
	                }
            	}
                        	        	
                // We were cancelled during or after playlist prep
            	if (builder != null && builder.isCancelled()) {
	        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        		broadcastError(null, playlistId);
	                return;
            	} else if (expandPlaylist != null) {  
			// Success!                    
	        	setStatus(PlaylistStatus.EXPANDED);
	        	AudioService.onPlaylistExpanded(expandPlaylist);
            	
	        	// Now broadcast that we have expanded the playlist
	        	if (expandPlaylist != null) {
	        		Intent msgIntent = new Intent();
	        		msgIntent.setAction(ACTION_PLAYLIST_EXPANDED);
	        	    msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        	    // currentPlaylist is replaced before sending, so a receiver calling
	        	    // getCurrentPlaylist gets the expanded playlist.
	        	    currentPlaylist = expandPlaylist;
	        	    msgIntent.putExtra(EXTRA_PLAYLIST_ID, expandPlaylist.id);
	        		broadcaster.sendBroadcast(msgIntent);
	        	}
	        	
	        		// Save if directed to do so
	        	if (saveAfterExpandingFlag) {
	        		// Saving runs on the same worker thread after the broadcast and moves the
	        		// status on to SAVING, then SAVED or ERROR_SAVING.
	        		savePlaylist(expandPlaylist, filename);
	        	}
	        	return;
            	}	         

	        	// Reached when resources or the builder were unavailable or build produced null.
	        	setStatus(PlaylistStatus.ERROR_EXPANDING);
		    	broadcastError(null, playlistId);
		            	return;
            	}

            	// No playlist to expand
            	setStatus(PlaylistStatus.ERROR_EXPANDING);
            	broadcastError(null, null);
            	return;
            // Saving playlist
            } else if (ACTION_SAVE.equals(action)) {
	        	// savePlaylist sets SAVING again; a null currentPlaylist makes it report
	        	// ERROR_SAVING.
	        	setStatus(PlaylistStatus.SAVING);

	        	String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	savePlaylist(currentPlaylist, filename);	
            // Now loading a playlist
            } else if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
	        	        	
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Intents built by createLoadIntent carry 0, which disables the age check.
            	long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); //default max age of 1 day
            	    			
        		// Bad input
        		if (filename == null || "".equals(filename)) {
        	    		setStatus(PlaylistStatus.ERROR_LOADING);
        		    	broadcastError(filename, null);
        			return;
        		}
        		
        			Playlist playlist = loadFromFile(filename, maxAgeMillis);
            		
            		// we were canceled, set status and bail
            		if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
    	        		setStatus(PlaylistStatus.CANCELLED_LOADING);
    	        		broadcastError(filename, null);
    	        		return;
            		} else if (playlist != null) {
        		    	if (playlist != null) {
            	        	// now broadcast that we have complete a playlist
            	        	Intent msgIntent = new Intent();
        		        	msgIntent.setAction(ACTION_PLAYLIST_LOADED);
        		        	msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
        		        	// Stored before the broadcast, as in the expand branch.
        		        	currentPlaylist = playlist;
        		        	msgIntent.putExtra(EXTRA_FILENAME, filename);
        		        	msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        		        	broadcaster.sendBroadcast(msgIntent);
        		    	}
        		    	return;
	            	} else {
	                	// Playlist not loaded? status should be set, broadcast it	        	
	    	        	Intent msgIntent = new Intent();
	    	        	// Carries the status loadFromFile left, such as NOT_FOUND, STALE or
	    	        	// ERROR_LOADING.
	    	        	msgIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
	    	        	msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    	        	msgIntent.putExtra(EXTRA_STATUS, status.name());
	    	        	msgIntent.putExtra(EXTRA_FILENAME, filename);
	    	        	broadcaster.sendBroadcast(msgIntent);
	    	        	return;
	     		}
            }
        }
    }
 
    @Override
    public void onDestroy() {
    		// we stopped for some reason, let's be sure we terminate any current background operations ASAP
    		// but only if we are not currently saving
    		if (status != PlaylistStatus.SAVING &&
    			(loader != null && (loader.isReading() || loader.isWriting()))) {
    			// The worker thread sees this change through the volatile loader field.
    			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
    		// Cancel preparing the expanded playlist
    		if (builder != null && (builder.isStarted() || builder.isRunning())) {
    			builder.cancel();
    		}

		// Always call superclass
    		super.onDestroy();
    }
 
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
		    final String action = intent.getAction();
			
		    if (ACTION_CANCEL.equals(action)) {
				// This runs on the main thread while onHandleIntent may be busy on the worker,
				// which is why the fields it touches are volatile.
				cancelled = true;
		        	if (loader != null) {
		        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		        	}
		        	if (builder != null) {
		        		builder.cancel();
		        	}
		    		stopSelf();
		    }
		}
		      
		// The cancel intent is still queued, but onHandleIntent matches no branch for it, so it
		// does nothing there.
		return super.onStartCommand(intent, flags, startId);
	}
}
