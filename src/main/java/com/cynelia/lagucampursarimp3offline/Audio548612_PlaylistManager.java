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
 *  An IntentService subclass suitable for handling LOAD, SAVE, and EXPAND
 *  intents in a background thread. Note, however, that intents are queued,
 *  meaning that LOAD, SAVE and EXPAND intents can be queued up after the
 *  normal background queue. To cancel pending and executing intents it is
 *  necessary to override onStartCommand() and do the work manually.
 */
public class Audio548612_PlaylistManager extends IntentService {

    ///////////////////////////////////////////////////////////////////////////
    //  Constants
    ///////////////////////////////////////////////////////////////////////////

    /** LOAD incoming intent action string. */
    private static final String ACTION_LOAD             = getPrefix()
            .concat("action.LOAD");

    /** EXPAND incoming intent action string. */
    private static final String ACTION_EXPAND           = getPrefix()
            .concat("action.EXPAND");

    /** SAVE incoming intent action string. */
    private static final String ACTION_SAVE             = getPrefix()
            .concat("action.SAVE");

    /** CANCEL incoming intent action string. */
    private static final String ACTION_CANCEL           = getPrefix()
            .concat("action.CANCEL");

    /** Default maximum age in milliseconds of stored playlist data (one day). */
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /** Maximum age in milliseconds of stored playlist data. */
    public static final String EXTRA_MAX_AGE_MILLISECS  =
            "com.cynelia.lagucampursarimp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /** Filename extra. */
    public static final String EXTRA_FILENAME           =
            "com.cynelia.lagucampursarimp3offline.PlaylistManager.extra.FILENAME";

    /** Extra for broadcasting error status to UI. */
    private static final String EXTRA_STATUS            =
            "com.cynelia.lagucampursarimp3offline.PlaylistManager.extra.STATUS";

    /** Extra for broadcasting playlist ID to UI. */
    private static final String EXTRA_PLAYLIST_ID       =
            "com.cynelia.lagucampursarimp3offline.PlaylistManager.extra.PLAYLIST_ID";

    /** Extra for string array resource ID for files. */
    private static final String EXTRA_FILES_RES_ID      =
            "com.cynelia.lagucampursarimp3offline.PlaylistManager.extra.FILES_RES_ID";

    /** Extra for string array resource ID for titles. */
    private static final String EXTRA_TITLES_RES_ID     =
            "com.cynelia.lagucampursarimp3offline.PlaylistManager.extra.TITLES_RES_ID";

    /** Extra for string array resource ID for descriptions. */
    private static final String EXTRA_DESCRIPTIONS_RES_ID   =
            "com.cynelia.lagucampursarimp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /** Extra for string array resource ID for track types. */
    private static final String EXTRA_TRACK_TYPES_RES_ID    =
            "com.cynelia.lagucampursarimp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /** Extra for determining whether or not to save playlist after expanding. */
    private static final String EXTRA_SAVE_AFTER_EXPANDING  =
            "com.cynelia.lagucampursarimp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** Action string for intent to broadcast when we are done loading playlist. */
    private static final String ACTION_PLAYLIST_LOADED  = getPrefix()
            .concat("broadcast.PLAYLIST_LOADED");

    /** Action string for intent to broadcast when we have not loaded playlist. */
    private static final String ACTION_NOT_LOADED       = getPrefix()
            .concat("broadcast.PLAYLIST_NOT_LOADED");

    /** Action string for intent to broadcast when we are done expanding playlist. */
    private static final String ACTION_PLAYLIST_EXPANDED = getPrefix()
            .concat("broadcast.PLAYLIST_EXPANDED");

    /** Action string for intent to broadcast when we are done saving playlist. */
    private static final String ACTION_PLAYLIST_SAVED = getPrefix()
            .concat("broadcast.PLAYLIST_SAVED");

    /** Action string for intent to broadcast on an error occurring. */
    private static final String ACTION_ERROR = getPrefix()
            .concat("broadcast.ERROR");

    ///////////////////////////////////////////////////////////////////////////
    //  Fields
    ///////////////////////////////////////////////////////////////////////////

    /** The playlist we are currently managing. */
    private static Playlist                     currentPlaylist;

    /** The manager for all service-wide local broadcasts. */
    private LocalBroadcastManager broadcastManager;

    /** Current status of the playlist manager. */
    private volatile PlaylistStatus             status      = PlaylistStatus.UNKNOWN;

    /** If true then stop any current activity and exit running thread. */
    private volatile boolean                    cancelled;

    /** Object to carry out the playlist loading and saving operations. */
    private volatile Playlist.PlaylistStorage       playlistLoader;

