package com.cynelia.lagucampursarimp3offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.cynelia.lagucampursarimp3offline.Playlist.PlaylistBuilder;
import com.cynelia.lagucampursarimp3offline.Playlist.PlaylistStorage;
import com.cynelia.lagucampursarimp3offline.Playlist.PlaylistStorage.StorageState;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Background service that loads, expands and saves the current {@link Playlist}. The status
 * of the last operation is kept in the shared preferences, and results are announced through
 * local broadcasts.
 */
public class Audio548554_PlaylistManager extends IntentService {
	/**
	 * Load, expand, save and cancel actions share this prefix; getActionPrefix returns it to
	 * callers.
	 */
	private static final String ACTION_PREFIX =
		"com.cynelia.lagucampursarimp3offline.Audio548554.PlaylistManager.";
	/**
	 * Request to load a playlist from a file.
	 */
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	/**
	 * Request to expand the current {@link Playlist} with the tracks from resource arrays.
	 */
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	/**
	 * Request to save the current {@link Playlist} to a file.
	 */
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	/**
	 * Request to cancel a running load or expansion.
	 */
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String EXTRA_PREFIX =
		"com.cynelia.lagucampursarimp3offline.PlaylistManager.extra.";
	/**
	 * Filename to load or save as a {@link Playlist} object.
	 */
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	/**
	 * Number of milliseconds after the last save after which loaded data is considered stale.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	/**
	 * ID of the {@link Playlist} object that was loaded or expanded by this service.
	 */
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	/**
	 * Resource ID of the string array of files used to expand the {@link Playlist}.
	 */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	/**
	 * Resource ID of the string array of titles used to expand the {@link Playlist}.
	 */
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	/**
	 * Resource ID of the string array of descriptions used to expand the {@link Playlist}.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	/**
	 * Resource ID of the string array of track types used to expand the {@link Playlist}.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	/**
	 * Whether the expanded {@link Playlist} is saved to {@link #EXTRA_FILENAME} afterwards.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	private static final String BROADCAST_PREFIX =
		"com.cynelia.lagucampursarimp3offline.Audio548554.PlaylistManager.broadcast.";
	/**
	 * Broadcasts carry PlaylistStatus.name() under this key, so receivers can turn it back into a
	 * constant with valueOf.
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	/**
	 * Sent when a {@link Playlist} has been loaded from a file.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	/**
	 * Sent when loading ends without a playlist. EXTRA_STATUS gives the reason, such as STALE,
	 * NOT_FOUND or ERROR_LOADING.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	/**
	 * Sent when a {@link Playlist} has been expanded.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	
	/**
	 * The latest loaded or expanded {@link Playlist} instance in this memory image of the
	 * application.
	 */
	static private Playlist currentPlaylist = null;

