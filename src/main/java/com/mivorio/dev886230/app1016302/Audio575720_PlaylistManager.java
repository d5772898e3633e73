/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. Each step writes a status value into a
 * private shared preferences file, so other components can poll it through readStatus and the is*
 * helpers. A static current playlist is shared by all of these: a successful load or expansion
 * replaces it, and expand and save both read it, so a load or setCurrentPlaylist must come first.
 * Cancellation arrives through onStartCommand on the main thread, which sets a volatile flag and
 * marks the active loader or builder cancelled, and the worker checks these after each stage. An
 * expansion can chain straight into a save when a file name and the save flag are given.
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

/**
 * An {@link IntentService} subclass for handling loading, expanding and
 * saving playlists in a background thread, and broadcasting status updates.
 */
public class Audio575720_PlaylistManager extends IntentService {

	/**
	 * The trailing dot lets the action and broadcast constants below be appended directly as
	 * dotted names; PREFS_NAME strips that dot back off.
	 */
	private static final String PM = "com.mivorio.dev886230.app1016302.Audio575720.PlaylistManager.";
	// Prefix of the extras, which leaves out the "Audio575720." part
	private static final String PM_EXTRA = "com.mivorio.dev886230.app1016302.PlaylistManager.";
	
	/**
	 * Returns the prefix shared by every action and broadcast name, including its trailing dot.
	 */
	public static String getActionPrefix() {
		return PM;
	}
	
