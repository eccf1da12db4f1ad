/*
 * Runs load, expand and save requests for one playlist and keeps the result in the static
 * currentPlaylist. Load reads a file through PlaylistStorage, rejects it if too old, then
 * publishes it to AudioService, currentPlaylist and a broadcast. Expand and save both start from
 * currentPlaylist, so they need a load or setCurrentPlaylist first. Expand rebuilds it with tracks
 * from four string-array resources and can chain into a save. Cancel requests skip the queue:
 * onStartCommand flags the live storage and expander on the main thread while the worker checks
 * those flags after each step.
 */
package com.cynelia.lagucampursarimp3offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves playlists one intent at a time on a worker thread.
 * Progress is kept in SharedPreferences so the static isLoading/isSavingOrExpanding helpers work
 * without a bound instance, and results go out as LocalBroadcastManager broadcasts.
 */
public class Audio548623_PlaylistManager extends IntentService {
    /**
     * Names the SharedPreferences file that holds the status, and prefixes every action and
     * broadcast name, so getActionPrefix matches both.
     */
    public static final String PREF_TAG = "com.cynelia.lagucampursarimp3offline.Audio548623.PlaylistManager";
    public static final String PREF_STATUS = "STATUS";

    private static final String ACTION = PREF_TAG + ".action.";
    private static final String BCAST_ACTION = PREF_TAG + ".broadcast.";
    /**
     * Extra keys use their own prefix, so getActionPrefix does not match them.
     */
    private static final String EXTRA = "com.cynelia.lagucampursarimp3offline.PlaylistManager.extra.";

    public static final String ACTION_LOAD = ACTION + "LOAD";
    public static final String EXTRA_FILENAME = EXTRA + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA + "MAX_AGE_MILLISECS";

    public static final String ACTION_EXPAND = ACTION + "EXPAND";
    public static final String EXTRA_FILES_RES_ID = EXTRA + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = EXTRA + "PLAYLIST_ID";

    public static final String ACTION_SAVE = ACTION + "SAVE";

    private static final String ACTION_CANCEL = ACTION + "CANCEL";

    private static final String EXTRA_STATUS = EXTRA + "STATUS";

    public static final String BCAST_PLAYLIST_LOADED = BCAST_ACTION + "PLAYLIST_LOADED";
    public static final String BCAST_PLAYLIST_NOT_LOADED = BCAST_ACTION + "PLAYLIST_NOT_LOADED";

    public static final String BCAST_PLAYLIST_SAVED = BCAST_ACTION + "PLAYLIST_SAVED";
    public static final String BCAST_PLAYLIST_EXPANDED = BCAST_ACTION + "PLAYLIST_EXPANDED";

