/*
 * An IntentService that loads, expands and saves playlists one intent at a time on its worker
 * thread, reports each outcome as a local broadcast, and mirrors its status into private shared
 * preferences so other components can query it through the static getters. A load reads a playlist
 * file, rejects it when it is older than the allowed age, and publishes it as the static current
 * playlist. An expand builds a new playlist from four string-array resources plus the current
 * playlist's defaults, then may save it; a save writes the current playlist to a file. A cancel
 * intent is caught in onStartCommand on the main thread and flags the file or builder in flight,
 * so the running work sees the cancellation when it next checks them.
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

public class Audio575725_PlaylistManager extends IntentService {
	// STATIC MEMBERS
	private static Playlist currentPlaylist;

	
	// NON-STATIC MEMBERS
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Set by a cancel intent and never cleared in this instance, so any intent still queued to the
	 * same instance is also treated as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * In-memory copy of the value setStatus persists; broadcastError and the not-loaded broadcast
	 * read it, so each branch sets the status before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio575725_PlaylistManager() {
		super("Audio575725_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left alone so that tearing down the service does not mark the file
		// being written as cancelled.
		if( (status != PlaylistStatus.SAVING) && (playlistFile != null) && (playlistFile.isPending() || playlistFile.isRunning()) ) {
			playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
		}
		
		if( (builder != null) && (builder.isPending() || builder.isRunning()) ) {
			builder.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if( intent != null ) {
			final String action = intent.getAction();
			
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, a saved playlist may be one day old; createLoadIntent passes
				// 0, which loadPlaylist treats as no age limit.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, MAX_AGE_DEFAULT);
							
				Playlist newPlaylist = null;
				
				if( (filename != null) && !"".equals(filename) ) {
					newPlaylist = loadPlaylist(filename, maxAgeMillis);
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					
					return;
				}
		
				// Any of the three cancellation signals wins over a loaded result: the playlist is
				// dropped and CANCELLED_LOADING is broadcast instead.
				if( !cancelled && ((playlistFile == null) || !playlistFile.isCancelled()) && ((builder == null) || !builder.isCancelled()) ) {
					if( newPlaylist != null ) {
						
						if( newPlaylist != null ) {
							final Intent bIntent = new Intent();
							bIntent.setAction(BC_PLAYLIST_LOADED);
							bIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Published before the broadcast so a receiver calling
							// getCurrentPlaylist sees the new playlist.
							currentPlaylist = newPlaylist;
							
							bIntent.putExtra(EXTRA_FILENAME, filename);
							bIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							
							broadcastManager.sendBroadcast(bIntent);
						}
					}
					else {
						// Carries the status set in loadPlaylist (STALE, NOT_FOUND or
						// ERROR_LOADING).
						final Intent bIntent = new Intent();
						bIntent.setAction(BC_PLAYLIST_NOT_LOADED);
						bIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
						bIntent.putExtra(EXTRA_STATUS, status.name());
						bIntent.putExtra(EXTRA_FILENAME, filename);
						
						broadcastManager.sendBroadcast(bIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			}
			
			else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				final Playlist srcPlaylist = getCurrentPlaylist();
				
				if( srcPlaylist == null ) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				final String playlistId = srcPlaylist.id;

				Playlist newPlaylist = null;
				
				// Absent resource ids read as 0; all four arrays are read by index position
				// together by the builder.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descrsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off, while a null filename leaves the extra in
				// effect and savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				// Checked before any resources are read, so a cancel that arrived earlier skips
				// the build entirely.
				if( cancelled ) {
					newPlaylist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, srcPlaylist.id);
					return;
				}
				else if( srcPlaylist != null ) {
					final Resources res = getResources();

					if( res != null ) {
						// Stored in the field before building so onStartCommand can cancel it
						// while addTracks or build runs.
						builder = new Playlist.PlaylistBuilder(srcPlaylist.id, srcPlaylist.name);
						
						if( builder != null ) {
							
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descrs = res.getStringArray(descrsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);

							builder.defaultArtist = srcPlaylist.defaultArtist;
							builder.defaultImageUrl = srcPlaylist.defaultImageUrl;
							builder.defaultAlbum = srcPlaylist.defaultAlbum;
							builder.defaultTrackType = srcPlaylist.defaultTrackType;
						
							// Build the expanded playlist from the track resource arrays
							newPlaylist = builder.addTracks(files, titles, descrs, trackTypes).build();
						}
						else {
							newPlaylist = null;
						}
					}
					else {
						newPlaylist = null;
					}
				}
				else {
					newPlaylist = null;
				}
				
				// Builder cancellation takes precedence even when build still returned a playlist.
				if( (builder != null) && builder.isCancelled() ) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if( newPlaylist != null ) {
					setStatus(PlaylistStatus.EXPANDED);

					// Receives the expanded playlist.
					AudioService.onPlaylistExpanded(newPlaylist);
					
					if( newPlaylist != null ) {
						final Intent bIntent = new Intent();
						bIntent.setAction(BC_PLAYLIST_EXPANDED);
						bIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						currentPlaylist = newPlaylist;
							
						bIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
	
						broadcastManager.sendBroadcast(bIntent);
					}
					
					// The save moves the status on from EXPANDED to SAVING and then SAVED or
					// ERROR_SAVING.
					if( saveAfterExpanding ) {
						savePlaylist(newPlaylist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if( ACTION_SAVE.equals(action) ) {
				// Set here so isSavingOrExpanding reports true while the save runs; savePlaylist
				// sets it again on its own path.
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(getCurrentPlaylist(), filename);
			}
			else if( ACTION_CANCEL.equals(action) ) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as the intent arrives, before it is queued, so a cancel takes
		// effect while an earlier intent is still being handled; the cancel intent itself is then
		// queued by super and ends in the empty branch above.
		if( (intent != null) && ACTION_CANCEL.equals(intent.getAction()) ) {
			cancelled = true;
			
			if( playlistFile != null ) {
				playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
			}
			
			if( builder != null ) {
				builder.cancel();
			}
			
			// Stopping leads to onDestroy, which repeats the cancellation checks for any work
			// still pending or running.
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Returns a playlist only when the file loaded, was neither cancelled nor failed, and is fresh
	 * enough; otherwise null, with the status explaining why, except on cancellation, where it
	 * stays LOADING. Example: with maxAgeMillis 86,400,000 and a file stamped 25 hours ago, age is
	 * 90,000,000, which exceeds the limit, so the status becomes STALE. A future timestamp gives a
	 * negative age and is also STALE; a limit of 0 or less skips the check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist newPlaylist = null;
		
		// Kept in the field so a cancel intent or onDestroy can mark it cancelled during load.
		playlistFile = new Playlist.PlaylistFile();

		if( playlistFile != null ) {
			
			try {
				// Taken before loading so the time spent reading does not count toward the file's
				// age.
				final long now = System.currentTimeMillis();

				playlistFile.load(this, filename);
				if( playlistFile.isFailed() ) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if( playlistFile.isCancelled() || playlistFile.isFailed() ) {
					newPlaylist = null;
					return newPlaylist;
				}
				
				final long age = now - playlistFile.timestamp;
				
				if( (maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis)) ) {
					setStatus(PlaylistStatus.STALE);
					newPlaylist = null;
				}
				else {
					newPlaylist = playlistFile.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					
					// Notified only for a fresh playlist, before onHandleIntent broadcasts it.
					AudioService.onPlaylistLoaded(newPlaylist);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return newPlaylist;
	}

	/**
	 * Wraps the playlist in a new file object held in the field, writes it, and broadcasts SAVED
	 * or an error. Because the status is SAVING while this runs, onDestroy does not mark this file
	 * cancelled.
	 */
	private void savePlaylist(final Playlist pl, final String filename) {
			if( (pl == null) || (filename == null) || "".equals(filename) ) {
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
				return;
			}
			
			setStatus(PlaylistStatus.SAVING);

			playlistFile = new Playlist.PlaylistFile(pl);
			if( playlistFile == null ) {
				return;
			}
				
			try {
				playlistFile.save(this, filename);
				
				setStatus(PlaylistStatus.SAVED);
				
				final Intent bIntent = new Intent();
				bIntent.setAction(BC_PLAYLIST_SAVED);
				bIntent.addCategory(Intent.CATEGORY_DEFAULT);
				
				bIntent.putExtra(EXTRA_FILENAME, filename);
				
				broadcastManager.sendBroadcast(bIntent);
			
			} catch( IOException e ) {
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
	}

	/**
	 * Uses commit rather than apply, so the value is written before this returns and a getStatus
	 * call right after reads it; the preference file name must match the one getStatus uses.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev886230.app1016302.Audio575725.PlaylistManager", ContextWrapper.MODE_PRIVATE);
		
		if( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if( editor != null ) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Always carries the current status name, so callers set the status first; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent eIntent = new Intent();

		eIntent.setAction(BC_ERROR);
		eIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		eIntent.putExtra(EXTRA_STATUS, status.name());
		
		if( filename != null ) {
			eIntent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if( playlistId != null ) {
			eIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(eIntent);
	}
	
	// STATIC METHODS

	/**
	 * Creates an intent that makes this service perform action LOAD with the given filename,
	 * accepting a saved playlist of any age.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		// Explicit component intent, so only this service receives it; the 0 max age accepts a
		// saved playlist of any age.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio575725_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		
		return intent;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet, otherwise the last name written by
	 * setStatus.
	 */
	static PlaylistStatus getStatus(ContextWrapper cs) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = cs.getSharedPreferences("com.mivorio.dev886230.app1016302.Audio575725.PlaylistManager", ContextWrapper.MODE_PRIVATE);
		
		if( (prefs != null) && prefs.contains("STATUS") ) {
			s = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return s;
	}
	
	/**
	 * Reads the persisted status, so it reflects the last value any instance of this service
	 * stored.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cs) {
		PlaylistStatus s = getStatus(cs);
		
		return (s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper cs) {
		PlaylistStatus s = getStatus(cs);
		
		return (s == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cs) {
		PlaylistStatus s = getStatus(cs);
		
		return (s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING);
	}

	/**
	 * Gets the currently loaded <code>Playlist</code>.
	 * 
	 * @return the current playlist or <code>null</code>
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Replaces the shared playlist directly, without any broadcast.
	 */
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}
	
	/**
	 * Shared prefix of the action and broadcast names; the extra keys use a shorter prefix without
	 * it.
	 */
	public static String getPrefix() {
		return "com.mivorio.dev886230.app1016302.Audio575725.PlaylistManager.";
	}
	public static final String ACTION_LOAD = "com.mivorio.dev886230.app1016302.Audio575725.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev886230.app1016302.Audio575725.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev886230.app1016302.Audio575725.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev886230.app1016302.Audio575725.PlaylistManager.action.CANCEL";
	public static final String EXTRA_FILENAME = "com.mivorio.dev886230.app1016302.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev886230.app1016302.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE = "com.mivorio.dev886230.app1016302.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.mivorio.dev886230.app1016302.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev886230.app1016302.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev886230.app1016302.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev886230.app1016302.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev886230.app1016302.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev886230.app1016302.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * 60 × 60 × 24 × 1000 = 86,400,000 ms, one day.
	 */
	public static final long MAX_AGE_DEFAULT = 60L*60L*24L*1000L;
	
	/**
	 * Sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers registered in
	 * this app's process get them.
	 */
	public static final String BC_PLAYLIST_LOADED = "com.mivorio.dev886230.app1016302.Audio575725.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BC_PLAYLIST_EXPANDED = "com.mivorio.dev886230.app1016302.Audio575725.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BC_PLAYLIST_SAVED = "com.mivorio.dev886230.app1016302.Audio575725.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BC_PLAYLIST_NOT_LOADED = "com.mivorio.dev886230.app1016302.Audio575725.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BC_ERROR = "com.mivorio.dev886230.app1016302.Audio575725.PlaylistManager.broadcast.ERROR";
	

}