    /** Object to carry out the playlist expanding operation. */
    private volatile Playlist.PlaylistBuilder       playlistExpander;

    /**
     * Constructor for class.
     * <p>
     * Calls super() method to set name of worker thread.
     */
    public Audio548612_PlaylistManager() {
        // Names the worker thread that IntentService creates; every LOAD, EXPAND and SAVE request
        // runs on it, one at a time, in arrival order.
        super("Audio548612_PlaylistManager");
    }

    /**
     * Factory method for making a load intent.
     *
     * @param context the context in which to create the intent
     * @param filename filename to use for load
     * @return the intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The action string is what onHandleIntent dispatches on, and explicitly naming this class
        // keeps the intent aimed at this service.
        final Intent    intent = new Intent(ACTION_LOAD, null, context,
                                            Audio548612_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the age check, so this load accepts stored data of any age.
        // Without this extra, onHandleIntent would fall back to the one-day default of 86400000 ms
        // (24 × 60 × 60 × 1000).
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }// createLoadIntent()

    /**
     * Attempt to load a playlist from a file.
     *
     * @param filename the file to load from
     * @param maxAgeMillis maximum age of the stored data, or 0 or less for no limit
     * @return the loaded playlist, or null if we failed to load it
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist   retval;

        // Stored in the field rather than a local so onStartCommand and onDestroy can cancel this
        // load while it runs.
        playlistLoader = new Playlist.PlaylistStorage();
        retval = null;
        if (playlistLoader != null) {
            try {
                // The time is taken before the file is read. Example: data stamped 90,000,000 ms
                // before now with a limit of 86,400,000 ms is reported STALE.
                long    now = System.currentTimeMillis();

                playlistLoader.load(this, filename);
                // A load that was cancelled returns null here and leaves the status at LOADING;
                // one that failed without throwing returns null with ERROR_LOADING.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long    age = now-playlistLoader.timestamp;

                    // Only use the stored data if they are not older than the allowed age
                    if (maxAgeMillis<=0L || age>=0L && age<=maxAgeMillis) {
                        // A negative age, meaning a timestamp later than now, is only accepted
                        // when there is no limit.
                        retval = playlistLoader.getPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist before it becomes current and
                        // before the PLAYLIST_LOADED broadcast.
                        AudioService.onPlaylistLoaded(retval);
                    }// if - data fresh enough
                    else {
                        // Stale data is not used, so the caller gets null and sends
                        // PLAYLIST_NOT_LOADED with status STALE.
                        updateStatus(PlaylistStatus.STALE);
                    }// else
                }// if
                else if (playlistLoader.hasFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }// else if
            }// try
            catch (FileNotFoundException e) {
                // A missing file is not reported through the error broadcast. The caller sends
                // PLAYLIST_NOT_LOADED with status NOT_FOUND.
                updateStatus(PlaylistStatus.NOT_FOUND);
            }// catch
            catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }// catch
        }// if

        // Return the playlist or null if none was loaded
        return retval;
    }// loadPlaylist()

    /**
     * Get the status of the playlist manager.
     *
     * @param contextWrapper the context from which to get shared preferences
     * @return the status
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus  retval = PlaylistStatus.UNKNOWN;
        // The preferences name and the "STATUS" key must match updateStatus, which is the only
        // writer shown.
        SharedPreferences   prefs = contextWrapper.getSharedPreferences(
                "com.cynelia.lagucampursarimp3offline.Audio548612.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs!=null && prefs.contains("STATUS")) {
            // The stored value is an enum name written by updateStatus, so valueOf reads back the
            // same constant.
            retval = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }// if

        return retval;
    }// readStatus()

    /**
     * Get prefix for action and broadcast strings.
     *
     * @return the prefix
     */
    public static String getPrefix() {
        // All action and broadcast strings start with this prefix, so senders and receivers must
        // use the same value.
        return "com.cynelia.lagucampursarimp3offline.Audio548612.PlaylistManager.";
    }// getPrefix()

    /**
     * Set the current playlist.
     *
     * @param playlist the new current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }// setCurrentPlaylist()

    /**
     * Save a playlist to a file.
     *
     * @param playlist the playlist to save
     * @param localFilename the filename to use for saving
     */
    private void savePlaylist(Playlist playlist, String localFilename) {
        // If playlist is good and we have a filename then try writing to it
        if (playlist != null && localFilename!=null && !"".equals(localFilename)) {
            // Persisting SAVING first makes isSavingOrExpanding report true for the whole save, and
            // stops onDestroy from cancelling the storage object.
            updateStatus(PlaylistStatus.SAVING);
            // This replaces the field, so a CANCEL that arrives during the save targets the saver,
            // not an earlier loader.
            playlistLoader = new Playlist.PlaylistStorage(playlist);
            if (playlistLoader == null) {
                return;
            }// if
            try {
                playlistLoader.save(this, localFilename);
                updateStatus(PlaylistStatus.SAVED);
                Intent  broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, localFilename);
                broadcastManager.sendBroadcast(broadcastIntent);
                // Returning here skips the ERROR_SAVING path below.
                return;
            }// try
            catch (IOException e) {
                e.printStackTrace();
            }// catch
        }// if