    public static final String BCAST_ERROR = BCAST_ACTION + "ERROR";

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel work.
     */
    private volatile Playlist.PlaylistStorage storage;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Static, so it outlives a single service instance and is shared with AudioService callers
     * through the static getter and setter.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the persisted status, read when building broadcast extras.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, so once a cancel arrives every later intent handled by this instance
     * sees it.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Audio548623_PlaylistManager() {
        super("Audio548623_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio548623_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns the age check in loadPlaylist off. An intent without this extra
        // gets one day instead.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return loadIntent;
    }

    /**
     * Returns null when the file is missing, stale, unreadable, cancelled or failed. All but the
     * cancelled case set a status here.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        storage = new Playlist.PlaylistStorage();

        if (storage != null) {
            try {
                // Taken before load(), so time spent loading does not count toward the age.
                long now = System.currentTimeMillis();
                storage.load(this, filename);
                if (!(storage.isCancelled() || storage.hasFailed())) {
                    long age = now - storage.timestamp;
                    // Example with a one-day limit of 86,400,000 ms: a timestamp 25 hours old
                    // gives age 90,000,000, so STALE. A timestamp later than now gives a negative
                    // age and is also stale. A limit of 0 or below skips the check.
                    if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    playlist = storage.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears about the playlist here, before onHandleIntent checks for
                    // cancellation and before currentPlaylist is set.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (storage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Returns UNKNOWN when no status was ever stored. A stored string that is not an enum name
        // makes valueOf throw IllegalArgumentException.
        SharedPreferences prefs = context.getSharedPreferences(PREF_TAG, MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(PREF_STATUS)))
        {
            result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    public static String getActionPrefix() {
        // Shared start of every ACTION_ and BCAST_ constant, for receivers that filter by prefix.
        return PREF_TAG + ".";
    }

    static void setCurrentPlaylist(Playlist value) {
        // Lets callers supply the playlist that a later expand or save works on, without a load.
        currentPlaylist = value;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty name or a missing playlist fails before any storage is created, and the
        // error broadcast carries ERROR_SAVING.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Set before saving starts so onDestroy leaves this storage uncancelled.
        setStatus(PlaylistStatus.SAVING);

        // Replaces any storage left from a load, so a cancel now reaches this save's storage.
        storage = new Playlist.PlaylistStorage(playlist);

        if (storage != null) {
            try {
                storage.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);

            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void setStatus(PlaylistStatus value) {
        // The field is set first because broadcastError reads it right after. commit() writes
        // synchronously, so readStatus callers see the new value at once.
        status = value;

        SharedPreferences prefs = this.getSharedPreferences(PREF_TAG, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell failures apart by this status name. Filename and playlist id are added
        // only when known.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        // Counts EXPANDING as loading too. Because these helpers read the persisted value, a
        // status left by an earlier run stays until the next setStatus.
        return playlistStatus == PlaylistStatus.LOADING
                || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.SAVING
                || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here so it exists before any intent reaches onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish, while a pending or running load is cancelled by
        // forcing its state. A busy expander is cancelled too.
        if (status != PlaylistStatus.SAVING
                && storage != null
                && (storage.isPending() || storage.isRunning())) {
            storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
        }

        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Set before the filename is validated, so an empty name moves LOADING straight to
                // ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // defaults to one day
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if ((filename != null) && (!"".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Checked even when a playlist came back, so a cancel that arrived during
                    // loading discards it. An expander cancelled by an earlier expand in this
                    // instance also counts here.
                    if ((cancelled) || ((storage != null) && (storage.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaced only on a successful, uncancelled load.
                            currentPlaylist = playlist;

                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING. A cancelled load never gets here.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);

                        return;
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Taken as a snapshot. With no current playlist the request fails with
                // ERROR_EXPANDING and no playlist id.
                Playlist origPlaylist = currentPlaylist;

                if (origPlaylist != null) {
                    Playlist expanded = null;
                    String origPlaylistId = origPlaylist.id;

                    // A missing extra yields 0, which is not a valid resource id, so all four ids
                    // must be supplied.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // A null filename passes this test, because "".equals(null) is false. A save
                    // then reaches savePlaylist, which reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename))
                            && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A cancel that arrived before expansion stops it before any resources are
                    // read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylist.id);
                        return;
                    } else if (origPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Kept in the field rather than a local so onStartCommand and
                            // onDestroy can cancel it while addTracks runs. Id, title and the
                            // other metadata come from the original.
                            expander = new Playlist.PlaylistBuilder(origPlaylist.id, origPlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expander.description = origPlaylist.description;
                                expander.genre = origPlaylist.genre;
                                expander.author = origPlaylist.author;
                                expander.artwork = origPlaylist.artwork;
                                expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during building throws the expanded playlist away even if build
                    // returned one.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origPlaylistId);
                        return;
                    }

                    if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the new playlist before currentPlaylist is replaced
                        // and the broadcast goes out.
                        AudioService.onPlaylistExpanded(expanded);

                        if (expanded != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // From here a following save writes the expanded playlist, not the
                            // loaded one.
                            currentPlaylist = expanded;

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding) {
                            // The save runs within the same intent, so the status moves EXPANDED,
                            // SAVING, then SAVED or ERROR_SAVING.
                            savePlaylist(expanded, filename);
                            return;
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, origPlaylistId);
                        return;
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Writes whatever currentPlaylist holds when this intent is reached, which may be
                // the result of an earlier queued load or expand.
                savePlaylist(currentPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // already handled by onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker is still busy with an earlier intent.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (storage != null) {
                    storage.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // Stopping lets onDestroy run, which repeats the cancellation for any storage or
                // expander still pending or running.
                stopSelf();
            }
        }

        // Every intent is still queued, including cancel, which onHandleIntent then ignores.
        return super.onStartCommand(intent, flags, startId);
    }
}
