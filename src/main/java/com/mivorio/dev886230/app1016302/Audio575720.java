/*
 * Runs the player screen for one playlist: it lists the tracks in a RecyclerView, drives a bound
 * AudioService with play, pause, stop, next and previous intents, and binds AudioCacheService to
 * keep each track's cache record in line with the files and the player. A fixed list is built here
 * from resource arrays; an expandable list comes from Audio575720_PlaylistManager, which is
 * started with LOAD, EXPAND or SAVE intents and whose local broadcasts PlaylistManagerReceiver
 * turns into a new on-screen list. AudioServiceReceiver turns player broadcasts into control
 * updates, but only while the service plays a list that matches the one on screen. Shuffle and
 * repeat modes live in shared preferences, and getShuffleMode and getRepeatMode read them before
 * the list's own modes. Track info uses dialog 3 as a progress dialog whose preparation starts a
 * metadata task, and dialog 2 to show what comes back.
 */
package com.mivorio.dev886230.app1016302;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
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
import android.support.v4.content.LocalBroadcastManager;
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
 * Audio player screen for one playlist. Keeps the list on screen, the AudioService's list and the
 * saved preferences in agreement.
 */
public class Audio575720 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {

	/**
	 * Shared by all instances; isParentReachable asks it whether the material theme is active.
	 */
	private static MivorioActivity.ThemeChecker themeHelper = new MivorioActivity.ThemeChecker();
	private static boolean defaultEnabled = true;

	/**
	 * Set in onCreate before onStart runs; every receiver in this class is registered and
	 * unregistered through it, so they hear only broadcasts sent through LocalBroadcastManager in
	 * this process.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Display rotation read in onCreate; it stays -1 when the window manager gives no display.
	 */
	private int rotation = -1;