	public static final String ACTION_LOAD = PM + "action.LOAD";
	public static final String ACTION_SAVE = PM + "action.SAVE";
	public static final String ACTION_EXPAND = PM + "action.EXPAND";
	public static final String ACTION_CANCEL = PM + "action.CANCEL";
	public static final String BROADCAST_ERROR = PM + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = PM + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PM + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PM + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = PM + "broadcast.PLAYLIST_SAVED";
	/**
	 * A long value; zero or negative accepts a file of any age. When a load intent lacks it,
	 * onHandleIntent falls back to 86400000 ms, one day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = PM_EXTRA + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = PM_EXTRA + "extra.STATUS";
	public static final String EXTRA_FILENAME = PM_EXTRA + "extra.FILENAME";
	// Res ids for the arrays
	public static final String EXTRA_FILES_RES_ID = PM_EXTRA + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = PM_EXTRA + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = PM_EXTRA + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = PM_EXTRA + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = PM_EXTRA + "extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = PM_EXTRA + "extra.SAVE_AFTER_EXPANDING";
	/**
	 * Preferences for sharing data across Activities
	 */
	private static final String PREFS_NAME = PM.substring(0, PM.length() - 1);
	// Preference key for shared status
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Static, so it outlives any one service instance. The worker thread writes it after a load or
	 * expansion, and callers read it through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Generates an intent that can be used to start the service to load
	 * the playlist from the given file. A max age of 0 accepts the file
	 * whatever its age.
	 * @param packageContext
	 * @param baseFileName
	 * @return
	 */
	static Intent createLoadIntent(Context packageContext, String baseFileName) {
		// An explicit intent aimed at this service, with no data URI.
		Intent loadIntent = new Intent(
				ACTION_LOAD,
				null,
				packageContext,
				Audio575720_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, baseFileName);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * Returns UNKNOWN when the key has never been written. Only setStatus writes the key, always
	 * with an enum name, so valueOf gets a valid constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Obtain status from shared preferences
		SharedPreferences prefs =
			context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(null != prefs) {
			if(prefs.contains(PREF_STATUS)) {
				String name = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(name);
			}
		}
		return status;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as both loading and saving, so during an expansion isLoading and
		// isSaving both return true.
		return status == PlaylistStatus.LOADING ||
		status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING ||
		status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// Sets the current playlist without going through the service
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves the given playlist to the given file
	 */
	private void savePlaylist(Playlist playlist, String baseFileName) {
		boolean saved = false;
		if(playlist != null && baseFileName != null && !"".equals(baseFileName)) {
			setStatus(PlaylistStatus.SAVING);

			// Keeping the file object in the field lets onDestroy see it, and onDestroy leaves it
			// alone while status is SAVING.
			playlistLoader = new Playlist.PlaylistFile(playlist);
			if(playlistLoader == null)
				return;

			// Save file
			try {
				playlistLoader.save(this, baseFileName);
				saved = true;
				setStatus(PlaylistStatus.SAVED);
				// Send successful saving broadcast
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, baseFileName);
				localBroadcastManager.sendBroadcast(intent);
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}

		// Write error status to shared preferences
		if(!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(baseFileName, null);
		}

	}

	/**
	 * Returns null when loading is cancelled, fails, finds the file stale or missing, or hits an
	 * IOException. Status records which case occurred. The clock is read before load, so age is
	 * measured from when loading began.
	 */
	private Playlist loadPlaylist(String baseFileName, long maxAgeInMilliseconds) {

		Playlist loadedPlaylist = null;
		playlistLoader = new Playlist.PlaylistFile();
		if(playlistLoader != null) {
			try {
				long now = System.currentTimeMillis();
				playlistLoader.load(this, baseFileName);
				// see if loading was dead already
				if(playlistLoader.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				// A cancelled load returns with status still LOADING; onHandleIntent then sees the
				// cancellation and sets CANCELLED_LOADING.
				if(playlistLoader.isCancelled() || playlistLoader.isFailed())
					return null;
				// Evaluate age of file and decide whether to read from disk or not
				long age = now - playlistLoader.timestamp;
				// Example: max age 86400000 and a file stamped 90000000 ms before now gives age
				// 90000000, which is over the limit, so the result is STALE and null. A timestamp
				// later than now gives a negative age, which is also stale unless max age is zero
				// or less.
				if(maxAgeInMilliseconds <= 0 ||
						(age >= 0 && age <= maxAgeInMilliseconds)) {
					// On the fresh path AudioService gets the playlist before onHandleIntent sends
					// the loaded broadcast.
					loadedPlaylist = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// Pass to the audio service
					AudioService.onPlaylistLoaded(loadedPlaylist);
				} else {
					// File is too old
					setStatus(PlaylistStatus.STALE);
					loadedPlaylist = null;
					return null;
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
				loadedPlaylist = null;
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				loadedPlaylist = null;
			}
		}
		return loadedPlaylist;
	}

	/**
	 * Updates both the volatile field, which onDestroy and the broadcasts read, and the
	 * preferences. commit writes synchronously, so readStatus sees the new value once this
	 * returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs =
			getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(null != prefs) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if(null != prefsEditor) {
				prefsEditor.putString(PREF_STATUS, newStatus.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Volatile because onStartCommand and onDestroy read and cancel it on the main thread while
	 * the worker thread uses it.
	 */
	private volatile Playlist.PlaylistFile playlistLoader;

	private volatile Playlist.PlaylistBuilder playlistExpander;

	/**
	 * Set only by a CANCEL intent and not cleared in this class; checked after loading and before
	 * expanding.
	 */
	private volatile boolean cancelRequested;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set in onCreate; every broadcast depends on that having run.
	 */
	private LocalBroadcastManager localBroadcastManager;

	public Audio575720_PlaylistManager() {
		// Names the worker thread that runs onHandleIntent.
		super("Audio575720_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A loader or expander is cancelled only while pending or running. A loader is left untouched
	 * while status is SAVING, so a write in progress can finish.
	 */
	@Override
	public void onDestroy() {
		// Don't disrupt saving even if service was destroyed
		if(status != PlaylistStatus.SAVING &&
				playlistLoader != null && (playlistLoader.isPending() ||
				playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
		}

		if(playlistExpander != null && (playlistExpander.isPending() ||
				playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, handling queued intents in arrival order. An action matching none
	 * of the branches, including CANCEL, does nothing.
	 */
	@Override
	protected void onHandleIntent(Intent workIntent) {

		if(workIntent == null)
			return;

		String action = workIntent.getAction();
		if(ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			String baseFileName = workIntent.getStringExtra(EXTRA_FILENAME);
			// createLoadIntent always sets this extra to 0, so the one-day default applies only to
			// intents built elsewhere.
			long maxAgeInMilliseconds = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					86400000L);
			if(baseFileName == null || "".equals(baseFileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(baseFileName, null);
				return;
			}

			// Cancellation is checked after loading returns, so a cancel that arrives mid-load
			// discards even a playlist that loaded well and does not publish it. An expander
			// cancelled earlier in the same instance also counts.
			Playlist playlist = loadPlaylist(baseFileName, maxAgeInMilliseconds);
			// Cancel if a cancel request came during loading or
			// if the loader or the expander was cancelled
			if (
					cancelRequested ||
					((playlistLoader != null && playlistLoader.isCancelled()) ||
					(playlistExpander != null && playlistExpander.isCancelled()))
			) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(baseFileName, null);
				return;
			}

			if(playlist != null) {
				// Send the loaded playlist
				if(playlist != null) {
					// Send successful loading broadcast
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_LOADED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					// The static field is replaced before the broadcast, so receivers that call
					// getCurrentPlaylist get the new playlist.
					Audio575720_PlaylistManager.currentPlaylist = playlist;
					intent.putExtra(EXTRA_FILENAME, baseFileName);
					intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					localBroadcastManager.sendBroadcast(intent);
				}
			} else {
				// Send playlist not loaded broadcast
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				// This is whatever loadPlaylist left: NOT_FOUND, STALE or ERROR_LOADING.
				intent.putExtra(EXTRA_STATUS, status.name());
				intent.putExtra(EXTRA_FILENAME, baseFileName);
				localBroadcastManager.sendBroadcast(intent);
			}
		} else if(ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// get the data for expanding
			Playlist playlist = currentPlaylist;
			String playlistId = null;
			if(playlist != null) {
				playlistId = playlist.id;
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			// Each extra defaults to 0 when absent. All four must name string-array resources for
			// getStringArray below to return arrays.
			int filesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String baseFileName = workIntent.getStringExtra(EXTRA_FILENAME);
			boolean saveAfterExpanding = false;
			// A null name passes this check, because "".equals(null) is false; savePlaylist then
			// rejects it with ERROR_SAVING.
			if(!"".equals(baseFileName)) {
				saveAfterExpanding = workIntent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING, false);
			}

			Playlist expandedPlaylist = null;
			if(cancelRequested) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			} else if(playlist != null) {
				Resources res = getResources();
				if(res != null) {
					playlistExpander = new Playlist.PlaylistBuilder(
								playlist.id,
								playlist.name
							);

					if(playlistExpander != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						// Carries the source playlist's defaults over to the builder before tracks
						// are added.
						playlistExpander.defaultArtist = playlist.defaultArtist;
						playlistExpander.defaultImageUrl = playlist.defaultImageUrl;
						playlistExpander.defaultAlbum = playlist.defaultAlbum;
						playlistExpander.defaultTrackType = playlist.defaultTrackType;
						expandedPlaylist = playlistExpander.addTracks(
								files,
								titles,
								descriptions,
								trackTypes
								).build();
					}
				}
			}

			// A CANCEL handled during addTracks or build marks the builder, so the result is
			// dropped here even if build returned a playlist.
			if(playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if(expandedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			// Still here? Expansion must have succeeded, so can say playlist expanded
			setStatus(PlaylistStatus.EXPANDED);

			// Notify the audio service
			AudioService.onPlaylistExpanded(expandedPlaylist);

			if(expandedPlaylist != null) {
				// Send successful expanding broadcast
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				Audio575720_PlaylistManager.currentPlaylist = expandedPlaylist;
				intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				localBroadcastManager.sendBroadcast(intent);
			}

			// Runs on the same worker thread, so status moves on to SAVING and then to SAVED or
			// ERROR_SAVING.
			if(saveAfterExpanding) {
				savePlaylist(expandedPlaylist, baseFileName);
			}
		} else if(ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);

			// With no current playlist, savePlaylist ends at ERROR_SAVING.
			savePlaylist(
					currentPlaylist,
					workIntent.getStringExtra(EXTRA_FILENAME)
			);
		}
	}

	 /**
	  * Runs on the main thread before IntentService queues the intent, so a cancel takes effect
	  * while a job is still running. The CANCEL intent is still passed to the superclass and
	  * queued, but onHandleIntent ignores it.
	  */
	 @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		 // Handle CANCEL
		 if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			 cancelRequested = true;
			 // Stop loader if it is loading
			 if(playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
			 }
			 // Stop expander if it is expanding
			 if(playlistExpander != null) {
				 playlistExpander.cancel();
			 }
			 // Kill the service
			 stopSelf();
		 }
		 return super.onStartCommand(intent, flags, startId);
	}

	 /**
	  * The STATUS extra comes from the status field, so callers set the status first. The file
	  * name and playlist id are added only when they are non-null.
	  */
	 private void broadcastError(String baseFileName, String playlistId) {
		 // Send error broadcast
		 Intent intent = new Intent();
		 intent.setAction(BROADCAST_ERROR);
		 intent.addCategory(Intent.CATEGORY_DEFAULT);
		 intent.putExtra(EXTRA_STATUS, status.name());
		 if(baseFileName != null)
			 intent.putExtra(EXTRA_FILENAME, baseFileName);
		 if(playlistId != null)
			 intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		 localBroadcastManager.sendBroadcast(intent);
	 }

}
