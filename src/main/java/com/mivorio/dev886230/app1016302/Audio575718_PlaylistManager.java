/*
 * Loads, expands and saves playlists on an IntentService worker thread, one intent at a time.
 * CANCEL is intercepted in onStartCommand on the main thread before it is queued. Each step
 * records a PlaylistStatus both in a field and in shared preferences, so other components can
 * query it through the static helpers, and results go out as local broadcasts. The loaded or
 * expanded playlist is kept in a static field. EXPAND and SAVE read that field, so they need an
 * earlier LOAD or a setCurrentPlaylist call. The volatile loader, expander and cancelled fields
 * are shared between the main thread (CANCEL, onDestroy) and the worker.
 */
package com.mivorio.dev886230.app1016302;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

// Loads, expands and saves playlists in the background and reports the results
// through local broadcasts; the current status is also kept in shared preferences.
public class Audio575718_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives this service instance. LOAD and EXPAND replace it, and EXPAND and
	 * SAVE read it.
	 */
	private static Playlist currentPlaylist;

    /**
     * The in-memory copy of the status, which broadcasts read for their STATUS extra. The
     * preferences copy serves other components.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds the most recent file job, load or save. It is replaced on each one, so CANCEL and
     * onDestroy act on the latest job.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Set only by a CANCEL intent. It is checked after a load and before an expansion.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    public Audio575718_PlaylistManager()
    {
        super("Audio575718_PlaylistManager");
    }

    static Intent buildLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.mivorio.dev886230.app1016302.Audio575718.PlaylistManager.action.LOAD", null, context, Audio575718_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev886230.app1016302.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 makes loadPlaylist treat any saved file as fresh. Without this extra the
        // default is one day.
        intent.putExtra("com.mivorio.dev886230.app1016302.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    public static String getPrefix() { return "com.mivorio.dev886230.app1016302.Audio575718.PlaylistManager."; }

    /**
     * These helpers read the persisted status, so they work from any component without binding.
     * They report the last status written, which may come from an earlier run.
     */
    static boolean isExpanding(ContextWrapper context)
    {
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static PlaylistStatus getStatus(ContextWrapper context)
    {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences statusPrefs = context.getSharedPreferences("com.mivorio.dev886230.app1016302.Audio575718.PlaylistManager", Context.MODE_PRIVATE);
        if (statusPrefs != null && statusPrefs.contains("STATUS"))
        {
    		// valueOf throws if the stored name matches no PlaylistStatus constant.
    		result = PlaylistStatus.valueOf(statusPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
    	return result;
    }
    
    private void setStatus(PlaylistStatus status)
    {
    	this.status = status;
        // commit writes synchronously. Because each broadcast is sent after setStatus, a receiver
        // calling getStatus already sees the new value.
        SharedPreferences statusPrefs = getSharedPreferences("com.mivorio.dev886230.app1016302.Audio575718.PlaylistManager", Context.MODE_PRIVATE);
        if (statusPrefs != null)
        {
	    	SharedPreferences.Editor editor = statusPrefs.edit();
	    	if (editor != null)
	    	{
	    		editor.putString("STATUS", status.name());
		        editor.commit();
	    	}
        }
    }
    
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
    
    @Override
	public void onCreate() 
    {
    	super.onCreate();
    	// onCreate runs before any onHandleIntent call, so the broadcaster is always set when
    	// results are sent.
    	broadcaster = LocalBroadcastManager.getInstance(this);
	}

    @Override
	public void onDestroy() 
    {
        // A save is left to finish. Only a pending or running load is marked cancelled, and any
        // active expansion is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
        	loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
        	expander.cancel();
        super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent intent) 
    {
        if (intent != null) 
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev886230.app1016302.Audio575718.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev886230.app1016302.PlaylistManager.extra.FILENAME");
                // If the extra is absent, the limit is 24 hours, which is 86,400,000 ms.
                long maxAgeMillis = intent.getLongExtra("com.mivorio.dev886230.app1016302.PlaylistManager.extra.MAX_AGE_MILLISECS", 3600000L*24);
            	if (filename == null || "".equals(filename))
            	{
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
            	}
            	else
            	{
	            	Playlist result = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after the load finishes. A playlist that loaded
					// successfully is still reported as CANCELLED_LOADING and is not stored.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()) )
					{
	                    setStatus(PlaylistStatus.CANCELLED_LOADING);
	                    broadcastError(filename, null);
	                    return;
					}
	            	if (result != null)
	            	{
		                if (result != null)
		                {
		            		Intent broadcastIntent = new Intent();
		                    broadcastIntent.setAction(Audio575718_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED");
		                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                	// The static field is set before the broadcast, so receivers calling
		                	// getCurrentPlaylist get the new playlist.
		                	currentPlaylist = result;
		                    broadcastIntent.putExtra("com.mivorio.dev886230.app1016302.PlaylistManager.extra.FILENAME", filename);
		                    broadcastIntent.putExtra("com.mivorio.dev886230.app1016302.PlaylistManager.extra.PLAYLIST_ID", result.id);
		                    broadcaster.sendBroadcast(broadcastIntent);
		                }
						return;
	            	}
	        		// Carries the status set by loadPlaylist, such as STALE, NOT_FOUND or
	        		// ERROR_LOADING.
	        		Intent broadcastIntent = new Intent();
	                broadcastIntent.setAction(Audio575718_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
	                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                broadcastIntent.putExtra("com.mivorio.dev886230.app1016302.PlaylistManager.extra.STATUS", status.name());
	                broadcastIntent.putExtra("com.mivorio.dev886230.app1016302.PlaylistManager.extra.FILENAME", filename);
	                broadcaster.sendBroadcast(broadcastIntent);
            	}
            }
            else if ("com.mivorio.dev886230.app1016302.Audio575718.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist templatePlaylist = currentPlaylist;
                if (templatePlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String templatePlaylistId = templatePlaylist.id;
           		// Each extra must name a string-array resource. A missing extra gives id 0, which
           		// makes getStringArray in buildPlaylist throw Resources.NotFoundException; nothing
           		// here catches it.
           		int filesResId = intent.getIntExtra("com.mivorio.dev886230.app1016302.PlaylistManager.extra.FILES_RES_ID", 0);
           		int titlesResId = intent.getIntExtra("com.mivorio.dev886230.app1016302.PlaylistManager.extra.TITLES_RES_ID", 0);
           		int descriptionsResId = intent.getIntExtra("com.mivorio.dev886230.app1016302.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
           		int typesResId = intent.getIntExtra("com.mivorio.dev886230.app1016302.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
           		String filename = intent.getStringExtra("com.mivorio.dev886230.app1016302.PlaylistManager.extra.FILENAME");
           		// A null filename passes this check. savePlaylist then rejects it and reports
           		// ERROR_SAVING after the expansion has succeeded.
           		boolean save = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev886230.app1016302.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
               	Playlist expandedPlaylist = buildPlaylist(templatePlaylist, filesResId, titlesResId, descriptionsResId, typesResId);
				// This catches a cancel that arrived while the tracks were being built.
				if (expander != null && expander.isCancelled())
				{
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, templatePlaylistId);
                    return;
				}
				// A cancel that came before the build has been told of in buildPlaylist.
				if (expandedPlaylist == null && cancelled)
				{
					return;
				}
            	if (expandedPlaylist != null)
            	{
                    // EXPANDED is set and AudioService is given the expanded list before the
                    // broadcast and any save.
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the playlist before the broadcast, so it already holds
                    // it when receivers react.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
	                if (expandedPlaylist != null)
	                {
	            		Intent broadcastIntent = new Intent();
	                    broadcastIntent.setAction(Audio575718_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_EXPANDED");
	                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                	currentPlaylist = expandedPlaylist;
	                    broadcastIntent.putExtra("com.mivorio.dev886230.app1016302.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
	                    broadcaster.sendBroadcast(broadcastIntent);
	                }
	                
	            	if (save)
	            	{
	        			// savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so the
	        			// persisted status no longer reads EXPANDED afterwards.
	        			savePlaylist(expandedPlaylist, filename);
	            	}
	                return;
            	}
        		// Reached when buildPlaylist returned null without a cancel, for example because
        		// resources were unavailable.
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, templatePlaylistId);
            }
            else if ("com.mivorio.dev886230.app1016302.Audio575718.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                Playlist playlistToSave = currentPlaylist;
                String filename = intent.getStringExtra("com.mivorio.dev886230.app1016302.PlaylistManager.extra.FILENAME");
        		// If no playlist is current, savePlaylist reports ERROR_SAVING.
        		savePlaylist(playlistToSave, filename);
            }
            else if ("com.mivorio.dev886230.app1016302.Audio575718.PlaylistManager.action.CANCEL".equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the file is fresh. Every other outcome returns null and leaves
     * the status on STALE, ERROR_LOADING, NOT_FOUND, or unchanged for a cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
    	Playlist result = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null)
        {
            try
            {
                // The time is taken before reading, so a file's age is measured from when the
                // request started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load returns null; a cancelled one leaves the status as set
                // before the call.
                if (!loader.isCancelled() && !loader.isFailed())
                {
                    long fileAge = now - loader.timestamp;
                    // With maxAgeMillis 0 or less, any timestamp is fresh. Otherwise fileAge must
                    // lie between 0 and maxAgeMillis, so a timestamp in the future counts as stale.
                    // Example: maxAgeMillis one day and a file written two hours ago is fresh.
                    if (maxAgeMillis <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillis))
                    {
                        result = loader.getPlaylist(this);
	                    setStatus(PlaylistStatus.FRESH);
	                    // FRESH is recorded and AudioService notified before the caller checks for
	                    // cancellation.
	                    AudioService.onPlaylistLoaded(result);
                    }
                    else
                    {
                        // playlist is stale
	                    setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.isFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                // This catch must come before the IOException catch, because FileNotFoundException
                // is a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
    	return result;
    }

    /**
     * Returns null after broadcasting CANCELLED_EXPANDING if a cancel is already pending. It also
     * returns null when resources are unavailable. Otherwise it builds the playlist from the
     * template's id, name and defaults plus the four string arrays.
     */
    private Playlist buildPlaylist(Playlist templatePlaylist, int filesResId, int titlesResId, int descriptionsResId, int typesResId)
    {
    	Playlist result = null;
    	if (cancelled)
    	{
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, templatePlaylist.id);
    		return result;
    	}
		Resources resources = getResources();
		if (resources != null)
		{
            expander = new Playlist.PlaylistBuilder(templatePlaylist.id, templatePlaylist.name);
            if (expander != null)
            {
                String[] filesStrings = resources.getStringArray(filesResId);
                String[] titlesStrings = resources.getStringArray(titlesResId);
                String[] descriptionsStrings = resources.getStringArray(descriptionsResId);
                String[] typesStrings = resources.getStringArray(typesResId);

                // Apply default values
                expander.defaultArtist = templatePlaylist.defaultArtist;
                expander.defaultImageUrl = templatePlaylist.defaultImageUrl;
                expander.defaultAlbum = templatePlaylist.defaultAlbum;
                expander.defaultTrackType = templatePlaylist.defaultTrackType;
	            result = expander.addTracks(filesStrings, titlesStrings, descriptionsStrings, typesStrings).build();
            }
        }
    	return result;
    }
    
    /**
     * STATUS comes from the current field, so callers set the status first. The filename and
     * playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
		Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio575718_PlaylistManager.getPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev886230.app1016302.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        	broadcastIntent.putExtra("com.mivorio.dev886230.app1016302.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
        	broadcastIntent.putExtra("com.mivorio.dev886230.app1016302.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
     * ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
    	if (playlist != null && filename != null && !"".equals(filename))
    	{
            setStatus(PlaylistStatus.SAVING);
            // The loader becomes a writer for this playlist. With the status at SAVING, onDestroy
            // leaves it running.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null)
            {
                return;
            }
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
        		Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(Audio575718_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.mivorio.dev886230.app1016302.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(broadcastIntent);
                return;
            }
            catch (IOException e)
            {
        		e.printStackTrace();
            }
    	}
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Runs on the main thread as each intent arrives, so a CANCEL takes effect while the worker is
     * busy. The intent is still queued by super, and onHandleIntent ignores it. stopSelf then
     * leads to onDestroy, which cancels any work still active.
     */
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) 
    {
    	if (intent != null)
    	{
	        String action = intent.getAction();
	        if ("com.mivorio.dev886230.app1016302.Audio575718.PlaylistManager.action.CANCEL".equals(action))
	        {
	            cancelled = true;
	            if (loader != null)
	            {
	            	loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
	            }
	            if (expander != null)
	            {
	            	expander.cancel();
	            }
                stopSelf();
	        }
    	}
    	return super.onStartCommand(intent, flags, startId);
	}
}
