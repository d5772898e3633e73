/*
 * Runs playlist work on a background worker thread: LOAD reads a playlist file and checks its age,
 * EXPAND builds a full track list from string-array resources for the current playlist, and SAVE
 * writes the current playlist to a file. Each step records a PlaylistStatus in a field and in
 * private SharedPreferences, which the static is* helpers read, and reports its outcome through
 * local broadcasts. EXPAND and SAVE act on the static current playlist, so they need a prior LOAD
 * or setCurrentPlaylist. CANCEL is handled on the main thread and flags the running loader or
 * builder.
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

public class Audio575723_PlaylistManager extends IntentService {
	private static final String EXTRA_PREFIX = "com.mivorio.dev886230.app1016302.PlaylistManager.extra.";
	private static final String ACTION_PREFIX = "com.mivorio.dev886230.app1016302.Audio575723.PlaylistManager.action.";
	private static final String BROADCAST_PREFIX = "com.mivorio.dev886230.app1016302.Audio575723.PlaylistManager.broadcast.";
	/**
	 * The status is persisted under this preferences file and key so that readStatus can report it
	 * from any context, even when no service instance exists.
	 */
	private static final String STATUS_PREFS_NAME = 
		"com.mivorio.dev886230.app1016302.Audio575723.PlaylistManager";
	private static final String STATUS_PREFS_KEY = "STATUS";
	/**
	 * 24 hours in milliseconds (86,400,000). This is used when a LOAD intent carries no
	 * max-age extra.
	 */
	static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;
	
	public static final String EXTRA_STATUS = 
		EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_PLAYLIST_ID =
		EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_FILENAME =
		EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS =
		EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID =
		EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
		EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Static so that it outlives each service instance and is shared with callers of
	 * setCurrentPlaylist; LOAD and EXPAND replace it on success, EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist = null;
	
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and touch these while
	 * onHandleIntent is using them on the worker thread.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by CANCEL and never cleared here, so once set it stays set for this service
	 * instance.
	 */
	private volatile boolean cancelled;
	
	public Audio575723_PlaylistManager() {
		super("Audio575723_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, since that check runs only
	 * when the max age is above 0, so any readable file counts as fresh.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_PREFIX + "LOAD", null, context,
				Audio575723_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(STATUS_PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS_PREFS_KEY)) {
				String statusName = prefs.getString(STATUS_PREFS_KEY, 
						PlaylistStatus.UNKNOWN.name());
				returnStatus = PlaylistStatus.valueOf(statusName);
			}
		}
		return returnStatus;
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev886230.app1016302.Audio575723.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		if (currentStatus == PlaylistStatus.EXPANDING) return true;
		return false;
	}
	
	/**
	 * EXPANDING also counts as loading.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		if ((currentStatus == PlaylistStatus.LOADING) || 
				(currentStatus == PlaylistStatus.EXPANDING)) return true;
		return false;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		if ((currentStatus == PlaylistStatus.SAVING) || 
				(currentStatus == PlaylistStatus.EXPANDING)) return true;
		return false;
	}


	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}	

	/**
	 * Runs on the main thread before IntentService queues the intent, so CANCEL takes effect at
	 * once instead of waiting behind a running LOAD or EXPAND. The intent is still queued
	 * afterwards, but onHandleIntent has no branch for it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null) return super.onStartCommand(intent, flags, startId);
		
		String action = intent.getAction();
		if ((ACTION_PREFIX + "CANCEL").equals(action)) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * A loader is not cancelled while SAVING, so a save in progress can finish; a running or
	 * pending expander is always cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}


	/**
	 * Called on the worker thread for one intent at a time, in arrival order.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		
		String action = intent.getAction();

		// Handle the LOAD action
		if ((ACTION_PREFIX + "LOAD").equals(action)) {
        	setStatus(PlaylistStatus.LOADING);

        	String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
					DEFAULT_MAX_AGE_MILLISECS);

			if ((filename == null) || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			// loadPlaylist returns null without setting a status when its loader was cancelled, so
			// cancellation is detected here and reported as CANCELLED_LOADING.
			if (cancelled || (loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else {
				// The status extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
			
		} else 
		
		// Handle the EXPAND action
		if ((ACTION_PREFIX + "EXPAND").equals(action)) {
        	setStatus(PlaylistStatus.EXPANDING);
        	
        	// Read once so that a later change to the static field does not affect this expansion.
        	Playlist playlistToExpand = currentPlaylist;
			String playlistId = null;
			
			Playlist expandedPlaylist = null;
			
			if (playlistToExpand != null) {
				playlistId = playlistToExpand.id;

				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this check, so save can still be set; savePlaylist then
				// reports ERROR_SAVING.
				boolean save = false;
				if (!"".equals(filename)) {
					save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
					expandedPlaylist = null;
					return;
				} else {
					if (playlistToExpand != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistBuilder(
									playlistToExpand.id,
									playlistToExpand.name);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.defaultArtist = playlistToExpand.defaultArtist;
								expander.defaultImageUrl = playlistToExpand.defaultImageUrl;
								expander.defaultAlbum = playlistToExpand.defaultAlbum;
								expander.defaultTrackType = playlistToExpand.defaultTrackType;
								expandedPlaylist = expander.addTracks(files, 
										titles, descriptions, trackTypes).build();
							}
						}
					}
				}

				// Checked after build so that a CANCEL arriving mid-build discards the result
				// rather than publishing it.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				// AudioService is notified before the broadcast; the optional save then moves the
				// status on to SAVING and then SAVED or ERROR_SAVING.
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PREFIX + 
								"PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					if (save) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
			
		} else 

		// Handle the SAVE action
		if ((ACTION_PREFIX + "SAVE").equals(action)) {
        	// Without a current playlist this reports ERROR_SAVING; savePlaylist also rejects a
        	// null or empty filename.
        	setStatus(PlaylistStatus.SAVING);

        	Playlist playlistToSave = currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			
			if (playlistToSave != null) {
				savePlaylist(playlistToSave, filename);
			} else {
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}

		}
		
	}

	
	/**
	 * Returns the playlist only when the file loads and is fresh; otherwise returns null with the
	 * status set to STALE, NOT_FOUND or ERROR_LOADING, or left unchanged if cancelled.
	 * FileNotFoundException is caught before IOException, its parent type, so a missing file gives
	 * NOT_FOUND.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// Taken before loading, so the age is measured from the start of the load.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled()) {
					return playlist;
				}
				if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				// Example: with max age 86,400,000 and a file stamped 90,000,000 ms before now,
				// the age exceeds the limit and the result is STALE; a timestamp in the future
				// gives a negative age, also STALE.
				long age = now - loader.timestamp;
				if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in loader so that CANCEL can flag it, while onDestroy leaves it alone because
			// the status is SAVING.
			loader = new Playlist.PlaylistFile(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	
	/**
	 * commit writes synchronously, so readStatus called right after sees the new value; the field
	 * is volatile for the main thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(STATUS_PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_PREFS_KEY, status.name());
				editor.commit();
			}
		}
	}


	/**
	 * Reports the current status, so callers set it first; the filename and playlist id extras are
	 * added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PREFIX + "ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

}