	/**
	 * LOADED and EXPANDED both install the manager's current list with the user's modes and hand
	 * it to the service where the service played the old list; NOT_LOADED falls back to expanding
	 * from resources; an ERROR carrying ERROR_EXPANDING stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev886230.app1016302.Audio575720.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Decide whether the service was playing the old list, or had no list, before
				// playlist is replaced below. After the swap this check would run against the
				// loaded list and lose that answer.
				boolean matched = audioService != null
						&& (audioService.getPlaylist() == null
								|| audioService.getPlaylist().matches(playlist));
				// Read before the swap. With no preferences file these fall back to the old list's
				// modes, so the loaded list takes the user's modes rather than its own.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The list is taken from the manager's static slot, not from the intent, so the
				// broadcast serves only as a signal that the slot holds a new list.
				Playlist loaded = Audio575720_PlaylistManager
						.getCurrentPlaylist();
				// A null slot leaves the screen list, the rows and the controls exactly as they
				// were.
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Runs before refreshList, so the adapter receives a list whose current index
					// already points at the track the service is playing, and the loaded list
					// carries the service's player state into the save below.
					syncServicePlaylist(playlist);

					refreshList();

					// Icons follow the same preference-backed modes that were just written into
					// the list.
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Only the loaded branch saves here. The expand request is sent with
					// SAVE_AFTER_EXPANDING set to true, and the expanded branch does not save
					// again.
					savePlaylist();

					// matched was worked out against the old list. This second hand-over covers a
					// service that was on the old screen list when syncServicePlaylist returned
					// early because that list does not match the loaded one, and a service that
					// had no list at all.
					if (matched) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					// Controls are refreshed after the hand-over, so isPlayingCurrentPlaylist
					// inside refreshControls compares the service against the new list.
					refreshControls();

					// refreshControls can stop the time blink but never starts it, so a paused
					// player on this list gets it started here, as onServiceConnected does.
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getPlayerState() == AudioService.PlayerState.Paused) {
						if (timeBlinker != null) {
							timeBlinker.start();
						}
					}
				}

			} else if ("com.mivorio.dev886230.app1016302.Audio575720.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {

				// No stored list could be loaded, so the list is rebuilt from the resource arrays.
				expandPlaylist();

			} else if ("com.mivorio.dev886230.app1016302.Audio575720.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {

				// Same order as in the LOADED branch: the match against the old list and the modes
				// are read before playlist is replaced. Unlike LOADED, this branch neither
				// refreshes the controls nor saves.
				boolean matched = audioService != null
						&& (audioService.getPlaylist() == null
								|| audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loaded = Audio575720_PlaylistManager
						.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (matched) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// The spinner stops even when no list came back.
				hideRefreshProgress();

			} else if ("com.mivorio.dev886230.app1016302.Audio575720.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.mivorio.dev886230.app1016302.Audio575720.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// A broadcast without STATUS is ignored.
				String status = intent
						.getStringExtra("com.mivorio.dev886230.app1016302.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException unless STATUS is the exact name of a
					// PlaylistStatus constant.
					switch (PlaylistStatus.valueOf(status)) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;

					// Only an expansion error needs handling: it ends the spinner that
					// expandPlaylist started. Load and save errors change nothing on screen.
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Turns AudioService broadcasts into updates of the seek bar, the time labels, the title, the
	 * play and pause buttons and the rows.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Every service broadcast, errors included, is ignored while the service plays a list
			// other than the one on screen.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.mivorio.dev886230.app1016302.broadcast.STATE_CHANGED"
					.equals(action)) {
				String state = intent
						.getStringExtra("com.mivorio.dev886230.app1016302.extra.STATE");
				intent.getIntExtra(
						"com.mivorio.dev886230.app1016302.extra.PLAYER_TYPE", 0);

				// STATE must be present and name a PlayerState constant exactly; a missing extra
				// makes valueOf throw NullPointerException.
				switch (AudioService.PlayerState.valueOf(state)) {
				// refreshControls reposts the once-a-second progressUpdater while the service
				// plays, so the seek bar starts moving again after a pause; the blink of a paused
				// time label ends here.
				case Playing:
					refreshControls();

					updatePlayPauseButtons(true);

					stopTimeBlink();
					break;

				// The position stays shown but blinks until playback resumes or stops.
				// progressUpdater ends by itself at its next tick, because isPlaying is then
				// false.
				case Paused:
					updatePlayPauseButtons(false);

					if (timeBlinker != null) {
						timeBlinker.start();
					}
					break;

				case Stopped:
					// onStop nulls seekBar, so it may have to be looked up again before it can be
					// reset.
					if (seekBar == null) {
						seekBar = findViewById(R.id.seekbar);
					}

					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");

					updatePlayPauseButtons(false);

					stopTimeBlink();

					// Stopping clears a real track title but leaves the no_track placeholder in
					// place.
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}

					break;

				// A track being prepared starts from 0, so the bar and the label are reset while
				// the pause button is already shown.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					updatePlayPauseButtons(true);

					stopTimeBlink();

					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;

				default:
					break;
				}

				// Every state broadcast, including the states not handled above, redraws all rows.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.mivorio.dev886230.app1016302.broadcast.POSITION_CHANGED"
					.equals(action)) {
				// Position updates are dropped while seekBar is null, as between onStop and the
				// next refreshControls. A missing SEEK_POSITION counts as 0; the value is used in
				// the same units as getDuration, which sets the bar's maximum.
				if (seekBar != null) {
					int position = intent
							.getIntExtra(
									"com.mivorio.dev886230.app1016302.extra.SEEK_POSITION",
									0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
			} else if ("com.mivorio.dev886230.app1016302.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String nowPlaying = intent
						.getStringExtra("com.mivorio.dev886230.app1016302.extra.NOW_PLAYING_TEXT");
				// Empty or missing text shows the no_track placeholder. While stopped, new text
				// replaces only a blank or placeholder title; any other title is cleared instead.
				if (nowPlaying != null && nowPlaying.length() != 0) {
					if (audioService != null
							&& audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
						if (statusText == null
								|| statusText
										.equals(getString(R.string.no_track))) {
							setTrackTitle(nowPlaying);
						} else {
							setTrackTitle("");
						}
					} else {
						setTrackTitle(nowPlaying);
					}
				} else {
					setTrackTitle(getString(R.string.no_track));
				}
			} else if ("com.mivorio.dev886230.app1016302.broadcast.TRACK_CHANGED"
					.equals(action)) {

			} else if ("com.mivorio.dev886230.app1016302.broadcast.ERROR".equals(action)) {
				// The message becomes the title and statusText; refreshControls later keeps it,
				// because it replaces only a missing or no_track title.
				String message = intent
						.getStringExtra("com.mivorio.dev886230.app1016302.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Builds share text for an item: title, then album, artist and year inside one pair of
	 * parentheses, then a web URI after a space. Title "Song", album "Live", year "1999" and no
	 * artist give "Song (Live, 1999)". Without a title the URI stands alone and album, artist and
	 * year are dropped. A null item passes an empty string to listening_to.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			String title = item.title;

			// A blank title falls back to the URI alone, and album, artist and year are then
			// skipped entirely; with the URI also empty, nowPlaying stays empty before formatting.
			if (title == null || title.length() <= 0) {
				title = item.uri;
				if (title != null && title.length() > 0) {
					nowPlaying = item.uri;
				}
			} else {
				nowPlaying = title;

				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				// A part counts only when it is non-null and non-empty, so an empty album never
				// leaves a stray comma or empty parentheses.
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				// Worked cases: artist "Ann" and year "2001" without an album give " (Ann, 2001)";
				// an album "Live" alone gives " (Live)"; with none of the three no parentheses are
				// added.
				if (hasAlbum || hasArtist || hasYear) {
					nowPlaying += " (";
					if (hasAlbum) {
						nowPlaying += album;
						if (hasArtist) {
							nowPlaying += ", " + artist;
						}
						if (hasYear) {
							nowPlaying += ", " + year;
						}
					} else if (hasArtist) {
						nowPlaying += artist;
						if (hasYear) {
							nowPlaying += ", " + year;
						}
					} else if (hasYear) {
						nowPlaying += year;
					}

					nowPlaying += ")";
				}

				// Only web URIs are appended.
				if (item.hasWebUri()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += item.uri;
				}
			}
		}

		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * -1 means no request is waiting. The pair survives the trip to the write-settings screen and
	 * the permission prompt, and is cleared on every outcome.
	 */
	private int pendingRequestCode = -1;
	/**
	 * List position of the track the pending sound request is for; onRequestPermissionsResult
	 * reads it back because the system result carries only the request code.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * requestCode 1, 2 and 3 stand for ringtone, notification and alarm; trackIndex carries
	 * the list position of the chosen track. With the permission already held the sound is set at
	 * once.
	 */
	private void requestStoragePermission(int requestCode, int trackIndex) {
		// Stored before any branch, so the rationale dialog's callbacks, onActivityResult and
		// onRequestPermissionsResult can all find the request again.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// The rationale dialog appears only when the system reports an earlier refusal; its OK
			// button asks with the stored code, so the answer returns to
			// onRequestPermissionsResult under 1, 2 or 3.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Any button other than the positive one counts as refusal and
								// drops the pending request.
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat
											.requestPermissions(
													Audio575720.this,
													new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
													pendingRequestCode);
									break;

								default:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = pendingTrackIndex = -1;
							}
						});
			} else {
				// Asked directly with the same code; the pending pair stays set until
				// onRequestPermissionsResult clears it.
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
			}
		} else {
			// Request codes outside 1 to 3 do nothing but still clear the pending state.
			switch (requestCode) {
			case 1:
				setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// 50 is the code used to open the write-settings screen. Its result code is not relied on;
		// the grant is checked again, and only if it holds does the flow go on to the storage
		// permission.
		switch (requestCode) {
		case 50:
			if (canWriteSettings()) {
				// Both values must still be set; a Cancel or back press in
				// requestWriteSettingsPermission clears them before the settings screen opens, and
				// the flow then ends here.
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestStoragePermission(pendingRequestCode,
							pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
			break;
		}

		// super still runs for code 50, so the base class sees every result.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// The track comes from pendingTrackIndex, stored when the request was made. An empty
		// grantResults, as after an interrupted request, counts as a denial.
		switch (requestCode) {
		// Codes 1, 2 and 3 match the sound types chosen in requestStoragePermission; only
		// grantResults[0] is read because a single permission is asked for.
		case 1:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtoneOrSound(pendingTrackIndex,
						RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtoneOrSound(pendingTrackIndex,
						RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtoneOrSound(pendingTrackIndex,
						RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
		// Cleared for every request code, including ones passed on to super.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * maxAge is passed through in milliseconds; callers use 0 or 86,400,000, one day.
	 */
	private void loadPlaylist(long maxAge) {
		// The file name is the same one savePlaylist writes and createLoadIntent is given, so
		// load, save and the reload attached to download-then-play all use one file.
		Intent intent = new Intent(
				"com.mivorio.dev886230.app1016302.Audio575720.PlaylistManager.action.LOAD", null,
				this, Audio575720_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev886230.app1016302.PlaylistManager.extra.FILENAME",
				"Audio575720_playlist.json");
		intent.putExtra("com.mivorio.dev886230.app1016302.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(intent);
	}

	/**
	 * Called from the info task's listener. Fetch state is cleared first so a later save does not
	 * restart the fetch; all view work is posted to the handler.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		currentTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed first so it does not remain above the info
					// dialog.
					removeDialog(3);

					String shoutcast = "";
					// Compares references, not contents.
					if (info != null && info != ShoutcastInfo.empty()) {

						final String separator = System
								.getProperty("line.separator");

						// A stream title, when there is one, goes below the track title after a
						// blank line.
						if (info.getSongTitle().length() > 0) {
							// Example: title "Morning" with stream title "Song A" becomes
							// "Morning", two line separators, then "Song A", which puts a blank
							// line between them.
							trackInfoTitle = item.title + separator + separator
									+ info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						StringBuilder builder = new StringBuilder();
						// status 0 reads as offline; any other value as online.
						builder.append(getString(info.status != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline))
								.append(separator);
						// Current and unique listener counts share one line; peak, maximum and
						// bitrate each get their own line, and the last line ends without a
						// separator.
						builder.append(
								getString(R.string.metadata_current_listeners,
										info.currentListeners, info.uniqueListeners)).append(
								separator);
						builder.append(
								getString(R.string.metadata_peak_listeners,
										info.peakListeners)).append(separator);
						builder.append(
								getString(R.string.metadata_max_listeners,
										info.maxListeners)).append(separator);
						builder.append(
								getString(R.string.metadata_bitrate,
										info.bitrate));

						shoutcast = builder.toString();
					} else {
						trackInfoTitle = item.title;
					}

					trackInfoShoutcast = shoutcast;

					// Artist, album and year stay empty, so their sections are hidden in
					// onPrepareDialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = item.description;

					// A new dialog opens at the top; only a restored one keeps its scroll offset.
					trackInfoScrollY = 0;

					// Set before showDialog(2), because onPrepareDialog fills the views only while
					// this flag is true.
					trackInfoShowing = true;
					showDialog(2);
					differsFromLastHtml(item.uri);
				}
			});
		}
	}

	// The track-info helpers Audio575720_TrackInfoCallback and _TrackInfoFallback call these two.
	void resetTrackInfoScroll() {
		// As in showTrackInfo: a new dialog opens at the top.
		trackInfoScrollY = 0;
	}

	void endTrackInfoFetch() {
		// As in showTrackInfo: the fetch is over.
		currentTask = null;
		pendingItem = null;
	}

	// Moves the service's current track into the newly loaded list when both lists hold the same tracks
	private void syncServicePlaylist(Playlist loaded) {
		// Callers have already set playlist to loaded. A service with no list just takes the
		// loaded one.
		if (audioService != null && loaded != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.clearMatchCache();
				// An equal list needs no index fix; only its player state is copied. A service
				// list that does not match the loaded one is left alone, and the service is not
				// given the loaded list.
				if (!current.isEqualTo(playlist)) {
					if (!current.matches(loaded)) {
						return;
					}
					// Keep the service's index while it still points at the item being played.
					// Otherwise look the playing item up in the loaded list, first by item and
					// then by URI. An index of -1 or one out of range is never applied.
					int loadIndex = current.getCurrentIndex();
					// Example: a service index of 3 that still holds the playing item stays 3 in
					// the loaded list; if the service index is -1 and the playing item sits at 5
					// in the loaded list, 5 is applied; if neither the item nor its URI is found,
					// the loaded list keeps its own index.
					if (loadIndex == -1
							|| !AudioItem.areSame(current.getItem(loadIndex),
									audioService.getCurrentItem())) {
						AudioItem playingItem = audioService.getCurrentItem();
						if (playingItem != null) {
							loadIndex = loaded.indexOf(playingItem);
							if (loadIndex == -1)
								loadIndex = loaded.indexOfUri(playingItem.uri);
						} else {
							loadIndex = -1;
						}
					}
					if (loaded.isValidIndex(loadIndex))
						loaded.setCurrentIndex(loadIndex);
				}
				// The loaded list takes the service's player state, so controls and later saves
				// reflect what is playing.
				loaded.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(loaded);
			audioService.startPosition = 0;
		}
	}

	/**
	 * False without a bound cache service or with a null or empty name.
	 */
	private boolean cachedFileExists(String fileName) {
		return audioCacheService != null && fileName != null
				&& fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	private void showToast(String message) {
		// Null or empty messages show nothing and do not create the toast.
		if (message != null && message.length() > 0) {
			// One toast is reused, so a new message replaces the one showing instead of queueing
			// behind it.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Before API 23 writing system settings needs no runtime grant, so this is always true there.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
				|| Settings.System.canWrite(this);
	}

	/**
	 * Uses the same pending pair as requestStoragePermission. OK opens the system write-settings
	 * page with request code 50 and onActivityResult picks the flow up again; Cancel or back
	 * clears the pair.
	 */
	private void requestWriteSettingsPermission(int requestCode,
			int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(
							Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The package URI opens the settings page for this app alone.
					intent.setData(Uri.parse("package:com.mivorio.dev886230.app1016302"));
					startActivityForResult(intent, 50);
					break;

				default:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Only PHONE_TYPE_NONE counts as no telephony; a missing TelephonyManager is treated as a
	 * phone.
	 */
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null
				|| manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Requires mounted external storage. A trackIndex outside the list shows an error, live
	 * streams cannot be set, and a ringtone is refused on devices with no phone. Otherwise
	 * SetRingtoneService gets the item, the list's folder and the sound type.
	 */
	private void setAsRingtoneOrSound(int trackIndex, int type) {
		String state = Environment.getExternalStorageState();

		// Any storage state other than MEDIA_MOUNTED, read-only mounting included, refuses before
		// the list is consulted.
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		} else {

			AudioItem item = null;
			if (playlist != null) {
				// An index outside the list leaves item null, and the else branch below reports
				// it.
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}

				if (item != null) {

					if (item.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(type)), Toast.LENGTH_LONG)
								.show();

					} else if (!hasTelephony()
							&& type == RingtoneManager.TYPE_RINGTONE) {

						Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();

					} else {
						// The list's folder goes along with the item because item URIs can be
						// relative to it, as the asset lookup in onPrepareDialog shows.
						Intent intent = new Intent(this,
								SetRingtoneService.class);

						intent.putExtra(
								"com.mivorio.dev886230.app1016302.SetRingtoneService.AUDIO_ITEM",
								item);
						intent.putExtra(
								"com.mivorio.dev886230.app1016302.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra("com.mivorio.dev886230.app1016302.SetRingtoneService.RINGTONE_TYPE",
								type);

						startService(intent);
					}

				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}

			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Only the three RingtoneManager types used here are accepted; any other value throws.
	 */
	private String getSoundTypeName(int type) {
		int resId = -1;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resId);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev886230.app1016302.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev886230.app1016302.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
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
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio575720_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// The parent screen is reachable only under the material theme.
		return themeHelper.isTheme(this, "material");
	}

	/**
	 * currentTimeView and totalTimeView are looked up once and kept for the activity's life, while
	 * onStop nulls trackTitleView and seekBar so they are found again after a restart.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	/**
	 * Phase of the time blink: the next tick shows the time if true and hides it if false, then
	 * flips. Starting from false, the first tick hides the time and the second shows it.
	 */
	private boolean timeVisible = false;
	private String statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Default tints until applyColorTheme replaces them; textColor marks active controls and
	 * iconColor the dimmed shuffle and repeat icons.
	 */
	private int textColor = 0xdfffffff;
	private int iconColor = 0xdfffffff;

	/**
	 * Created on the thread that builds the activity, the main thread, so runnables posted from
	 * task listeners run on the UI thread.
	 */
	private final Handler handler = new Handler();

	// Blinks the current time while playback is paused
	private BlinkController timeBlinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			// Ticks do nothing until the time view has been looked up.
			if (currentTimeView != null) {
				currentTimeView
						.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Binding callback for AudioService: it stores the service, refreshes the controls, makes
	 * screen and service share one Playlist object where the lists match, and runs any autoplay
	 * request from the launching intent.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {

			// The code below checks audioService for null before each use, so a null from the
			// binder's reference leaves the screen in its no-service state.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			refreshControls();

			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getPlayerState() == AudioService.PlayerState.Paused) {
				if (timeBlinker != null) {
					timeBlinker.start();
				}
			}

			// An absent or empty service list gets ours. A matching one replaces ours, so screen
			// and service share one Playlist object and its index. A list that does not match
			// keeps playing untouched.
			if (playlist != null && audioService != null) {
				Playlist current = audioService.getPlaylist();
				if (current == null || current.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);
				} else {
					if (playlist.matches(current)) {
						playlist = current;
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(current);
						}
					}
				}

				// A track given by the launching intent wins over the plain autoplay of track 0;
				// each runs once and is then cleared.
				if (autoPlayTrack >= 0) {
					// autoPlayTrack comes from the AutoPlayTrack extra read in onCreate; -1 means
					// no request. refreshList handles the same request when the list arrives after
					// the connection.
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag changes; audioService keeps the old reference until onDestroy nulls
			// it.
			serviceBound = false;
		}
	};

	/**
	 * A named preferences file holding the shuffle and repeat modes, separate from the activity's
	 * own getPreferences file where savePlaybackState keeps scroll position and track.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev886230.app1016302.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Saves scroll position and current track in this activity's own preferences, apart from the
	 * mode preferences in getPrefs. If no row is fully visible, 0 is stored. commit writes before
	 * returning.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			// Example: if row 4 is the first fully visible row, listIndex becomes 4 and the next
			// refreshList scrolls back to it.
			int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (topIndex == RecyclerView.NO_POSITION)
				topIndex = 0;

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", topIndex);

					if (playlist != null) {
						// The player state is stored by enum name and the current index as is, -1
						// when the list has no current track.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Preferences win. Their default is SEQUENTIAL, so the fallbacks below run only when getPrefs
	 * gives null. A stored name that is not a ShuffleMode constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPrefs();

		Playlist.ShuffleMode shuffleMode = null;
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs
					.getString("PLAYLIST_MODE",
							Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * Same order as getShuffleMode, with OFF as the default; a stored name that is not a
	 * RepeatMode constant makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();

		Playlist.RepeatMode repeatMode = null;
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(
					"REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Binding callback for AudioCacheService: it sets the shared and per-screen cache file names,
	 * gives the adapter the service as its cache controller, and starts a CacheStateTask to check
	 * every record.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {

			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;

			// The shared cache file name and this screen's own cache file name are set on every
			// connect.
			audioCacheService.mergeAndDeleteFile("audio_cache.dat");
			audioCacheService.setCurrentFile("Audio575720_cache.dat");

			// The rows show the service's records, which the task brings in line with the files
			// and the player.
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheController(audioCacheService);
			}
			// cacheTask holds the latest task so onStop can cancel it; activity is set before
			// execute, as CacheStateTask requires.
			cacheTask = new CacheStateTask();
			cacheTask.activity = Audio575720.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// audioCacheService is left set; clearing cacheBound stops refreshList from starting
			// new cache tasks.
			cacheController = null;
		}
	};

	/**
	 * Reschedules itself every 1000 ms only while the service is playing; a pause or stop ends the
	 * chain, and refreshControls starts it again. onStop nulls seekBar, which ends it at the next
	 * tick.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					// -1 means no position; the label falls back to 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					} else {
						seekBar.setProgress(position);

						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						// Posted on the seek bar, so each tick runs on the main thread; while
						// seekBar is null no further tick is posted.
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must exist before onStart registers the receivers through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Set when saved state shows an info dialog open or a fetch running; it selects max age 0
		// for the load below.
		boolean restoringTrackInfo = false;

		setToolbarTitle(R.string.Audio575720_activity_title);

		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// The inflated view keeps the id from its layout file.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		// prev, next, shuffle and repeat all route to onClick, which tells them apart by view id.
		ImageButton button = findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// The layout must contain R.id.recycler: it is used here and in many methods without a
		// null check.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		// Kept in a field so savePlaybackState can read the first visible row and refreshList can
		// scroll back to it.
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// With no title id set, shares that have nothing else to name use the app label.
		if (titleId == -1) {
			titleId = AppTitles.getDefaultId(this);
		}

		// A restored info dialog or an unfinished info fetch forces a fresh playlist load below.
		if (savedInstanceState != null) {
			trackInfoShowing = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			restoringTrackInfo = trackInfoShowing;
			lastBad7Html = savedInstanceState.getString("LastBad7Html");

			pendingItem = savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				restoringTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			// A spin that was still waiting for the refresh item is carried over;
			// onCreateOptionsMenu starts it once the item exists.
			refreshSpinning = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			refreshAvailable = savedInstanceState
					.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// AutoPlayTrack asks to play that position once both list and service are ready; -1
			// means none.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// autoPlayPending is false after every onCreate, so only autoPlayTrack can ask for
		// playback from here.
		autoPlayPending = false;

		// A load starts only when the manager is idle; otherwise its broadcast will deliver the
		// list.
		if (!Audio575720_PlaylistManager.isLoading(this)) {
			// Playlist.isExpandable, given the track types and files arrays, decides whether the
			// list goes through the manager or is built here directly.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio575720_track_types,
					R.array.Audio575720_track_files);
			if (playlistExpandable) {

				// The refresh menu item is offered only for expandable lists.
				refreshAvailable = true;

				boolean acceptAnyAge = trackInfoShowing || restoringTrackInfo;
				// Max age 0 when restoring info state, else one day: 24 * 60 * 60 * 1000 =
				// 86,400,000 ms.
				loadPlaylist(acceptAnyAge ? 0 : 24 * 60 * 60 * 1000L);

			} else {
				// Fixed lists are built straight from the resource arrays, with the saved modes
				// and the class name as id.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(
						this);
				// The same path and id that expandPlaylist gives the manager, so both kinds of
				// list identify themselves alike.
				builder.path = "Audio575720/playlist_1016302_886230_575720";

				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
						R.array.Audio575720_track_files,
						R.array.Audio575720_track_titles,
						R.array.Audio575720_track_descriptions,
						R.array.Audio575720_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.id = getClass().getName();
				// No manager broadcast follows for a fixed list, so the adapter is created right
				// away.
				playlist = resourceBuilder.build();

				refreshList();
			}
		} else {
			// While the manager is busy, restored flags are kept; only a fresh start works them
			// out again.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio575720_track_types,
						R.array.Audio575720_track_files);
				refreshAvailable = playlistExpandable;
			}

			// Before the menu exists this only records that the spinner should start.
			if (Audio575720_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}

		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adView = findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adView);

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 asks applyColorTheme to derive colors from the toolbar theme.
		applyColorTheme(-1);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// With sharing on, share sits in the action bar when there is room; with it off the item
		// is removed.
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh action exists only for expandable lists; a spin requested before the menu
		// was built starts here.
		if (refreshAvailable) {
			refreshItem = menu.findItem(R.id.refresh);

			if (refreshSpinning) {
				showRefreshProgress();
			}
		} else {
			refreshItem = null;

			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The checked submenu entries are worked out each time the menu opens, since the indicator
		// buttons can change the modes between openings.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu shuffleMenu = item.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Any mode other than SEQUENTIAL checks the on item.
				int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				item = shuffleMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu repeatMenu = item.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// OFF and any other mode check the off item.
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				default:
					break;
				}
				item = repeatMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Active repeat modes are tinted with textColor and OFF with the dimmer iconColor; ONE_TRACK
	 * also switches to the single-repeat drawable.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView indicatorRepeat = findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			switch (mode) {
			case OFF:
				indicatorRepeat.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				indicatorRepeat.setColorFilter(iconColor,
						PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				indicatorRepeat.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				indicatorRepeat.setColorFilter(ThemeUtils
						.resolveColor(this, R.attr.colorPrimary));
				indicatorRepeat.setColorFilter(textColor,
						PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				indicatorRepeat.setImageDrawable(getResources()
						.getDrawable(
								R.drawable.ic_repeat_one_black_24dp));
				indicatorRepeat.setColorFilter(textColor,
						PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicatorRepeat.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				indicatorRepeat.setColorFilter(iconColor,
						PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Shuffle on changes only the tint and keeps the current drawable; every other mode resets the
	 * drawable and dims it.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton indicatorShuffle = findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			switch (mode) {
			case SEQUENTIAL:
				indicatorShuffle.setImageDrawable(getResources()
						.getDrawable(
								R.drawable.ic_shuffle_black_24dp));
				indicatorShuffle.setColorFilter(iconColor,
						PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				indicatorShuffle.setColorFilter(textColor,
						PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicatorShuffle.setImageDrawable(getResources()
						.getDrawable(
								R.drawable.ic_shuffle_black_24dp));
				indicatorShuffle.setColorFilter(iconColor,
						PorterDuff.Mode.SRC_IN);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// result stays false for unhandled items, the shuffle items included, so super also sees
		// them.
		boolean result = false;
		switch (item.getItemId()) {
		case R.id.share:
			String nowPlaying = "";
			// A prepared service supplies the text, minus the no_track placeholder. Otherwise the
			// list's current track is used, and with nothing at all the app name fills in.
			if (audioService != null && audioService.isPrepared()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0
						&& !title.equals(getString(R.string.no_track))) {
					nowPlaying = getString(R.string.listening_to, title);
				}

				AudioItem media = audioService.getCurrentItem();
				// Example: a service title "Song" and a track with a web URI share the
				// listening_to text, a space, then the link; with no usable title the link is
				// shared alone.
				if (media != null && media.hasWebUri()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += media.uri;
				}
			} else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
				}

			}

			// Empty only when neither source produced text; then the app title named by titleId
			// fills in.
			if (nowPlaying.length() == 0) {
				nowPlaying = getString(R.string.listening_to,
						AppTitles.getTitle(this, titleId));
			}

			// A plain ACTION_SEND without a chooser; the system resolves or asks for the receiving
			// app.
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

			startActivity(intent);

			result = true;
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.repeat_mode_off:
			// Repeat items are not handled here and pass to super when no list is loaded.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				result = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				result = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				result = true;
			}
			break;

		// Stop goes to the service as its own stop action through startService, as the stop button
		// does.
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
			}
			result = true;
			break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			result = true;
			break;

		case R.id.refresh:
			// Scroll position is saved first so refreshList can restore it once the expanded list
			// arrives.
			savePlaybackState();

			expandPlaylist();

			buildEventName();
			getActivityTitleForAnalytics();
			result = true;
			break;

		default:
			break;
		}

		if (!result) {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// The service is given the on-screen list first so the index below refers to it;
				// with no list the index is 0.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				// Example: with no list the index is 0; with a list whose current index is 2,
				// TRACK_INDEX is 2.
				intent.putExtra("com.mivorio.dev886230.app1016302.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev886230.app1016302.extra.PLAYER_TYPE", 0);
				startService(intent);

				buildEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null,
						this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// When the service plays this list it moves; otherwise only the on-screen selection
			// moves and nothing plays.
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.moveToPrevious();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null,
						this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.moveToNext(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Any mode other than SEQUENTIAL counts as on and is switched off.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycle: OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
			switch (getRepeatMode()) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
				break;
			// Any other repeat mode leaves the setting and the icon unchanged.
			default:
				break;
			}
		}
	}

	/**
	 * OK and Cancel share one click listener, which tells them apart by the which argument;
	 * cancelListener covers back press and touches outside the dialog.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
				this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
		android.support.v7.app.AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * The screen list is shuffled first. The service's list is shuffled only if its order now
	 * differs, so when both are the same object, as after onServiceConnected, it is not shuffled
	 * twice.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		// Choosing SHUFFLE while the list is already shuffled shuffles it again.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist currentPlaylist = null;
		if (audioService != null) {
			currentPlaylist = audioService.getPlaylist();
		}

		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {

				boolean matched = (playlist != null)
						&& currentPlaylist.hasSameOrder(playlist);
				if (!matched) {
					currentPlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		// Stored under PLAYLIST_MODE, which getShuffleMode reads first.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Applied to the service, the screen list, the icon and REPEAT_MODE in preferences; works with
	 * no service or list.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Rebuilds the control strip from the service's state; onStart, service connection, the
	 * Playing broadcast, the LOADED broadcast and playTrack call it.
	 */
	private void refreshControls() {
		// Looked up on every call because onStop clears seekBar.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {

			// Controls are reset and disabled while the service is absent or plays another list.
			if (audioService == null || !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);

				setCurrentTimeText("0:00");

				setTotalTimeText("0:00");

				// no_track is the placeholder that other code treats as a blank title, so a later
				// service title can replace it.
				setTrackTitle(getString(R.string.no_track));

				stopTimeBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);

				// Duration and position are read only from a prepared player; otherwise the bar
				// sits at 0 and keeps its previous maximum.
				if (audioService.isPrepared()) {

					seekBar.setMax(audioService.getDuration());

					// The service's title replaces only a missing or placeholder title, so an
					// error message stays visible.
					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					// -1 from getCurrentPosition or getDuration means no value, and the label then
					// shows 0:00.
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					} else {
						seekBar.setProgress(0);

						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormat.format(duration));
					} else {
						setTotalTimeText("0:00");
					}

					// Starts the once-a-second progressUpdater chain, which stops rescheduling
					// itself once playback ends.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}

				} else {
					seekBar.setProgress(0);
				}

				// Reinstalled on each refresh. Dragging seeks only while this list is playing, but
				// the time label follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}

							setCurrentTimeText(TimeFormat.format(progress));
						}
					}
				});

				// The final button state follows isPlaying, and updatePlayPauseButtons also
				// requires this list to be the one playing.
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Asks the manager to save under the file name loadPlaylist reads; onStop calls it for
	 * expandable lists and the LOADED broadcast calls it after each load.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev886230.app1016302.Audio575720.PlaylistManager.action.SAVE", null,
				this, Audio575720_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev886230.app1016302.PlaylistManager.extra.FILENAME",
				"Audio575720_playlist.json");
		// The list reaches the manager through setCurrentPlaylist before the service starts; the
		// intent carries only the file name.
		Audio575720_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTrackTitle(String title) {
		// statusText mirrors the title; other code compares it with no_track, and it is saved
		// across restarts.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	void stopTimeBlink() {
		// Does nothing until the time view has been looked up; once stopped, the time is left
		// visible.
		if (timeBlinker != null && currentTimeView != null) {
			timeBlinker.stop();

			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private static String buildEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * True only when service and list both exist and the screen list matches the service's list;
	 * every service broadcast and most controls depend on it.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null && playlist != null && playlist
				.matches(audioService.getPlaylist()));
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Exactly one of play and pause is visible; pause shows only while this list is playing.
		boolean playingCurrent = (playing && isPlayingCurrentPlaylist());

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingCurrent) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingCurrent) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Last real toolbar swatch, also painted behind the music controls.
	 */
	private int toolbarColor;

	/**
	 * A swatch of -1 keeps the controls' background; the accent, -1 included, always goes to
	 * applyColorTheme.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarSwatch, int accentColor) {
		if (toolbarSwatch != -1) {
			toolbarColor = toolbarSwatch;

			LinearLayout controls = findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyColorTheme(accentColor);
	}

	/**
	 * An explicit accent wins. With -1 the text color contrasts with the toolbar theme background,
	 * and without a toolbar theme it keeps its last value. Shuffle and repeat get a color dimmed
	 * against that background.
	 */
	private void applyColorTheme(int accentColor) {
		if (accentColor != -1) {
			textColor = accentColor;
		} else {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				int bgColor = ThemeUtils.getThemeBackgroundColor(this, toolbarTheme);
				accentColor = ThemeUtils.getContrastColor(bgColor);
				textColor = accentColor;
			}
		}

		// iconColor starts as textColor and is dimmed against the toolbar background only when a
		// toolbar theme resolves; without one the icons match the text.
		iconColor = textColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			iconColor = ThemeUtils.getDimmedColor(
					ThemeUtils.getThemeBackgroundColor(this, toolbarTheme),
					textColor);
		}

		ImageView v = findViewById(R.id.play);
		if (v != null) {
			v.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		v = findViewById(R.id.pause);
		if (v != null) {
			v.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		TextView view = findViewById(R.id.track_title);
		if (view != null) {
			view.setTextColor(textColor);
		}

		view = findViewById(R.id.time_current);
		if (view != null) {
			view.setTextColor(textColor);
		}

		v = findViewById(R.id.prev);
		if (v != null) {
			v.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		v = findViewById(R.id.next);
		if (v != null) {
			v.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		v = findViewById(R.id.indicator_shuffle);
		if (v != null) {
			v.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		v = findViewById(R.id.indicator_repeat);
		if (v != null) {
			v.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		view = findViewById(R.id.time_total);
		if (view != null) {
			view.setTextColor(textColor);
		}

	}

	/**
	 * Set by audioConnection and not cleared on disconnect; onDestroy nulls it.
	 */
	private AudioService audioService;
	/**
	 * Set by cacheConnection; CacheStateTask and the cache menu actions call it directly, and
	 * several actions send a service intent instead when it is null.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * True from cache connect until disconnect or onStop; refreshList starts a CacheStateTask only
	 * while it holds.
	 */
	private boolean cacheBound;
	private CacheStateTask cacheTask;
	private AudioCacheController cacheController;
	/**
	 * The list on screen; after onServiceConnected it can be the very object the service plays, so
	 * index changes on either side show in both.
	 */
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * The refresh menu item; null before the menu is built and for lists that are not expandable.
	 */
	private MenuItem refreshItem;
	private boolean refreshSpinning;
	private boolean refreshAvailable;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private boolean retainedInstance;
	/**
	 * String id used in share text when nothing else names the track; onCreate sets it to the app
	 * label when it is still -1.
	 */
	int titleId = -1;
	private boolean playlistExpandable;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Asks for track 0 to autoplay; cleared after one attempt in refreshList or
	 * onServiceConnected.
	 */
	private boolean autoPlayPending;
	private Toast toast = null;

	/**
	 * serviceBound turns true on connect and bindingPending marks a bind in flight; onStart and
	 * playTrack check them before binding, and onStop unbinds when either is set and resets both.
	 */
	private boolean serviceBound = false;
	private boolean bindingPending = false;
	/**
	 * Switches for the context-menu sound entries and the share actions; each is checked both when
	 * the menu is built and when an entry is chosen.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareItemEnabled = true;
	private boolean shareMenuEnabled = true;

	// State for the track info dialog
	boolean trackInfoShowing;
	/**
	 * Content view of dialog 2, created in onCreateDialog; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; saved as GettingTrackInfo and read back in onCreate, where
	 * it marks the state as restoring track info.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata task; cancelled when dialog 3 is cancelled and in onDestroy.
	 */
	InfoTask currentTask;
	/**
	 * Last URI reported as failing; differsFromLastHtml compares against it and it is saved as
	 * LastBad7Html. volatile makes a write on one thread visible to reads on another.
	 */
	volatile String lastBad7Html;
	private int autoPlayTrack = -1;

	/**
	 * Marks a configuration-change restart; onPause clears the flag again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Brings the cache record of every track in line with the files on disk and with the service's
	 * state, off the main thread. activity must be set before execute. The loops check isCancelled
	 * per item, so cancel(true) in onStop stops them early.
	 */
	final class CacheStateTask extends AsyncTask {
		Audio575720 activity;

		@Override
		protected Object doInBackground(Object[] objects) {
			Playlist playlist = activity.playlist;
			boolean modified = false;

			if (playlist != null && activity.audioCacheService != null) {
				// Both policy flags are read once per run, so a change during the run takes effect
				// on the next one.
				boolean cachingEnabled = CachePolicy.isCachingEnabled();
				boolean autoDownloadEnabled = CachePolicy.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean current = activity.playlist
							.matches(activity.audioService.getPlaylist());
					// When the service plays another list, current is false, and match is only
					// ever read together with current.
					AudioItem item = current ? activity.audioService
							.getCurrentItem() : AudioItem.empty();

					final int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem listItem = activity.playlist.getItem(i);
						if (listItem != null) {
							String url = listItem.uri;
							boolean match = listItem.isSameAs(item);
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = activity.audioCacheService
										.getCacheItem(url);
								// A downloaded flag is cleared when caching is off or the file is
								// gone. A DOWNLOADED state without the flag is either confirmed or
								// reset to NONE.
								if (cacheItem.cached) {
									// With caching off a pinned record is unpinned even when its
									// file still exists.
									if (!(cachingEnabled && activity
											.cachedFileExists(cacheItem.filename))) {
										activity.audioCacheService
												.setPinned(url, false);
										modified = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cachingEnabled && activity
											.cachedFileExists(cacheItem.filename)) {
										activity.audioCacheService
												.setPinned(url, true);
									} else {
										activity.audioCacheService
												.setState(url, CacheItem.CacheState.NONE);
									}
									modified = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued items are sent again only with auto-download on, and
								// never for live streams or items that cannot be downloaded.
								// PLAYING or STREAMING on any item but the service's current one
								// becomes STOPPED.
								if (autoDownloadEnabled
										&& cacheState == CacheItem.CacheState.QUEUED) {
									if (listItem.isDownloadable() && !listItem.type.isLiveStream()) {
										activity.audioCacheService
												.download(listItem.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING)
										&& (!current || !match)) {
									activity.audioCacheService
											.setState(url, CacheItem.CacheState.STOPPED);
									modified = true;
								}
							}
							// The current item takes the live state. When the service is neither
							// playing nor paused its record is left as it is.
							if (current && match) {
								CacheItem.CacheState state;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										state = CacheItem.CacheState.STREAMING;
									} else {
										state = CacheItem.CacheState.PLAYING;
									}
								} else if (activity.audioService.isPaused()) {
									state = CacheItem.CacheState.PAUSED;
								} else {
									continue;
								}

								activity.audioCacheService.setState(url, state);
								modified = true;
							}
						}
					}
				} else {
					// Without a service only the downloaded flags and states are checked against
					// the files.
					final int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;

							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = activity.audioCacheService
										.getCacheItem(url);
								if (cacheItem.cached) {
									if (cachingEnabled && activity
											.cachedFileExists(cacheItem.filename)) {
										continue;
									}
									activity.audioCacheService
											.setPinned(url, false);
								} else {
									// Unpinned records matter only in the DOWNLOADED state; any
									// other is skipped without counting as a change.
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cachingEnabled && activity
											.cachedFileExists(cacheItem.filename)) {
										activity.audioCacheService
												.setPinned(url, true);
									} else {
										activity.audioCacheService
												.setState(url, CacheItem.CacheState.NONE);
									}
								}
								// Every record that reaches this line was changed, so the rows
								// need a redraw.
								modified = true;
							}
						}
					}
				}
			}

			// The Boolean result is handed to onPostExecute on the main thread.
			return new Boolean(modified);
		}

		@Override
		protected void onPostExecute(Object result) {
			boolean modified = ((Boolean) result).booleanValue();

			// Rows redraw only when a record changed and the task was not cancelled.
			if (!isCancelled() && modified && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {

		}
	}

	@Override
	public void onItemClicked(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}

		// playTrack also hands the list to the service and binds it when no connection exists yet.
		playTrack(position);

		buildEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onItemContextMenu(ContextMenu menu, int position) {
		// The group id picks the action and the item id carries the list position;
		// onContextItemSelected reads both back. The ringtone entry is offered only on devices
		// with a phone.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);

			if (item != null) {

				menu.setHeaderTitle(item.title);
				// Track info needs a real item, so a null row gets only a generic header plus the
				// sound and share entries.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);

			} else {

				menu.setHeaderTitle(R.string.audio_context_menu_title);

			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareItemEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// -1 is not a list position, so the item goes to super.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			case 1:
				// From API 23 the write-settings grant is asked for first; its result handler then
				// goes on to the storage permission.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;

			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;

			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;

			case 4:
				if (shareItemEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						// getItem is not range-checked here; the position came from a menu built
						// only for valid indexes.
						AudioItem selected = playlist.getItem(position);
						if (selected != null) {
							String nowPlaying = buildNowPlayingText(selected);
							if (nowPlaying.length() == 0) {
								nowPlaying = getString(R.string.listening_to,
										AppTitles.getTitle(this, titleId));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;

			case 6:
				if (playlist != null) {
					AudioItem selected = playlist.getItem(position);
					if (selected != null) {
						selected.type.isLiveStream();
						pendingItem = selected;

						// Dialog 3 is the progress dialog; onPrepareDialog starts the fetch for
						// pendingItem.
						showDialog(3);
					}
				}
				break;

			// download, then play
			case 11:
				if (playlist != null) {
					AudioItem listItem = playlist.getItem(position);
					if (listItem != null && listItem.isDownloadable()
							&& !listItem.type.isLiveStream()) {
						// Separate request codes keep the play and load PendingIntents apart.
						// PendingIntents that differ only in extras would count as one.
						int requestCode = IdGenerator.nextId();
						Playlist listPlaylist = playlist;
						String listTitle = listItem.title;

						// Started once the download completes
						Intent intent = new Intent(
								"com.mivorio.dev886230.app1016302.audio.action.PLAY",
								null, this, AudioService.class);

						intent.putExtra(
								"com.mivorio.dev886230.app1016302.extra.TRACK_INDEX",
								position);
						intent.putExtra(
								"com.mivorio.dev886230.app1016302.extra.PLAYER_TYPE",
								0);
						if (listPlaylist != null) {
							intent.putExtra(
									"com.mivorio.dev886230.app1016302.extra.PLAYLIST_ID",
									listPlaylist.id);
						}
						intent.putExtra(
								"com.mivorio.dev886230.app1016302.extra.PLAYLIST_MANAGER_PREFIX",
								Audio575720_PlaylistManager.getActionPrefix());

						if (listTitle != null && !listTitle.isEmpty()) {
							intent.putExtra(
									"com.mivorio.dev886230.app1016302.extra.TITLE",
									listTitle);
						}

						// The play intent also carries a PendingIntent built from createLoadIntent
						// for this screen's playlist file.
						Intent loadIntent = Audio575720_PlaylistManager
								.createLoadIntent(this, "Audio575720_playlist.json");
						intent.putExtra(
								"com.mivorio.dev886230.app1016302.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.nextId(),
										loadIntent, 0));

						PendingIntent pendingResult = PendingIntent.getService(
								this, requestCode, intent, 0);

						// Without a PendingIntent nothing is downloaded, and the menu event still
						// counts as handled.
						if (pendingResult == null) {
							Toast.makeText(
									this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							return true;
						}

						// A bound cache service is called directly; otherwise a DOWNLOAD intent
						// carries the same PendingIntent as AUTOPLAY_INTENT.
						if (audioCacheService != null) {
							audioCacheService.startDownload(
									listItem.uri, false, true,
									pendingResult);
						} else {
							Intent downloadIntent = new Intent(
									"com.mivorio.dev886230.app1016302.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							downloadIntent.putExtra(
									"com.mivorio.dev886230.app1016302.extra.FROM_URI",
									listItem.uri);
							downloadIntent.putExtra(
									"com.mivorio.dev886230.app1016302.extra.AUTOPLAY",
									true);
							downloadIntent.putExtra(
									"com.mivorio.dev886230.app1016302.extra.AUTOPLAY_INTENT",
									pendingResult);
							startService(downloadIntent);
						}

						buildEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;

			// download only
			case 12:
				if (playlist != null) {
					AudioItem listItem = playlist.getItem(position);
					if (listItem != null && listItem.isDownloadable()
							&& !listItem.type.isLiveStream()) {
						// A plain download: no play intent is attached, and the unbound path sends
						// AUTOPLAY false.
						if (audioCacheService != null) {
							audioCacheService.download(listItem.uri);
						} else {
							Intent intent = new Intent(
									"com.mivorio.dev886230.app1016302.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.mivorio.dev886230.app1016302.extra.FROM_URI",
									listItem.uri);
							intent.putExtra(
									"com.mivorio.dev886230.app1016302.extra.AUTOPLAY",
									false);
							startService(intent);
						}
					}
				}
				break;

			case 13:
				// This case needs a bound cache service; case 19 below falls back to a DELETE
				// intent when none is bound.
				if (playlist != null && audioCacheService != null) {
					AudioItem listItem = playlist.getItem(position);
					if (listItem != null) {
						audioCacheService.deleteFromCache(listItem.uri);
					}
				}
				break;

			// play
			case 14:
			case 15:
				playTrack(position);

				buildEventName();
				getActivityTitleForAnalytics();
				break;

			// pause
			case 16:
				// Pause and stop act only on the row that is the current track of the list the
				// service plays.
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);

					Intent intent = new Intent(
							audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				break;

			// stop
			case 17:
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setResumePlayback(false);

					Intent intent = new Intent(
							audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				break;

			// reset the playback position
			case 18:
				if (audioService != null && playlist != null) {
					boolean modified = false;
					// For the current track the player also seeks to 0. For any other row only the
					// cached position is reset, and only with a bound cache service.
					if (playlist.matches(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setResumePlayback(false);

						audioService.seekTo(0);

						if (audioCacheService != null) {
							audioCacheService.setPlaybackPosition(
									playlist.getItemUri(position), 0);
						}
						modified = true;
					} else if (audioCacheService != null) {
						audioCacheService.setPlaybackPosition(playlist.getItemUri(position),
								0);
						modified = true;
					}

					if (modified) {
						RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// delete the downloaded file
			case 19:
				if (playlist != null) {
					AudioItem listItem = playlist.getItem(position);
					if (listItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteFromCache(listItem.uri);
						} else {
							Intent intent = new Intent(
									"com.mivorio.dev886230.app1016302.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.mivorio.dev886230.app1016302.extra.FROM_URI",
									listItem.uri);
							startService(intent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// bindingPending stops a second bind before the connection arrives; onStop resets both
		// flags.
		if (!serviceBound && !bindingPending) {
			bindingPending = true;
			Intent intent = new Intent(
					"com.mivorio.dev886230.app1016302.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev886230.app1016302.extra.PLAYER_TYPE", 0);

			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			// The cache service is bound and unbound with the audio service.
			bindService(new Intent(this, AudioCacheService.class), cacheConnection,
					Context.BIND_AUTO_CREATE);
		}

		// Receivers are registered once per start and set back to null in onStop.
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev886230.app1016302.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev886230.app1016302.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev886230.app1016302.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev886230.app1016302.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev886230.app1016302.broadcast.ERROR");
			// A filter may list categories the intent lacks, so broadcasts sent without any
			// category still match it.
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev886230.app1016302.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev886230.app1016302.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev886230.app1016302.Audio575720.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev886230.app1016302.Audio575720.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev886230.app1016302.Audio575720.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev886230.app1016302.Audio575720.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev886230.app1016302.Audio575720.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// Views are looked up again here because onStop cleared them.
		refreshControls();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Expandable lists are saved on every stop unless the manager is already saving or
		// expanding.
		if (playlistExpandable
				&& !Audio575720_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			// cancel(true) makes isCancelled true, which the task's loops check per item and
			// onPostExecute checks before redrawing.
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// A bind whose connection has not come yet is undone as well.
		if (serviceBound || bindingPending) {
			unbindService(audioConnection);
			unbindService(cacheConnection);
			cacheBound = false;
			serviceBound = false;
			bindingPending = false;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cleared so the next refresh looks them up again.
		trackTitleView = null;
		seekBar = null;

		// Also clears refreshSpinning, so a spin recorded before the menu existed is dropped.
		hideRefreshProgress();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// An EXPANDED list is expanded again, which also saves it; a SAVED list is reloaded with a
		// one-day max age.
		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus status = Audio575720_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			// A SAVED status reloads the stored file if it is no older than one day; any other
			// status leaves the list as it is.
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000L);
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Cancels an info fetch still running so it no longer reports to this activity.
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		// pendingItem is cleared as well, so onSaveInstanceState no longer stores an item for a
		// fetch that is gone.
		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout adView = findViewById(R.id.contentAdLayout);
		AdLoader.loadBanner(this, adView);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Scroll row and current track are saved on every pause, so refreshList can restore them
		// after a reload or a recreation.
		savePlaybackState();

		// onRetainCustomNonConfigurationInstance sets it again when a configuration change follows
		// this pause.
		retainedInstance = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void playTrack(int index) {
		if (playlist != null) {
			// The index is set before the adapter lookup; an index with no adapter item plays
			// nothing.
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(index);
		}

		if (item != null) {
			if (audioService != null) {
				// The screen list is handed to the service before the PLAY intent, so TRACK_INDEX
				// refers to it.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setResumePlayback(false);

				Intent intent = new Intent(
						audioService.getPlayAction(), null, this,
						audioService.getClass());
				intent.putExtra("com.mivorio.dev886230.app1016302.extra.TRACK_INDEX",
						index);
				startService(intent);

				// With trackTitleView null, refreshControls takes the service's now-playing text
				// once the player is prepared, so the new track's title replaces the old one, an
				// error message included.
				trackTitleView = null;

				// Not yet bound: bind with the play intent, and onServiceConnected refreshes the
				// controls.
				if (!serviceBound) {
					bindingPending = true;

					bindService(intent, audioConnection,
							Context.BIND_AUTO_CREATE);

				} else {
					refreshControls();
				}
			}
		}
	}

	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		// The adapter is created once; later calls swap in the new list.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist,
					R.layout.audio_list_row_audio575720));
			((PlaylistAdapter) recyclerView.getAdapter()).setCacheController(audioCacheService);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// A list that came after the cache service connected gets its records checked now.
		if (cacheBound) {
			// cacheTask is replaced, so onStop cancels this latest task.
			cacheTask = new CacheStateTask();
			cacheTask.activity = this;
			cacheTask.execute();
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Scrolls back to the row stored by savePlaybackState, or 0 if none.
			int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}

		if (playlist != null && audioService != null) {
			boolean matched, goOn;

			// Autoplay starts only when the service is stopped, or paused on another list. It
			// never interrupts playback or a paused track of this list, and the request is dropped
			// either way.
			if (autoPlayTrack >= 0) {
				matched = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped()) {
					goOn = true;
				} else {
					if (audioService.isPaused()) {
						if (!matched) {
							goOn = true;
						} else {
							goOn = false;
						}
					} else {
						goOn = false;
					}
				}

				if (goOn) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				matched = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped()) {
					goOn = true;
				} else {
					if (audioService.isPaused()) {
						if (!matched) {
							goOn = true;
						} else {
							goOn = false;
						}
					} else {
						goOn = false;
					}
				}

				if (goOn) {
					playTrack(0);
				}

				autoPlayPending = false;
			}

		}
	}

	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev886230.app1016302.Audio575720.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio575720_PlaylistManager.class);

		// The manager is given a list carrying this screen's path, id, source and modes before the
		// service starts.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio575720/playlist_1016302_886230_575720";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();

		Audio575720_PlaylistManager.setCurrentPlaylist(builder.build());

		// Only resource ids travel in the intent, alongside the file name and the save flag.
		intent.putExtra("com.mivorio.dev886230.app1016302.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio575720_track_files);
		intent.putExtra("com.mivorio.dev886230.app1016302.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio575720_track_titles);
		intent.putExtra("com.mivorio.dev886230.app1016302.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio575720_track_descriptions);
		intent.putExtra("com.mivorio.dev886230.app1016302.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio575720_track_types);
		intent.putExtra("com.mivorio.dev886230.app1016302.PlaylistManager.extra.FILENAME",
				"Audio575720_playlist.json");

		// This flag is why the EXPANDED broadcast handler does not call savePlaylist.
		intent.putExtra("com.mivorio.dev886230.app1016302.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// The spinner starts at once, or waits in refreshSpinning until the menu exists.
		showRefreshProgress();
	}

	private void showRefreshProgress() {
		boolean spinning;
		// refreshSpinning records a spin that must wait for the refresh item; it is saved as
		// StartProgressWhenActionReady.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			// false once the action view is set, as nothing is left waiting for the menu.
			spinning = false;
		} else {
			spinning = true;
		}
		refreshSpinning = spinning;
	}

	private void hideRefreshProgress() {
		if (refreshItem != null) {
			// A null action view removes the spinner and leaves the plain menu item.
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		}

		refreshSpinning = false;
	}

	/**
	 * Dialog 2 shows track info; dialog 3 is the progress dialog shown while the info is fetched.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				// Inflated once per dialog creation and kept in trackInfoView for onPrepareDialog
				// and onSaveInstanceState.
				trackInfoView = LayoutInflater.from(this).inflate(
						R.layout.audio_track_info, null);

				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
						this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// OK and cancel both clear trackInfoShowing, so a later save no
								// longer records the dialog as open.
								trackInfoShowing = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								trackInfoShowing = false;
							}
						});

				return builder.create();

			case 3:
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// With no task running, cancel simply dismisses the dialog and pendingItem
						// is kept.
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return dialog;
		}

		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2:
				// Each section's heading, line and text are shown or hidden together, depending on
				// whether its text is empty.
				if (trackInfoShowing && trackInfoView != null) {
					TextView titleText = trackInfoView
							.findViewById(R.id.title_text);
					if (titleText != null) {
						titleText
								.setText(trackInfoTitle != null
										&& trackInfoTitle.length() > 0 ? trackInfoTitle
										: getString(R.string.track_has_no_title));
					}

					View heading = trackInfoView
							.findViewById(R.id.artist_heading);
					View line = trackInfoView
							.findViewById(R.id.artist_line);
					TextView text = trackInfoView
							.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (text != null) {
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}

						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView
							.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					text = trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (text != null) {
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}

						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView
							.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					text = trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (text != null) {
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}

						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView
							.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					text = trackInfoView.findViewById(R.id.shoutcast_text);
					// showTrackInfo fills this section only for a ShoutcastInfo other than the
					// empty one.
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (text != null) {
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}

						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView
							.findViewById(R.id.description_heading);
					line = trackInfoView
							.findViewById(R.id.description_line);
					text = trackInfoView
							.findViewById(R.id.description_text);
					if (trackInfoDescription != null
							&& trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (text != null) {
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);

							final ScrollView scrollView = trackInfoView
									.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll runs after layout, when the text has a
								// height to scroll through.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}

						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
				}
				break;

			case 3:
				// Copied to a final local for the listener and runnables built below.
				final AudioItem item = pendingItem;
				if (item != null) {
					// Live streams are fetched again only when the URI differs from lastBad7Html;
					// otherwise the dialog opens with empty stream info.
					if (item.type.isLiveStream()) {
						if (differsFromLastHtml(item.uri)) {
							// Kept so onSaveInstanceState can store the item while the fetch runs.
							pendingItem = item;

							// A failing 7.html is remembered in lastBad7Html, so it is not fetched again.
							MetadataTask task = new MetadataTask(new Audio575720_StationInfoListener(this, item));
							currentTask = task;
							// The stream URI goes to the task; its listener receives the loaded
							// info or a failure status.
							task.execute(new String[] { item.uri });
						} else {
							// showTrackInfo clears currentTask and pendingItem itself, so nothing
							// more is needed here.
							showTrackInfo(item, ShoutcastInfo.empty());
						}
					} else {
						pendingItem = item;

						// A file's tags (artist, album, year) go to the dialog.
						if (item.isAsset()) {
							AssetMetadataTask task = new AssetMetadataTask(new Audio575720_TrackInfoCallback(this, item));
							currentTask = task;

							try {
								String uri = item.uri;

								// Asset paths are relative to the list's folder when it has one. A
								// list still loading has none yet.
								String folder = playlist != null ? playlist.folder : null;
								if (folder != null && !"".equals(folder)) {
									// Example: folder "tracks" and URI "a.mp3" open "tracks/a.mp3"
									// from the assets.
									uri = folder + "/" + uri;
								}

								// openFd throws an IOException for a missing asset or one stored
								// compressed, and the catch below then falls back.
								task.execute(new AssetFileDescriptor[] { getAssets().openFd(uri) });
							} catch (IOException ex) {
								ex.printStackTrace();

								currentTask = null;
								pendingItem = null;

								// Posted so the progress dialog is removed after showDialog has
								// finished with it.
								// It then shows the title and description without tags.
								if (handler != null) {
									handler.post(new Audio575720_TrackInfoFallback(this, item));
								}
							}
						} else {
							// Any item that is not an asset is read by its URI through
							// StreamMetadataTask.
							StreamMetadataTask task = new StreamMetadataTask(new Audio575720_TrackInfoCallback(this, item));
							currentTask = task;
							task.execute(new String[] { item.uri });
						}
					}
				} else {
					// With no item to fetch, the progress dialog is closed and a failure toast
					// is shown.
					if (handler != null) {
						handler.post(new Audio575720_TrackInfoErrorRunnable(this));
					}
				}
				break;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			// Stored only while a fetch is running; onCreate then treats the state as restoring
			// track info.
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBad7Html);

		outState.putBoolean("ShowingTrackInfo", trackInfoShowing);

		// The scroll offset is read only while the info dialog is open; otherwise the last stored
		// value is saved.
		if (trackInfoShowing && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();

				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// The refresh flags and expandability go back into their fields in onCreate, before the
		// manager's busy check.
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", refreshAvailable);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Saved so onCreate can show the title again before the service reconnects.
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Example: with lastBad7Html null, any non-null URI counts as different; with it equal to the
	 * URI, the result is false.
	 */
	private boolean differsFromLastHtml(String uri) {
		boolean different = false;
		// A null URI never counts as different.
		if (uri != null && !uri.equals(lastBad7Html)) {
			different = true;
		}

		return different;
	}

}
