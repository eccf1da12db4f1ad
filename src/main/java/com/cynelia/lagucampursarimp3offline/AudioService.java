/*
 * A screen starts the service with an action intent whose extras carry the player type, a playlist
 * id and a track index. onStartCommand either plays at once or fires the playlist's load intent
 * and records the pending id, so offerPlaylist can finish the play on the main thread once the
 * playlist arrives. play builds a fresh MediaPlayer, picks its data source and prepares it
 * asynchronously. onPrepared applies startOffset and calls resume, and onCompletion asks the
 * playlist for the next track. Every state change goes through setState, which copies the state
 * onto the playlist, broadcasts it and rebuilds the notification, so the foreground status always
 * follows the state.
 */
package com.cynelia.lagucampursarimp3offline;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.cynelia.lagucampursarimp3offline.Playlist.RepeatMode;
import com.cynelia.lagucampursarimp3offline.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Plays the playlist a screen hands it with a MediaPlayer: assets through the playlist folder's
 * AssetFileDescriptor, a track with a cached copy through its local file, other tracks and live
 * streams by URL. It is started with the play, pause, stop, next and previous actions, bound by
 * the screens for its getters, and tells them about every change with local broadcasts. While a
 * track plays it runs in the foreground with a media notification.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

	/**
	 * The player's states; broadcasts carry them by name in the STATE extra.
	 */
	public enum State {
		Stopped, Preparing, Playing, Paused
	}

	/**
	 * Every action, extra and broadcast name is this prefix plus a suffix, so senders and
	 * receivers must use the same full strings.
	 */
	private static final String PREFIX = "com.cynelia.lagucampursarimp3offline.";
	private static final String CHANNEL_ID = "audio_manager_notification_channel";
	/**
	 * One id serves startForeground, notify and cancel, so the paused notification replaces the
	 * foreground one in place rather than adding a second.
	 */
	private static final int NOTIFICATION_ID = 1;

	/**
	 * The service that is running, so the playlist managers can hand it a playlist it waits for.
	 */
	private static AudioService runningService;

	/**
	 * Where the next prepared track starts, in milliseconds; it is used once and then reset.
	 */
	public int startOffset;

	private final Handler handler = new Handler();
	private MediaPlayer mediaPlayer;
	/**
	 * Set only in onPrepared and cleared by releasePlayer. Calls on mediaPlayer other than release
	 * are guarded by it, either directly or through the Playing state, which only resume sets and
	 * only after checking this flag.
	 */
	private boolean prepared;
	/**
	 * Set for each track in play and not cleared by stop, which is why isStreaming also requires a
	 * state other than Stopped.
	 */
	private boolean streaming;
	private State state = State.Stopped;
	/**
	 * Replaced from every start intent and echoed in each state broadcast. The extra is an ordinal
	 * into PlayerType.values(), so the sender must pass one in range.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Playlist playlist;
	private AudioItem currentItem;
	/**
	 * True while a pause came from a passing loss of audio focus, so regaining focus resumes.
	 */
	private boolean restoreState;
	/**
	 * The playlist id a play waits for, paired with pendingTrackIndex. Null means nothing waits,
	 * and a later play that needs another playlist overwrites both.
	 */
	private String pendingPlaylistId;
	private int pendingTrackIndex = -1;
	private AudioManager audioManager;
	private LocalBroadcastManager localBroadcastManager;
	private NotificationManager notificationManager;
	/**
	 * Null until the binding connects and again after it drops; play then takes non-asset tracks
	 * straight from their URI.
	 */
	private AudioCacheService cacheService;

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Only a ServiceBinder carries the service reference; any other binder leaves
			// cacheService null.
			if (service instanceof ServiceBinder) {
				cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheService = null;
		}
	};

	/**
	 * Broadcasts the position every second while a track plays.
	 */
	private final Runnable positionUpdater = new Runnable() {
		public void run() {
			// The runnable re-posts itself only while Playing, so pause or stop ends the loop.
			// resume and releasePlayer remove it first, which keeps a single loop running.
			if (state == State.Playing) {
				broadcastPosition(getCurrentPosition());
				handler.postDelayed(this, 1000L);
			}
		}
	};

	/**
	 * Called by a playlist manager when it has loaded a playlist; a play that waits for that
	 * playlist starts with it.
	 */
	public static void onPlaylistLoaded(Playlist playlist) {
		offerPlaylist(playlist);
	}

	/**
	 * Called by a playlist manager when it has expanded a playlist; like onPlaylistLoaded, with the
	 * expanded playlist.
	 */
	public static void onPlaylistExpanded(Playlist playlist) {
		offerPlaylist(playlist);
	}

	/**
	 * The managers call from their worker thread, so the playlist is handed over on the main
	 * thread.
	 */
	private static void offerPlaylist(final Playlist loadedPlaylist) {
		// Read once, so the posted runnable works on the same instance even if runningService
		// changes before the runnable runs.
		final AudioService service = runningService;
		if (service != null && loadedPlaylist != null) {
			service.handler.post(new Runnable() {
				public void run() {
					// Only the playlist matching the pending id is taken, and other loads are
					// ignored. The id is cleared before play, so a second delivery of the same
					// playlist does not restart playback.
					if (service.pendingPlaylistId != null && service.pendingPlaylistId.equals(loadedPlaylist.id)) {
						int trackIndex = service.pendingTrackIndex;
						service.pendingPlaylistId = null;
						service.setPlaylist(loadedPlaylist);
						service.play(trackIndex);
					}
				}
			});
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// offerPlaylist reaches this instance through this static field; onDestroy clears it only
		// if it still points here.
		runningService = this;
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist only from API 26; on older systems the builder's channel id
		// goes unused.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			notificationManager.createNotificationChannel(channel);
		}
		// A track with a cached copy plays from the cache's local file.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
	}

	@Override
	public void onDestroy() {
		// Releasing the player also removes the position updater. removeCallbacksAndMessages(null)
		// then drops any hand-over still posted by offerPlaylist.
		releasePlayer();
		handler.removeCallbacksAndMessages(null);
		audioManager.abandonAudioFocus(this);
		unbindService(cacheConnection);
		stopForeground(true);
		if (runningService == this) {
			runningService = null;
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// An intent that is null or has no action does nothing. START_NOT_STICKY keeps the system
		// from recreating the service after it is killed.
		String action = intent != null ? intent.getAction() : null;
		if (action == null) {
			return START_NOT_STICKY;
		}
		// Without the extra, the current player type is kept.
		playerType = PlayerType.values()[intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", playerType.ordinal())];
		if (action.equals(getPlayAction())) {
			String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
			// Without a TRACK_INDEX the playlist's current index is replayed, which resumes a
			// paused track. With no playlist the default is 0, and play returns at once because
			// there is no playlist.
			int trackIndex = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX",
					playlist != null ? playlist.getCurrentIndex() : 0);
			PendingIntent loadIntent = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
			// With no load intent, or when the held playlist already has this id, the track plays
			// from the held playlist.
			if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
				// The playlist is not here: its manager loads it and hands it over through
				// onPlaylistLoaded, and the track plays then.
				pendingPlaylistId = playlistId;
				pendingTrackIndex = trackIndex;
				try {
					loadIntent.send();
				} catch (PendingIntent.CanceledException e) {
					// A cancelled load intent drops the wait, so nothing plays.
					pendingPlaylistId = null;
				}
			} else {
				play(trackIndex);
			}
		} else if (action.equals(getPauseAction())) {
			pause();
		} else if (action.equals(getStopAction())) {
			// Cleared so that a later play does not start part-way through a track.
			startOffset = 0;
			stop();
			stopSelf();
		} else if (action.equals(getNextAction())) {
			// Next and Previous play only when the playlist actually moved; at either end nothing
			// changes.
			if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.MANUAL)) {
				play(playlist.getCurrentIndex());
			}
		} else if (action.equals(getPreviousAction())) {
			if (playlist != null && playlist.moveToPrevious()) {
				play(playlist.getCurrentIndex());
			}
		}
		return START_NOT_STICKY;
	}

	/**
	 * Plays the playlist's track at trackIndex. The paused current track resumes where it was;
	 * any other track is prepared from startOffset. With no current track, -1 plays the first of
	 * the play order, as Next does.
	 */
	void play(int trackIndex) {
		// Example: the playlist has no current track (index -1) and play(-1) is called. It
		// advances as Next does, for instance to index 0 or to a shuffled first index, and plays
		// that track.
		if (trackIndex == -1 && playlist != null && playlist.getCurrentIndex() == -1
				&& playlist.moveToNext(Playlist.AdvanceReason.MANUAL)) {
			trackIndex = playlist.getCurrentIndex();
		}
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}
		AudioItem item = playlist.getItem(trackIndex);
		playlist.setCurrentIndex(trackIndex);
		// A paused, prepared track with the same URI resumes from where it stopped rather than
		// rebuilding the player, so Play after Pause does not restart the track.
		if (state == State.Paused && prepared && currentItem != null && item.uri.equals(currentItem.uri)) {
			resume();
			return;
		}
		// Releasing the old player first also stops the position loop and clears prepared before
		// the new player exists.
		releasePlayer();
		currentItem = item;
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		try {
			streaming = false;
			if (item.isAsset()) {
				String assetPath = item.uri;
				// Example: folder "albums/one" and uri "a.mp3" open the asset "albums/one/a.mp3".
				// With a null or empty folder, the uri alone is the asset path.
				if (playlist.folder != null && playlist.folder.length() > 0) {
					assetPath = playlist.folder + "/" + assetPath;
				}
				AssetFileDescriptor descriptor = getAssets().openFd(assetPath);
				mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
						descriptor.getLength());
				// The descriptor is closed as soon as setDataSource returns; the player keeps its
				// own reference to the data.
				descriptor.close();
			} else {
				String cachePath = cacheService != null && cacheService.isCached(item.uri)
						? cacheService.getCachePath(item.uri) : null;
				// The file itself is checked as well, because the cache may list a track whose
				// file is gone; such a track then plays from its URI.
				if (cachePath != null && new File(cachePath).exists()) {
					mediaPlayer.setDataSource(cachePath);
				} else {
					// Only a remote URI counts as streaming; a local non-asset URI plays directly
					// but is not flagged.
					streaming = item.isRemote();
					mediaPlayer.setDataSource(item.uri);
				}
			}
		} catch (IOException e) {
			// fail calls stop, which releases this half-built player, and then broadcasts the
			// error.
			fail();
			return;
		}
		// The state and broadcasts go out before prepareAsync, so screens show the new track while
		// it loads. Preparing counts as playing in updateNotification, so the service enters the
		// foreground here.
		setState(State.Preparing);
		broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
		broadcastNowPlayingText();
		mediaPlayer.prepareAsync();
	}

	@Override
	public void onPrepared(MediaPlayer player) {
		prepared = true;
		// The offset is applied once and then cleared, so the next track starts at zero. Seeking
		// before start makes playback begin at the offset.
		if (startOffset > 0) {
			player.seekTo(startOffset);
			startOffset = 0;
		}
		resume();
	}

	/**
	 * At a track's end the playlist picks the next track by its repeat and shuffle modes; with no
	 * next track playback stops.
	 */
	@Override
	public void onCompletion(MediaPlayer player) {
		// If moveToNext lands on the same index, play still rebuilds the player from the start,
		// because the resume shortcut needs the Paused state.
		if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.AUTOMATIC)) {
			play(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer player, int what, int extra) {
		fail();
		// Returning true marks the error as handled, so the player does not also call
		// onCompletion.
		return true;
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		// Example: a passing loss while Playing pauses with restoreState true, and the later gain
		// resumes playback. A permanent AUDIOFOCUS_LOSS pauses with restoreState false, so a gain
		// leaves the track paused. Losses while not playing change nothing.
		if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
			if (restoreState && state == State.Paused) {
				resume();
			}
		} else if (state == State.Playing) {
			// Only a passing loss resumes by itself once focus comes back.
			pause();
			restoreState = focusChange != AudioManager.AUDIOFOCUS_LOSS;
		}
	}

	private void resume() {
		if (!prepared) {
			return;
		}
		// Cleared so that a focus gain after an explicit resume does not act on an older pause.
		restoreState = false;
		audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		mediaPlayer.start();
		setState(State.Playing);
		// Removing before posting keeps a single updater loop running.
		handler.removeCallbacks(positionUpdater);
		handler.post(positionUpdater);
	}

	private void pause() {
		if (state == State.Playing) {
			mediaPlayer.pause();
			setState(State.Paused);
			// The final position is sent here because the updater stops posting once the state
			// leaves Playing.
			broadcastPosition(getCurrentPosition());
		}
	}

	private void stop() {
		releasePlayer();
		// Stopped and position 0 are broadcast only on a real change, so repeated stops stay
		// quiet; focus is abandoned every time.
		if (state != State.Stopped) {
			setState(State.Stopped);
			broadcastPosition(0);
		}
		audioManager.abandonAudioFocus(this);
	}

	private void fail() {
		String name = getNowPlayingText();
		stop();
		Intent intent = new Intent(PREFIX + "broadcast.ERROR");
		// The error broadcast follows the Stopped state broadcast sent by stop.
		intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.error_playing_track, name));
		broadcast(intent);
	}

	private void releasePlayer() {
		handler.removeCallbacks(positionUpdater);
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		// Cleared even when there was no player, so the getters return -1 afterwards.
		prepared = false;
	}

	/**
	 * Records the state on the playlist too, which the screens save, broadcasts it and shows it
	 * in the notification.
	 */
	private void setState(State newState) {
		state = newState;
		if (playlist != null) {
			playlist.state = newState;
		}
		Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED");
		intent.putExtra(PREFIX + "extra.STATE", newState.name());
		intent.putExtra(PREFIX + "extra.PLAYER_TYPE", playerType.ordinal());
		broadcast(intent);
		updateNotification();
	}

	private void updateNotification() {
		if (state == State.Stopped) {
			stopForeground(true);
			notificationManager.cancel(NOTIFICATION_ID);
			return;
		}
		// Preparing and Playing both count as playing: the notification is ongoing, stays in the
		// foreground and shows a pause action. Only Paused shows a play action and lets the user
		// dismiss it.
		boolean playing = state != State.Paused;
		// The compact view shows the three actions in order: previous (0), play or pause (1) and
		// next (2). Dismissing the paused notification sends the stop action, which ends the
		// service.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(playing ? R.drawable.ic_play : R.drawable.ic_pause)
				.setContentTitle(getNowPlayingText())
				.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
				.setOngoing(playing)
				.addAction(R.drawable.ic_prev, getString(R.string.previous), actionIntent(getPreviousAction()))
				.addAction(playing ? R.drawable.ic_pause : R.drawable.ic_play,
						getString(playing ? R.string.pause : R.string.play),
						actionIntent(playing ? getPauseAction() : getPlayAction()))
				.addAction(R.drawable.ic_next, getString(R.string.next), actionIntent(getNextAction()))
				.setDeleteIntent(actionIntent(getStopAction()))
				.setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
						.setShowActionsInCompactView(0, 1, 2));
		if (playing) {
			startForeground(NOTIFICATION_ID, builder.build());
		} else {
			// stopForeground(false) leaves the notification up while paused, and notify with the
			// same id refreshes it in place.
			stopForeground(false);
			notificationManager.notify(NOTIFICATION_ID, builder.build());
		}
	}

	private PendingIntent actionIntent(String action) {
		// All actions share request code 0 but differ in their action string, so each gets its own
		// PendingIntent.
		return PendingIntent.getService(this, 0, new Intent(action, null, this, AudioService.class),
				0);
	}

	private void broadcastPosition(int position) {
		Intent intent = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
		intent.putExtra(PREFIX + "extra.SEEK_POSITION", position);
		broadcast(intent);
	}

	private void broadcastNowPlayingText() {
		Intent intent = new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText());
		broadcast(intent);
	}

	private void broadcast(Intent intent) {
		// Every broadcast carries the DEFAULT category, so a receiver's filter must list that
		// category to match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * A playlist that does not match the one playing stops it.
	 */
	public void setPlaylist(Playlist newPlaylist) {
		// Passing the same object, or a playlist for which matches() is true, replaces the held
		// playlist without stopping playback.
		if (playlist != null && newPlaylist != playlist && !playlist.matches(newPlaylist)) {
			stop();
		}
		playlist = newPlaylist;
		if (playlist != null) {
			// The new playlist takes on the current state, so a screen reading it sees what the
			// service is doing.
			playlist.state = state;
		}
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public State getState() {
		return state;
	}

	/**
	 * The playing position in milliseconds, or -1 before the track is ready.
	 */
	public int getCurrentPosition() {
		// Example: during Preparing this returns -1, so a screen can tell a loading track from
		// position 0.
		return prepared ? mediaPlayer.getCurrentPosition() : -1;
	}

	/**
	 * The track's length in milliseconds, or -1 before the track is ready or for a live stream.
	 */
	public int getDuration() {
		return prepared ? mediaPlayer.getDuration() : -1;
	}

	public void seekTo(int position) {
		if (prepared) {
			// A seek before preparation is dropped. To start a new track part-way, set startOffset
			// before play instead.
			mediaPlayer.seekTo(position);
			broadcastPosition(position);
		}
	}

	/**
	 * The current track's title, or its URI when it has none; empty without a track.
	 */
	public String getNowPlayingText() {
		if (currentItem == null) {
			return "";
		}
		if (currentItem.title != null && currentItem.title.length() > 0) {
			return currentItem.title;
		}
		return currentItem.uri != null ? currentItem.uri : "";
	}

	public RepeatMode getRepeatMode() {
		// Without a playlist, the defaults are reported and setRepeatMode does nothing.
		return playlist != null ? playlist.repeatMode : RepeatMode.OFF;
	}

	public void setRepeatMode(RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : ShuffleMode.SEQUENTIAL;
	}

	/**
	 * A screen acting for the user drops a pending resume after a passing loss of audio focus.
	 */
	public void setRestoreState(boolean restoreState) {
		this.restoreState = restoreState;
	}

	/**
	 * True once the track is prepared, playing or paused.
	 */
	public boolean isReady() {
		return prepared;
	}

	public boolean isPlaying() {
		return state == State.Playing;
	}

	public boolean isPaused() {
		return state == State.Paused;
	}

	public boolean isStopped() {
		return state == State.Stopped;
	}

	/**
	 * True while the track plays from its URL rather than from a local file or asset.
	 */
	public boolean isStreaming() {
		return streaming && state != State.Stopped;
	}

	public String getPlayAction() {
		// onStartCommand matches these same strings, and the notification buttons send them.
		return PREFIX + "audio.action.PLAY";
	}

	public String getPauseAction() {
		return PREFIX + "audio.action.PAUSE";
	}

	public String getStopAction() {
		return PREFIX + "audio.action.STOP";
	}

	public String getNextAction() {
		return PREFIX + "audio.action.NEXT";
	}

	public String getPreviousAction() {
		return PREFIX + "audio.action.PREVIOUS";
	}
}