	/**
	 * Sets the current {@link Playlist} instance for this memory image of the
	 * application to a specific object.
	 */
	static void setCurrentPlaylist( Playlist playlist ) {
		// Shared by every instance in the process. It is written on the worker thread and may be
		// read elsewhere without locking.
		Audio548554_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Gets the latest loaded or expanded {@link Playlist} instance in this memory image of the
	 * application, or null if none has been loaded.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Loader for this service.
	 */
	private volatile PlaylistStorage loader;

	/**
	 * Status of the currently or most-recently executed state-changing operation
	 * like {@link #ACTION_LOAD} or {@link #ACTION_SAVE}.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Returns the prefix of the action strings of this service.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Returns an {@link Intent} that loads the {@link Playlist} file of the given name,
	 * regardless of its age.
	 */
	static Intent createLoadIntent( Context context, String filename ) {
		Intent intent = new Intent( ACTION_LOAD, null, context, Audio548554_PlaylistManager.class );
		intent.putExtra( EXTRA_FILENAME, filename );
		// A maximum age of 0 turns off the staleness check in loadPlaylist, because it only runs
		// when timeToLive > 0.
		intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
		return intent;
	}
	
	/**
	 * Creates an instance of this object.
	 */
	public Audio548554_PlaylistManager() {
		// IntentService runs onHandleIntent on a worker thread with this name, one intent at a
		// time.
		super( "Audio548554_PlaylistManager" );
	}

	private LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate() {
		super.onCreate();
		// Obtained here because every broadcast is sent from onHandleIntent, and that always runs
		// after onCreate.
		broadcastManager = LocalBroadcastManager.getInstance( this );
	}

	/**
	 * Cancels the loader or playlist expansion.
	 */
	@Override
	public void onDestroy() {
		// The loader is skipped while saving, because savePlaylist reuses this field and
		// cancelling it could stop a save halfway.
		if ( status != PlaylistStatus.SAVING && loader != null
			&& ( loader.isPending() || loader.isRunning() ) ) {
			// Writing the state directly is how the loader is cancelled; no cancel method is
			// called on it.
			loader.state = StorageState.CANCELLED;
		}
		if ( expander != null && ( expander.isPending() || expander.isRunning() ) ) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	private volatile PlaylistBuilder expander = null;
	private volatile boolean cancelled = false;

	/**
	 * Handles the requests to load, expand or save the current {@link Playlist}.
	 */
	@Override
	protected void onHandleIntent( Intent intent ) {
		if ( intent != null ) {
			final String action = intent.getAction();
			if ( ACTION_LOAD.equals( action ) ) {
				// Load a playlist from a file ====================================
				setStatus( PlaylistStatus.LOADING );

				// Try to load it
				final String filename = intent.getStringExtra( EXTRA_FILENAME );
				// If the extra is missing, data older than one day (86,400,000 ms) is treated as
				// stale.
				final long timeToLive = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS,
					TimeUnit.DAYS.toMillis( 1 ) );
				if ( filename == null || "".equals( filename ) ) {
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
					return;
				}
				// This blocks the worker thread. A cancel arriving meanwhile is handled in
				// onStartCommand on the main thread.
				Playlist playlist = loadPlaylist( filename, timeToLive );
				
				// Fail and exit if user cancels 
				if ( cancelled || loader != null && loader.isCancelled() || expander != null
					&& expander.isCancelled() ) {
					setStatus( PlaylistStatus.CANCELLED_LOADING );
					broadcastError( filename, null );
					return;
				}
				
				// Broadcast the result of the load
				if ( playlist != null ) {
					if ( playlist != null ) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction( BROADCAST_PLAYLIST_LOADED );
						broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
						// The current playlist is replaced before broadcasting, so a receiver that
						// calls getCurrentPlaylist gets the new one.
						currentPlaylist = playlist;
						broadcastIntent.putExtra( EXTRA_FILENAME, filename );
						broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
						broadcastManager.sendBroadcast( broadcastIntent );
					}
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
					broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
					// At this point status was set by loadPlaylist, so receivers learn why no
					// playlist came back.
					broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
					broadcastIntent.putExtra( EXTRA_FILENAME, filename );
					broadcastManager.sendBroadcast( broadcastIntent );
				}
			} else if ( ACTION_EXPAND.equals( action ) ) {
				// Expand the current playlist ====================================
				setStatus( PlaylistStatus.EXPANDING );
				// Snapshot of the shared playlist, so a later change to currentPlaylist does not
				// affect this expansion.
				final Playlist source = currentPlaylist;
				
				// Nothing to expand
				if ( source == null ) {
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
					return;
				}

				// Prepare to expand the loaded Playlist instance
				Playlist expanded = null;
				// The ID is kept apart from source so the error broadcasts below can still report
				// it.
				final String playlistId = source.id;
				// All four resource IDs must be supplied. The default 0 is not a valid resource
				// ID, and getStringArray throws for it.
				final int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
				final int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
				final int descResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
				final int typeResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
				final String filename = intent.getStringExtra( EXTRA_FILENAME );
				// An empty filename never saves, even when EXTRA_SAVE_AFTER_EXPANDING is true.
				final boolean saveAfter = !"".equals( filename )
					&& intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );
				if ( cancelled ) {
					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError( null, source.id );
					return;
				} else if ( source != null ) {
					final Resources resources = getResources();
					if ( resources != null ) {
						expander = new PlaylistBuilder( source.id, source.title );
						if ( expander != null ) {
							final String [] files = resources.getStringArray( filesResId );
							final String [] titles = resources.getStringArray( titlesResId );
							final String [] descriptions = resources.getStringArray( descResId );
							final String [] types = resources.getStringArray( typeResId );
							expander.title = source.title;
							expander.author = source.author;
							expander.description = source.description;
							expander.genre = source.genre;
							expanded = expander.addTracks( files, titles, descriptions, types )
								.build();
						}
					}
				}
				
				// Fail and exit if user cancels 
				if ( expander != null && expander.isCancelled() ) {
					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError( null, playlistId );
					return;
				}
				
				// Success or failure
				if ( expanded != null ) {
					setStatus( PlaylistStatus.EXPANDED );
					AudioService.onPlaylistExpanded( expanded );
					
					if ( expanded != null ) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction( BROADCAST_PLAYLIST_EXPANDED );
						broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
						// The expanded playlist becomes current before the broadcast and before
						// any save.
						currentPlaylist = expanded;
						broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, expanded.id );
						broadcastManager.sendBroadcast( broadcastIntent );
					}

					// Optionally save the expanded playlist
					if ( saveAfter ) {
						// Saving overwrites status with SAVING and then SAVED or ERROR_SAVING,
						// replacing EXPANDED.
						savePlaylist( expanded, filename );
					}
				} else {
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, playlistId );
				}
			} else if ( ACTION_SAVE.equals( action ) ) {
				setStatus( PlaylistStatus.SAVING );
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra( EXTRA_FILENAME );
				savePlaylist( playlist, filename );
			} else if ( ACTION_CANCEL.equals( action ) ) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	/**
	 * The {@link #ACTION_CANCEL} intent cancels an in-progress {@link #ACTION_LOAD} or
	 * {@link #ACTION_EXPAND} operation and stops the service.
	 */
	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		// This runs on the main thread before the intent is queued. Only here can a cancel reach
		// an operation already running on the worker thread.
		if ( intent != null &&
			Audio548554_PlaylistManager.ACTION_CANCEL.equals( intent.getAction() ) ) {
			// Nothing resets this flag, so any later load or expand handled by this instance
			// reports cancellation.
			cancelled = true;
			if ( loader != null ) {
				loader.state = StorageState.CANCELLED;
			}
			if ( expander != null ) {
				expander.cancel();
			}
			// This leads to onDestroy, which cancels the loader and expander a second time.
			stopSelf();
		}
		return super.onStartCommand( intent, flags, startId );
	}
	
	/**
	 * Reads the status of the last operation of this service from the preferences.
	 */
	static PlaylistStatus readStatus( ContextWrapper wrapper ) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preference file name and the "STATUS" key must match those in setStatus.
		SharedPreferences settings = wrapper.getSharedPreferences(
			"com.cynelia.lagucampursarimp3offline.Audio548554.PlaylistManager", Context.MODE_PRIVATE );
		if ( settings != null && settings.contains( "STATUS" ) ) {
			// The stored value must be a PlaylistStatus name, since setStatus writes it that way.
			status = PlaylistStatus.valueOf( settings.getString( "STATUS",
				PlaylistStatus.UNKNOWN.name() ) );
		}
		return status;
	}
	
	static boolean isLoading( ContextWrapper wrapper ) {
		PlaylistStatus status = readStatus( wrapper );
		// EXPANDING counts as loading too.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Sets the in-memory and the preferences state of the status of this service.
	 */
	private void setStatus( PlaylistStatus status ) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(
			"com.cynelia.lagucampursarimp3offline.Audio548554.PlaylistManager", Context.MODE_PRIVATE );
		if ( settings != null ) {
			SharedPreferences.Editor editor = settings.edit();
			if ( editor != null ) {
				editor.putString( "STATUS", status.name() );
				// commit() writes synchronously, so a readStatus called right afterwards from
				// another component already sees the new status.
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts {@link #BROADCAST_ERROR} with the current status and, where given, the
	 * filename and playlist ID.
	 */
	private void broadcastError( final String filename, String playlistId ) {
		Intent intent = new Intent();
		intent.setAction( BROADCAST_ERROR );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		// The status field is read here, so callers must call setStatus before broadcastError.
		intent.putExtra( EXTRA_STATUS, status.name() );
		if ( filename != null ) {
			intent.putExtra( EXTRA_FILENAME, filename );
		}
		if ( playlistId != null ) {
			intent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
		}
		broadcastManager.sendBroadcast( intent );
	}
	
	/**
	 * Returns true if the last saved status indicates that an expansion is in progress.
	 */
	static boolean isExpanding( ContextWrapper wrapper ) {
		PlaylistStatus status = readStatus( wrapper );
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding( ContextWrapper wrapper ) {
		PlaylistStatus status = readStatus( wrapper );
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * A null playlist, or a null or empty filename, is reported as ERROR_SAVING without touching
	 * the file system.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ( playlist == null || filename == null || "".equals( filename ) ) {
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
			return;
		}
		
		// SAVING keeps onDestroy from cancelling the loader that is created next.
		setStatus( PlaylistStatus.SAVING );
		loader = new PlaylistStorage( playlist );
		if ( loader != null ) {
			try {
				loader.save( this, filename );
				setStatus( PlaylistStatus.SAVED );
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction( BROADCAST_PLAYLIST_SAVED );
				broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
				broadcastIntent.putExtra( EXTRA_FILENAME, filename );
				broadcastManager.sendBroadcast( broadcastIntent );
				return;
			} catch ( IOException e ) {
				e.printStackTrace();
			}
		}
		// Only reached when save throws IOException.
		setStatus( PlaylistStatus.ERROR_SAVING );
		broadcastError( filename, null );
	}

	private Playlist loadPlaylist(final String filename, final long timeToLive) {
		Playlist playlist = null;
		loader = new PlaylistStorage();
		if ( loader != null ) {
			try {
				final long start = System.currentTimeMillis();
				loader.load( this, filename );
				// A cancelled open returns null and leaves the status at LOADING. The caller then
				// checks for cancellation. A failed one returns null with ERROR_LOADING.
				if ( loader.isCancelled() || loader.hasFailed() ) {
					if ( loader.hasFailed() ) {
						setStatus( PlaylistStatus.ERROR_LOADING );
					}
				} else {
					// Age is measured from before the open. Example: saved at 1,000, started at
					// 90,001,000, age 90,000,000 > 86,400,000, so the data is STALE.
					final long age = start - loader.timestamp;
					// A negative age, meaning a timestamp later than now, also counts as stale.
					if ( timeToLive > 0 && ( age < 0 || age > timeToLive ) ) {
						setStatus( PlaylistStatus.STALE );
						return null;
					}
					playlist = loader.getPlaylist( this );
					setStatus( PlaylistStatus.FRESH );
					AudioService.onPlaylistLoaded( playlist );
				}
			} catch ( FileNotFoundException e ) {
				// A missing file is reported separately from other I/O errors.
				setStatus( PlaylistStatus.NOT_FOUND );
			} catch ( IOException e ) {
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		return playlist;
	}
}
