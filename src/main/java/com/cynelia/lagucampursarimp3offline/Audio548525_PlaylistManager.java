/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so other components can check progress through the
 * static helpers without binding to the service. The playlist last loaded or expanded is kept in a
 * static field, and EXPAND and SAVE work from it, so a LOAD or setCurrentPlaylist must come first.
 * A CANCEL intent is acted on in onStartCommand on the main thread, which flags the service and
 * stops the storage or builder in progress.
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

import com.cynelia.lagucampursarimp3offline.Playlist.PlaylistBuilder;
import com.cynelia.lagucampursarimp3offline.Playlist.PlaylistStorage;
import com.cynelia.lagucampursarimp3offline.Playlist.PlaylistStorage.StorageState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio548525_PlaylistManager
extends IntentService
{

    /**
     * Static, so it outlives any one service instance and is shared with callers; EXPAND and SAVE
     * read it, and a successful LOAD or EXPAND replaces it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * This field and the three below are volatile because onHandleIntent writes them on the worker
     * thread, while onStartCommand and onDestroy read or change them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by CANCEL and never cleared, so for the rest of this instance EXPAND returns at once and
     * LOAD reports cancellation.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStorage loader;
    private volatile PlaylistBuilder expander;

    public Audio548525_PlaylistManager()
    {
        super("Audio548525_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.cynelia.lagucampursarimp3offline.Audio548525.PlaylistManager.action.LOAD", null, context, Audio548525_PlaylistManager.class);
        intent.putExtra("com.cynelia.lagucampursarimp3offline.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.cynelia.lagucampursarimp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        // Kept in the field rather than a local so that CANCEL or onDestroy on the main thread can
        // mark this load cancelled.
        loader = new PlaylistStorage();
        Playlist playlist = null;
        if(loader != null)
        {
            PlaylistStatus failure;
            try
            {
                // The time is taken before the load, so a slow load does not add to the computed
                // age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load returns null and leaves the status unchanged; a failed one
                // returns null with ERROR_LOADING.
                if(!loader.isCancelled() && !loader.hasFailed())
                {
                    long age = now - loader.timestamp;
                    // a positive maximum age rejects playlists that are too old or dated in the future
                    if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told here, but the static currentPlaylist is set later in
                    // onHandleIntent, and only if no cancel arrived.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                if(loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
            catch(FileNotFoundException e)
            {
                failure = PlaylistStatus.NOT_FOUND;
            }
            catch(IOException e)
            {
                e.printStackTrace();
                failure = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(failure);
        }
        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper contextwrapper)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextwrapper.getSharedPreferences("com.cynelia.lagucampursarimp3offline.Audio548525.PlaylistManager", Context.MODE_PRIVATE);
        if(preferences != null && preferences.contains("STATUS"))
            result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    public static String getActionPrefix()
    {
        // Every action and broadcast name used here starts with this prefix, though the extra keys
        // do not.
        return "com.cynelia.lagucampursarimp3offline.Audio548525.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextwrapper)
    {
        return readStatus(contextwrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextwrapper)
    {
        PlaylistStatus current = readStatus(contextwrapper);
        // EXPANDING counts as loading too.
        return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextwrapper)
    {
        PlaylistStatus current = readStatus(contextwrapper);
        return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist or a null or empty filename skips the save and falls through to
        // ERROR_SAVING below.
        if(playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader; while status is SAVING, onDestroy leaves it alone, though a
            // CANCEL still marks it cancelled.
            loader = new PlaylistStorage(playlist);
            if(loader == null)
                return;
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.cynelia.lagucampursarimp3offline.Audio548525.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.cynelia.lagucampursarimp3offline.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(intent);
                return;
            }
            catch(IOException e)
            {
                // An IOException drops out of the if block to the ERROR_SAVING status and error
                // broadcast.
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus playliststatus)
    {
        // The field feeds the broadcasts. commit finishes the write before returning, so
        // readStatus sees the new value once setStatus returns.
        status = playliststatus;
        SharedPreferences sharedpreferences = getSharedPreferences("com.cynelia.lagucampursarimp3offline.Audio548525.PlaylistManager", Context.MODE_PRIVATE);
        if(sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putString("STATUS", playliststatus.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.cynelia.lagucampursarimp3offline.Audio548525.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status reported is whatever setStatus last stored, so callers set the error status
        // before calling this.
        intent.putExtra("com.cynelia.lagucampursarimp3offline.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
            intent.putExtra("com.cynelia.lagucampursarimp3offline.PlaylistManager.extra.FILENAME", filename);
        if(playlistId != null)
            intent.putExtra("com.cynelia.lagucampursarimp3offline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast goes through this manager, and onCreate runs before any intent is
        // handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left running; a pending or running load is marked CANCELLED, and
        // an unfinished expansion is cancelled.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = StorageState.CANCELLED;
        if(expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent == null)
            return;
        String action = intent.getAction();
        if("com.cynelia.lagucampursarimp3offline.Audio548525.PlaylistManager.action.LOAD".equals(action))
        {
            // LOADING is recorded before validation, so isLoading is true for the whole request,
            // including one that fails at once.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.cynelia.lagucampursarimp3offline.PlaylistManager.extra.FILENAME");
            // Without the extra, the playlist may be at most one day old; createLoadIntent passes
            // 0, which accepts any age.
            long maxAgeMillis = intent.getLongExtra("com.cynelia.lagucampursarimp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            if(filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // A cancel wins over any result: even a playlist that loaded is dropped, and
            // CANCELLED_LOADING is broadcast.
            if(cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else
            if(playlist != null)
            {
                if(playlist != null)
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.cynelia.lagucampursarimp3offline.Audio548525.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static playlist is replaced only here, after the cancel check, so later
                    // EXPAND and SAVE requests see the loaded playlist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra("com.cynelia.lagucampursarimp3offline.PlaylistManager.extra.FILENAME", filename);
                    broadcastIntent.putExtra("com.cynelia.lagucampursarimp3offline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } else
            {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.cynelia.lagucampursarimp3offline.Audio548525.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // This is STALE, NOT_FOUND or ERROR_LOADING.
                broadcastIntent.putExtra("com.cynelia.lagucampursarimp3offline.PlaylistManager.extra.STATUS", status.name());
                broadcastIntent.putExtra("com.cynelia.lagucampursarimp3offline.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(broadcastIntent);
            }
        } else
        if("com.cynelia.lagucampursarimp3offline.Audio548525.PlaylistManager.action.EXPAND".equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            // A null source gives ERROR_EXPANDING, and the error broadcast carries no filename or
            // id.
            Playlist source = currentPlaylist;
            if(source == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = source.id;
            // The four array ids default to 0; getStringArray throws Resources.NotFoundException
            // for an id that names no array, so callers must pass all four.
            int filesResId = intent.getIntExtra("com.cynelia.lagucampursarimp3offline.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.cynelia.lagucampursarimp3offline.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.cynelia.lagucampursarimp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.cynelia.lagucampursarimp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.cynelia.lagucampursarimp3offline.PlaylistManager.extra.FILENAME");
            // Only an empty filename turns saving off here; a null one passes, and savePlaylist
            // then reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.cynelia.lagucampursarimp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            Playlist expanded = null;
            if(cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, source.id);
                return;
            } else
            if(source != null)
            {
                Resources resources = getResources();
                if(resources != null)
                {
                    // The builder keeps the source's id and title and copies its description,
                    // artwork, author and genre; the tracks come from the four resource arrays.
                    expander = new PlaylistBuilder(source.id, source.title);
                    if(expander != null)
                    {
                        String files[] = resources.getStringArray(filesResId);
                        String titles[] = resources.getStringArray(titlesResId);
                        String descriptions[] = resources.getStringArray(descriptionsResId);
                        String trackTypes[] = resources.getStringArray(trackTypesResId);
                        expander.description = source.description;
                        expander.artwork = source.artwork;
                        expander.author = source.author;
                        expander.genre = source.genre;
                        expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // Checked after build, because a CANCEL may arrive on the main thread while the
            // builder runs here.
            if(expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if(expanded != null)
            {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told before the broadcast and before currentPlaylist is
                // replaced.
                AudioService.onPlaylistExpanded(expanded);
                if(expanded != null)
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.cynelia.lagucampursarimp3offline.Audio548525.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expanded;
                    broadcastIntent.putExtra("com.cynelia.lagucampursarimp3offline.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
                if(saveAfterExpanding)
                {
                    // When saving was asked for, the status moves on from EXPANDED to SAVING, then
                    // to SAVED or ERROR_SAVING.
                    savePlaylist(expanded, filename);
                    return;
                }
            } else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else
        if("com.cynelia.lagucampursarimp3offline.Audio548525.PlaylistManager.action.SAVE".equals(action))
        {
            setStatus(PlaylistStatus.SAVING);
            // A null current playlist yields ERROR_SAVING and an error broadcast carrying the
            // filename.
            savePlaylist(currentPlaylist, intent.getStringExtra("com.cynelia.lagucampursarimp3offline.PlaylistManager.extra.FILENAME"));
        } else
        if("com.cynelia.lagucampursarimp3offline.Audio548525.PlaylistManager.action.CANCEL".equals(action))
        {
            // cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread as soon as the intent is delivered, before it would reach the
        // worker queue, so a cancel acts on the request in progress instead of waiting behind it.
        if(intent != null && "com.cynelia.lagucampursarimp3offline.Audio548525.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if(loader != null)
                loader.state = StorageState.CANCELLED;
            if(expander != null)
                expander.cancel();
            // Once the system destroys the service, onDestroy cancels again and IntentService
            // quits its worker looper, so queued intents are dropped.
            stopSelf();
        }
        // The CANCEL intent is still handed to IntentService; onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
