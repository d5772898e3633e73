/*
 * Runs a screen that lists one audio playlist and drives playback through a bound AudioService,
 * with per-track caching handled by a bound AudioCacheService. The playlist is either built at
 * once from resource arrays or obtained from the Audio575723_PlaylistManager service. That service
 * answers LOAD, SAVE and EXPAND intents with local broadcasts, which PlaylistManagerReceiver turns
 * into a new playlist field and hands to the player through attachPlaylistToService. Player events
 * arrive as local broadcasts in AudioServiceReceiver, and while playing a one-second
 * progressRunnable keeps the seek bar and time labels current. Shuffle and repeat choices are
 * stored in a named preferences file and pushed to both the local and the service playlist.
 * Services are bound and receivers registered in onStart, and all of it is undone in onStop.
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

public class Audio575723 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextListener {

    private static boolean enabled = true;

    /**
     * Static, so every instance shares one checker. Only isParentReachable consults it, and it
     * reports the parent reachable when the current theme is the one named "material".
     */
    private static MivorioActivity.ThemeChecker activityHelper = new MivorioActivity.ThemeChecker();

    /**
     * True when the track resource arrays describe a playlist that Audio575723_PlaylistManager has
     * to expand. It decides between loading through the manager and building directly in onCreate,
     * and whether onRestart reloads and onStop saves. It is saved in the bundle, so a recreated
     * screen keeps the first decision.
     */
    private boolean playlistExpandable;

    private boolean configRetained;

    /**
     * When true, the first track is started as soon as both a playlist and the service exist.
     * refreshPlaylistView and the player connection clear it after acting, and onCreate resets it
     * to false.
     */
    private boolean autoPlayPending;

    /**
     * The pending pair holds a ringtone request across the write-settings screen and the
     * permission dialog, so onActivityResult and onRequestPermissionsResult can finish it. A value
     * of -1 in either field means no job is pending.
     */
    private int pendingRequestCode = -1;

    private int pendingRequestArg = -1;

    /**
     * Set when showRefreshProgress runs before the options menu exists. onCreateOptionsMenu sees
     * it and shows the spinner at that point, and the flag is kept in the bundle across
     * recreation.
     */
    private boolean progressWhenReady;

    /**
     * Decides whether the refresh item stays in the options menu. onCreate sets it from
     * playlistExpandable, so a fixed playlist never offers refresh.
     */
    private boolean refreshNeeded;

    /**
     * The refresh menu item whose action view becomes a progress layout during expansion. It is
     * null before the menu is built or when refresh was removed, and both spinner methods check
     * for that.
     */
    private MenuItem refreshItem;

    /**
     * The playlist this screen shows. It is replaced when the manager broadcasts a loaded or
     * expanded list. In onServiceConnected it is replaced by the service's own object when the two
     * match, after which both refer to one instance, so changes to the index or modes reach the
     * player directly.
     */
    private Playlist playlist;

    private AudioCacheController cacheController;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. It stays null until the
     * asynchronous bind completes, so every use is null-checked.
     */
    private AudioService audioService;

    /**
     * serviceBound and serviceBinding together keep onStart from binding twice and tell onStop
     * whether unbindService must run. serviceBinding stays true after the connection arrives,
     * until onStop resets both.
     */
    private boolean serviceBound = false;

    private boolean serviceBinding = false;

    /**
     * True once the cache connection arrives. While it is true, refreshPlaylistView starts a
     * CacheSyncTask, so a newly set playlist gets its cache records checked.
     */
    private boolean cacheBound;

    private AudioCacheService audioCacheService;

    /**
     * Each receiver field is non-null exactly while its receiver is registered. onStop unregisters
     * it and sets it to null, so the next onStart registers a fresh one.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * All receivers go through this manager, so they only see broadcasts sent inside this process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The four allowed flags are checked both when the context menu is built and when an entry is
     * chosen, so turning one off hides its entry and also blocks its action.
     */
    private boolean ringtoneAllowed = true;

    private boolean notificationAllowed = true;

    private boolean alarmAllowed = true;

    private boolean shareAllowed = true;

    /**
     * When false, onCreateOptionsMenu removes the share item instead of pinning it to the action
     * bar.
     */
    private boolean shareMenuVisible = true;

    /**
     * Holds the last swatch color other than -1 from onToolbarSwatchReady, used as the background
     * of the music controls.
     */
    private int toolbarColor;

    /**
     * Tint for play, pause, previous, next, the title and the time labels. This ARGB default holds
     * only until applyColorTheme derives a value from the toolbar theme.
     */
    private int normalIconColor = 0xdfffffff;

    /**
     * Tint for the shuffle and repeat indicators in their inactive look. applyColorTheme sets it
     * from the theme's secondary text color.
     */
    private int activeIconColor = 0xdfffffff;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing another.
     */
    private Toast toast = null;

    protected LinearLayoutManager layoutManager;

    protected RecyclerView recyclerView;

    /**
     * Content view of dialog 2, inflated in onCreateDialog and filled in onPrepareDialog. It is
     * null until that dialog has been created once, and both onPrepareDialog and
     * onSaveInstanceState check for that.
     */
    private View trackInfoView;

    /**
     * True while dialog 2 is open; its OK and cancel handlers clear it. onSaveInstanceState stores
     * it, so the dialog state survives recreation.
     */
    boolean showingTrackInfo;

    /**
     * Vertical scroll of the info dialog, captured in onSaveInstanceState and applied after layout
     * in onPrepareDialog. showTrackInfo resets it to 0 for each new dialog.
     */
    int trackInfoScrollY;

    /**
     * The trackInfo strings feed dialog 2. onPrepareDialog hides any section whose text is null or
     * empty, and all of them are saved to and restored from the bundle.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * The running cache pass, if any. onStop cancels it, and a new task replaces the reference
     * each time the cache connects or the playlist view is refreshed while the cache is bound.
     */
    private CacheSyncTask syncTask;

    /**
     * The URI last remembered as failing, which isNewHtml compares against. volatile makes a write
     * from any thread visible to the UI thread that reads it.
     */
    volatile String lastBad7Html;

    /**
     * Returns the persisted shuffle mode, or SEQUENTIAL when nothing was stored. The playlist,
     * then the service, then SEQUENTIAL serve as sources only when the preferences object is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result;

        SharedPreferences prefs = getAppPrefs();

        if (prefs != null) {
            // valueOf throws on a name that is not a constant instead of returning null, so a
            // stored value must be one written by setShuffleMode.
            result = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            result = null;
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * SEQUENTIAL shows the shuffle icon in activeIconColor. SHUFFLE keeps the current drawable and
     * tints it normalIconColor, so the on state uses the same tint as the playback buttons.
     * Nothing happens when the layout has no shuffle indicator.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode newValue) {
        ImageButton imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (newValue) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    imageButton.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Named file holding PLAYLIST_MODE and REPEAT_MODE. It is separate from the activity-private
     * preferences that savePlaylistState uses for the scroll position and track.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("com.mivorio.dev886230.app1016302.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the local playlist, then to the service's playlist, updates the icon,
     * persists the choice and optionally shows a toast. Local comes first, so the service
     * comparison below sees the local list's new order.
     */
    private void setShuffleMode(Playlist.ShuffleMode newValue, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = newValue;
            if (newValue == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }

        if (serviceList != null) {
            serviceList.shuffleMode = newValue;
            // The service copy is reshuffled only when hasSameOrder reports that its order differs
            // from the local list, or when there is no local list at all.
            if (newValue == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? (!serviceList.hasSameOrder(playlist)) : true)) {
                serviceList.shuffle();
            }
        }

        updateShuffleIcon(newValue);

        SharedPreferences prefs = getAppPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newValue.name());
                // commit writes synchronously, so a getShuffleMode call straight after returns the
                // new value.
                editor.commit();
            }
        }

        // The options-menu path passes null, so choosing a mode there shows no toast; the toolbar
        // button passes a message.
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Same pattern as getShuffleMode, with OFF as the default. An unknown stored name makes
     * valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result;

        SharedPreferences prefs = getAppPrefs();

        if (prefs != null) {
            result = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        } else {
            result = null;
        }

        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * Chooses the repeat-one drawable for ONE_TRACK and the plain repeat drawable otherwise.
     * ONE_TRACK and ALL_TRACKS end tinted normalIconColor, while OFF and any other value use
     * activeIconColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode newValue) {
        ImageView imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (newValue) {
                case ONE_TRACK: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * The service is told first through setRepeatMode, then the local playlist field, then the
     * icon and the preferences, so all of them agree after one call.
     */
    private void setRepeatMode(Playlist.RepeatMode newValue, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(newValue);
        }

        if (playlist != null) {
            playlist.repeatMode = newValue;
        }

        updateRepeatIcon(newValue);

        SharedPreferences prefs = getAppPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newValue.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Both buttons share one listener and are told apart by its which argument. Back, or a touch
     * outside the dialog, goes to cancelListener instead.
     */
    private void show(String message,
                      DialogInterface.OnClickListener listener,
                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Stores the request so a later result or settings return can finish it. Codes 1, 2 and 3
     * stand for ringtone, notification and alarm, and position is the playlist position. If storage
     * permission is missing, the job finishes in onRequestPermissionsResult. If it is already
     * granted, the job runs now and the pending pair is reset to -1.
     */
    private void requestPermissionThenSet(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingRequestArg = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // The rationale is shown first when the system reports that it should be. Its OK
            // button then asks with pendingRequestCode, which at that point equals requestCode.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                show(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRequestCode = -1;
                                        pendingRequestArg = -1;
                                        break;
                                    }
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The request code is the job code, so
                                        // onRequestPermissionsResult can tell which ringtone type
                                        // to set.
                                        ActivityCompat.requestPermissions(
                                                Audio575723.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        break;
                                    }
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingRequestArg = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                            }
                        });
            } else {
                // No explanation is needed, so the permission is asked for at once. The answer
                // arrives in onRequestPermissionsResult under the same code.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            // Permission is already granted, so the job runs here. A code other than 1 to 3 does
            // nothing but still clears the pending pair.
            switch (requestCode) {
                case 1: {
                    setRingtoneOfType(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtoneOfType(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtoneOfType(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists and the position
     * is valid, and that the item is not a live stream. For the ringtone type it also needs a
     * device with a phone radio, and each failure shows its own toast. Otherwise it hands the
     * item, folder and type to SetRingtoneService, whose outcome comes back as a local broadcast
     * to SetRingtoneReceiver.
     */
    private void setRingtoneOfType(int position, int type) {
        AudioItem item;
        Intent intent;

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                item = null;

                // An invalid position leaves item null, which falls into the could-not-get-item
                // toast rather than throwing.
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() == false && type == RingtoneManager.TYPE_RINGTONE) {
                        // hasTelephony is false only when the phone type is NONE, so notification
                        // and alarm sounds stay allowed on such devices.
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev886230.app1016302.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev886230.app1016302.SetRingtoneService.AUDIO_FOLDER",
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
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the explanation and, on OK, opens the system screen where the user lets this package
     * write settings, with request code 50. onActivityResult then rechecks and continues to the
     * storage step. Cancel, back or any other button drops the pending pair.
     */
    private void requestWriteSettingsThenSet(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingRequestArg = position;

        show(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent changeIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: scheme points the settings screen at this
                                // application's own entry.
                                changeIntent.setData(Uri.parse("package:com.mivorio.dev886230.app1016302"));
                                startActivityForResult(changeIntent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingRequestArg = -1;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                    }
                });
    }

    /**
     * Maps one of the three RingtoneManager types to its display label. Any other type throws
     * IllegalArgumentException, so callers pass only those three.
     */
    private String getRingtoneTypeLabel(int type) {
        int id = 0;

        switch (type) {
            case RingtoneManager.TYPE_ALARM: {
                id = R.string.alarm_sound;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                id = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                id = R.string.ringtone;
                break;
            }
            default: {
                throw new IllegalArgumentException(
                        "Invalid type: " + type);
            }
        }

        return getString(id);
    }

    /**
     * From Android 6.0 the user must grant write-settings access separately. Earlier versions
     * grant it through the manifest, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Ignores null or empty text. The Toast is made once, and afterwards only its text is
     * replaced.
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

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio575723_activity_title);
    }

    int titleId = -1;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Stores the first fully visible row, or 0 when there is none (NO_POSITION), plus the
     * playlist's player state and current index, in the activity-private preferences. It runs in
     * onPause and before a refresh, and refreshPlaylistView reads listIndex back to scroll.
     * Nothing is stored when layoutManager is null.
     */
    private void savePlaylistState() {
        int index = 0;

        if (layoutManager != null) {
            int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topIndex != RecyclerView.NO_POSITION) {
                index = topIndex;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit rather than apply, so the values are on disk before the method
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service is bound and its playlist matches this screen's. Player state is not
     * consulted, so a paused or stopped service still counts. Receivers and controls use it to
     * ignore another screen's playlist.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    private int displayRotation = -1;

    private int autoPlayTrack = -1;

    /**
     * Defaults to true when the TelephonyManager is unavailable; only a reported PHONE_TYPE_NONE
     * gives false.
     */
    private boolean hasTelephony() {
        boolean result = true;

        final TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }

        return result;
    }

    /**
     * Once the menu is built, the refresh item's action view becomes the progress layout. Before
     * that, progressWhenReady is set so that onCreateOptionsMenu can call this again.
     */
    private void showRefreshProgress() {
        progressWhenReady = false;

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Restores the plain refresh icon and clears any deferred request, so a later menu creation
     * does not show the spinner.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }

        progressWhenReady = false;
    }

    /**
     * Translates player broadcasts into seek bar, time, title and button changes. Every broadcast
     * is dropped while the service holds another screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String textValue;

            if (isPlaylistPlaying() == false) {
                return;
            }

            // The STATE extra must name an AudioService.PlayerState constant; valueOf throws on
            // anything else, including null.
            if ("com.mivorio.dev886230.app1016302.broadcast.STATE_CHANGED".equals(action)) {
                String stateText =
                        intent.getStringExtra("com.mivorio.dev886230.app1016302.extra.STATE");

                switch (AudioService.PlayerState.valueOf(stateText)) {
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    }
                    // Stopped resets the bar and the time and shows the play button. It clears the
                    // title unless it already reads no_track, so the no-track message is not
                    // replaced by a blank.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();

                        if (statusText != null) {
                            if (statusText.equals(getString(R.string.no_track)) ==
                                    false) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    }
                    // A pause leaves the current time blinking until the next Playing, Stopped or
                    // Preparing broadcast stops it.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    }
                    // Preparing shows the pause button at once, along with the service's
                    // now-playing text, and resets the position to zero for the new track.
                    case Preparing: {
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
                    }
                }

                // Rows are redrawn after every state change so the list reflects which track is
                // active and in what state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev886230.app1016302.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                textValue = intent.getStringExtra("com.mivorio.dev886230.app1016302.extra.NOW_PLAYING_TEXT");
                // A non-empty text is blanked when the service is stopped and the title is not the
                // no-track message. Null or empty text becomes no_track.
                if (textValue != null && textValue.length() != 0) {
                    if (audioService != null &&
                            audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
                            statusText != null &&
                            statusText.equals(getString(R.string.no_track)) == false) {
                        textValue = "";
                    }
                } else {
                    textValue = getString(R.string.no_track);
                }

                setTrackTitle(textValue);
            } else if ("com.mivorio.dev886230.app1016302.broadcast.POSITION_CHANGED".equals(action)) {
                // The position goes to both the bar and the current-time label. The bar's max was
                // set from getDuration in updatePlaybackUi, so the two share one unit.
                if (seekBar != null) {
                    int position =
                            intent.getIntExtra("com.mivorio.dev886230.app1016302.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.mivorio.dev886230.app1016302.broadcast.ERROR".equals(action)) {
                textValue =
                        intent.getStringExtra("com.mivorio.dev886230.app1016302.extra.ERROR_MESSAGE");
                if (textValue != null) {
                    setTrackTitle(textValue);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache events need no handling here.
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The outcome of setting a ringtone is not shown to the user.
            if ("com.mivorio.dev886230.app1016302.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev886230.app1016302.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to the manager's results, reading the new playlist from the manager's static current
     * playlist rather than from the intent. Loaded and expanded lists get the stored modes, are
     * handed to the service and redrawn. Errors matter only for expansion, where the spinner must
     * stop.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            String status;
            Playlist currentPlaylist;
            boolean syncService;

            if ("com.mivorio.dev886230.app1016302.Audio575723.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // syncService is computed before playlist is replaced. It is true when the service
                // holds no playlist or one that matches the old local list, and false with no
                // service. Example: a service playing this screen's old list gives true, so it
                // receives the new one below; another screen's list gives false and is left alone.
                syncService = audioService != null ?
                        (audioService.getPlaylist() != null ? audioService.getPlaylist().matches(playlist) : true) : false;

                // Modes come from preferences, so the user's latest choice overrides whatever the
                // saved file held.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                currentPlaylist = Audio575723_PlaylistManager.getCurrentPlaylist();

                if (currentPlaylist != null) {
                    playlist = currentPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylistToService(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded list is saved back right away with the applied modes.
                    savePlaylist();

                    // attachPlaylistToService can return without touching the service, so a list
                    // the service was already playing from this screen is also set here.
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();

                    // A paused player resumes the blinking time after the reload.
                    if (audioService != null) {
                        if (isPlaylistPlaying()) {
                            if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                                if (blinkController != null) {
                                    blinkController.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev886230.app1016302.Audio575723.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Without a loaded list, the playlist is rebuilt from the resource arrays by
                // expansion.
                expandPlaylist();
            } else if ("com.mivorio.dev886230.app1016302.Audio575723.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED, except that no save is started here, because
                // the expand intent already asked the manager to save. The spinner is hidden
                // afterwards even if no playlist came back.
                syncService = audioService != null ?
                        (audioService.getPlaylist() != null ? audioService.getPlaylist().matches(playlist) : true) : false;

                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                currentPlaylist = Audio575723_PlaylistManager.getCurrentPlaylist();

                if (currentPlaylist != null) {
                    playlist = currentPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylistToService(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefreshProgress();
            } else if ("com.mivorio.dev886230.app1016302.Audio575723.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS must name a PlaylistStatus constant. Only ERROR_EXPANDING needs action,
                // which ends the spinner started by expandPlaylist.
                status = intent.getStringExtra("com.mivorio.dev886230.app1016302.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_LOADING:
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            hideRefreshProgress();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Gives newPlaylist to the service, unless the service holds a different playlist that does
     * not match it, in which case it returns untouched. When the service held a list other than
     * the old local one but matching the new one, the track it is on is first made current in the
     * new list. The service's player state is then copied over so rows show it.
     */
    private void attachPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.clearMatchCache();
                // If the service's list isEqualTo the old local list, the index search below is
                // skipped, since the service is already on this screen's list.
                if (current.isEqualTo(playlist) == false) {
                    if (current.matches(newPlaylist) == false) {
                        return;
                    }

                    // Keep the track the service is on selected in the new playlist
                    int position = current.getCurrentIndex();
                    // The index is searched again when the service's list has no current index, or
                    // when its item there is not the service's current item. Example: index 4
                    // holds track A while the service plays B, so B is looked up by item and then
                    // by uri. If not found, the result is -1, and an invalid index leaves the new
                    // list's index unchanged.
                    if (position == -1 ||
                            AudioItem.areSame(
                                    current.getItem(position),
                                    audioService.getCurrentItem()) == false) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            position = newPlaylist.indexOf(currentItem);
                            if (position == -1) {
                                position = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(position)) {
                        newPlaylist.setCurrentIndex(position);
                    }
                }
                // Copied so the new list reports the service's Playing, Paused or other state.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than maxAge milliseconds.
     * The answer comes to PlaylistManagerReceiver as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or
     * ERROR.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent =
                new Intent(
                        "com.mivorio.dev886230.app1016302.Audio575723.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Audio575723_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev886230.app1016302.PlaylistManager.extra.FILENAME",
                "Audio575723_playlist.json");
        intent.putExtra("com.mivorio.dev886230.app1016302.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);

        startService(intent);
    }

    /**
     * The intent carries only the file name, so the playlist is published through the manager's
     * static setter first. That order lets the service find the playlist when it handles SAVE.
     */
    private void savePlaylist() {
        Intent intent =
                new Intent(
                        "com.mivorio.dev886230.app1016302.Audio575723.PlaylistManager.action.SAVE",
                        null,
                        this,
                        Audio575723_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev886230.app1016302.PlaylistManager.extra.FILENAME",
                "Audio575723_playlist.json");

        Audio575723_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Publishes a playlist built only from the screen's path, modes and id, then asks the manager
     * to fill it from the four resource arrays and save the result. The reply is PLAYLIST_EXPANDED
     * or ERROR, and either one hides the spinner started here. The intent is built with the
     * application context rather than this activity.
     */
    private void expandPlaylist() {
        Intent intent =
                new Intent(
                        "com.mivorio.dev886230.app1016302.Audio575723.PlaylistManager.action.EXPAND",
                        null,
                        getApplicationContext(),
                        Audio575723_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio575723/playlist_1016302_886230_575723";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = this.getClass().getName();

        Audio575723_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev886230.app1016302.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio575723_track_files);
        intent.putExtra("com.mivorio.dev886230.app1016302.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio575723_track_titles);
        intent.putExtra("com.mivorio.dev886230.app1016302.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio575723_track_descriptions);
        intent.putExtra("com.mivorio.dev886230.app1016302.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio575723_track_types);
        intent.putExtra("com.mivorio.dev886230.app1016302.PlaylistManager.extra.FILENAME",
                "Audio575723_playlist.json");
        intent.putExtra("com.mivorio.dev886230.app1016302.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        showRefreshProgress();
    }

    /**
     * Parent activity class names come from the activity_000_classes array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Parent navigation is offered only under the material theme.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Creates the adapter on first use, or swaps the playlist into the existing one. It then
     * restores the saved scroll and, when the service is bound, performs at most one pending
     * automatic start. It returns early without a RecyclerView, and for auto-play without a
     * service, leaving the request for onServiceConnected.
     */
    private void refreshPlaylistView() {
        int topIndex;
        int activeIndex;
        boolean syncService;

        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // This activity serves as context and as both listener interfaces. The cache reference
            // passed right after is null until the cache service connects, and cacheConnection
            // sets it on the adapter later.
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_audio575723));
            ((PlaylistAdapter) recyclerView.getAdapter()).setCacheController(audioCacheService);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // A list that came after the cache service connected gets its records checked now.
        if (cacheBound) {
            syncTask = new CacheSyncTask();
            syncTask.activity = this;
            syncTask.execute();
        }

        // Reads the saved index of the first fully visible row, with 0 as the default, and scrolls
        // there.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            topIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(topIndex);
            }
        }

        if (playlist != null) {
            if (audioService == null) {
                return;
            }
            // An explicit track from the AutoPlayTrack extra wins over autoPlayPending. It starts
            // only when the service is stopped, or paused on another playlist, so a track already
            // playing or paused here is not restarted. Example: extra 3 with the service paused on
            // this list leaves playback alone but still clears the request.
            if (autoPlayTrack >= 0) {
                activeIndex = autoPlayTrack;
                syncService = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && syncService == false)) {
                    playTrackAt(activeIndex);
                }

                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                activeIndex = 0;
                syncService = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && syncService == false)) {
                    playTrackAt(activeIndex);
                }
            } else {
                // With nothing requested, autoPlayPending is left as it is.
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Always yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClicked(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id names the action and the item id carries the row position, and
     * onContextItemSelected reads both back. Nothing is added for an invalid position, and track
     * info appears only when the item exists.
     */
    @Override
    public final void onItemContextMenu(
            ContextMenu menu,
            int position) {
        AudioItem item;

        if (playlist == null) {
            return;
        }

        boolean validIndex = playlist.isValidIndex(position);
        if (validIndex) {
            item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(
                        6,
                        position,
                        0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio, matching the check in
            // setRingtoneOfType.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id is the row position and the group id picks the action; -1 and unknown groups go
     * to the base class. Groups 1 to 3 first need write-settings access and then storage
     * permission before setRingtoneOfType runs.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem playlistItem;
        Intent intent;
        boolean refreshChanged;
        boolean serviceMatches;

        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1: {
                // Ringtone menu item
                if (ringtoneAllowed) {
                    // Without write-settings access the settings screen comes first, and
                    // onActivityResult then continues with requestPermissionThenSet.
                    if (canWriteSettings()) {
                        requestPermissionThenSet(1, position);
                    } else {
                        requestWriteSettingsThenSet(1, position);
                    }
                }
                break;
            }
            case 2: {
                // Notification menu item
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestPermissionThenSet(2, position);
                    } else {
                        requestWriteSettingsThenSet(2, position);
                    }
                }
                break;
            }
            case 3: {
                // Alarm menu item
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestPermissionThenSet(3, position);
                    } else {
                        requestWriteSettingsThenSet(3, position);
                    }
                }
                break;
            }
            case 4: {
                // Share menu item
                if (shareAllowed) {
                    intent = null;
                    if (playlist != null) {
                        playlistItem = playlist.getItem(position);
                        if (playlistItem != null) {
                            // The share text is the describeNowPlaying sentence for the chosen
                            // row, sent as plain text through ACTION_SEND.
                            String shareText =
                                    describeNowPlaying(
                                            this,
                                            playlistItem);
                            if (shareText.length() == 0) {
                                shareText =
                                        getString(
                                                R.string.listening_to,
                                                AppTitles.getTitle(this, titleId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            case 6: {
                // Track info menu item
                if (playlist != null) {
                    playlistItem = playlist.getItem(position);

                    if (playlistItem != null) {
                        // pendingItem tells onPrepareDialog for dialog 3 which track to fetch.
                        // Showing dialog 3 both displays the progress spinner and starts the
                        // fetch.
                        pendingItem = playlistItem;
                        showDialog(3);
                    }
                }
                break;
            }
            case 11: {
                if (playlist != null) {
                    playlistItem = playlist.getItem(position);

                    if (playlistItem != null && playlistItem.isDownloadable() &&
                            playlistItem.type.isLiveStream() == false) {
                        // Distinct request codes keep the play and load PendingIntents from
                        // replacing ones made for earlier tracks, since PendingIntents with equal
                        // intents and equal codes are shared.
                        int requestCode = IdGenerator.nextId();
                        Playlist currentPlaylist = playlist;
                        String title = playlistItem.title;

                        // Download the track, then play it through the audio service
                        Intent playIntent =
                                new Intent(
                                        "com.mivorio.dev886230.app1016302.audio.action.PLAY",
                                        null,
                                        this,
                                        AudioService.class);
                        // The play request names the row, player type 0, the playlist id when
                        // there is one, and the manager's action prefix, plus the title when it is
                        // not empty.
                        playIntent.putExtra("com.mivorio.dev886230.app1016302.extra.TRACK_INDEX",
                                position);
                        playIntent.putExtra("com.mivorio.dev886230.app1016302.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev886230.app1016302.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev886230.app1016302.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio575723_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev886230.app1016302.extra.TITLE", title);
                        }
                        // The play request also carries a PendingIntent that starts a LOAD of this
                        // screen's playlist file.
                        Intent loadIntent = Audio575723_PlaylistManager.createLoadIntent(this,
                                "Audio575723_playlist.json");
                        playIntent.putExtra("com.mivorio.dev886230.app1016302.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent playPendingIntent =
                                PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (playPendingIntent == null) {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service gets the download with the play PendingIntent
                        // directly. Otherwise the same request goes as a DOWNLOAD intent with
                        // AUTOPLAY set, which starts the service.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(playlistItem.uri, false, true,
                                    playPendingIntent);
                        } else {
                            intent =
                                    new Intent(
                                            "com.mivorio.dev886230.app1016302.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev886230.app1016302.extra.FROM_URI",
                                    playlistItem.uri);
                            intent.putExtra("com.mivorio.dev886230.app1016302.extra.AUTOPLAY",
                                    true);
                            intent.putExtra("com.mivorio.dev886230.app1016302.extra.AUTOPLAY_INTENT",
                                    playPendingIntent);
                            startService(intent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            }
            // Download without playback, with the same remote and non-live checks as group 11.
            case 12: {
                if (playlist != null) {
                    playlistItem = playlist.getItem(position);

                    if (playlistItem != null) {
                        if (playlistItem.isDownloadable()) {
                            if (playlistItem.type.isLiveStream() == false) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(playlistItem.uri);
                                } else {
                                    intent =
                                            new Intent(
                                                    "com.mivorio.dev886230.app1016302.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);
                                    intent.putExtra(
                                            "com.mivorio.dev886230.app1016302.extra.FROM_URI",
                                            playlistItem.uri);
                                    intent.putExtra("com.mivorio.dev886230.app1016302.extra.AUTOPLAY",
                                            false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                }
                break;
            }
            // Removal through this group needs the bound cache service; group 19 also works
            // without it.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    playlistItem = playlist.getItem(position);

                    if (playlistItem != null) {
                        audioCacheService.deleteFromCache(playlistItem.uri);
                    }
                }
                break;
            }
            case 14:
            case 15: {
                playTrackAt(position);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause is sent only when the row is the current track of the playlist the service
            // holds. startPosition and resume playback are reset first.
            case 16: {
                serviceMatches = false;
                if (audioService != null) {
                    boolean isPlaylistPlaying = playlist != null &&
                            playlist.matches(audioService.getPlaylist());
                    if (isPlaylistPlaying) {
                        serviceMatches = playlist.isCurrentIndex(position);
                    }
                }
                if (serviceMatches) {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);

                    intent =
                            new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // Stop follows the same rule as pause.
            case 17: {
                serviceMatches = false;
                if (audioService != null) {
                    boolean isPlaylistPlaying = playlist != null &&
                            playlist.matches(audioService.getPlaylist());
                    if (isPlaylistPlaying) {
                        serviceMatches = playlist.isCurrentIndex(position);
                    }
                }
                if (serviceMatches) {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);

                    intent =
                            new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // Restarts from zero. For the track being played, the service seeks to 0 and the
            // stored cache position is reset. For any other row, only the stored position is
            // reset, which needs the cache service. Rows are redrawn when something changed.
            case 18: {
                if (audioService != null && playlist != null) {
                    refreshChanged = false;
                    if (playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(
                                    playlist.getItemUri(position),
                                    0);
                        }
                        refreshChanged = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPlaybackPosition(
                                playlist.getItemUri(position),
                                0);
                        refreshChanged = true;
                    }
                    if (refreshChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes from the cache, falling back to a DELETE intent when the cache service is
            // not bound.
            case 19: {
                if (playlist != null) {
                    playlistItem = playlist.getItem(position);

                    if (playlistItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFromCache(playlistItem.uri);
                        } else {
                            intent =
                                    new Intent(
                                            "com.mivorio.dev886230.app1016302.AudioCache.action.DELETE",
                                            null,
                                            getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(
                                    "com.mivorio.dev886230.app1016302.extra.FROM_URI",
                                    playlistItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    /**
     * Builds the controls and the list, restores dialog and refresh state from the bundle, then
     * gets the playlist. An expandable list comes through the manager; a fixed one is built at
     * once from resources. The services are bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio575723_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With the inflated id set to NO_ID, the inflated view keeps the id from its own
            // layout.
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Only the controls that exist in the layout get this activity as listener; missing views
        // are skipped.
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

        recyclerView = findViewById(R.id.recycler);
        // A fixed size lets the RecyclerView skip relayout when the adapter contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // These locals, not the fields, decide the max age below. gettingTrackInfo is true when a
        // track-info fetch was in progress at recreation.
        boolean showingTrackInfo = false;
        boolean gettingTrackInfo = false;

        // titleId feeds the fallback share text.
        if (titleId == -1) {
            titleId = AppTitles.getDefaultId(this);
        }

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            this.lastBad7Html = savedInstanceState.getString("LastBad7Html");
            // A non-null item means dialog 3 was waiting on a fetch when the screen was recreated.
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = this.pendingItem != null;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            // Restoring the title here stops updatePlaybackUi from overwriting a real title later,
            // since it replaces only null or no_track.
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, meaning no automatic start.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        this.autoPlayPending = false;

        // If the manager is not already busy, an expandable playlist is loaded from its saved
        // file. The max age is the manager's default of 24 hours, or 0 when a track-info dialog is
        // restored. A fixed playlist is built synchronously from the resource arrays.
        if (Audio575723_PlaylistManager.isLoading(this) == false) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio575723_track_types,
                            R.array.Audio575723_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAge = (showingTrackInfo == false) && (gettingTrackInfo == false)
                        ? Audio575723_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS : 0L;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio575723/playlist_1016302_886230_575723";
                builder =
                        builder.fromResources(this,
                                R.array.Audio575723_track_files,
                                R.array.Audio575723_track_titles,
                                R.array.Audio575723_track_descriptions,
                                R.array.Audio575723_track_types);
                builder.source =
                        Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                // The id is the class name, the same as in expandPlaylist, so matches links
                // every playlist built by this screen.
                builder.id = this.getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // The manager is already working, so no new load starts and its broadcast delivers the
            // list. The expandable flag is recomputed only on a fresh start, because a restored
            // bundle already holds it.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio575723_track_types,
                                R.array.Audio575723_track_files);
                refreshNeeded = playlistExpandable;
            }
            // Resumes the spinner for an expansion that is still in progress.
            if (Audio575723_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadBanner(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The rotation is read once, at creation.
            displayRotation = display.getRotation();
        }

        // -1 takes the icon colors from the toolbar theme until onToolbarSwatchReady supplies a
        // color.
        applyColorTheme(-1);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Binds both services and registers the three receivers, each step guarded so a repeated
     * onStart does not do it twice. It then shows the controls for the current binding state.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (serviceBound == false && serviceBinding == false) {
            serviceBinding = true;

            Intent startIntent =
                    new Intent(
                            "com.mivorio.dev886230.app1016302.audio.action.START",
                            null,
                            this,
                            AudioService.class);
            startIntent.putExtra("com.mivorio.dev886230.app1016302.extra.PLAYER_TYPE", 0);

            // BIND_AUTO_CREATE creates the service if it is not running. The connection arrives
            // later, so audioService stays null for the rest of this method.
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound and unbound with the audio service.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // The filter lists the player broadcasts that AudioServiceReceiver expects.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev886230.app1016302.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev886230.app1016302.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev886230.app1016302.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev886230.app1016302.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev886230.app1016302.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev886230.app1016302.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev886230.app1016302.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev886230.app1016302.Audio575723.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev886230.app1016302.Audio575723.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev886230.app1016302.Audio575723.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev886230.app1016302.Audio575723.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev886230.app1016302.Audio575723.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Before the connection arrives, this shows disabled controls and no_track.
        updatePlaybackUi();
    }

    /**
     * Runs when a stopped screen comes back, before onStart. For an expandable list, the manager's
     * last status picks the action: EXPANDED expands again, SAVED reloads with the default max
     * age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();
            PlaylistStatus status =
                    Audio575723_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(Audio575723_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
            }
        }
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding. It then cancels
     * the cache pass, unbinds both services and unregisters the receivers. Finally it forgets
     * cached views so they are looked up afresh.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (Audio575723_PlaylistManager.isSavingOrExpanding(this) == false) {
                savePlaylist();
            }
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // A bind whose connection has not come yet is undone as well.
        if (serviceBound || serviceBinding) {
            // Both services are unbound together because onStart binds them together under the
            // same guard.
            unbindService(playerConnection);
            unbindService(cacheConnection);
            cacheBound = false;
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Forgetting these views makes setTrackTitle and the receivers look them up again after
        // the next start.
        trackTitleView = null;
        seekBar = null;
        // The refresh item loses its spinner; with the receivers gone, no EXPANDED or ERROR
        // broadcast would hide it later.
        hideRefreshProgress();
    }

    /**
     * Cancels a running track-info fetch and drops the service reference before the base class
     * finishes.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }


    /**
     * Play gives the service this screen's playlist and starts it at the list's current index, or
     * at 0 without a list. Previous and next go to the service when it plays this playlist.
     * Otherwise they only move the local index and redraw, so the next play starts there.
     */
    @Override
    public void onClick(View v) {
        Intent intent;

        if (v == null) {
            return;
        }

        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                int trackIndex;

                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                } else {
                    trackIndex = 0;
                }

                intent.putExtra("com.mivorio.dev886230.app1016302.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev886230.app1016302.extra.PLAYER_TYPE", 0);

                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlaylistPlaying()) {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.moveToPrevious();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.moveToNext(Playlist.AdvanceMode.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The toggle reads the stored mode, so it flips the persisted value even before a
            // playlist exists.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for
            // each step.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * The last text given to setTrackTitle, kept even when the view is missing. It is compared
     * with no_track to decide overwrites and is saved in the bundle.
     */
    private String statusText;

    /**
     * True for a non-null URI that differs from lastBad7Html; null always gives false.
     */
    private boolean isNewHtml(String uri) {
        boolean result = false;

        if (uri != null) {
            if (uri.equals(lastBad7Html) == false) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Fills the dialog 2 fields from the item and optional station info, then switches from the
     * progress dialog to the info dialog. The work is posted to handler, which belongs to the main
     * thread, so this can be called from any thread.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String shoutcast = "";

                    // ShoutcastInfo.empty() is compared by reference, so only that exact object
                    // counts as no data.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String separator = System.getProperty ("line.separator");
                        // Example: item title "Morning Show" with song title "Song A" becomes
                        // "Morning Show", two line separators, then "Song A".
                        if (info.getSongTitle().length() > 0) {
                            Audio575723.this.trackInfoTitle = item.title + separator + separator + info.getSongTitle();
                        } else {
                            Audio575723.this.trackInfoTitle = item.title;
                        }

                        // Any non-zero status reads as online.
                        int stringId =
                                info.status != 0 ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline;

                        shoutcast =
                                getString(stringId) +
                                        separator +
                                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                        separator +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                        separator +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) +
                                        separator +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        Audio575723.this.trackInfoTitle = item.title;
                    }
                    Audio575723.this.trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // for this path.
                    Audio575723.this.trackInfoArtist = "";
                    Audio575723.this.trackInfoAlbum = "";
                    Audio575723.this.trackInfoYear = "";
                    Audio575723.this.trackInfoDescription = item.description;
                    Audio575723.this.trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio575723.this.showDialog(2);

                    Audio575723.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The track whose info is being fetched. It is saved in the bundle so the fetch can restart
     * after recreation, and cleared when the fetch ends or is cancelled.
     */
    AudioItem pendingItem;

    /**
     * The running fetch, cancelled by the progress dialog's cancel and by onDestroy.
     */
    InfoTask infoTask;

    /**
     * For the track-info helpers Audio575723_TrackInfoCallback and
     * Audio575723_TrackInfoFallback: a new dialog opens at the top, as in showTrackInfo.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * For the same helpers: the fetch is over, as in showTrackInfo.
     */
    void endTrackInfoFetch() {
        infoTask = null;
        pendingItem = null;
    }

    /**
     * For dialog 2, fills the title, falling back to track_has_no_title. It shows each of artist,
     * album, year, station and description, with heading and line, only when that text is
     * non-empty. For dialog 3, it starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // Does nothing when the dialog is not meant to show or its view has not been
                // inflated.
                if (showingTrackInfo == false || trackInfoView == null) {
                    return;
                }

                TextView textView;
                View view1;
                View view2;

                textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(
                            trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                    trackInfoTitle :
                                    getString(R.string.track_has_no_title));
                }

                view1 = trackInfoView.findViewById(R.id.artist_heading);
                view2 = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view1 != null) {
                        view1.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view1 != null) {
                        view1.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view1 = trackInfoView.findViewById(R.id.album_heading);
                view2 = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view1 != null) {
                        view1.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view1 != null) {
                        view1.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view1 = trackInfoView.findViewById(R.id.year_heading);
                view2 = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view1 != null) {
                        view1.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view1 != null) {
                        view1.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view1 = trackInfoView.findViewById(R.id.shoutcast_heading);
                view2 = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view1 != null) {
                        view1.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view1 != null) {
                        view1.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                view1 = trackInfoView.findViewById(R.id.description_heading);
                view2 = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view1 != null) {
                        view1.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Posted so that the saved scroll applies after the new text has been laid
                        // out; before layout, the scroll range still reflects the old content.
                        final ScrollView scrollView =
                                trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (view1 != null) {
                        view1.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                break;
            }
            case 3: {
                // A local copy of pendingItem is used throughout this case.
                final AudioItem pending = pendingItem;
                if (pending != null) {
                    if (pending.type.isLiveStream()) {
                        // A live stream gets station data from MetadataTask, unless its URI is the
                        // remembered failing one. In that case the dialog opens at once with no
                        // station data.
                        if (isNewHtml(pending.uri)) {
                            pendingItem = pending;

                            // A failing 7.html is remembered in lastBad7Html, so it is not
                            // fetched again.
                            MetadataTask task = new MetadataTask(new Audio575723_StationInfoListener(this, pending));
                            infoTask = task;
                            task.execute(new String[] { pending.uri });
                        } else {
                            showTrackInfo(pending, ShoutcastInfo.empty());
                        }
                    } else {
                        pendingItem = pending;

                        // A file's tags (artist, album, year) go to the dialog.
                        if (pending.isAsset()) {
                            // Asset tracks are read through a file descriptor opened below; other
                            // files are read by URI with StreamMetadataTask.
                            AssetMetadataTask task = new AssetMetadataTask(new Audio575723_TrackInfoCallback(this, pending));
                            infoTask = task;

                            try {
                                String file = pending.uri;
                                // A list still loading gives no folder yet.
                                String folder = playlist != null ? playlist.folder : null;
                                // Example: folder "music" and uri "a.mp3" give "music/a.mp3". A
                                // null or empty folder leaves the uri as it is.
                                if (folder != null && "".equals(folder) == false) {
                                    file = folder + "/" + file;
                                }
                                // openFd throws IOException when the asset is missing or stored
                                // compressed, which leads to the fallback below.
                                AssetFileDescriptor afd = getAssets().openFd(file);
                                task.execute(new AssetFileDescriptor[] { afd });
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;

                                // removeDialog is posted so it runs after onPrepareDialog returns,
                                // not inside the dialog's own prepare call. The dialog then shows
                                // the title and description without tags.
                                if (handler != null) {
                                    handler.post(new Audio575723_TrackInfoFallback(this, pending));
                                }
                            }
                        } else {
                            StreamMetadataTask task = new StreamMetadataTask(new Audio575723_TrackInfoCallback(this, pending));
                            infoTask = task;
                            task.execute(new String[] { pending.uri });
                        }
                    }
                } else if (handler != null) {
                    // Nothing to look up; close the progress dialog and tell of the failure
                    handler.post(new Audio575723_TrackInfoErrorRunnable(this));
                }
                break;
            }
        }
    }

    /**
     * These are managed dialogs: each id is created once and reused until removeDialog, while
     * onPrepareDialog runs before every showing. Id 2 is the track info dialog and 3 the
     * indeterminate progress shown during a fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag keeps a later recreation from reopening the
                                // dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and removes dialog 3, so the next request
                        // recreates and prepares it again. With no task running, the cancel only
                        // closes the dialog.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }

        return super.onCreateDialog(id);
    }

    /**
     * Pins share to the action bar or removes it, keeps refresh only when refreshNeeded is set,
     * and shows a spinner that was requested before the menu existed. It finishes through the base
     * class's three-argument overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem item;

        if (shareMenuVisible) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            // The item is remembered so that showRefreshProgress and hideRefreshProgress can
            // change its action view later.
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored modes. Any repeat mode other than ONE_TRACK
     * or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                menuItem = subMenu.findItem(
                        shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                }
                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        int trackIndex;

        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // The current-track item only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    intent =
                            new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll is saved first so the list returns to the same row once the expanded
                // list arrives.
                savePlaylistState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }
            case R.id.share: {
                String shareText = "";
                String nowPlayingText;
                AudioItem audioItem;

                // With a prepared player, the text is built from the service's now-playing text
                // plus the current item's web URI. Otherwise it comes from the local current item
                // through describeNowPlaying. Example: now-playing "Song A" becomes the
                // listening_to sentence with "Song A", followed by a space and the URI when the
                // item has a web address.
                if (audioService != null && audioService.isPrepared()) {
                    nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0) {
                        if (nowPlayingText.equals(getString(R.string.no_track)) == false) {
                            shareText = getString(R.string.listening_to, nowPlayingText);
                        }
                    }

                    audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.hasWebUri()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += audioItem.uri;
                        }
                    }
                } else {
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                        if (trackIndex != -1) {
                            audioItem = playlist.getCurrentItem();
                            shareText = describeNowPlaying(this, audioItem);
                        }
                    }
                }
                // When no usable text was found, the share falls back to the listening_to sentence
                // with the app title for titleId.
                if (shareText.length() == 0) {
                    shareText =
                            getString(R.string.listening_to,
                                    AppTitles.getTitle(this, titleId));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);

                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        null);
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat changes from the menu need a playlist; the toolbar button does not.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            null);
                    handled = true;
                }
                break;
            }
        }

        // Items not handled here go to the base class, whose answer is returned.
        if (handled == false) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Stores the fetch item, the failing URI, the dialog flag and texts, the refresh flags, the
     * expandable flag and the title. The dialog's live scroll is captured only while it is open;
     * otherwise no scroll value is written and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        AudioItem pending = pendingItem;
        if (pending != null) {
            outState.putParcelable("GettingTrackInfo", pending);
        }
        outState.putString("LastBad7Html", lastBad7Html);

        boolean showingTrackInfo = this.showingTrackInfo;

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Background pass that brings the cache service's records in line with the files on disk and
     * the player's state. It returns whether any record changed, so the list can be redrawn. The
     * caller sets the activity reference before execute.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio575723 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            String uri;
            boolean isCurrent;
            AudioItem playlistItem;
            CacheItem cacheItem;
            CacheItem.CacheState cacheState;
            boolean useAutomaticCache;
            boolean autoDownloadEnabled;

            // Becomes true whenever a record is changed, so onPostExecute knows whether to redraw.
            boolean result = false;

            // Without a playlist or a bound cache service there is nothing to check, and false is
            // returned.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both cache policy switches are read once per pass, so a change during the pass
                // takes effect on the next one.
                useAutomaticCache = CachePolicy.isCachingEnabled();
                autoDownloadEnabled = CachePolicy.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean serviceMatches;
                    AudioItem currentItem;

                    serviceMatches = activity.playlist.matches(activity.audioService.getPlaylist());

                    // The service's current item is used only when the service plays this
                    // playlist; otherwise rows are compared against AudioItem.empty().
                    if (serviceMatches) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    // isCancelled is checked before each row, so the cancel in onStop ends the
                    // pass early.
                    for (int i = 0; i < count && isCancelled() == false; i++) {
                        playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            uri = playlistItem.uri;

                            isCurrent = playlistItem.isSameAs(currentItem);

                            if (activity.audioCacheService.hasItem(uri)) {
                                cacheItem = activity.audioCacheService.getCacheItem(uri);

                                boolean canUseCache = false;

                                // A record marked cached keeps its pin only when automatic caching
                                // is on and the file exists at getFilePath; otherwise it is
                                // unpinned.
                                if (cacheItem.cached) {
                                    if (useAutomaticCache) {
                                        if (activity.audioCacheService != null) {
                                            // Make sure the cached file still exists
                                            if (cacheItem.filename != null) {
                                                if (cacheItem.filename.length() > 0) {
                                                    String filename = activity.audioCacheService.
                                                            getFilePath(cacheItem.filename);
                                                    if ((new File(filename)).exists()) {
                                                        canUseCache = true;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    if (canUseCache == false) {
                                        activity.audioCacheService.setPinned(uri, false);

                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (useAutomaticCache) {
                                        if (activity.audioCacheService != null) {
                                            if (cacheItem.filename != null) {
                                                if (cacheItem.filename.length() > 0) {
                                                    String filename = activity.audioCacheService.
                                                            getFilePath(cacheItem.filename);
                                                    if ((new File(filename)).exists()) {
                                                        canUseCache = true;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    if (canUseCache) {
                                        activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri,
                                                CacheItem.CacheState.NONE);
                                    }

                                    result = true;
                                }

                                cacheState = cacheItem.state;
                                // Queued downloads start only with auto-download on, and only for
                                // remote items that are not live streams.
                                if (autoDownloadEnabled && cacheState ==
                                        CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable() && playlistItem.type.isLiveStream() == false) {
                                        activity.audioCacheService.download(playlistItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (serviceMatches == false || isCurrent == false)) {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // service's current track is set to STOPPED. Example: after
                                    // switching from row 5 to row 2, row 5 goes from PLAYING to
                                    // STOPPED.
                                    activity.audioCacheService.setState(uri,
                                            CacheItem.CacheState.STOPPED);

                                    result = true;
                                }
                            }

                            // The current row takes the live player state: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged otherwise.
                            if (serviceMatches && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(uri,
                                                CacheItem.CacheState.STREAMING);

                                        result = true;
                                    } else {
                                        activity.audioCacheService.setState(uri,
                                                CacheItem.CacheState.PLAYING);

                                        result = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(uri,
                                            CacheItem.CacheState.PAUSED);

                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player service only the cached files are checked
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && isCancelled() == false; i++) {
                        playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            uri = playlistItem.uri;

                            if (activity.audioCacheService.hasItem(uri)) {
                                cacheItem = activity.audioCacheService.getCacheItem(uri);

                                boolean canUseCache = false;

                                if (cacheItem.cached) {
                                    if (useAutomaticCache) {
                                        if (activity.audioCacheService != null) {
                                            if (cacheItem.filename != null) {
                                                if (cacheItem.filename.length() > 0) {
                                                    String filename = activity.audioCacheService.getFilePath(cacheItem.filename);
                                                    if ((new File(filename)).exists()) {
                                                        canUseCache = true;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    if (canUseCache == false) {
                                        activity.audioCacheService.setPinned(uri, false);

                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (useAutomaticCache) {
                                        if (activity.audioCacheService != null) {
                                            if (cacheItem.filename != null) {
                                                if (cacheItem.filename.length() > 0) {
                                                    String filename = activity.audioCacheService.getFilePath(cacheItem.filename);
                                                    if ((new File(filename)).exists()) {
                                                        canUseCache = true;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    if (canUseCache) {
                                        activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }

                                    result = true;
                                }
                            }
                        }
                    }
                }
            }

            return result;
        }

        /**
         * Runs on the main thread after the pass. The Object result is the boxed boolean from
         * doInBackground, and a cancelled pass never redraws.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            if (isCancelled() == false && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Builds the listening_to sentence around the title, with artist, album and year in
     * parentheses joined by commas and any web URI after a space. Example: title "Intro", artist
     * "Band", year "1999" gives "Intro (Band, 1999)". Without a title the URI alone is used, and
     * with neither the sentence gets empty text.
     */
    private static String describeNowPlaying(Context context, AudioItem nowPlaying) {
        String text = "";

        boolean hasArtist;
        boolean hasAlbum;
        boolean hasYear;

        if (nowPlaying != null) {
            if (nowPlaying.title != null && nowPlaying.title.length() > 0) {
                String title = nowPlaying.title;

                hasArtist = nowPlaying.artist != null && nowPlaying.artist.length() > 0;
                hasAlbum = nowPlaying.album != null && nowPlaying.album.length() > 0;
                hasYear = nowPlaying.year != null && nowPlaying.year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";

                    if (hasArtist) {
                        title += nowPlaying.artist;
                        if (hasAlbum) {
                            title += ", " + nowPlaying.album;
                        }
                        if (hasYear) {
                            title += ", " + nowPlaying.year;
                        }
                    } else if (hasAlbum) {
                        title += nowPlaying.album;
                        if (hasYear) {
                            title += ", " + nowPlaying.year;
                        }
                    } else if (hasYear) {
                        title += nowPlaying.year;
                    }

                    title += ")";
                }

                if (nowPlaying.hasWebUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += nowPlaying.uri;
                }

                text = title;
            } else if (nowPlaying.uri != null && nowPlaying.uri.length() > 0) {
                text = nowPlaying.uri;
            }
        }

        return context.getString(R.string.listening_to, text);
    }

    /**
     * Stores the service, then refreshes the controls and the blinking. Playlists are reconciled:
     * a non-empty service list that matches this one replaces the local field so both use one
     * object; a missing or empty service list receives the local one; a non-matching one is left
     * alone. Pending automatic starts then run, because refreshPlaylistView could not start them
     * without a service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                                IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceReference.get();
            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null) {
                if (isPlaylistPlaying()) {
                    if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist current = audioService.getPlaylist();
                if (current != null && current.size() != 0) {
                    if (playlist.matches(current)) {
                        playlist = current;

                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);

                        PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(current);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                }

                // An explicit track wins over autoPlayPending, and both requests are cleared once
                // one of them runs.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else {
                    if (autoPlayPending) {
                        playTrackAt(0);
                        autoPlayPending = false;
                    }
                }

            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its reference.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Makes index current in the local list and asks the service to play it, provided the adapter
     * has an item at that index and the service is bound. When the service has been unbound, it is
     * bound again with the same intent; otherwise the controls are refreshed at once.
     */
    private void playTrackAt(int index) {
        PlaylistAdapter adapter;
        AudioItem item;

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        adapter = (PlaylistAdapter) recyclerView.getAdapter();
        item = adapter != null ? adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setResumePlayback(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                intent.putExtra("com.mivorio.dev886230.app1016302.extra.TRACK_INDEX", index);

                startService(intent);

                // Forgetting the title view makes setTrackTitle look it up again.
                trackTitleView = null;
                if (serviceBound == false) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * On connect, mergeAndDeleteFile is called with the shared cache file name, and this screen's
     * own file is selected before anything reads records. The adapter and a new CacheSyncTask then
     * use the service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheBound = true;

            audioCacheService.mergeAndDeleteFile("audio_cache.dat");
            audioCacheService.setCurrentFile("Audio575723_cache.dat");

            // The rows show the service's records, which the task brings in line with the files
            // and the player.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheController(audioCacheService);
            }
            syncTask = new CacheSyncTask();
            syncTask.activity = Audio575723.this;
            syncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheController = null;
        }
    };

    /**
     * Each tick flips the current-time view. stopTimeBlink leaves it visible.
     */
    private BlinkController blinkController =
            new BlinkController(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (currentTimeView != null) {
                                currentTimeView.setVisibility(
                                        blinkVisible ? View.VISIBLE : View.INVISIBLE);
                                blinkVisible = !blinkVisible;
                            }
                        }
                    });

    /**
     * Starts false, so the first blink tick hides the current time and the next one shows it
     * again.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the main thread's looper, since activities are constructed there; anything
     * posted to it runs on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Updates the bar and current time from the service, then reposts itself through the seek bar
     * every 1000 ms while the service is playing. It stops repeating once playback stops, the seek
     * bar is gone or the service reference is null. A position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position =
                        audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * These views are looked up lazily by their setters; onStop clears trackTitleView and seekBar.
     */
    private TextView trackTitleView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView totalTimeView;

    /**
     * With the service on this playlist, it enables the bar, sets the max to the duration and
     * fills the times. It writes the now-playing title only when none is shown, starts progress
     * updates if playing and installs the seek listener. Otherwise it disables the bar and shows
     * zeros and no_track. Nothing happens when the layout has no seek bar.
     */
    private void updatePlaybackUi() {
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // A real title that is already shown is kept; only a missing view, a null
                    // title or the no_track text is replaced.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position =
                            audioService.getCurrentPosition();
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

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(
                                    SeekBar seekBar,
                                    int progress,
                                    boolean fromUser) {
                                // Only user drags seek, and only when the service plays this
                                // playlist; the label follows the drag either way.
                                if (fromUser && audioService != null) {
                                    if (isPlaylistPlaying()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTimeText(
                                            TimeFormat.format(progress));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(
                                    SeekBar seekBar) {

                            }

                            @Override
                            public void onStopTrackingTouch(
                                    SeekBar seekBar) {

                            }
                        });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Play and pause are shown one at a time. Pause appears only when playing is true and the
     * service's playlist is this screen's.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playing && isPlaylistPlaying()) {
            playing = true;
        } else {
            playing = false;
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so later comparisons see the
     * intended text.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Does nothing until the current-time view has been looked up. After that it stops blinking
     * and leaves the view visible.
     */
    void stopTimeBlink() {
        if (blinkController != null) {
            if (currentTimeView != null) {
                blinkController.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView =
                    findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView =
                    findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * normalIconColor becomes the given color, or for -1 the toolbar theme's primary text color
     * when the theme resolves. activeIconColor is the theme's secondary text color, computed with
     * normalIconColor as argument, and equals normalIconColor when no toolbar theme resolves.
     * Playback buttons, the title and the time labels take the normal color; shuffle and repeat
     * take the active one.
     */
    private void applyColorTheme(int color) {
        // -1 means the color is taken from the toolbar theme
        if (color == -1) {
            int theme = ThemeUtils.resolveResourceId(this,
                    R.attr.toolbar_theme);
            if (theme != 0) {
                normalIconColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.obtainTheme(this, theme));
            }
        } else {
            normalIconColor = color;
        }

        // Starting from normalIconColor gives the indicators a defined tint even when the theme
        // lookup below returns 0.
        activeIconColor = normalIconColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            activeIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.obtainTheme(this, theme), normalIconColor);
        }

        ImageView imageView;

        imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(
                    normalIconColor,
                    PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(
                    normalIconColor,
                    PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(normalIconColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(normalIconColor);
        }

        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(
                    normalIconColor,
                    PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(
                    normalIconColor,
                    PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(
                    activeIconColor,
                    PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(
                    activeIconColor,
                    PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(normalIconColor);
        }
    }

    /**
     * A color of -1 means no swatch, so the background stays unchanged. titleColor goes to
     * applyColorTheme, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int titleColor) {
        if (color != -1) {
            toolbarColor = color;

            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyColorTheme(titleColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The banner is requested again when the base class reports a delayed ad load.
        AdLoader.loadBanner(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set here and cleared in onPause.
        configRetained = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saved on every pause, so refreshPlaylistView can restore the scroll after recreation.
        savePlaylistState();

        configRetained = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Finishes a ringtone job with the stored position when the first result is granted; a denial
     * drops it. The pending pair is cleared in every case, including codes passed to the base
     * class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        // Code 50 is the write-settings screen. resultCode is not consulted; canWriteSettings is
        // rechecked instead. Only with access and a stored job does the storage-permission step
        // follow; otherwise the job is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestArg != -1) {
                    requestPermissionThenSet(pendingRequestCode, pendingRequestArg);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, returnedIntent);
    }
}