        // If we fell through if statements then something went wrong
        updateStatus(PlaylistStatus.ERROR_SAVING);
        // Reached for a null playlist, a null or empty filename, or an IOException. The error
        // broadcast carries ERROR_SAVING.
        broadcastError(localFilename, null);
    }// savePlaylist()

    /**
     * Update the status of the playlist manager.
     *
     * @param newStatus the new status to use
     */
    private void updateStatus(PlaylistStatus newStatus) {
        // The in-memory status is set first so broadcastError, which reads the field, reports the
        // new value.
        status = newStatus;
        SharedPreferences   prefs = getSharedPreferences(
                "com.cynelia.lagucampursarimp3offline.Audio548612.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit() writes synchronously, so other components calling readStatus see the
                // new status as soon as this returns.
                editor.commit();
            }// if
        }// if
    }// updateStatus()

    /**
     * Broadcast an error message to interested listeners.
     *
     * @param localFilename the filename to store
     * @param playlistId store an ID string if appropriate
     */
    private void broadcastError(String localFilename, String playlistId) {
        Intent  broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers must call updateStatus before this so the broadcast carries the current reason.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (localFilename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, localFilename);
        }// if
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }// if
        // LocalBroadcastManager only delivers within this app's process.
        broadcastManager.sendBroadcast(broadcastIntent);
    }// broadcastError()

    /**
     * Get the current playlist.
     *
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }// getCurrentPlaylist()

    /**
     * Determine if we are expanding playlist.
     *
     * @param contextWrapper the context to use
     * @return true if we are expanding the playlist
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // These checks read the persisted status, not the service field, so any component can ask
        // without a reference to the service.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }// isExpanding()

    /**
     * Determine if we are loading/expanding playlist.
     *
     * @param contextWrapper the context to use
     * @return true if we are loading or expanding the playlist
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus  status = readStatus(contextWrapper);
        // EXPANDING counts as loading here; isSavingOrExpanding pairs it with SAVING instead.
        return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
    }// isLoading()

    /**
     * Determine if we are expanding/saving current playlist.
     *
     * @param contextWrapper the context to use
     * @return true if we are expanding/saving the current playlist
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus  status = readStatus(contextWrapper);
        return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
    }// isSavingOrExpanding()

    /**
     * Set up the local broadcast manager.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Create instances of relevant helper classes
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }// onCreate()

    /**
     * Perform any final cleanup before the service is destroyed.
     */
    @Override
    public void onDestroy() {
        // Interrupt loading/expanding that is still running, but not saving
        if (status != PlaylistStatus.SAVING) {
            // A save in progress is left to run, while a pending or running load is marked
            // cancelled.
            if (playlistLoader != null &&
                (playlistLoader.isRunning() || playlistLoader.isPending())) {
                // The storage object is cancelled by setting its state directly; the builder is
                // cancelled through cancel().
                playlistLoader.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
            }// if
        }// if
        if (playlistExpander != null &&
            (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }// if
        
        // Do the tear-down
        super.onDestroy();
    }//onDestroy()

    ///////////////////////////////////////////////////////////////////////////
    //  IntentService overrides
    ///////////////////////////////////////////////////////////////////////////

    /**
     * This method is invoked on the worker thread with a request to process.
     * <p>
     * Only one Intent is processed at a time, but the processing happens on a worker thread
     * that runs independently from other application logic. So, if this service takes a long
     * time to complete, it will hold up future requests.
     *
     * @param intent the Intent describing the work to do
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist            loadedPlaylist;

        // Null intents are ignored.
        if (intent != null) {
            String  action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so isLoading reports true
                // from this point on.
                updateStatus(PlaylistStatus.LOADING);
                String  localFilename = intent.getStringExtra(EXTRA_FILENAME);
                long    maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                           DEFAULT_MAX_AGE_MILLISECS);

                if (localFilename!=null && !"".equals(localFilename)) {
                    loadedPlaylist = loadPlaylist(localFilename, maxAgeMillis);
                }// if
                else {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(localFilename, null);
                    return;
                }// else

                // If loading was cancelled along the way then report it
                if (cancelled ||
                    playlistLoader!=null && playlistLoader.isCancelled() ||
                    playlistExpander!=null && playlistExpander.isCancelled()) {
                    // Cancellation wins over a successful load: the loaded playlist is never made
                    // current.
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(localFilename, null);
                }// if - we were cancelled
                else {
                    // Make the loaded playlist current and notify listeners
                    if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            Intent  broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Made current before the broadcast, so receivers calling
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = loadedPlaylist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, localFilename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }// if
                    }// if - playlist loaded
                    else {
                        Intent  broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status explains why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, localFilename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }// else
                }// else - we were not cancelled
            }// if - want to load
            else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // currentPlaylist is static, so it outlives this service instance for as long as
                // the process runs.
                Playlist            oldPlaylist = currentPlaylist,
                                    newPlaylist = null;
                if (oldPlaylist != null) {
                    String              srcID       = oldPlaylist.id;
                    Resources   res = null;

                    // Marshal the arguments we need
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
                            titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
                            descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
                            typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String  localFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename still passes this check,
                    // but savePlaylist rejects it and reports ERROR_SAVING.
                    boolean saveAfterExpand = !("".equals(localFilename)) &&
                                              intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // If expanding was cancelled then report it
                    if (cancelled) {
                        // A cancel received before building starts skips the build entirely.
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        newPlaylist = null;
                        return;
                    }// if
                    else {
                        // Get the resources to use
                        if (oldPlaylist != null && (res = getResources()) != null) {
                            // Build the expanded playlist from the string array resources
                            playlistExpander = new Playlist.PlaylistBuilder(oldPlaylist.id,
                                                                            oldPlaylist.title);
                            if (playlistExpander != null) {
                                // All four resource IDs must be supplied, because 0 is not a valid
                                // resource ID and getStringArray would throw.
                                String[]    files = res.getStringArray(filesResId),
                                        titles = res.getStringArray(titlesResId),
                                        desc = res.getStringArray(descResId),
                                        types = res.getStringArray(typesResId);

                                // The builder only receives the ID and name, so the remaining
                                // metadata is copied over by hand. The new playlist keeps the old
                                // ID.
                                playlistExpander.description = oldPlaylist.description;
                                playlistExpander.author = oldPlaylist.author;
                                playlistExpander.genre = oldPlaylist.genre;
                                playlistExpander.artwork = oldPlaylist.artwork;
                                newPlaylist = playlistExpander
                                        .addTracks(files, titles, desc, types)
                                        .build();
                            }// if - we got a builder
                        }// if
                    }// else - not cancelled
                    // Checked after building, so a cancel that lands during the build discards the
                    // result.
                    if (playlistExpander!=null && playlistExpander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, srcID);
                    }// if - cancelled
                    else if (newPlaylist != null) {
                        // Make the new playlist current and notify listeners
                        updateStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the new playlist before it becomes current.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            Intent  broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Made current before the broadcast, so receivers see the expanded
                            // playlist.
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }// if

                        // Save expanded playlist if requested
                        if (saveAfterExpand) {
                            // Saving happens after the EXPANDED broadcast and moves the status on
                            // to SAVING, then SAVED or ERROR_SAVING.
                            savePlaylist(newPlaylist, localFilename);
                        }// if
                    }// else if - expanded
                    else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, srcID);
                    }// else
                }// if - have a playlist to expand
                else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    // With no current playlist there is no ID to report.
                    broadcastError(null, null);
                }// else
            }// else if - want to expand
            else if (ACTION_SAVE.equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                Playlist            oldPlaylist = currentPlaylist;
                String              localFilename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current when this intent is handled, not when it was
                // sent.
                savePlaylist(oldPlaylist, localFilename);
            }// else if - want to save
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }// else if - want to cancel
        }// if - we got some stuff
    }// onHandleIntent()

    /**
     * Handle a CANCEL intent immediately by stopping running loading and expanding.
     *
     * @param intent the intent to use
     * @param flags flags for the intent
     * @param startId the start request ID
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Process CANCEL intent by setting cancelled flag and stopping the service
        if (intent != null) {
            String  action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // onStartCommand runs on the main thread before the intent is queued, so a cancel
                // takes effect at once instead of waiting behind queued work.
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistStorage.StorageState.CANCELLED;
                }// if
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }// if
                // Stopping also runs onDestroy, which cancels any remaining load or expansion. The
                // CANCEL intent is still passed to super and reaches onHandleIntent, where it does
                // nothing.
                stopSelf();
            }// if - want to cancel
        }// if
        return super.onStartCommand(intent, flags, startId);
    }// onStartCommand()
}// Audio548612_PlaylistManager class
