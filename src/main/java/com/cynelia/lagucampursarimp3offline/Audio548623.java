/*
 * Shows a list of audio tracks in a RecyclerView and drives playback through a bound AudioService,
 * mirroring its state in a control bar with a seek bar, play/pause, previous/next, shuffle and
 * repeat. The playlist is either built here from resource arrays or obtained from
 * Audio548623_PlaylistManager, which is started with LOAD, EXPAND or SAVE intents and answers
 * through local broadcasts handled by PlaylistManagerReceiver. The activity and the service may
 * hold different Playlist objects; they are reconciled through matches and syncServicePlaylist,
 * and AudioServiceReceiver reacts only while the service holds a list matching this one. onStart
 * binds the audio and cache services and registers three receivers, and onStop saves, unbinds and
 * unregisters them, so the two must stay paired. Context menu choices lead to the cache service,
 * to a permission flow that ends in SetRingtoneService, or to track info dialogs fed by background
 * loaders.
 */
package com.cynelia.lagucampursarimp3offline;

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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * Activity that displays a list of all the
 * tracks in the playlist, allows the user to play, pause, stop,
 * move between tracks and change shuffle and repeat modes. It also allows the
 * user to set a track to be used as the ringtone, notification
 * sound or alarm sound.
 */
public class Audio548623 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // dialog ids
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Dialog ids for showDialog and removeDialog. onCreateDialog builds the info dialog for 2 and
     * an indeterminate progress dialog for 3. Showing 3 makes onPrepareDialog start the background
     * lookup for pendingItem, which ends by removing 3 and showing 2.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // context menu groups
    private static final int RINGTONE_MENU_GROUP = 1;
    /**
     * Group ids select the branch in onContextItemSelected, while each item's id carries the track
     * index. onCreateItemContextMenu adds only the track info, ringtone, notification, alarm and
     * share groups; the download, cache and playback groups are still dispatched in
     * onContextItemSelected whenever an item with one of those group ids is selected.
     */
    private static final int NOTIFICATION_SOUND_MENU_GROUP = 2;
    private static final int ALARM_SOUND_MENU_GROUP = 3;
    private static final int SHARE_MENU_GROUP = 4;
    private static final int TRACK_INFO_MENU_GROUP = 6;
    private static final int DOWNLOAD_AND_PLAY_MENU_GROUP = 11;
    private static final int DOWNLOAD_MENU_GROUP = 12;
    private static final int CANCEL_DOWNLOAD_MENU_GROUP = 13;
    private static final int PLAY_MENU_GROUP = 14;
    private static final int RESUME_MENU_GROUP = 15;
    private static final int PAUSE_MENU_GROUP = 16;
    private static final int STOP_MENU_GROUP = 17;
    private static final int RESTART_MENU_GROUP = 18;
    private static final int DELETE_DOWNLOAD_MENU_GROUP = 19;

    // request codes
    private static final int PERMISSION_REQUEST_SET_AS_RINGTONE = 1;
    /**
     * These codes go to requestPermissions and come back in onRequestPermissionsResult, and they
     * are also held in pendingPermissionRequest to pick the sound type later; 50 only tags the
     * return from the system write-settings screen in onActivityResult.
     */
    private static final int PERMISSION_REQUEST_SET_AS_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_SET_AS_ALARM = 3;
    private static final int ACTIVITY_REQUEST_ALLOW_SYSTEM_SETTINGS = 50;

    // preference and instance state keys
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Both mode keys live in the shared file from getPrefs and store enum names, so renaming a
     * ShuffleMode or RepeatMode constant makes valueOf throw IllegalArgumentException on the text
     * saved by an earlier run.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * listIndex, playerState and currentTrack are written by savePlaybackState into this
     * activity's own getPreferences file; only listIndex is read back here, by
     * refreshPlaylistList.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    /**
     * The remaining keys name entries in the instance state Bundle, written by onSaveInstanceState
     * and read back in onCreate.
     */
    private static final String PREF_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String PREF_LAST_BAD_HTML = "LastBad7Html";
    private static final String PREF_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String PREF_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String PREF_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String PREF_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String PREF_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String PREF_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String PREF_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String PREF_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String PREF_STATUS_TEXT = "StatusText";
    private static final String PREF_REFRESH_IN_PROGRESS = "StartProgressWhenActionReady";
    private static final String PREF_REFRESH_IS_ACTION = "NeedRefreshAction";
    private static final String PREF_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    // playlist file and id
    private static final String FILENAME = "Audio548623_playlist.json";
    /**
     * matches compares playlists by this id to decide whether the service is playing this
     * activity's list.
     */
    private static final String PLAYLIST_ID = "Audio548623/playlist_990929_856181_548623";

    // intent extras
    private static final String EXTRA_TRACK_INDEX = "com.cynelia.lagucampursarimp3offline.extra.TRACK_INDEX";
    /**
     * Extras of the intents sent to AudioService and AudioCacheService. TRACK_INDEX picks the
     * track to play, and every intent built in this class sends the player type as 0.
     */
    private static final String EXTRA_PLAYER_TYPE = "com.cynelia.lagucampursarimp3offline.extra.PLAYER_TYPE";
    private static final String EXTRA_FROM_URI = "com.cynelia.lagucampursarimp3offline.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.cynelia.lagucampursarimp3offline.extra.AUTOPLAY";
    private static final String PLAYLIST_MANAGER_EXTRA_FILENAME =
            "com.cynelia.lagucampursarimp3offline.PlaylistManager.extra.FILENAME";
    /**
     * Used when cacheService is not bound: the download request is then sent as a started-service
     * intent rather than as a direct method call.
     */
    private static final String ACTION_CACHE_DOWNLOAD =
            "com.cynelia.lagucampursarimp3offline.AudioCache.action.DOWNLOAD";

    // broadcasts from AudioService
    private static final String BROADCAST_STATE_CHANGED =
            "com.cynelia.lagucampursarimp3offline.broadcast.STATE_CHANGED";
    /**
     * All five actions share one filter registered in onStart and are dispatched by
     * AudioServiceReceiver, which drops every one of them unless the service holds a list matching
     * this activity's.
     */
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            "com.cynelia.lagucampursarimp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED =
            "com.cynelia.lagucampursarimp3offline.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED =
            "com.cynelia.lagucampursarimp3offline.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR =
            "com.cynelia.lagucampursarimp3offline.broadcast.ERROR";

    // broadcasts from SetRingtoneService
    private static final String BROADCAST_RINGTONE_SET =
            "com.cynelia.lagucampursarimp3offline.SetRingtoneService.RINGTONE_SET";
    /**
     * SetRingtoneReceiver listens for both results; setAsSound starts the service that sends them.
     */
    private static final String BROADCAST_RINGTONE_ERROR =
            "com.cynelia.lagucampursarimp3offline.SetRingtoneService.ERROR";

    // broadcasts from the playlist manager
    private static final String RESPONSE_PLAYLIST_LOADED =
            "com.cynelia.lagucampursarimp3offline.Audio548623.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Answers from Audio548623_PlaylistManager. The playlist itself is not carried in the
     * broadcast; the receiver reads it from the manager's static getCurrentPlaylist.
     */
    private static final String RESPONSE_PLAYLIST_NOT_LOADED =
            "com.cynelia.lagucampursarimp3offline.Audio548623.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String RESPONSE_PLAYLIST_SAVED =
            "com.cynelia.lagucampursarimp3offline.Audio548623.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String RESPONSE_PLAYLIST_EXPANDED =
            "com.cynelia.lagucampursarimp3offline.Audio548623.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String RESPONSE_ERROR =
            "com.cynelia.lagucampursarimp3offline.Audio548623.PlaylistManager.broadcast.ERROR";

    private static boolean initialized = true;
    /**
     * Shared by every instance and used by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Replaced from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * True while the track info dialog is up, cleared by its OK and cancel handlers. It is saved
     * in instance state; when restored true, onCreate asks the playlist manager for a list of any
     * age instead of the one-day limit.
     */
    boolean showingTrackInfo;
    /**
     * Text for the track info dialog, set by showTrackInfo or a loader callback and read by
     * onPrepareDialog; a null or empty field hides its heading, divider and text.
     */
    String trackTitle, trackAlbum, trackArtist, trackYear, trackDescription, trackShoutcast;

    /**
     * Track whose info is being fetched. A non-null value is saved as a Parcelable, and onCreate
     * treats its presence as a lookup to be resumed.
     */
    AudioItem pendingItem;
    /**
     * The running loader, kept so that cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoLoader pendingTask;
    /**
     * Last stream url whose page the metadata fetcher rejected; onPrepareDialog skips the fetch
     * for that exact url. Declared volatile so a write from another thread is seen by the next
     * read.
     */
    volatile String lastBadHtml;

    /**
     * View lookups filled lazily by findViewById; onStop clears seekBar and trackTitleView so they
     * are looked up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, trackTitleView;
    private ImageButton playButton, pauseButton;
    // current playback status message
    private String statusText;
    /**
     * One Toast reused by showToast, so rapid mode changes replace the shown text instead of
     * queuing a new toast each time.
     */
    private Toast toast = null;
    /**
     * Both colors start as a translucent white with alpha 0xdf and are replaced by
     * applyToolbarTheme; defaultControlColor marks buttons and active shuffle or repeat modes,
     * shuffleRepeatColor marks inactive ones.
     */
    private int defaultControlColor = 0xdfffffff;
    private int shuffleRepeatColor = 0xdfffffff;
    /**
     * Set from onToolbarSwatchReady and used as the control bar background.
     */
    private int toolbarColor;

    // for dialogs
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's ScrollView, captured in onSaveInstanceState and reapplied
     * by onPrepareDialog after layout; reset to 0 for each newly fetched track.
     */
    int trackInfoScrollY;

    // for binding to AudioService
    private AudioService audioService;

    // for UI refresh when playback status changes
    private final Handler handler = new Handler();

    // for blinking "paused" indicator
    private boolean blinkVisible = false;

    /**
     * The activity's own list. After onServiceConnected it may be the very object the service
     * holds, or a different object that only matches it.
     */
    private Playlist playlist;

    // for asynchronous notifications
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver is null whenever it is unregistered. onStart creates and registers one only if
     * it is null, and onStop unregisters and nulls it, so no receiver is registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Set in onCreate and assumed present afterwards: several methods call getAdapter on it
     * without a null check.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private PlaybackTask cacheLoader;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStart binds only when both are false, and onStop unbinds if either is true and
     * then resets both.
     */
    private boolean serviceBound = false, serviceBinding = false;
    /**
     * Switches for the context menu entries; each is checked when the menu is built and again when
     * an entry is chosen.
     */
    private boolean ringtoneMenuEnabled = true, notificationMenuEnabled = true,
            alarmMenuEnabled = true, shareMenuEnabled = true;
    /**
     * True shows the share item as a toolbar action; false removes it from the options menu.
     */
    private boolean shareActionEnabled = true;

    // whether the playlist can be expanded by Audio548623_PlaylistManager
    private boolean playlistExpandable;

    /**
     * Non-null only when needRefreshAction was true as the options menu was built.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh starts before the menu exists, so onCreateOptionsMenu can expand the item
     * later; saved in instance state.
     */
    private boolean refreshInProgress;
    /**
     * Whether the refresh item stays in the options menu; it is set only for expandable playlists.
     */
    private boolean needRefreshAction;

    // operation to attempt after returning from the system settings screen
    private int pendingPermissionRequest = -1, pendingPermissionTrack = -1;

    /**
     * -1 until onCreate resolves it; used in the fallback share text.
     */
    int appNameResId = -1;

    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;

    // track to start once the playlist is ready
    private int pendingAutoPlayTrack = -1;

    /**
     * Asks for playback from track 0 once both the list and the service are ready; onCreate always
     * resets it to false.
     */
    private boolean autoPlayPending;

    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingInstance;

    /**
     * Filled by cacheConnection. While cacheService is null, download and delete requests fall
     * back to started-service intents.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Started on each cache service connection and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;

    // connection used to bind this activity to AudioService
    private ServiceConnection serviceConnection = new ServiceConnection() {

        // Runs on the main thread once bindService succeeds. It unwraps the service, refreshes the
        // controls and reconciles the lists: a matching non-empty service list replaces the
        // activity's own so both share one object, while an empty or missing service list receives
        // the activity's list. Any auto-play request waits for this point because playTrack does
        // nothing without audioService.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            refreshControls();

            // Restores the blinking time display when binding to a service that is already paused
            // on this list.
            if (audioService != null && isServicePlayingPlaylist() &&
                    audioService.getState() == AudioService.State.Paused) {
                if (blinkHelper != null) blinkHelper.start();
            }

            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist != null && svcPlaylist.size() != 0) {
                    // service has a non-empty playlist, so use it if it is the same one
                    if (playlist.matches(svcPlaylist)) {
                        // From here on the activity and the service share one Playlist object, so
                        // index and order changes made by either side show in the other without
                        // copying.
                        playlist = svcPlaylist;
                        audioService.startOffset = 0;
                        audioService.setRestoreState(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null) adapter.setPlaylist(playlist);
                    }
                } else {
                    // service has null playlist or playlist with no tracks
                    // so update service with the current playlist
                    audioService.setPlaylist(playlist);
                    audioService.startOffset = 0;
                    audioService.setRestoreState(false);
                }

                // A track index from the launching intent wins over the plain auto-play flag; both
                // are cleared so the request runs only once.
                if (pendingAutoPlayTrack >= 0) {
                    playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The indicators read the modes from preferences, not from either playlist.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // serviceBinding keeps its value, so onStart does not bind again until onStop has
            // reset both flags.
            serviceBound = false;
        }
    };

    // connection used to bind this activity to AudioCacheService
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Every connection points the cache service at its files and then starts a
            // CacheSyncTask that reconciles each list item's cache state in the background.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrent("audio_cache.dat");
            cacheService.prefetch("Audio548623_cache.dat");
            cacheTask = new CacheSyncTask();
            // The task reads the activity's fields directly, so it must be handed the activity
            // before execute.
            cacheTask.activity = Audio548623.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    // helper for blinking "paused" indicator
    private BlinkController blinkHelper = new BlinkController(new Runnable() {

        // Each tick flips the current time view between visible and invisible; how often it runs
        // is up to BlinkController.
        @Override
        public void run() {
            if(currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Builds the share text for one track. With a title, the non-empty album, artist and year
     * follow in parentheses, comma separated: title "Song", artist "Band", year "Y" and no album
     * gives "Song (Band, Y)". A remote item also gets its uri after a space. Without a title the
     * uri alone is used. The result is always wrapped in the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if(hasAlbum || hasArtist || hasYear) {
                    text = title + " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                } else {
                    text = title;
                }
                if(item.isRemote()) {
                    if(text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            } else {
                // No title: fall back to the uri, or leave the text empty when that is blank too.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Checks whether the app has permission to write to
     * external storage, and if so, sets the selected
     * track as the desired sound type.
     * <br/><br/>
     * If the permission is not granted, requests it first.
     *
     * @param requestCode the request code to use if permission is needed
     * @param trackIndex the track to set after permission is granted
     */
    private void checkPermissionAndSetSound(int requestCode, int trackIndex) {
        // request setting when permission is granted
        pendingPermissionRequest = requestCode;
        // The pair is stored before any dialog so that onRequestPermissionsResult and
        // onActivityResult know which track and sound type to apply; each path that finishes or
        // gives up resets it to -1.
        pendingPermissionTrack = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the confirm dialog explains the request
            // first; OK forwards pendingPermissionRequest as the request code, while Cancel, back
            // or an outside tap clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // asynchronous; result arrives in onRequestPermissionsResult
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio548623.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            } else {
                // asynchronous; result arrives in onRequestPermissionsResult
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // permission already granted
            switch(requestCode) {
                // Request codes map one to one onto RingtoneManager sound types; an unknown code
                // sets nothing but still clears the pending pair below.
                case PERMISSION_REQUEST_SET_AS_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_SET_AS_NOTIFICATION:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_SET_AS_ALARM:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    // calls the Playlist manager to load the playlist
    private void loadPlaylist(long maxAge) {
        // maxAge is in milliseconds. onCreate passes one day, or 0 when restoring an open info
        // dialog or lookup; onRestart passes one day for a saved list. The manager answers with
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent(
                "com.cynelia.lagucampursarimp3offline.Audio548623.PlaylistManager.action.LOAD",
                null, Audio548623.this, Audio548623_PlaylistManager.class);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, FILENAME);
        intent.putExtra("com.cynelia.lagucampursarimp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills in the track info fields from the item and its stream
     * metadata and shows the track info dialog.
     *
     * @param item the item whose info is shown
     * @param metadata the stream metadata, if any
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // The pending pair is cleared at once, so a recreation after this point does not restart
        // the lookup. The dialog work is posted to handler, which was created on the main thread,
        // so this may be called from a loader callback on any thread.
        pendingTask = null;
        pendingItem = null;
        if(handler != null) handler.post(new Runnable() {
            public void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                String newTitle, shoutcast;
                // Without usable metadata only the item's own title is shown, and the empty
                // trackShoutcast hides that row.
                if (metadata == null || metadata == StreamMetadata.empty()) {
                    newTitle = item.title;
                    shoutcast = "";
                } else {
                    // With metadata the stream's song title is appended after a blank line, and
                    // trackShoutcast becomes five lines joined by the platform line separator:
                    // online or offline status (status 0 is offline), current and unique
                    // listeners, peak, maximum and bitrate.
                    String ls = System.getProperty("line.separator");
                    if (metadata.getSongTitle().length() > 0) {
                        newTitle = item.title + ls + ls + metadata.getSongTitle();
                    } else {
                        newTitle = item.title;
                    }
                    shoutcast =
                            Audio548623.this.getString(metadata.status == 0 ?
                                    R.string.metadata_status_offline :
                                    R.string.metadata_status_online) +
                                    ls +
                                    Audio548623.this.getString(R.string.metadata_current_listeners,
                                            metadata.currentListeners, metadata.uniqueListeners) +
                                    ls +
                                    Audio548623.this.getString(R.string.metadata_peak_listeners,
                                            metadata.peakListeners) +
                                    ls +
                                    Audio548623.this.getString(R.string.metadata_max_listeners,
                                            metadata.maxListeners) +
                                    ls +
                                    Audio548623.this.getString(R.string.metadata_bitrate,
                                            metadata.bitrate);
                }
                trackTitle = newTitle;
                trackShoutcast = shoutcast;
                // Artist, album and year are cleared so values from a previous track do not linger
                // in the reused dialog.
                trackArtist = "";
                trackAlbum = "";
                trackYear = "";
                trackDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                isNewBadHtml(item.uri);
            }
        });
    }

    /**
     * Updates the indicator for Shuffle Mode.
     *
     * @param mode the current ShuffleMode
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // The shuffle button uses the active color only in SHUFFLE, where its drawable is left as
        // is; SEQUENTIAL and any other mode reset the shuffle icon and use the inactive color.
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if(button != null) {
            int color;
            switch (mode) {

                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = shuffleRepeatColor;
                    break;

                case SHUFFLE:
                    color = defaultControlColor;
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = shuffleRepeatColor;
                    break;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates the Shuffle Mode and the shared preference.
     * @param mode the new ShuffleMode
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Both the activity's and the service's lists get the new mode. When both names refer to
        // one object, the activity's shuffle already reordered it and hasSameOrder stops a second
        // shuffle; a separate service list is shuffled on its own. The mode is then stored by name
        // with a synchronous commit before the optional toast.
        if(playlist != null) {
            playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }

        Playlist svcPlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if(svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !svcPlaylist.hasSameOrder(playlist))) {
                svcPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Updates the indicator for Repeat Mode.
     *
     * @param mode the current RepeatMode
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView button = findViewById(R.id.indicator_repeat);
        if(button != null) {
            int color;
            // OFF and unknown modes show the plain icon in the inactive color; ONE_TRACK shows the
            // repeat-one icon and ALL_TRACKS the plain icon, both ending in defaultControlColor
            // through the final setColorFilter.
            switch (mode) {

                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = shuffleRepeatColor;
                    break;

                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = defaultControlColor;
                    break;

                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = defaultControlColor;
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = shuffleRepeatColor;
                    break;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates the Repeat Mode and the user preference
     * in the shared preferences file.
     * @param mode the new RepeatMode
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Unlike shuffle, the service is told through setRepeatMode instead of by editing its
        // list, and the activity's list is set directly.
        if(audioService != null) audioService.setRepeatMode(mode);
        if(playlist != null) playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Displays a dialog with OK and Cancel buttons.
     *
     * @param title the text of the dialog
     * @param listener the object that will respond to the user's selection
     * @param cancelListener the object that will respond to a cancellation
     */
    private void showConfirmDialog(String title, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons, so it must tell them apart by its which argument;
        // the cancel listener covers back presses and outside taps, where neither button is
        // pressed.
        new AlertDialog.Builder(this)
                .setMessage(title)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Updates the visibility of the Play and Pause buttons in the audio control
     * bar. These buttons share the same position and are mutually exclusive.
     * @param isPlaying whether playback is in progress
     */
    private void updatePlayButtons(boolean isPlaying) {
        // if service is playing a playlist other than this one,
        // update buttons as if playback is stopped
        if(isPlaying && isServicePlayingPlaylist()) {
            isPlaying = true;
        } else {
            isPlaying = false;
        }

        // Looked up on first use. Play and Pause always end with opposite visibility, and Pause
        // shows only while the service plays a list matching this one.
        if(playButton == null) playButton = findViewById(R.id.play);
        if(playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null) pauseButton = findViewById(R.id.pause);
        if(pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Determines whether the address differs from the last bad one.
     * @param newHtml the address to check
     * @return true if the address is not null and does not match the
     * last bad address, false otherwise
     */
    private boolean isNewBadHtml(String newHtml) {
        // Compared with equals, so while lastBadHtml is null every non-null url counts as new.
        return newHtml != null && !newHtml.equals(lastBadHtml);
    }

    /**
     * Asks the user to allow changing system settings, then opens
     * the system settings screen for this app.
     *
     * @param requestCode the original request
     * @param trackIndex the index of the track to set as sound
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // request setting when permission is granted
        pendingPermissionRequest = requestCode;
        // Used when canWriteSettings is false. OK opens the system write-settings screen for this
        // app with request code 50; on return, onActivityResult re-checks the permission and, if
        // granted, continues with checkPermissionAndSetSound using the stored pair.
        pendingPermissionTrack = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // open App Settings screen
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data uri selects which app's toggle the settings screen shows.
                        intent.setData(Uri.parse("package:com.cynelia.lagucampursarimp3offline"));
                        startActivityForResult(intent, ACTIVITY_REQUEST_ALLOW_SYSTEM_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * Hands the given playlist to the service, keeping the service's
     * current track and playback state where the playlists match.
     *
     * @param newPlaylist the playlist to assign
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Called after the manager loads or expands a list. A service list that is neither
        // identical to nor matching the new one makes it return without touching the service.
        // Otherwise the service's current track is carried into the new list and its state copied
        // before the hand-over. A service with no list simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.validate();
                // Callers assign the playlist field to newPlaylist first, so this compares the
                // service list with the new list itself.
                if (!svcPlaylist.isIdenticalTo(playlist)) {
                    if (!svcPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if it still points at the service's
                    // current item; otherwise that item is searched in the new list, first with
                    // indexOf and then by uri. Example: the current item found at 5 sets index 5
                    // in the new list, while -1 fails isValidIndex and leaves the new list's own
                    // index.
                    int index = svcPlaylist.getCurrentIndex();
                    if (index == -1 ||
                            !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
                        // find the service's current track in the new playlist
                        AudioItem curItem = audioService.getCurrentItem();
                        if (curItem != null) {
                            index = newPlaylist.indexOf(curItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(curItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startOffset = 0;
        }
    }

    /**
     * Displays a toast notification with the specified
     * text, reusing the existing toast if there is one.
     * @param message the text to display
     */
    private void showToast(String message) {
        // The toast is created once with empty text and short duration; later calls only swap the
        // text and show it again. Null or empty messages are ignored.
        if(message != null && message.length() > 0) {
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
     * Apply color scheme based on the given color or Toolbar theme.
     * @param controlColor the color to use or -1 to use
     *                     the Toolbar theme
     */
    private void applyToolbarTheme(int controlColor) {
        // if no color is given, then use defaults from theme
        if(controlColor == -1) {
            // With -1 the toolbar theme's text color becomes the control color; if the theme
            // attribute is absent, defaultControlColor keeps its current value.
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0) {
                controlColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, toolbarTheme));
                defaultControlColor = controlColor;
            }
        } else {
            defaultControlColor = controlColor;
        }
        // shuffleRepeatColor starts equal to the control color and is replaced by the theme's icon
        // color when a toolbar theme exists, with defaultControlColor as the fallback passed in.
        shuffleRepeatColor = defaultControlColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0) {
            shuffleRepeatColor = ThemeUtils.getIconColor(
                    ThemeUtils.wrapTheme(this, toolbarTheme), defaultControlColor);
        }

        // update audio control views
        ImageView img = findViewById(R.id.play);
        // Every control is recolored here, so this must run after the control bar stub is inflated
        // in onCreate.
        if(img != null) img.setColorFilter(defaultControlColor, PorterDuff.Mode.SRC_IN);
        img = findViewById(R.id.pause);
        if(img != null) img.setColorFilter(defaultControlColor, PorterDuff.Mode.SRC_IN);
        TextView txt = findViewById(R.id.track_title);
        if(txt != null) txt.setTextColor(defaultControlColor);
        txt = findViewById(R.id.time_current);
        if(txt != null) txt.setTextColor(defaultControlColor);
        img = findViewById(R.id.prev);
        if(img != null) img.setColorFilter(defaultControlColor, PorterDuff.Mode.SRC_IN);
        img = findViewById(R.id.next);
        if(img != null) img.setColorFilter(defaultControlColor, PorterDuff.Mode.SRC_IN);
        img = findViewById(R.id.indicator_shuffle);
        if(img != null) img.setColorFilter(shuffleRepeatColor, PorterDuff.Mode.SRC_IN);
        img = findViewById(R.id.indicator_repeat);
        if(img != null) img.setColorFilter(shuffleRepeatColor, PorterDuff.Mode.SRC_IN);
        txt = findViewById(R.id.time_total);
        if(txt != null) txt.setTextColor(defaultControlColor);
    }

    /**
     * Asks SetRingtoneService to use the selected track as a ringtone,
     * notification or alarm sound, or shows a toast explaining why it
     * cannot be done.
     *
     * @param soundType one of:
     *
     * <pre>{@link RingtoneManager#TYPE_RINGTONE},
     * {@link RingtoneManager#TYPE_NOTIFICATION} or
     * {@link RingtoneManager#TYPE_ALARM}</pre>
     */
    private void setAsSound(int trackIndex, int soundType) {
        // Checks run in order: external storage mounted, playlist present, index valid, item not a
        // live stream, and for ringtones a device with telephony. The first failing check shows a
        // long toast and nothing is sent. Otherwise SetRingtoneService gets the item, the playlist
        // folder and the sound type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item;
            if(playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else {
                if(playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else if (item.type.isLiveStream()) {
                    // getSoundTypeLabel throws for any type other than the three RingtoneManager
                    // ones, so soundType must be one of them on this path and on the no-storage
                    // path.
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
                } else if(!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.cynelia.lagucampursarimp3offline.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.cynelia.lagucampursarimp3offline.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.cynelia.lagucampursarimp3offline.SetRingtoneService.RINGTONE_TYPE",
                            soundType);
                    this.startService(intent);
                }
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String totalTimeText) {

        if (totalTimeView == null) totalTimeView = findViewById(R.id.time_total);

        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    /**
     * Selects the track in the playlist and asks the service to play it.
     *
     * @param position the index of the track
     */
    private void playTrack(int position) {

        // The current index is set on the activity's list first, so the row moves even when no
        // service is bound. The item comes from the adapter; a missing adapter or item, or a null
        // audioService, ends the call there. Otherwise the list is handed to the service and a
        // play intent carrying the index is started.
        if (playlist != null) playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter == null ? null : adapter.getItem(position));

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startOffset = 0;
                audioService.setRestoreState(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra(EXTRA_TRACK_INDEX, position);
                this.startService(intent);
                // Dropping trackTitleView makes refreshControls replace the title with the
                // service's now-playing text on its next run.
                trackTitleView = null;
                // bindService reuses the play intent; when the service is already bound the
                // controls are refreshed directly.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    // service has been bound previously,
                    // so update UI manually
                    refreshControls();
                }
            }
        }
    }

    private void setCurrentTimeText(String currentTimeText) {

        if (currentTimeView == null) currentTimeView = findViewById(R.id.time_current);

        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }


    /**
     * Returns the lower-case activity type followed
     * by "_event" as the analytics event name.
     *
     * @return the event name
     */
    private static String buildAnalyticsEventName() {
        // Example: "Audio" lower-cased plus the suffix gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException.
     */
    private String getSoundTypeLabel(int soundType) {
        switch(soundType) {
            case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
            default: throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * Sets the track's title in the audio control bar
     *
     * @param title the text to set
     */
    private void setTrackTitleText(String title) {

        // statusText mirrors the text on screen so it can be saved across recreation and compared
        // with no_track by refreshControls and AudioServiceReceiver.
        statusText = title;
        if (trackTitleView == null) trackTitleView = findViewById(R.id.track_title);

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to expand the playlist.
     */
    private void expandPlaylist() {
        // Puts a playlist built with only this id, the stored modes and the owner class into the
        // manager's static slot, then sends EXPAND with the four resource array ids and asks the
        // manager to save afterwards. The answer arrives as PLAYLIST_EXPANDED or ERROR, and the
        // refresh animation started here runs until hideRefreshProgress.
        Intent intent = new Intent(
                "com.cynelia.lagucampursarimp3offline.Audio548623.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio548623_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = PLAYLIST_ID;
        builder.startMode = Playlist.StartMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio548623_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.cynelia.lagucampursarimp3offline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio548623_track_files);
        intent.putExtra("com.cynelia.lagucampursarimp3offline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio548623_track_titles);
        intent.putExtra("com.cynelia.lagucampursarimp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio548623_track_descriptions);
        intent.putExtra("com.cynelia.lagucampursarimp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio548623_track_types);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, FILENAME);
        intent.putExtra("com.cynelia.lagucampursarimp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshItem();
    }

    /**
     * Sets the adapter for the RecyclerView.
     */
    private void refreshPlaylistList() {

        // Does nothing before recyclerView exists. The first call creates the adapter, passing
        // this activity three times; later calls only swap the playlist into the existing adapter.
        if(recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(Audio548623.this, Audio548623.this, Audio548623.this,
                    playlist, R.layout.audio_list_row_audio548623);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // restore last scroll position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls to the row saved by savePlaybackState, or row 0 when nothing was saved.
            int listIndex =  prefs.getInt(PREF_LIST_INDEX, 0);
            if(layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }

        // Auto-play starts only when the service is stopped, or paused on a different list, so a
        // launch never interrupts playback in progress or a pause on this list. The request is
        // cleared either way.
        if(playlist != null && audioService != null) {
            if(pendingAutoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
                autoPlayPending = false;
            } else if(autoPlayPending) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Save the current play state within the list.
     */
    private void savePlaybackState() {
        // Records the first fully visible row, or 0 when no row is fully visible, plus the list's
        // state name and current index; called from onPause and before a refresh.
        if(layoutManager != null) {
            // save current scroll location and selected track
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == RecyclerView.NO_POSITION) listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, listIndex);
                    if(playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.state.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Returns the preferences file holding the shuffle and repeat modes.
     * @return the shared preferences
     */
    private SharedPreferences getPrefs() {
        // The file is chosen by name alone, so any code opening the same name sees the same
        // shuffle and repeat modes.
        return getSharedPreferences("com.cynelia.lagucampursarimp3offline.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Loads the shuffle mode to be used with the playlist from
     * shared preferences.
     * @return the ShuffleMode indicated by preferences or Sequential
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // The stored name is used when present, otherwise the SEQUENTIAL name given as the
        // default; valueOf throws on an unrecognised name. The fallbacks below apply only when
        // prefs is null.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(
                    PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if(shuffleMode == null) {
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
     * Loads the repeat mode to be used with the playlist from
     * shared preferences.
     * @return the RepeatMode indicated by preferences or OFF
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Same scheme as getShuffleMode, with OFF as the default name.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(
                    PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if(repeatMode == null) {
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
     * Returns whether the service is playing the same playlist as this activity.
     * @return true if the service has this playlist, false otherwise
     */
    private boolean isServicePlayingPlaylist() {
        // True whenever the service holds a list matching this one, whatever its playback state; a
        // stopped service still counts.
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Returns true if the current device allows changing
     * system settings.
     * @return false on Android 6.0 (Marshmallow) and newer
     * devices where the user has not allowed this permission
     */
    private boolean canWriteSettings() {
        // Before Android 6.0 this permission is granted at install time, so true is returned
        // without asking.
        boolean result = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Checks whether the device can be used as a phone.
     * @return false if the device reports no phone radio, true otherwise
     */
    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE returns
        // false.
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shows refresh progress on the refresh item, or remembers to do so
     * once the menu item exists.
     */
    private void updateRefreshItem() {
        // If the menu item does not exist yet the flag stays true and onCreateOptionsMenu expands
        // the item later; otherwise the action view is expanded now and the flag cleared.
        refreshInProgress = true;
        if(refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        }
    }

    /**
     * Hides the refresh progress on the refresh item.
     */
    private void hideRefreshProgress() {

        // The flag is cleared whether or not the item exists, so a later menu rebuild shows no
        // progress.
        if(refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshInProgress = false;
    }

    /**
     * Updates the audio control bar with the current playback status
     * of the service.
     */
    private void refreshControls() {

        // The seek bar is looked up again on every call. Without a service on this list, the bar
        // resets to a stopped look: times at 0:00, the no_track title, Play shown, blinking
        // stopped. Otherwise it copies duration and position from a ready service, showing -1 from
        // either as 0:00, and schedules progressRunnable one second ahead while playing.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isServicePlayingPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                seekBar.setEnabled(true);
                if (audioService.isReady()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title replaces the shown one only when nothing or no_track is
                    // shown, or the view was just dropped by playTrack or onStop, so an error
                    // message in the title is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitleText(audioService.getNowPlayingText());
                    int currentPosition = audioService.getCurrentPosition();
                    String currentTime = "0:00";
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentTime = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(currentTime);
                    int totalTime = audioService.getDuration();
                    String totalTimeText = "0:00";
                    if (totalTime != -1) {
                        totalTimeText = TimeFormatter.format(totalTime);
                    }
                    setTotalTimeText(totalTimeText);
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on each refresh. User drags seek the service only
                // while it holds this list, but with any bound service the time text follows the
                // thumb.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isServicePlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                Audio548623.this.setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Asks the playlist manager to save the current playlist.
     */
    private void savePlaylist() {
        // The manager reads the list from its static slot, so setCurrentPlaylist must run before
        // startService.
        Intent intent = new Intent(
                "com.cynelia.lagucampursarimp3offline.Audio548623.PlaylistManager.action.SAVE",
                null, Audio548623.this, Audio548623_PlaylistManager.class);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, FILENAME);
        Audio548623_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * If the blink controller is currently blinking,
     * stops the blinking and makes the time view visible.
     */
    private void stopBlink() {
        // Leaves the time visible, so stopping during the invisible phase does not hide it.
        if(blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Checks whether the cached file exists.
     *
     * @param fileName the cached file's name
     * @return true if the cache service is available and the file exists
     */
    private boolean cacheFileExists(String fileName) {
        // Checks the file itself, so deletions made outside the cache service are noticed; an
        // empty or null name returns false.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * Handles event when user clicks on a list element.
     *
     * @param trackIndex the index of the clicked track
     */
    @Override
    public final void onItemClick(int trackIndex) {

        // Negative indexes such as RecyclerView.NO_POSITION (-1) are ignored.
        if(trackIndex < 0) return;
        playTrack(trackIndex);
        buildAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Adds context menu items to the specified menu.
     *
     * @param menu       a menu instance that can be modified
     *                   before the context menu is displayed
     * @param trackIndex the index of the track
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // Each entry's item id is the track index, which onContextItemSelected reads back; for an
        // invalid index nothing is added. The ringtone entry is offered only on devices with
        // telephony.
        if(playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_MENU_GROUP, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(RINGTONE_MENU_GROUP, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(NOTIFICATION_SOUND_MENU_GROUP, trackIndex, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(ALARM_SOUND_MENU_GROUP, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(SHARE_MENU_GROUP, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio548623_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The permission is re-checked directly instead of from resultCode. When granted with a
        // pending pair, the storage permission step follows; when not granted, the pair is
        // dropped.
        if(requestCode == ACTIVITY_REQUEST_ALLOW_SYSTEM_SETTINGS) {
            // returning from the system settings screen opened by requestWriteSettingsPermission
            if(canWriteSettings()) {
                if(pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
                    checkPermissionAndSetSound(pendingPermissionRequest, pendingPermissionTrack);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles clicks on the music control buttons.
     *
     * @param view the view that received the click event
     */
    @Override
    public void onClick(View view) {
        // Play hands the activity's list to the service and plays its current index, or 0 with no
        // list. Pause and stop go to the service whenever one is bound, whichever list it holds.
        if(view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startOffset = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    this.startService(intent);
                    buildAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isServicePlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Without the service on this list, previous and next only move the
                    // highlighted index; the next Play then sends that index.
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between the two modes, each change with a toast.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each change with a
                // toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Callback for context menu selections.
     *
     * @param item menu selected by the user
     * @return true if the menu selection was handled,
     * false otherwise
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id is the track index stored when the menu was built; NO_POSITION is passed to
        // the base class. Apart from the default branch, every group returns true even when it
        // breaks out without acting.
        int itemIndex = item.getItemId();
        if (itemIndex == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }

        Intent intent;
        switch(item.getGroupId()) {

            case RINGTONE_MENU_GROUP:
                if(ringtoneMenuEnabled) {
                    // System settings write access is checked first, then storage permission
                    // inside checkPermissionAndSetSound; either step may defer the work to a
                    // dialog and a later callback.
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(PERMISSION_REQUEST_SET_AS_RINGTONE, itemIndex);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SET_AS_RINGTONE, itemIndex);
                    }
                    return true;
                }
                break;

            case NOTIFICATION_SOUND_MENU_GROUP:
                if(notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(PERMISSION_REQUEST_SET_AS_NOTIFICATION, itemIndex);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SET_AS_NOTIFICATION, itemIndex);
                    }
                    return true;
                }
                break;

            case ALARM_SOUND_MENU_GROUP:
                if(alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(PERMISSION_REQUEST_SET_AS_ALARM, itemIndex);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_SET_AS_ALARM, itemIndex);
                    }
                    return true;
                }
                break;

            case SHARE_MENU_GROUP:
                if(shareMenuEnabled) {
                    // Builds the same text as buildNowPlayingText and starts a plain-text
                    // ACTION_SEND; with no list or item a toast is shown and nothing starts.
                    intent = null;
                    if (playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    } else {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem == null) {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else {

                            String subject = buildNowPlayingText(audioItem);
                            if (subject.length() == 0) {
                                subject = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appNameResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, subject);
                        }
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            case DOWNLOAD_AND_PLAY_MENU_GROUP:
                if(playlist != null) {
                    // Only cacheable, non-live tracks. A PendingIntent wrapping a play request for
                    // this track, which itself carries a PendingIntent that reloads the playlist
                    // file, is handed to the cache service, directly when bound or inside a
                    // download intent otherwise.
                    AudioItem track = playlist.getItem(itemIndex);
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        // download the track and start playing it when done
                        int requestCode = RequestCodes.next();
                        String title = track.title;
                        Intent playIntent = new Intent("com.cynelia.lagucampursarimp3offline.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra(EXTRA_TRACK_INDEX, itemIndex);
                        playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.cynelia.lagucampursarimp3offline.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        playIntent.putExtra("com.cynelia.lagucampursarimp3offline.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio548623_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.cynelia.lagucampursarimp3offline.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio548623_PlaylistManager.createLoadIntent(this, FILENAME);
                        playIntent.putExtra("com.cynelia.lagucampursarimp3offline.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        // Each PendingIntent gets its own code from RequestCodes.next; with flags
                        // 0 an equal intent under the same code would otherwise reuse an existing
                        // PendingIntent and its extras.
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoPlayIntent != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(track.uri, false, true, autoPlayIntent);
                            } else {
                                intent = new Intent(ACTION_CACHE_DOWNLOAD, null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, track.uri);
                                intent.putExtra(EXTRA_AUTOPLAY, true);
                                intent.putExtra("com.cynelia.lagucampursarimp3offline.extra.AUTOPLAY_INTENT",
                                        autoPlayIntent);
                                startService(intent);
                            }
                            buildAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        // Reached only when getService returned null; the toast still counts as
                        // handled.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;

            // Queues the download without auto-play: a direct call when the cache service is
            // bound, otherwise an intent with AUTOPLAY false.
            case DOWNLOAD_MENU_GROUP:
                if(playlist != null) {
                    AudioItem track = playlist.getItem(itemIndex);
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        // queue the track for download
                        if (cacheService != null) {
                            cacheService.download(track.uri);
                        } else {
                            intent = new Intent(ACTION_CACHE_DOWNLOAD, null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, track.uri);
                            intent.putExtra(EXTRA_AUTOPLAY, false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;

            // Cancelling needs the bound cache service; there is no intent fallback.
            case CANCEL_DOWNLOAD_MENU_GROUP:
                if(playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(itemIndex);
                    if (track != null) {
                        cacheService.cancelDownload(track.uri);
                        return true;
                    }
                }
                break;

            // Deletion falls back to a DELETE intent when the cache service is not bound.
            case DELETE_DOWNLOAD_MENU_GROUP:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemIndex);
                    if (track != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(track.uri);
                        } else {
                            intent = new Intent("com.cynelia.lagucampursarimp3offline.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, track.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;

            // Play and resume share playTrack, so resuming sends the same play request as a fresh
            // start.
            case PLAY_MENU_GROUP:
            case RESUME_MENU_GROUP:
                playTrack(itemIndex);
                buildAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop act only when the chosen row is the current track of the list the
            // service holds.
            case PAUSE_MENU_GROUP:
                // pause the current track
                if(audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.startOffset = 0;
                    audioService.setRestoreState(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            case STOP_MENU_GROUP:
                // stop playing current track
                if(audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.startOffset = 0;
                    audioService.setRestoreState(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            // For the current track the service seeks to 0 and the cached position is reset; for
            // any other track only the cached position is reset, which needs the cache service.
            // The list is redrawn only when something changed.
            case RESTART_MENU_GROUP:
                // move the track back to playback position 0
                if(audioService != null && playlist != null) {
                    boolean changed = false;
                    if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.startOffset = 0;
                        audioService.setRestoreState(false);
                        audioService.seekTo(0);
                        if(cacheService != null) {
                            cacheService.setPlaybackPosition(playlist.getUri(itemIndex), 0);
                        }
                        changed = true;
                    } else if(cacheService != null){
                        cacheService.setPlaybackPosition(playlist.getUri(itemIndex), 0);
                        changed = true;
                    }
                    if(changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            // Shows the progress dialog; onPrepareDialog then starts the lookup for pendingItem.
            case TRACK_INFO_MENU_GROUP:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemIndex);
                    if (track != null) {
                        track.type.isLiveStream();
                        pendingItem = track;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Loads the previously saved playlist or creates a new one
     * from the track resource arrays.
     *
     * @param savedInstanceState stored state of a previous invocation;
     *                           if null, creates a new playlist
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched before onStart registers any receiver with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio548623_activity_title);
        // inflate the music controls
        ViewStub stub = findViewById(R.id.music_controls);
        // setInflatedId(NO_ID) leaves the inflated root with the id from its own layout instead of
        // overriding it; the stub is hidden if inflation yields nothing.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton button = findViewById(R.id.prev);
        if (button != null) button.setOnClickListener(this);
        button = findViewById(R.id.next);
        if (button != null) button.setOnClickListener(this);
        button = findViewById(R.id.indicator_shuffle);
        if (button != null) button.setOnClickListener(this);
        button = findViewById(R.id.indicator_repeat);
        if (button != null) button.setOnClickListener(this);

        recyclerView = findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip measuring itself again when adapter contents
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // Becomes true when an info dialog or a lookup is being restored; either makes the
        // playlist load below accept a list of any age.
        boolean settingsLoaded = false;
        // restore settings
        if (savedInstanceState != null) {
            // restore whether an alert dialog was showing
            showingTrackInfo = savedInstanceState.getBoolean(PREF_SHOWING_TRACK_INFO);
            settingsLoaded = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(PREF_LAST_BAD_HTML);
            pendingItem = savedInstanceState.getParcelable(PREF_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                settingsLoaded = true;
            }

            trackTitle = savedInstanceState.getString(PREF_TRACK_INFO_TITLE);
            trackAlbum = savedInstanceState.getString(PREF_TRACK_INFO_ALBUM);
            trackArtist = savedInstanceState.getString(PREF_TRACK_INFO_ARTIST);
            trackYear = savedInstanceState.getString(PREF_TRACK_INFO_YEAR);
            trackShoutcast = savedInstanceState.getString(PREF_TRACK_INFO_SHOUTCAST);
            trackDescription = savedInstanceState.getString(PREF_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(PREF_TRACK_INFO_SCROLLY, 0);

            statusText = savedInstanceState.getString(PREF_STATUS_TEXT);
            // The saved status text goes back on screen at once, before any service state is
            // known.
            if(statusText != null) setTrackTitleText(statusText);

            refreshInProgress = savedInstanceState.getBoolean(PREF_REFRESH_IN_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(PREF_REFRESH_IS_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PREF_PLAYLIST_IS_EXPANDABLE);
        }

        // process any AutoPlay intent
        Intent intent = getIntent();
        if(intent != null) {
            // AutoPlayTrack from the launching intent, -1 when absent; it is played once both the
            // list and the service are ready.
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // With the manager idle, an expandable list is requested from it and appears when
        // PLAYLIST_LOADED arrives, while a fixed list is built here from the four resource arrays
        // and shown at once.
        if (!Audio548623_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio548623_track_types,
                    R.array.Audio548623_track_files);
            if(playlistExpandable) {
                needRefreshAction = true;
                // when restoring from instance state, update immediately
                long maxAge = (!showingTrackInfo && !settingsLoaded) ? DateUtils.DAY_IN_MILLIS : 0L;
                // Example: a plain start accepts a stored list at most DAY_IN_MILLIS (86,400,000
                // ms) old; a restore with the info dialog or a lookup pending passes 0.
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = PLAYLIST_ID;
                builder = builder.fromResources(this,
                        R.array.Audio548623_track_files,
                        R.array.Audio548623_track_titles,
                        R.array.Audio548623_track_descriptions,
                        R.array.Audio548623_track_types);
                builder.startMode = Playlist.StartMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistList();
            }
        } else {
            // the playlist manager is loading, so its broadcasts will update the list
            if (savedInstanceState == null) {
                // Only a fresh start recomputes expandability; a restore keeps the flags saved in
                // the Bundle.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio548623_track_types, R.array.Audio548623_track_files);
            }

            // The manager's playlist is shown now, as its answer may have gone to an earlier
            // instance of this screen.
            playlist = Audio548623_PlaylistManager.getCurrentPlaylist();
            // A null list leaves the view empty until the manager's broadcast arrives.
            if (playlist != null) {
                refreshPlaylistList();
            }

            // An expansion already running shows the refresh progress again.
            if(Audio548623_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }

        // set app volume controls to adjust media stream volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad container is set up here and again in onDelayedAdLoad.
        LinearLayout contentAdView = findViewById(R.id.contentAdLayout);
        AdManager.setupAdLayout(this, contentAdView);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Colors are applied last so every control inflated above receives them;
        // onToolbarSwatchReady may recolor them later.
        applyToolbarTheme(-1);
    }

    /**
     * Creates the track info and progress dialogs.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // showDialog calls this once per id and keeps the dialog until removeDialog;
        // onPrepareDialog fills it on every show.
        Dialog dialog = null;

        switch (id) {

            case DIALOG_TRACK_INFO:
                // Kept so onPrepareDialog and onSaveInstanceState can reach the rows and the
                // scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Cancelling cancels a running loader and removes the dialog so the next lookup
                // builds a fresh one; with no task running, the cancel does nothing more.
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                });
                dialog = pd;
                break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Creates the options menu from the XML menu definition file.
     *
     * @param menu the menu that will contain the items
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share and refresh are trimmed after inflation; refreshMenuItem is captured here because
        // updateRefreshItem and hideRefreshProgress animate it.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // show the share item as an action
        if(shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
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

        // keep the refresh item only when the playlist can be refreshed
        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshInProgress) updateRefreshItem();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdView = findViewById(R.id.contentAdLayout);
        AdManager.setupAdLayout(this, contentAdView);
    }

    /**
     * Cancels the pending track info task and releases the service.
     */
    @Override
    protected void onDestroy() {
        // Cancels any running info loader and drops the service reference; unbinding already
        // happened in onStop.
        if(pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles selection of an options menu item.
     *
     * @param item the selected menu item
     * @return true if the item was handled
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each case sets result; any item left false is passed to the base class, including the
        // two shuffle items, which still change the mode first.
        boolean result = false;
        switch (item.getItemId()) {

            case R.id.goto_current_track:
                // Scrolls only when the current index is valid, otherwise shows a toast.
                if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex()))
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                else
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.share:
                String subject = "";

                // A ready service supplies the now-playing text, plus the uri for a remote track;
                // otherwise the list's current item is formatted. An empty subject falls back to
                // listening_to with the app name.
                if (audioService != null && audioService.isReady()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if(trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        subject = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if(nowPlayingItem != null && nowPlayingItem.isRemote()) {
                        if(subject.length() > 0) subject = subject + " ";
                        subject = subject + nowPlayingItem.uri;
                    }
                } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    subject = buildNowPlayingText(playlist.getCurrentItem());
                }

                if(subject.length() == 0) {
                    subject = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appNameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, subject);
                startActivity(intent);
                result = true;
                break;

            case R.id.refresh:
                // save playback status and scroll location
                savePlaybackState();

                // The scroll row is saved first so refreshPlaylistList can return to it once the
                // expanded list arrives.
                expandPlaylist();
                buildAnalyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent2 = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent2);
                }
                result = true;
                break;

            default:
                result = false;
        }

        if(!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Saves the scroll position and playback state when pausing the activity.
     */
    @Override
    protected void onPause() {

        // Saved on every pause, so the visible row and track are kept for the next start of the
        // activity.
        super.onPause();

        // save playback status and scroll location
        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Prepare the dialog to be displayed.
     *
     * @param id     the ID of the dialog to be displayed
     * @param dialog the Dialog instance to be prepared
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        // Runs on every showDialog, including after recreation. For the info dialog, each row is
        // filled from its track field, and heading, divider and text are hidden together when the
        // field is empty. For the progress dialog, the lookup suited to pendingItem is started.
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackTitle == null || trackTitle.length() == 0) {
                        tv.setText(getString(R.string.track_has_no_title));
                    } else {
                        tv.setText(trackTitle);
                    }
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist == null || trackArtist.length() == 0) {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                } else {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum == null || trackAlbum.length() == 0) {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                } else {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = trackInfoView.findViewById(R.id.year_text);
                if (trackYear == null || trackYear.length() == 0) {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                } else {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast == null || trackShoutcast.length() == 0) {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                } else {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = trackInfoView.findViewById(R.id.description_text);
                if (trackDescription == null || trackDescription.length() == 0) {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (tv != null) tv.setVisibility(View.GONE);
                } else {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackDescription);
                        tv.setVisibility(View.VISIBLE);
                        // Posting delays the scroll until the view has been laid out, so the
                        // restored offset has content to scroll into.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Three routes: live streams use NonIcyMetadataFetcher unless the url is the last bad
            // one, asset tracks hand an asset file descriptor to AssetInfoLoader, and other tracks
            // pass their uri to HttpInfoLoader. Each route ends in showTrackInfo or the listener's
            // trackInfoLoaded.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    String streamUrl = item.uri;
                    if (isNewBadHtml(streamUrl)) {
                        pendingItem = item;
                        NonIcyMetadataFetcher.Listener listener = new NonIcyMetadataFetcher.Listener() {

                            @Override
                            public void onMetadataLoaded(StreamMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onBadHtml(String url) {
                                // The bad url is remembered, so the next info request for the same
                                // stream goes straight to empty metadata.
                                lastBadHtml = url;
                                showTrackInfo(item, StreamMetadata.empty());
                            }
                        };
                        NonIcyMetadataFetcher fetcher = new NonIcyMetadataFetcher(listener);
                        pendingTask = fetcher;
                        fetcher.execute(streamUrl);
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoListener listener = new TrackInfoListener() {

                        @Override
                        public void trackInfoLoaded(final AudioInfo info) {
                            // Clearing the pending pair here means a recreation after this point
                            // does not restart the lookup.
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) handler.post(new Runnable() {
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    String title = info != null ? info.getTitle() : null;
                                    // A blank title from the loader falls back to the list's
                                    // title; null info gives empty album, artist and year, which
                                    // hides those rows.
                                    trackTitle = (title != null && title.length() > 0 ? title : item.title);
                                    trackAlbum = info != null ? info.getAlbum() : "";
                                    trackArtist = info != null ? info.getArtist() : "";
                                    trackYear = info != null ? info.getYear() : "";
                                    trackShoutcast = "";
                                    trackDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoLoader loader = new AssetInfoLoader(listener);
                        pendingTask = loader;
                        try {
                            String assetPath = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset paths are relative to the playlist's folder. For example,
                            // folder "sounds" and uri "a.mp3" open "sounds/a.mp3". A null or empty
                            // folder, or no playlist yet, uses the uri alone.
                            if(folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            // openFd throws IOException for missing assets and for compressed
                            // ones; the catch then shows the item's own title and description.
                            AssetFileDescriptor afd = getAssets().openFd(assetPath);
                            loader.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();

                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) handler.post(new Runnable() {
                                public void run() {
                                    // show what the item itself knows about the track
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    trackTitle = item.title;
                                    trackAlbum = "";
                                    trackArtist = "";
                                    trackYear = "";
                                    trackShoutcast = "";
                                    trackDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    } else {
                        HttpInfoLoader loader = new HttpInfoLoader(listener);
                        pendingTask = loader;
                        loader.execute(item.uri);
                    }
                }
            } else if (handler != null) {
                // With no pending item, for example after a restore that saved none, the progress
                // dialog is removed on the next main-loop turn.
                handler.post(new Runnable() {
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Selects the active radio button in the Shuffle Mode
     * and Repeat Mode submenus before displaying the
     * options menu.
     *
     * @param menu the menu instance containing the item's
     *             submenu
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // The radio item matching the stored modes is checked each time the menu opens, so it also
        // reflects changes made with the control bar buttons.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                item = submenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) item.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemResourceId = R.id.repeat_mode_off;
                // OFF and any other mode keep the default repeat_mode_off.
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemResourceId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemResourceId = R.id.repeat_mode_all;
                        break;
                }
                item = submenu.findItem(itemResourceId);
                if (item != null) item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Sets the pending track as ringtone, notification or alarm sound
     * once the user grants the storage permission.
     *
     * @param requestCode  the type of permission requested
     * @param permissions  the array of permissions requested
     * @param grantResults the approval responses to each element in the permissions array
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // An empty grant array, as on an interrupted request, counts as denied. The sound type
        // comes from the request code, the track from pendingPermissionTrack, and the pair is
        // cleared after every outcome.
        switch (requestCode) {

            case PERMISSION_REQUEST_SET_AS_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_REQUEST_SET_AS_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_REQUEST_SET_AS_ALARM:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Expands or reloads an expandable playlist when the activity restarts.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Expandable lists only: an EXPANDED status expands again, SAVED reloads the file when
        // older than one day, and other statuses do nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio548623_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                // update only if over 1 day old
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {

        super.onRestoreInstanceState(state);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info dialog state, the refresh state and the status text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // pendingItem is saved only while a lookup runs, so onCreate can tell from its presence
        // that the lookup must restart.
        if (pendingItem != null) {
            outState.putParcelable(PREF_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(PREF_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(PREF_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog shows; otherwise
        // no offset is saved and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                int scrollY = scrollView.getScrollY();
                trackInfoScrollY = scrollY;
                outState.putInt(PREF_TRACK_INFO_SCROLLY, scrollY);
            }
        }
        outState.putString(PREF_TRACK_INFO_TITLE, trackTitle);
        outState.putString(PREF_TRACK_INFO_ALBUM, trackAlbum);
        outState.putString(PREF_TRACK_INFO_ARTIST, trackArtist);
        outState.putString(PREF_TRACK_INFO_YEAR, trackYear);
        outState.putString(PREF_TRACK_INFO_SHOUTCAST, trackShoutcast);
        outState.putString(PREF_TRACK_INFO_DESCRIPTION, trackDescription);

        outState.putBoolean(PREF_REFRESH_IN_PROGRESS, refreshInProgress);
        outState.putBoolean(PREF_REFRESH_IS_ACTION, needRefreshAction);
        outState.putBoolean(PREF_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        // the text status of the Music Player
        outState.putString(PREF_STATUS_TEXT, statusText);
    }

    /**
     * Binds to the audio service, registers the broadcast receivers
     * and refreshes the music controls.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // A bind starts only when neither done nor pending, and serviceBinding is set first so a
        // second onStart before the connection arrives does not bind twice.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.cynelia.lagucampursarimp3offline.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start and unbound on every stop, so these two calls
        // must stay paired.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // unregister when stopped in onStop()
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(BROADCAST_STATE_CHANGED);
            intentFilter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            intentFilter.addAction(BROADCAST_POSITION_CHANGED);
            intentFilter.addAction(BROADCAST_TRACK_CHANGED);
            intentFilter.addAction(BROADCAST_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(BROADCAST_RINGTONE_SET);
            intentFilter.addAction(BROADCAST_RINGTONE_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(RESPONSE_PLAYLIST_LOADED);
            intentFilter.addAction(RESPONSE_PLAYLIST_NOT_LOADED);
            intentFilter.addAction(RESPONSE_PLAYLIST_SAVED);
            intentFilter.addAction(RESPONSE_PLAYLIST_EXPANDED);
            intentFilter.addAction(RESPONSE_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Receivers are registered before this refresh, so state changes after this point reach
        // the controls.
        refreshControls();
    }

    /**
     * Saves the playlist, unbinds from the service and unregisters
     * the broadcast receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved unless the manager is already saving or expanding it.
        if(playlistExpandable && !Audio548623_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync task is cancelled before the cache service it uses is unbound.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        unbindService(cacheConnection);

        // Unbinding when bound or binding. serviceBinding is reset here so onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if(audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping these views makes later refreshes look them up again and lets refreshControls
        // retake the service's title.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * Colors the music control bar with the toolbar color and
     * applies the text color to the controls.
     *
     * @param toolbarColor the color of the toolbar, or -1
     * @param textColor    the color of text in the toolbar
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        // -1 leaves the control bar background as it is; the text color is applied either way, and
        // -1 there falls back to the toolbar theme in applyToolbarTheme.
        if (toolbarColor != -1) {
            Audio548623.this.toolbarColor = toolbarColor;

            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(Audio548623.this.toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives results from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (!BROADCAST_RINGTONE_SET.equals(action)) {
                BROADCAST_RINGTONE_ERROR.equals(action);
            }

        }
    }

    /**
     * Reloads the list when the playlist manager reports a result.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // LOADED and EXPANDED both take the manager's current list, force the stored modes
            // onto it, reconcile it with the service and redraw; LOADED also saves it, refreshes
            // the controls and restores the blink. NOT_LOADED asks for expansion instead, and
            // ERROR_EXPANDING stops the refresh animation.
            String action = intent.getAction();
            if (RESPONSE_PLAYLIST_LOADED.equals(action)) {
                // samePlaylist is judged against the old list before it is replaced; a service
                // with no list also counts, so it receives the new list below.
                boolean samePlaylist = false;
                if (audioService != null) {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    if (svcPlaylist == null || svcPlaylist.matches(playlist)) {
                        samePlaylist = true;
                    }
                }
                // Modes are read before the swap and forced onto the new list, so the stored
                // preferences win over whatever the loaded file held.
                Playlist.RepeatMode rMode = getRepeatMode();
                Playlist.ShuffleMode sMode = getShuffleMode();
                Playlist newPlaylist = Audio548623_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = rMode;
                    playlist.shuffleMode = sMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    // audioService is non-null here, since samePlaylist can only become true
                    // inside the null check above.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }
                    refreshControls();
                    if(audioService != null && isServicePlayingPlaylist() &&
                            audioService.getState() == AudioService.State.Paused) {
                        if (blinkHelper != null) blinkHelper.start();
                    }
                }
            } else if (RESPONSE_PLAYLIST_NOT_LOADED.equals(action)) {
                // A list that could not be loaded is requested through expansion instead.
                expandPlaylist();
            } else if (RESPONSE_PLAYLIST_EXPANDED.equals(action)) {
                boolean samePlaylist = false;
                if (audioService != null) {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    if (svcPlaylist == null || svcPlaylist.matches(playlist)) {
                        samePlaylist = true;
                    }
                }
                Playlist.RepeatMode rMode = getRepeatMode();
                Playlist.ShuffleMode sMode = getShuffleMode();
                Playlist newPlaylist = Audio548623_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = rMode;
                    playlist.shuffleMode = sMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startOffset = 0;
                    }
                }
                hideRefreshProgress();
            } else if (!RESPONSE_PLAYLIST_SAVED.equals(action) && RESPONSE_ERROR.equals(action)) {
                String message = intent.getStringExtra(
                        "com.cynelia.lagucampursarimp3offline.PlaylistManager.extra.STATUS");
                if (message != null) {
                    // valueOf throws if the extra is not a PlaylistStatus name; SAVED and the
                    // other two error statuses change nothing on screen.
                    PlaylistStatus status = PlaylistStatus.valueOf(message);
                    switch (status) {

                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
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
     * Processes notifications from the AudioService to
     * update the status of the UI controls like the
     * Seek Bar and Play and Pause Buttons
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Every action is dropped unless the service holds a list matching this activity's.
            String action = intent.getAction();
            if(!isServicePlayingPlaylist()) {
                // ignore broadcasts unless the service has this activity's playlist
                return;
            }

            if (BROADCAST_STATE_CHANGED.equals(action)) {
                String strState = intent.getStringExtra("com.cynelia.lagucampursarimp3offline.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // The state extra must name an AudioService.State constant; valueOf throws
                // IllegalArgumentException for any other text and NullPointerException for a
                // missing extra.
                AudioService.State state = AudioService.State.valueOf(strState);
                switch (state) {

                    // Preparing already shows Pause and resets position and time while the track
                    // loads.
                    case Preparing:
                        if(audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null)
                            seekBar = findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        stopBlink();
                        // don't erase track title if it is onscreen explaining why playlist is not playable
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;

                    // Playing refreshes the whole bar, which also reads the duration and schedules
                    // progress updates.
                    case Playing:
                        refreshControls();
                        updatePlayButtons(true);
                        stopBlink();
                        break;

                    // Paused keeps position and title and blinks the time display until the next
                    // state change calls stopBlink.
                    case Paused:
                        updatePlayButtons(false);
                        if(blinkHelper != null) blinkHelper.start();
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                // Position updates are skipped while seekBar has not been looked up.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.cynelia.lagucampursarimp3offline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String trackTitle = intent.getStringExtra(
                        "com.cynelia.lagucampursarimp3offline.extra.NOW_PLAYING_TEXT");
                // Empty text means nothing is playing, so no_track is shown.
                if(trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else {
                    // text arriving after playback stopped blanks the title,
                    // unless the title is explaining why the track was skipped
                    if(audioService != null && audioService.getState() == AudioService.State.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        trackTitle = "";
                    }
                }
                setTrackTitleText(trackTitle);
            } else if (!BROADCAST_TRACK_CHANGED.equals(action) && BROADCAST_ERROR.equals(action)) {
                String errorMessage = intent.getStringExtra(
                        "com.cynelia.lagucampursarimp3offline.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Updates the UI views (progress bar and current time) while playing.
     */
    private Runnable progressRunnable = new Runnable() {
        // Reschedules itself every second while the service plays, so the loop ends by itself once
        // playback stops or the service goes away. A position of -1 is passed to the seek bar,
        // which clamps it to 0, and shown as 0:00.
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentTime = audioService.getCurrentPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(TimeFormatter.format(currentTime));
                    } else {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Brings the cache service's state of each playlist item in line
     * with the cached files and the playback state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute; the background thread reads and updates the cache service through
         * it.
         */
        Audio548623 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            // Returns TRUE when any cache entry changed, so onPostExecute redraws the list. With a
            // bound audio service, tracked items are checked against their files, queued downloads
            // start when auto-download is allowed, and stale PLAYING or STREAMING marks become
            // STOPPED; the service's current item then gets PLAYING, STREAMING or PAUSED. Without
            // the service only the file checks run. Both loops stop early once cancelled.
            Boolean result = Boolean.FALSE;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean storageAvailable = CachePolicy.isCacheStorageAvailable();
                boolean autoDownload = CachePolicy.isAutoDownloadAllowed();

                if (activity.audioService != null) {
                    boolean isServicePlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    // AudioItem.empty() stands in when the service plays another playlist, so
                    // isServiceItem is false for every row and no row is marked as playing.
                    AudioItem svcItem = (isServicePlaying ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            boolean isServiceItem = AudioItem.areSame(audioItem, svcItem);
                            if (activity.cacheService.isTracked(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                                // A cached entry whose file is gone, or whose storage is
                                // unavailable, is marked incomplete.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setComplete(fromUri, false);
                                        result = Boolean.TRUE;
                                    }
                                } else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setComplete(fromUri, true);
                                    } else {
                                        activity.cacheService.setStatus(fromUri, CacheItem.State.NONE);
                                    }
                                    result = Boolean.TRUE;
                                }
                                // Read from the CacheItem fetched above, after the completion
                                // checks.
                                CacheItem.State cacheState = cacheItem.state;
                                if (autoDownload && cacheState == CacheItem.State.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.State.PLAYING ||
                                        cacheState == CacheItem.State.STREAMING) &&
                                        (!isServicePlaying || !isServiceItem)) {
                                    activity.cacheService.setStatus(fromUri, CacheItem.State.STOPPED);
                                    result = Boolean.TRUE;
                                }
                            }
                            // The service's current item gets its live status whether or not it is
                            // tracked; a service that is neither playing nor paused leaves it
                            // unchanged.
                            if(isServicePlaying && isServiceItem) {
                                if(activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(fromUri, CacheItem.State.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(fromUri, CacheItem.State.PLAYING);
                                    }
                                    result = Boolean.TRUE;
                                } else if(activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(fromUri, CacheItem.State.PAUSED);
                                    result = Boolean.TRUE;
                                }
                            }
                        }
                    }
                } else {
                    // look at all items in the current play list
                    int n = activity.playlist.size();
                    // Without the service only file consistency is checked; the continue
                    // statements skip entries that need no change, so result stays unchanged for
                    // them.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            if (activity.cacheService.isTracked(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setComplete(fromUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.State.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setComplete(fromUri, true);
                                    } else {
                                        activity.cacheService.setStatus(fromUri, CacheItem.State.NONE);
                                    }
                                }
                                result = Boolean.TRUE;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
            }
            return result;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // A cancelled task never redraws; otherwise the Boolean from doInBackground decides.
            boolean markDirty = ( !isCancelled() ? ((Boolean)result).booleanValue() : false );
            if (markDirty) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
