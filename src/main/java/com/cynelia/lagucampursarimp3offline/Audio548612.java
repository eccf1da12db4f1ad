/*
 * Shows one audio playlist with play, pause, previous, next, shuffle, repeat and seek controls,
 * and drives a bound AudioService by starting it with action intents while reading its state
 * directly. The playlist is either built on the spot from resource arrays or, when
 * Playlist.isExpandable says so, obtained from Audio548612_PlaylistManager. The manager's results
 * arrive as local broadcasts, alongside the service's state, position and title broadcasts.
 * onStart binds the audio and cache services and registers the receivers, onServiceConnected
 * reconciles the activity's playlist with the service's copy, and onStop saves, unbinds and
 * unregisters. Shuffle and repeat modes live in a named preferences file, cache records are
 * reconciled with disk in a background task, and a track can be handed to SetRingtoneService after
 * write-settings and storage permission checks.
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
 * Serves as the click listener for the control buttons and as the playlist adapter's row-click and
 * context-menu listener; refreshPlaylistView passes this activity into the adapter's constructor.
 */
public class Audio548612 extends AndromoActivity implements
	View.OnClickListener,
	PlaylistAdapter.ItemClickListener,
	PlaylistAdapter.ContextMenuListener {

	/**
	 * Maps a RingtoneManager type constant to its localized label for toast messages. Any value
	 * other than TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM throws IllegalArgumentException,
	 * so callers must pass one of those three.
	 */
	private String getSoundTypeName(int soundType) {
		int stringId;
		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE:
			stringId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			stringId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			stringId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(stringId);
	}

	/**
	 * Yields the lower-cased type name with an "_event" suffix, "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Receives the service broadcasts registered in onStart (state, position, now-playing text,
	 * track change and error) and mirrors them into the seek bar, the time and title views, the
	 * play and pause buttons and the list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Every broadcast is dropped unless the service holds a playlist matching this
			// activity's, so playback started from another playlist leaves this screen's controls
			// alone.
			if (!isPlaylistPlaying())
				return;

			if ("com.cynelia.lagucampursarimp3offline.broadcast.STATE_CHANGED".equals(action)) {
				String stateText = intent.getStringExtra("com.cynelia.lagucampursarimp3offline.extra.STATE");
				intent.getIntExtra("com.cynelia.lagucampursarimp3offline.extra.PLAYER_TYPE", 0);
				// valueOf throws IllegalArgumentException for text that names no State constant,
				// so the service must send an exact State name.
				AudioService.State state = AudioService.State.valueOf(stateText);
				switch (state) {
				case Playing:
					// Playing goes through refreshPlaybackUi, which sets the seek bar maximum from
					// the duration and restarts the once-a-second position polling.
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				case Paused:
					// Paused shows the play button and makes the current time blink until playback
					// resumes or stops, when stopBlinking makes it visible again.
					updatePlayPauseButtons(false);
					// blink over the current time
					if (progressBlinker != null)
						progressBlinker.start();
					break;
				case Stopped:
					// onStop nulls seekBar, so a Stopped broadcast after a restart may need to
					// look the view up again before resetting it.
					if (seekBar == null)
						seekBar = findViewById(R.id.seekbar);
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();
					// The title is cleared only when it is not already the "no track" placeholder,
					// so an idle screen keeps its placeholder instead of going blank.
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Preparing:
					// Preparing shows the upcoming track's text and the pause button before audio
					// starts, and zeroes the seek bar and time so the previous track's position is
					// not left on screen.
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					// reset the seek bar
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				default:
					break;
				}

				{
					// The list is rebound after every state change so rows drawn against the old
					// service state are redrawn.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}

			} else if ("com.cynelia.lagucampursarimp3offline.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position is in the same units as the seek bar maximum, which is set from
					// getDuration, and a missing extra counts as 0.
					int seekPosition = intent.getIntExtra("com.cynelia.lagucampursarimp3offline.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.cynelia.lagucampursarimp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.cynelia.lagucampursarimp3offline.extra.NOW_PLAYING_TEXT");
				// Empty or missing text becomes the placeholder. Non-empty text is blanked while
				// the service is stopped and the title already shows something other than the
				// placeholder; for example, a stopped service announcing "Song A" over an old
				// title leaves the title empty rather than naming a track that is not playing.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getState() == AudioService.State.Stopped
						&& statusText != null
						&& ! statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);
			} else if ("com.cynelia.lagucampursarimp3offline.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.cynelia.lagucampursarimp3offline.broadcast.ERROR".equals(action)) {
				String errorMsg = intent.getStringExtra("com.cynelia.lagucampursarimp3offline.extra.ERROR_MESSAGE");
				// A null message is ignored; otherwise the error text replaces the track title,
				// and statusText, until the next title update.
				if (errorMsg != null) {
					setTrackTitle(errorMsg);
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
	 * Handles Audio548612_PlaylistManager results. Loaded and expanded playlists are read from the
	 * manager's static current playlist rather than from the intent, take the shuffle and repeat
	 * modes stored in preferences, and are passed to the service and the list.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.cynelia.lagucampursarimp3offline.Audio548612.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced below, so it compares the service
				// against the playlist this screen showed before the load; it is true when the
				// service has no playlist yet or holds that same playlist.
				boolean shouldPlay = audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().matches(playlist));

				// Modes come from preferences, not from the loaded file, so the user's latest
				// choice overrides whatever was stored with the playlist.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio548612_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Carries the service's current track and state into the new playlist and
					// hands it over; the shouldPlay step below sets it on the service once more
					// when the service was free or on this playlist.
					updateServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Update the properties in preferences for saving
					savePlaylist();

					// The playlist has changed, the service needs to be told about it
					if (shouldPlay) {
						audioService.setPlaylist(playlist);
						audioService.startOffset = 0;
					}

					// After replacing a playlist, the blinking progress text might need to be restarted.
					refreshPlaybackUi();
					// A service still paused on this playlist gets its blinking time started
					// again, whatever state refreshPlaybackUi left the time view in.
					if (audioService != null
							&& isPlaylistPlaying()
							&& audioService.getState() == AudioService.State.Paused) {
						if (progressBlinker != null)
							progressBlinker.start();
					}
				}
			} else if ("com.cynelia.lagucampursarimp3offline.Audio548612.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The playlist does not exist, start expanding
				expandPlaylist();
			} else if ("com.cynelia.lagucampursarimp3offline.Audio548612.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as the loaded case except savePlaylist, because expandPlaylist
				// already asks the manager to save after expanding.
				boolean shouldPlay = audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().matches(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist expandedPlaylist = Audio548612_PlaylistManager.getCurrentPlaylist();

				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					updateServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// The playlist has changed, the service needs to be told about it
					if (shouldPlay) {
						audioService.setPlaylist(playlist);
						audioService.startOffset = 0;
					}
				}

				// The refresh action view is collapsed even when the manager returned no playlist,
				// so a failed expansion does not leave it expanded.
				stopRefreshAnimation();
			} else if ("com.cynelia.lagucampursarimp3offline.Audio548612.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Do nothing
			} else if ("com.cynelia.lagucampursarimp3offline.Audio548612.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status travels as an enum name under its own extra key; only ERROR_EXPANDING
				// changes the screen, by collapsing the refresh action view that expandPlaylist
				// expanded.
				String statusName = intent.getStringExtra("com.cynelia.lagucampursarimp3offline.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					case ERROR_SAVING:
						break;
					case ERROR_LOADING:
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Hands newPlaylist to the service while keeping playback where it is. If the service holds a
	 * playlist that is not identical to the playlist field and does not match newPlaylist either,
	 * the method returns and the service keeps its tracks. Otherwise the service's current track
	 * is located in newPlaylist, the service state copied, and newPlaylist set with startOffset
	 * reset to 0. With no service playlist, newPlaylist is set directly.
	 */
	private void updateServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.validate();
				if (!servicePlaylist.isIdenticalTo(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						// The playlist comprises different tracks, leave the service alone.
						return;
					}
					// The playlist is the same, keep the current track
					int index = servicePlaylist.getCurrentIndex();
					// Example: if the service's index 3 still holds the item it is playing, 3 is
					// reused. If the index is -1 or now holds another item, the playing item is
					// searched in newPlaylist by item, then by uri; found at position 5, it gives
					// 5.
					if (index == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							index = newPlaylist.indexOf(currentTrack);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentTrack.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index newPlaylist rejects, such as -1 when the track is not found or
					// nothing plays, leaves its current index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new copy takes the service's playback state, so later state checks on the
				// activity's playlist agree with the service.
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startOffset = 0;
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.cynelia.lagucampursarimp3offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.cynelia.lagucampursarimp3offline.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * The three receivers are created and registered in onStart only while null, and are
	 * unregistered and nulled in onStop, so at most one of each is registered at a time.
	 */
	private AudioServiceReceiver serviceReceiver;

	private PlaylistManagerReceiver playlistReceiver;

	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Receivers are registered through this process-local manager, so they see only broadcasts
	 * sent within this app's process through LocalBroadcastManager.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Created each time the cache service connects and cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	private int toolbarColor;
	/**
	 * Stays -1 until onCreate resolves the app name resource, which share messages use as a
	 * fallback.
	 */
	int appNameResId = -1;

	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();

	@Override
	protected boolean isParentReachable() {
		return themeChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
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
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * pendingMenuGroup and pendingTrackIndex carry a sound request across the confirm dialog, the
	 * system settings screen and the permission callback: group 1 ringtone, 2 notification, 3
	 * alarm, plus the track position. -1 means nothing is pending, and each outcome resets both.
	 */
	private int pendingMenuGroup = -1;
	private int pendingTrackIndex = -1;
	/**
	 * The menu group doubles as the permission request code, which onRequestPermissionsResult maps
	 * back to a ringtone type. With storage permission already granted the sound is set at once;
	 * otherwise a rationale dialog or the system prompt comes first. Example: type 3 for track 7
	 * with permission granted calls setTrackAsSound(7, TYPE_ALARM).
	 */
	private void setSoundWithPermissionCheck( final int type, final int trackIndex ) {
		pendingMenuGroup = type;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(Audio548612.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio548612.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getResources().getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int button) {
                            switch (button) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The field is read here rather than the captured type; both
                                    // hold the same value unless another request replaced the
                                    // field while the dialog was open.
                                    ActivityCompat.requestPermissions(Audio548612.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingMenuGroup);
                                    break;
                                default:
                                    pendingMenuGroup = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            pendingMenuGroup = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            } else {
                // Without a rationale the system prompt appears directly; the pending fields stay
                // set until onRequestPermissionsResult clears them.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            }
        } else {
            // The request type is the context menu group: 1 ringtone, 2 notification, 3 alarm
            switch (type) {
                case 1:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingMenuGroup = -1;
            pendingTrackIndex = -1;
        }
    }

	/**
	 * Asks the playlist manager service to read the saved JSON file, passing maxAge in
	 * milliseconds; the answer arrives later as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. onCreate
	 * passes one day, or 0 when a track info dialog is being restored, and onRestart passes one
	 * day.
	 */
	private void loadPlaylist( final long maxAge ) {
		Intent serviceIntent = new Intent("com.cynelia.lagucampursarimp3offline.Audio548612.PlaylistManager.action.LOAD", null, this,
				Audio548612_PlaylistManager.class);

		serviceIntent.putExtra("com.cynelia.lagucampursarimp3offline.PlaylistManager.extra.FILENAME",
				"Audio548612_playlist.json");
		serviceIntent.putExtra(
				"com.cynelia.lagucampursarimp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(serviceIntent);
	}
    
	/**
	 * Polls the service position once a second while it plays. It reschedules itself through the
	 * seek bar only while isPlaying is true, so a pause ends the loop until refreshPlaybackUi
	 * starts it again.
	 */
	private Runnable progressRunnable = new Runnable() {
		public void run() {
			if (audioService == null)
				return;
			if (seekBar == null)
				return;
			int seekPosition = audioService.getCurrentPosition();
			if (seekPosition != -1) {
				seekBar.setProgress(seekPosition);
				setCurrentTimeText(TimeFormatter.format(seekPosition));
			} else {
				// A position of -1 reaches the seek bar, which clamps progress to its range, so
				// the bar reads empty and the time shows "0:00".
				seekBar.setProgress(seekPosition);
				setCurrentTimeText("0:00");
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressRunnable, 1000);
			}
		}
	};

	/**
	 * Called for live streams, from the metadata fetcher's callbacks or directly when the fetch is
	 * skipped. It clears the pending fetch, then on the UI handler removes the progress dialog,
	 * fills the trackInfo fields and shows dialog 2, which onPrepareDialog renders from those
	 * fields. Album, artist and year stay empty here, so those sections are hidden.
	 */
	private void showTrackInfo(final AudioItem item,
						       final StreamMetadata metadata) {
    	trackInfoTask = null;
    	pendingTrack = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				public void run() {
					removeDialog(3);
					
					String albumStr = "";
					String artistStr = "";
					String yearStr = "";
					String shoutcastStr = "";
					
					String newLine = System.getProperty("line.separator");
					
					// The bad-html path and the skip-fetch path both pass StreamMetadata.empty(),
					// compared here by reference, and get a dialog with only the playlist title
					// and description.
					if (metadata == null
							|| metadata == StreamMetadata.empty()) {
						// There was a problem getting the metadata, show the dialog anyway
						trackInfoTitle = item.title;
					} else {
						if (metadata.getSongTitle().length() > 0) {
							// Example: item title "Radio One" and song title "Song A" give "Radio
							// One", two line separators, then "Song A".
							trackInfoTitle = item.title + newLine + newLine
									+ metadata.getSongTitle();
						} else {
				        	trackInfoTitle = item.title;
						}
						// A non-zero status picks the online string and zero the offline one;
						// listener counts, peak, maximum and bitrate follow, one per line.
						shoutcastStr = getString((metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) +
								newLine +
							getString(
							R.string.metadata_current_listeners,
							metadata.currentListeners,
							metadata.uniqueListeners)
							+
							newLine +
							getString(
							R.string.metadata_peak_listeners,
							metadata.peakListeners)
							+
							newLine +
							getString(
							R.string.metadata_max_listeners,
							metadata.maxListeners)
							+
							newLine +
							getString(
							R.string.metadata_bitrate,
							metadata.bitrate);
					}

					trackInfoAlbum = albumStr;
					trackInfoArtist = artistStr;
					trackInfoYear = yearStr;
					trackInfoShoutcast = shoutcastStr;
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// Dialog 2 is built by onCreateDialog and filled by onPrepareDialog each time
					// it is shown.
					showDialog(2);
					
			        hasNewHtml(item.uri);
				}
			});
		}	
    }

	/**
	 * setCurrentTimeText, setTotalTimeText and setTrackTitle look their view up lazily and do
	 * nothing when the layout lacks it; onStop nulls trackTitleView, so the lookup also serves
	 * after a restart.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
	
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setTrackTitle( final String title ) {
    	// statusText mirrors the shown title, is saved with the instance state, and is compared
    	// with the "no track" placeholder in several places.
    	statusText = title;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	
	/**
	 * The blinker may have left the time view invisible mid-cycle, so stopping it also forces the
	 * view visible; nothing happens before the view has been looked up.
	 */
	private void stopBlinking() {
		// stop the blinking
		if (progressBlinker != null) {
			if (currentTimeView != null) {
				progressBlinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Builds the share text for a track. With no title the uri is used alone; otherwise the title
	 * is followed by a parenthesized list of whichever of album, artist and year are non-empty.
	 * Example: title "Song", no album, artist "Ann", year "1999" gives "Song (Ann, 1999)". The
	 * result is wrapped in the listening_to string, also for a null item.
	 */
	private String describeTrack(AudioItem item) {
		String description = "";
		
		if (item != null)
		{
			if (item.title == null
					|| item.title.length() == 0) {
				if (item.uri == null
						|| item.uri.length() == 0) {
					description = "";
				} else {
					description = item.uri;
				}
			} else {
				boolean hasAlbum = (item.album != null) && (item.album
								.length() > 0);
				boolean hasArtist = (item.artist != null) && (item.artist
								.length() > 0);
				boolean hasYear = (item.year != null) && (item.year
								.length() > 0);
				
				description = item.title;
				if (hasAlbum || hasArtist || hasYear) {
					description += " (";
					if (hasAlbum) {
						description += item.album;
						
						if (hasArtist) {
							description += ", " + item.artist;
						}
						
						if (hasYear) {
							description += ", " + item.year;
						}
					} else {
						if (hasArtist) {
							description += item.artist;
						
							if (hasYear) {
								description += ", " + item.year;
							}
						} else if (hasYear) {
							description += item.year;
						}
					}
					description += ")";
				}
				
				// Remote items get their uri appended after a space, so the shared text carries
				// the track's location.
				if (item.isRemote())
				{
					if (description.length() > 0)
						description += " ";
					description += item.uri;
				}
			}
		}
		
		description = getString(R.string.listening_to, description);

		return description;
	}

	/**
	 * Replaced in onStart by the value from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Reused by showToast, so successive messages update one toast.
	 */
	private Toast toast = null;
    private TextView currentTimeView;
    private TextView totalTimeView; 
    private TextView trackTitleView; 
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    
    /**
     * Both colors are replaced by applyToolbarColors; the play, pause and skip buttons, title and
     * times use the default color, the shuffle and repeat indicators the accent color.
     */
    private int defaultIconColor = 0xdfffffff;
    private int accentIconColor = 0xdfffffff;

	// Track Info Dialog
	
	private View trackInfoView;
	
	/**
	 * The trackInfo fields hold what dialog 2 shows; they are filled by showTrackInfo or by the
	 * info loader callback, survive recreation through onSaveInstanceState and are read in
	 * onPrepareDialog.
	 */
	int trackInfoScrollY;
	
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	boolean showingTrackInfo;
	/**
	 * The track whose info is being fetched while dialog 3 is up; it is saved with the instance
	 * state so a recreated activity can fetch it again.
	 */
	AudioItem pendingTrack;
	TrackInfoLoader trackInfoTask;
	/**
	 * The last stream uri whose page the metadata fetcher rejected; hasNewHtml skips fetching for
	 * it. Being volatile, a write from the fetcher callback is visible to other threads.
	 */
	volatile String lastBadHtml;

    /**
     * The playlist shown in the list; onServiceConnected may replace it with the service's own
     * instance when the two match, after which both share one object.
     */
    private Playlist		playlist;
    
	private int	lastRotation = -1;

	// STATE VARIABLES
    
    private boolean playlistExpandable;
    /**
     * Set false in onCreate; while true, a service connection or list refresh plays track 0.
     */
    private boolean resumeFromStart;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean configChanging;
    
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

	/**
	 * Null until onCreateOptionsMenu runs, or when the refresh item was removed; the animation
	 * helpers check it.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Remembers a refresh animation requested before the menu existed so onCreateOptionsMenu can
	 * start it; it is also saved with the instance state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * True only for expandable playlists; decides whether the refresh item stays in the menu.
	 */
	private boolean needRefreshAction;

	private String statusText;
	
    /**
     * serviceBinding marks a bind in flight so onStart does not bind twice; onStop unbinds when
     * either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private PlaybackTask cacheLoader;

    private AudioService audioService;

	// Shown when ringtone menu item enabled.
	private boolean ringtoneEnabled = true;
	// Shown when notification menu item enabled.
	private boolean notificationEnabled = true;
	// Shown when alarm menu item enabled.
	private boolean alarmEnabled = true;
	// Shown when share menu item enabled.
    private boolean shareEnabled = true;
	// Shown when share action button enabled. Only controls action button.
	private boolean shareMenuVisible = true;
	
	private boolean cacheBound;
	private AudioCacheService cacheService;
    
    private boolean blinkVisible = false;
    
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; consumed once by
	 * onServiceConnected or refreshPlaylistView, whichever first has both a playlist and a
	 * service.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Created during construction on the main thread, so runnables posted to it run on the UI
	 * thread.
	 */
	private final Handler uiHandler = new Handler();
        
    private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder localBinder)
		{
			// audioService is set before refreshPlaybackUi so the controls are drawn from the
			// connected service.
			audioService = (AudioService) ((ServiceBinder) localBinder).serviceReference.get();
			serviceBound = true;
			
			refreshPlaybackUi();

			// A service already paused on this playlist gets the blinking time at once, without
			// waiting for a Paused broadcast.
			if (audioService != null && isPlaylistPlaying()
					&& audioService.getState() == AudioService.State.Paused) {
				if (progressBlinker != null)
					progressBlinker.start();
			}
			
			// The service may still hold an older copy of the playlist; replace or adopt it.
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// A non-empty service playlist that does not match is left in place, so the
					// service keeps playing its own tracks.
					if (playlist.matches(servicePlaylist))
					{
						// Same playlist as the service's, use the service's copy
						playlist = servicePlaylist;
						audioService.startOffset = 0;
						audioService.setRestoreState(false);
						
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					// The service is using an empty playlist
					audioService.setPlaylist(playlist);
					// Both branches reset startOffset and call setRestoreState(false) before any
					// playback is started below.
					audioService.startOffset = 0;
					audioService.setRestoreState(false);
				}

				// Play from the specified track.
				if (autoPlayTrack >= 0) {
					// The launch-intent track wins over resumeFromStart, and both are consumed
					// here so a later list refresh does not play them again.
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					resumeFromStart = false;
				} else if (resumeFromStart) {
					playTrackAt(0);
					resumeFromStart = false;
				}
			}

			// Shuffle
		  	updateShuffleIcon(getShuffleMode());

			// Repeat
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only clears the flag; the platform calls this when the connection is lost, not on
			// unbindService, and audioService keeps its last reference.
			serviceBound = false;
		}
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder localBinder)
		{
	         // Runs each time the cache service connects, which follows every onStart, so a fresh
	         // CacheSyncTask reconciles the cache records whenever the screen comes back.
	         cacheService = (AudioCacheService) ((ServiceBinder) localBinder).serviceReference.get();
	         cacheBound = true;
		      
		      // Set up the cache file name and key - required before using the service
		      cacheService.setCurrent("audio_cache.dat");
		      cacheService.prefetch("Audio548612_cache.dat");
		      cacheSyncTask = new CacheSyncTask();
		      cacheSyncTask.activity = Audio548612.this;
		      cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			cacheLoader = null; 
		}
	};
	
    /**
     * Each run flips the current time view between visible and invisible, so consecutive ticks
     * make it blink; it is started for a paused service and stopped through stopBlinking.
     */
    private BlinkController progressBlinker = new BlinkController(new Runnable() {
	    	
	    	@Override
	    	public void run() {
				if (currentTimeView == null)
					return;
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
	    		blinkVisible = !blinkVisible;
	    	}
	    });
	      
		@Override
		protected void setContentView() {
			// Supplies audio_main as the layout for the base class's setContentView hook; the
			// views looked up in onCreate come from it.
			this.setContentView(R.layout.audio_main);
		}
    
		/**
		 * Builds the screen and picks the playlist source. If the playlist manager is idle, an
		 * expandable playlist is requested asynchronously through loadPlaylist and a static one is
		 * built from resource arrays at once. If the manager is busy, its current playlist is
		 * shown and its result is awaited through the receiver registered in onStart.
		 */
		@SuppressWarnings("deprecation")
		@Override
		public void onCreate( Bundle savedInstanceState ) {
			
			super.onCreate(savedInstanceState);

			localBroadcastManager = LocalBroadcastManager.getInstance(this);
			
			setToolbarTitle(R.string.Audio548612_activity_title);
			ViewStub musicControlsStub = findViewById(R.id.music_controls);
			if (musicControlsStub != null) {
				musicControlsStub.setLayoutResource(R.layout.music_controls);
				// With View.NO_ID, the inflated root keeps the id from its own layout.
				musicControlsStub.setInflatedId(View.NO_ID);
				View childView = musicControlsStub.inflate();
				if (childView == null) {
					musicControlsStub.setVisibility(View.GONE);
				}
			}
			if (playButton == null)
				playButton = findViewById(R.id.play);
			if (playButton != null)
				playButton.setOnClickListener(this);
			if (pauseButton == null)
				pauseButton = findViewById(R.id.pause);
			if (pauseButton != null)
				pauseButton.setOnClickListener(this);
			ImageButton prevButton = findViewById(R.id.prev);
			if (prevButton != null)
				prevButton.setOnClickListener(this);
			ImageButton nextButton = findViewById(R.id.next);
			if (nextButton != null)
				nextButton.setOnClickListener(this);
			ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
			if (shuffleButton != null)
				shuffleButton.setOnClickListener(this);
			ImageButton repeatButton = findViewById(R.id.indicator_repeat);
			if (repeatButton != null)
				repeatButton.setOnClickListener(this);

			// The layout must contain the recycler view, because it is used here and in many
			// methods without a null check.
			recyclerView = findViewById(R.id.recycler);

	        recyclerView.setHasFixedSize(true);

	        layoutManager = new LinearLayoutManager(this);
	        recyclerView.setLayoutManager(layoutManager);

	        if (appNameResId == -1) {
				appNameResId = AppInfo.getAppNameResId(this);
			}
			
	        // True when the dialog was showing or a fetch was pending at save time; either one
	        // forces a zero maxAge below.
	        boolean wasShowingTrackInfo = false;
	        if (savedInstanceState != null)
	        {
				wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
	        	showingTrackInfo = wasShowingTrackInfo;
	        	// The key "LastBad7Html" must match the one written in onSaveInstanceState.
	        	lastBadHtml = savedInstanceState.getString("LastBad7Html");

	        	pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
	        	if (pendingTrack != null) {
	        		wasShowingTrackInfo = true;
	        	}
	        	
				trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
				trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
				trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
				trackInfoYear = savedInstanceState.getString("TrackInfoYear");
				trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
				trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
				trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

				// The saved title is shown at once, before any service connects.
				statusText = savedInstanceState.getString("StatusText");
				if (statusText != null) {
					setTrackTitle(statusText);
				}
				
				startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
				needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
	        	
	        	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
	        }
	
			Intent intent = getIntent();
			if (intent != null) {
				autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
				intent.getBooleanExtra("fromNotification", false);
			}
			
			resumeFromStart = false;

			// See if the playlist manager is already loading a playlist
			if (!Audio548612_PlaylistManager.isLoading(this)) {
				// isExpandable inspects the track types and files arrays; a true result routes the
				// playlist through the manager instead of building it here.
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio548612_track_types,
						R.array.Audio548612_track_files);
				if (playlistExpandable) {
					needRefreshAction = true;
					// Saved playlists up to one day old are accepted; restoring a track info
					// dialog passes 0 instead.
					long maxAge = DateUtils.DAY_IN_MILLIS;
					if (showingTrackInfo || wasShowingTrackInfo)
						maxAge = 0;
					loadPlaylist(maxAge);
				}
				else
				{
					// Load a static playlist
					Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
					// expandPlaylist sets the same id, so static and expanded builds carry one id.
					builder.id = "Audio548612/playlist_990929_856181_548612";
					Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this,
								R.array.Audio548612_track_files,
								R.array.Audio548612_track_titles,
								R.array.Audio548612_track_descriptions,
								R.array.Audio548612_track_types);
					tracksBuilder.startMode = Playlist.StartMode.AUTOMATIC;
					tracksBuilder.shuffleMode = getShuffleMode();
					tracksBuilder.repeatMode = getRepeatMode();
					tracksBuilder.ownerClassName = getClass().getName();
					playlist = tracksBuilder.build();
	
					refreshPlaylistView();
				}
			}
			else
			{
				// With saved state these two flags were already restored above, so they are
				// recomputed only on a fresh start.
				if (savedInstanceState == null) {
					needRefreshAction = playlistExpandable = Playlist.isExpandable(
							this,
							R.array.Audio548612_track_types,
							R.array.Audio548612_track_files);
				}

				// The manager's playlist is shown now, as its answer may have gone to an earlier
				// instance of this screen.
				playlist = Audio548612_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					refreshPlaylistView();
				}

				if (Audio548612_PlaylistManager.isExpanding(this)) {
					startRefreshAnimation();
				}
			}
			
			// Hardware volume keys control the music stream while this screen is in front.
			setVolumeControlStream(AudioManager.STREAM_MUSIC);

			// CONTENT ADS
			AdManager.setupAdLayout(this, (LinearLayout) findViewById(R.id.contentAdLayout));

			Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			if (display != null)
				lastRotation = display.getRotation();
			
			// -1 means no text color from a swatch yet, so colors come from the toolbar theme.
			applyToolbarColors(-1);
		}
    
    /**
     * Play hands the playlist to the service and starts it with the play action and the current
     * track index, 0 without a playlist. Pause and stop send their actions only with a bound
     * service. Previous and next go to the service when it holds this playlist, and otherwise just
     * move the local selection and rebind the list without playing.
     */
    @Override
	public void onClick(View v) {
		if (v == null)
			return;
		int viewId = v.getId();
		if (viewId == R.id.play) {
			// Send the play action to the service
			if (audioService == null)
				return;
			audioService.setPlaylist(playlist);
			audioService.startOffset = 0;
			Intent serviceIntent = new Intent(
					audioService.getPlayAction(),
					null, this, audioService.getClass());
			int trackIndex = 0;
			if (playlist != null) {
				trackIndex = playlist.getCurrentIndex();
			}
			serviceIntent.putExtra("com.cynelia.lagucampursarimp3offline.extra.TRACK_INDEX", trackIndex);
			serviceIntent.putExtra("com.cynelia.lagucampursarimp3offline.extra.PLAYER_TYPE", 0);
			startService(serviceIntent);

			getEventName();
			getActivityTitleForAnalytics();
			
		} else if (viewId == R.id.pause) {
			// Send the pause action to the service
			if (audioService == null)
				return;
			Intent serviceIntent = new Intent(
					audioService.getPauseAction(),
					null, this, audioService.getClass());
			startService(serviceIntent);
			
		} else if (viewId == R.id.stop) {
			// Stop playback
			if (audioService == null)
				return;
			Intent serviceIntent = new Intent(
					audioService.getStopAction(),
					null, this, audioService.getClass());
			startService(serviceIntent);	
			
		} else if (viewId == R.id.prev) {
			if (isPlaylistPlaying())
			{
				Intent serviceIntent = new Intent(
						audioService.getPreviousAction(),
						null, this, audioService.getClass());
				startService(serviceIntent);	
			}
			else
			{
				if (playlist != null)
				{
					playlist.moveToPrevious();
	
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.next) {
			if (isPlaylistPlaying())
			{
				Intent serviceIntent = new Intent(
						audioService.getNextAction(),
						null, this, audioService.getClass());
				startService(serviceIntent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
	
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}	
		}
		else if (viewId == R.id.indicator_shuffle)
		{
			// Shuffle toggles between two modes; repeat below cycles OFF, ONE_TRACK, ALL_TRACKS
			// and back to OFF, each with a toast naming the new mode.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				// Shuffle Mode On
				applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ));
			}
			else {
				// Shuffle Mode Off
				applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ));
			}
		}
		else if (viewId == R.id.indicator_repeat)
		{
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode)
			{
			case OFF:
				// Repeat just the current song.
				applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ));
				break;
			case ONE_TRACK:
				// Repeat the playlist
				applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ));
				break;
			case ALL_TRACKS:
				// Stop repeating
				applyRepeatMode(Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ));
				break;
			default:
				break;
			}
		}
	}

    /**
     * Every key written here is read back in onCreate; the scroll position is stored only while
     * dialog 2 is showing, otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);

    	if (pendingTrack != null) {
    		outState.putParcelable("GettingTrackInfo", pendingTrack);
    	}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		
    	outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
    }
    
	@Override
	protected void onPause() { 		
		super.onPause();
		
		// Stores the list position and playback state in this activity's preferences;
		// refreshPlaylistView reads the position back.
		savePlaybackState();
    	
    	configChanging = false;
	}
	
    @Override
    protected void onDestroy() {
		// A running info fetch is cancelled and the pending track dropped before the activity goes
		// away.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;

		audioService = null;

		super.onDestroy();
    }
    
	/**
	 * Each onStart binds the cache service and registers any missing receiver, and binds the audio
	 * service only when neither bound nor binding; onStop undoes all of these. The closing
	 * refreshPlaybackUi may see the service from before onStop, because audioService is cleared
	 * only in onDestroy; onServiceConnected refreshes again once the bind completes.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the service so we can make method calls
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// Need an explicit service Intent in order to be able to bind.
			Intent intent = new Intent("com.cynelia.lagucampursarimp3offline.audio.action.START", null, this,
					AudioService.class);
			// The START action and player type ride on the bind intent; with BIND_AUTO_CREATE the
			// service is created if it is not running.
			intent.putExtra("com.cynelia.lagucampursarimp3offline.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Receiver that will let us know the service's playback state
		if (serviceReceiver == null) {
			IntentFilter serviceIntentFilter = new IntentFilter();
			serviceIntentFilter.addAction("com.cynelia.lagucampursarimp3offline.broadcast.STATE_CHANGED");
			serviceIntentFilter.addAction("com.cynelia.lagucampursarimp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			serviceIntentFilter.addAction("com.cynelia.lagucampursarimp3offline.broadcast.POSITION_CHANGED");
			serviceIntentFilter.addAction("com.cynelia.lagucampursarimp3offline.broadcast.TRACK_CHANGED");
			serviceIntentFilter.addAction("com.cynelia.lagucampursarimp3offline.broadcast.ERROR");
			serviceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			serviceReceiver = new AudioServiceReceiver();
			if (serviceReceiver != null) {
				localBroadcastManager.registerReceiver(serviceReceiver,
						serviceIntentFilter);
			}
		}
		
		// Ringtone. Notification. Alarm.
		if (ringtoneReceiver == null) {
			IntentFilter setRingtoneIntentFilter = new IntentFilter();
			setRingtoneIntentFilter.addAction("com.cynelia.lagucampursarimp3offline.SetRingtoneService.RINGTONE_SET");
			setRingtoneIntentFilter.addAction("com.cynelia.lagucampursarimp3offline.SetRingtoneService.ERROR");
			setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver,
						setRingtoneIntentFilter);
			}
		}
		
		if (playlistReceiver == null) {
			IntentFilter playlistIntentFilter = new IntentFilter();
			playlistIntentFilter.addAction("com.cynelia.lagucampursarimp3offline.Audio548612.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistIntentFilter.addAction("com.cynelia.lagucampursarimp3offline.Audio548612.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistIntentFilter.addAction("com.cynelia.lagucampursarimp3offline.Audio548612.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistIntentFilter.addAction("com.cynelia.lagucampursarimp3offline.Audio548612.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistIntentFilter.addAction("com.cynelia.lagucampursarimp3offline.Audio548612.PlaylistManager.broadcast.ERROR");
			playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver,
						playlistIntentFilter);
			}
		}

		// Update the UI now that the service is likely available
		refreshPlaybackUi();
	} 

	/**
	 * Saves an expandable playlist, unbinds the service and removes all receivers.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Skipped while the manager is saving or expanding; an expansion started by expandPlaylist
		// saves on its own.
		if (playlistExpandable && ! Audio548612_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// onStart binds the cache service on every start, so it is unbound here unconditionally.
		unbindService(cacheConnection);

		if ( serviceBound || serviceBinding ) {
			unbindService( serviceConnection );
			serviceBound = false;
			serviceBinding = false;
		}

		if (serviceReceiver != null) {
			localBroadcastManager.unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Nulled so the setters and refreshPlaybackUi look the views up again after a restart.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For expandable playlists the manager's last status picks what to redo: EXPANDED expands
		// again, SAVED reloads the file accepting one day of age, and any other status does
		// nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio548612_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * Managed dialogs: 2 is the track info view, 3 the indeterminate progress shown while info
	 * loads. Dialog 3 is removed, not dismissed, so each showDialog(3) builds a fresh one, and its
	 * onPrepareDialog starts the fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case 2: // track info
			{
		    	LayoutInflater inflater = LayoutInflater.from(this);
		    	// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
		    	// onSaveInstanceState can read its scroll position.
		    	trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
		    	
				return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick( DialogInterface dialog,
										int button ) {
									showingTrackInfo = false;
								}
							})
					.setOnCancelListener(
							new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
									showingTrackInfo = false;
								}
							}).create();
			}

		case 3: // getting track info
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString( R.string.getting_track_info ));
				progressDialog.setIndeterminate( true );
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					// Cancelling the progress dialog cancels the fetch and removes the dialog;
					// with no fetch in progress the dialog is simply cancelled.
					public void onCancel( DialogInterface dialog ) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrack = null;
							
							removeDialog( 3 );
						}
					}
				});
				
				return progressDialog;
			}
			
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Request codes 1 to 3 are the menu groups passed by setSoundWithPermissionCheck. An empty
		// grantResults, as from an interrupted request, counts as denied. Both pending fields are
		// reset afterwards whatever the outcome.
		switch (requestCode) {
			case 1: {
				// If request is granted, set the ringtone.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				// If request is granted, set the notification sound.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				// If request is granted, set the alarm sound.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingMenuGroup = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Code 50 comes from requestWriteSettingsPermission. The result code is not read;
			// canWriteSettings is checked instead, and on success the storage permission step runs
			// with the stored group and track.
			case 50: {
				// If the write settings permission is granted, try again.
				if (canWriteSettings()) {
					if (pendingMenuGroup != -1 && pendingTrackIndex != -1) {
						setSoundWithPermissionCheck(pendingMenuGroup, pendingTrackIndex);
					}
				} else {
					pendingMenuGroup = -1;
					pendingTrackIndex = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Dialog 2 is filled from the trackInfo fields: each of artist, album, year, stream stats
		// and description shows its heading, line and text only when non-empty, and hides all
		// three otherwise.
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView textView;
				
				// An empty or missing title shows the "no title" string instead.
				textView = trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
					textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString( R.string.track_has_no_title ));
				
				View heading = null;
				View line = null;
				
				// Artist subheading
				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				textView = trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);						
					}
				}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				// Album subheading
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);						
					}
				}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				// Year subheading
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);						
					}
				}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				// Shoutcast metadata
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);						
					}
				}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				// Track description (from playlist)
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);						
					
						// The scroll is posted so the saved position is applied after the dialog
						// has laid out its content.
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
							scrollView.post(new Runnable() {public void run() { scrollView.scrollTo(0, trackInfoScrollY); }});
					}
				}
				else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else
		if (id == 3) {
			// Showing dialog 3 starts the fetch for pendingTrack, which onCreate also restores
			// from the saved state.
			final AudioItem item = pendingTrack;
			if (item == null) {
				if (uiHandler != null) {
					// With no track to fetch, dialog 3 is removed in a posted runnable, after this
					// prepare call has returned.
					uiHandler.post(new Runnable() {
						public void run() {
							removeDialog( 3 );
						}
					});
				}
			} else {
				if (item.type.isLiveStream()) {
					// A stream whose page last came back as bad html is not fetched again; the
					// dialog opens with empty metadata instead.
					if (hasNewHtml(item.uri)) {
						pendingTrack = item;
						trackInfoTask = new NonIcyMetadataFetcher(
							new NonIcyMetadataFetcher.Listener() {
						    	public void onMetadataLoaded(StreamMetadata metadata) {
							    	showTrackInfo(item, metadata);
						    	}

						    	public void onBadHtml(String url) {
						    		lastBadHtml = url;
						    		showTrackInfo(item, StreamMetadata.empty());
						    	}
						    }
						);
						((NonIcyMetadataFetcher)trackInfoTask).execute( item.uri );
					} else {
				    	showTrackInfo(item, StreamMetadata.empty());
					}
				} else {
					pendingTrack = item;
					// Loaders deliver their result on the UI thread
					TrackInfoListener infoLoadedListener = new TrackInfoListener() {
				    	// Hides the progress dialog and fills the fields from the tags; a missing
				    	// or empty tag title falls back to the playlist title, and null info
				    	// leaves album, artist and year empty.
				    	public void trackInfoLoaded(AudioInfo info) {
							trackInfoTask = null;
							pendingTrack = null;
							removeDialog( 3 );

							String title = (info != null) ? info.getTitle() : null;
							trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
							trackInfoAlbum = (info != null) ? info.getAlbum() : "";
							trackInfoArtist = (info != null) ? info.getArtist() : "";
							trackInfoYear = (info != null) ? info.getYear() : "";
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
						}
					};

					// Asset uris are relative to playlist.folder, or taken as they are while a
					// restored dialog comes before the playlist. For example, folder "a" and uri
					// "b.mp3" open "a/b.mp3". openFd throws an IOException when the asset is
					// missing or stored compressed.
					if (item.isAsset()) {
						// Load from an asset.
						trackInfoTask = new AssetInfoLoader( infoLoadedListener );
						try {
							String dataSourcePath = item.uri;
							String folderPath = playlist != null ? playlist.folder : null;
							if (folderPath != null && ! "".equals( folderPath )) {
								dataSourcePath = folderPath + "/" + dataSourcePath;
							}
							((AssetInfoLoader)trackInfoTask).execute(getAssets().openFd(dataSourcePath));
						} catch (IOException e) {
							// A failed asset open clears the fetch, then removes the progress
							// dialog and shows an error toast through the UI handler.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrack = null;
				
							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									public void run() {
										removeDialog( 3 );
										Toast.makeText(Audio548612.this,
												R.string.error_could_not_get_selected_item,
												Toast.LENGTH_LONG).show();
									}
								});						
							}
						}
					} else {
						// Items that are not assets are read through HttpInfoLoader from the
						// item's uri.
						trackInfoTask = new HttpInfoLoader( infoLoadedListener );
						((HttpInfoLoader)trackInfoTask).execute( item.uri );
					}
				}
			}
		}
	}
	
    // Called first time user clicks on the menu button
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// With shareMenuVisible the share item is forced onto the toolbar with its icon; otherwise
		// it is removed.
		if (shareMenuVisible) {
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
		
		// The refresh item exists only when needRefreshAction is set; an animation requested
		// before the menu existed starts now.
		if (needRefreshAction) {
			// Only show the Refresh option when there are expandable sets.
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
				startRefreshAnimation();
			}		
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh); 
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	// Called when a menu option is selected
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items handled here return true; anything else, including the shuffle items, which leave
		// handled false, goes on to the base class.
		boolean handled = false;
		int itemId = item.getItemId();
		switch (itemId) {
		case R.id.repeat_mode_off:
				if (playlist != null) {
					applyRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
			break;
		case R.id.repeat_mode_single:
				if (playlist != null) {
					applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
			break;
		case R.id.repeat_mode_all:
				if (playlist != null) {
					applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
			break;
		case R.id.shuffle_mode_off:
				applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
				applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
        case R.id.stop:
			// Stop playback
			if (audioService != null)
			{
				Intent serviceIntent = new Intent(
						audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(serviceIntent);
			}
			handled = true;
			break;
		case R.id.goto_current_track:
			if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex()))
				layoutManager.scrollToPosition(playlist.getCurrentIndex());
			else
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.share:
        	{
				String message = "";
				// With a ready service the text names what it is playing, plus the uri for remote
				// items; without one the playlist's current track is described; an empty result
				// falls back to the app name.
				if (audioService != null
						&& audioService.isReady()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0
							&& !title.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (message.length() > 0) {
							message += " ";
						}
						message += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					message = describeTrack(playlist.getCurrentItem());
				}

				if (message.length() == 0) {
					message = getString(R.string.listening_to,
							AppInfo.getAppName(this, appNameResId));
				}

				final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, message);

				this.startActivity(shareIntent);
				handled = true;
				break;
	        }
		case R.id.refresh:
			{
				// Saves the list position before expansion replaces the playlist, so
				// refreshPlaylistView can scroll back to it.
				savePlaybackState();
				expandPlaylist();
				
				getEventName();
				getActivityTitleForAnalytics();
			}
		    handled = true;
		    break;
		default:
			break;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	// Called by Android when the options menu is about to be displayed.
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Runs before each display of the menu, checking the shuffle and repeat entries that match
		// the stored modes.
		MenuItem shuffleModeParentMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeParentMenuItem != null) {
			SubMenu shuffleModeSubMenu = shuffleModeParentMenuItem.getSubMenu();
			if (shuffleModeSubMenu != null) {
				int idToCheck = R.id.shuffle_mode_on;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				switch (shuffleMode) {
				case SEQUENTIAL:
					idToCheck = R.id.shuffle_mode_off;
					break;
				case SHUFFLE:
				default:
					break;
				}
				MenuItem itemToCheck = shuffleModeSubMenu.findItem(idToCheck);
				if (itemToCheck != null) {
					itemToCheck.setChecked(true);
				}
			}
		}

		MenuItem repeatModeParentMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeParentMenuItem != null) {
			SubMenu repeatModeSubMenu = repeatModeParentMenuItem.getSubMenu();
			if (repeatModeSubMenu != null) {
				int idToCheck = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					idToCheck = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					idToCheck = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					idToCheck = R.id.repeat_mode_all;
					break;
				}
				MenuItem itemToCheck = repeatModeSubMenu.findItem(idToCheck);
				if (itemToCheck != null) {
					itemToCheck.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change; onPause clears it again.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0)
			return;
		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Menu item ids carry the track position and group ids the action, which onContextItemSelected
	 * decodes: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share. The ringtone entry
	 * appears only when hasPhoneService is true.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position))
			return;
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0,
					R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		
		if (ringtoneEnabled && hasPhoneService()) {
			menu.add(1, position, 0,
					R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(2, position, 0,
					R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled)
		{
			menu.add(3, position, 0,
					R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, position, 0,
					R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track position; -1 goes straight to the base class.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
        int groupId = item.getGroupId();
		String message;
		AudioItem selectedTrack = null;
		switch (groupId) {
		case 6: // track info
			{
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null) {
						track.type.isLiveStream();
						pendingTrack = track;
						// The info fetch starts in onPrepareDialog for dialog 3, which reads
						// pendingTrack.
						showDialog(3);
					}
				}
				return true;
			}
		case 1: // ringtone
			if (ringtoneEnabled) {
				// Sound groups need write-settings access first and then storage permission;
				// without write access the request is parked in the pending fields and resumed
				// from onActivityResult.
				if (canWriteSettings()) {
					setSoundWithPermissionCheck(1, position);
				} else {
					requestWriteSettingsPermission(1, position);
				}
			}
			return true;
		case 2: // notification sound
			if (notificationEnabled) {
				if (canWriteSettings()) {
					setSoundWithPermissionCheck(2, position);
				} else {
					requestWriteSettingsPermission(2, position);
				}
			}
			return true;
		case 3: // alarm sound
			if (alarmEnabled) {
				if (canWriteSettings()) {
					setSoundWithPermissionCheck(3, position);
				} else {
					requestWriteSettingsPermission(3, position);
				}
			}
			return true;
		case 4: // share
			if (shareEnabled) {
				if (playlist != null) {
					AudioItem track = playlist.getItem(position);
					if (track != null) {

						message = describeTrack(track);

						if (message.length() == 0) {
							message = getString(R.string.listening_to,
									AppInfo.getAppName(this, appNameResId));
						}

						final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, message);

						this.startActivity(shareIntent);
		                return true;
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			return true;
		case 11: // download and play when ready
			if (playlist != null) {
				selectedTrack = playlist.getItem(position);
				if (selectedTrack != null && selectedTrack.isCacheable() && !selectedTrack.type.isLiveStream()) {
					// Builds the play intent the cache service fires once the download completes.
					// It carries the track index, playlist id, manager prefix, an optional title
					// and a PendingIntent that reloads the playlist file; separate codes from
					// RequestCodes.next() keep the two PendingIntents from being merged.
					int requestCode = RequestCodes.next();
					String title = selectedTrack.title;
					Intent playIntent = new Intent("com.cynelia.lagucampursarimp3offline.audio.action.PLAY",
							null, this, AudioService.class);
					playIntent.putExtra("com.cynelia.lagucampursarimp3offline.extra.TRACK_INDEX", position);
					playIntent.putExtra("com.cynelia.lagucampursarimp3offline.extra.PLAYER_TYPE", 0);
					if (playlist != null) {
						playIntent.putExtra("com.cynelia.lagucampursarimp3offline.extra.PLAYLIST_ID", playlist.id);
					}
					playIntent.putExtra("com.cynelia.lagucampursarimp3offline.extra.PLAYLIST_MANAGER_PREFIX",
							Audio548612_PlaylistManager.getPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.cynelia.lagucampursarimp3offline.extra.TITLE", title);
					}
					Intent loadIntent = Audio548612_PlaylistManager.createLoadIntent(this, "Audio548612_playlist.json");
					playIntent.putExtra("com.cynelia.lagucampursarimp3offline.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (autoplayIntent == null) {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
					// A bound cache service starts the download directly; otherwise an explicit
					// DOWNLOAD intent with the same uri and autoplay intent is started.
					if (cacheService != null) {
						cacheService.startDownload(selectedTrack.uri, false, true, autoplayIntent);
					} else {
						Intent cacheServiceIntent = new Intent(
								"com.cynelia.lagucampursarimp3offline.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						cacheServiceIntent.putExtra("com.cynelia.lagucampursarimp3offline.extra.FROM_URI", selectedTrack.uri);
						cacheServiceIntent.putExtra("com.cynelia.lagucampursarimp3offline.extra.AUTOPLAY", true);
						cacheServiceIntent.putExtra("com.cynelia.lagucampursarimp3offline.extra.AUTOPLAY_INTENT", autoplayIntent);
						startService(cacheServiceIntent);
					}
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			return true;
		case 12: // download
			if (playlist != null) {
				selectedTrack = playlist.getItem(position);
				// Plain download accepts only cacheable items that are not live streams; a bound
				// cache service is called directly, otherwise a DOWNLOAD intent with autoplay
				// false is started.
				if (selectedTrack != null && selectedTrack.isCacheable() && !selectedTrack.type.isLiveStream()) {
					if (cacheService != null) {
						cacheService.download(selectedTrack.uri);
						return true;
					}
					Intent cacheServiceIntent = new Intent(
							"com.cynelia.lagucampursarimp3offline.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
					cacheServiceIntent.putExtra("com.cynelia.lagucampursarimp3offline.extra.FROM_URI", selectedTrack.uri);
					cacheServiceIntent.putExtra("com.cynelia.lagucampursarimp3offline.extra.AUTOPLAY", false);
					startService(cacheServiceIntent);
				}
			}
			return true;
		case 13: // cancel download
			// Cancelling needs the bound cache service; without it nothing happens.
			if ((playlist != null) && (cacheService != null)) {
				selectedTrack = playlist.getItem(position);
				if (selectedTrack != null) {
					cacheService.cancelDownload(selectedTrack.uri);
				}
			}
			return true;
		case 14:
		case 15:
			playTrackAt(position);
			
			getEventName();
			getActivityTitleForAnalytics();
			return true;
		case 16:
			// Pause and stop act only when the service holds this playlist and the chosen row is
			// its current track.
			if ((audioService != null)
					&& (playlist != null) && (playlist.matches(audioService.getPlaylist())) && playlist.isCurrentIndex(position)) {
				audioService.startOffset = 0;
				audioService.setRestoreState(false);
				Intent serviceIntent = new Intent(
						audioService.getPauseAction(),
						null, this, audioService.getClass());
				startService(serviceIntent);
			}
			return true;
		case 17:
			if ((audioService != null)
					&& (playlist != null) && (playlist.matches(audioService.getPlaylist())) && playlist.isCurrentIndex(position)) {
				audioService.startOffset = 0;
				audioService.setRestoreState(false);
				Intent serviceIntent = new Intent(
						audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(serviceIntent);
			}
			return true;
		case 18: // reset cached position
			// Resets the stored playback position to 0. For the service's current track the
			// service also seeks to 0; for other rows only the cache record changes, which needs
			// the bound cache service. The list is rebound only when something changed.
			if ((audioService != null) && (playlist != null)) {
				boolean changed = false;
				if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startOffset = 0;
					audioService.setRestoreState(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setPlaybackPosition(playlist.getUri( position ), 0);
					}
					changed = true;
				} else if (cacheService != null) {
					cacheService.setPlaybackPosition(playlist.getUri( position ), 0);
					changed = true;
				}
				
				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			return true;
		case 19: // delete from device
			if (playlist != null) {
				selectedTrack = playlist.getItem(position);
				if (selectedTrack != null) {
					if (cacheService != null) {
						// Deletes the cached file through the bound service, or through a DELETE
						// intent when unbound.
						cacheService.deleteCache(selectedTrack.uri);
						return true;
					}

					Intent cacheServiceIntent = new Intent(
							"com.cynelia.lagucampursarimp3offline.AudioCache.action.DELETE",
							null, getApplicationContext(), AudioCacheService.class);
					cacheServiceIntent.putExtra("com.cynelia.lagucampursarimp3offline.extra.FROM_URI", selectedTrack.uri);
					
					startService(cacheServiceIntent);
				}
			}
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}
    
	/**
	 * Rebuilds the playlist through the manager: its current playlist is set to one built with the
	 * fixed id and stored modes, the intent carries the resource array ids and file name, and
	 * SAVE_AFTER_EXPANDING makes the manager write the file. The result arrives as
	 * PLAYLIST_EXPANDED, and the refresh action view stays expanded until then or until an
	 * expanding error.
	 */
	private void expandPlaylist() {
		Intent serviceIntent = new Intent("com.cynelia.lagucampursarimp3offline.Audio548612.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio548612_PlaylistManager.class);     

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio548612/playlist_990929_856181_548612";
		builder.startMode = Playlist.StartMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio548612_PlaylistManager.setCurrentPlaylist(builder.build());

		serviceIntent.putExtra("com.cynelia.lagucampursarimp3offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio548612_track_files);
		serviceIntent.putExtra("com.cynelia.lagucampursarimp3offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio548612_track_titles);
		serviceIntent.putExtra("com.cynelia.lagucampursarimp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio548612_track_descriptions);
		serviceIntent.putExtra("com.cynelia.lagucampursarimp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio548612_track_types);
		
		serviceIntent.putExtra("com.cynelia.lagucampursarimp3offline.PlaylistManager.extra.FILENAME", "Audio548612_playlist.json");

		serviceIntent.putExtra("com.cynelia.lagucampursarimp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);
		startRefreshAnimation();
	}
	
	private SharedPreferences getAudioPreferences() {
		// A named file shared by any code using the same name, unlike getPreferences, which keeps
		// list position and playback state per activity.
		return getSharedPreferences("com.cynelia.lagucampursarimp3offline.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * Reads "PLAYLIST_MODE", defaulting to SEQUENTIAL. valueOf throws on an unknown name rather
	 * than returning null, so the playlist and service fallbacks apply only if no preferences
	 * object is returned.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			String shuffleModeName = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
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
	 * Same pattern for "REPEAT_MODE", defaulting to OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			String repeatModeName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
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
	 * Checks, in order, that external storage is mounted, a playlist exists, the position holds an
	 * item, the item is not a live stream, and for ringtones that the device has telephony; each
	 * failure shows a toast. Otherwise SetRingtoneService gets the item, the playlist folder and
	 * the type, and its result actions are the ones SetRingtoneReceiver is registered for.
	 */
	private void setTrackAsSound(int position, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position))
				{
					item = playlist.getItem(position);
				}
				if (item != null) {

					if (item.type.isLiveStream()) {
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();

					} else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();

					} else {
						Intent serviceIntent = new Intent(this,
								SetRingtoneService.class);	
						
						serviceIntent.putExtra("com.cynelia.lagucampursarimp3offline.SetRingtoneService.AUDIO_ITEM", item);
						serviceIntent.putExtra("com.cynelia.lagucampursarimp3offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						serviceIntent.putExtra("com.cynelia.lagucampursarimp3offline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						
						startService(serviceIntent);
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
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}
	
	private void savePlaybackState() {
		// Store the list position and the current track so that they can be resumed later
		if (layoutManager != null) {
			// The first fully visible row, or 0 when none is, is stored as "listIndex".
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
				index = 0;

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					// Save UI state
					editor.putInt("listIndex", index);
					
					// Save playlist state
					if (playlist != null) {
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are stored before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio548612_activity_title);
	}
	
	/**
	 * Reconciles the cache service's records with the files on disk and with what the audio
	 * service is doing, off the UI thread, and rebinds the list when any record changed. It reads
	 * the outer activity's fields directly from the background thread.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio548612 activity;
		
		@Override
		protected final Object doInBackground(Object[] args) {
			boolean changedItem = false;

			if (activity.playlist != null && activity.cacheService != null) {
				boolean storageAvailable = CachePolicy.isCacheStorageAvailable();
				boolean autoDownload = CachePolicy.isAutoDownloadAllowed();

				if (activity.audioService != null) {
					// The playing item counts only when the service holds this playlist; otherwise
					// an empty item is used, so no row matches as current.
					boolean serviceHasCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentItem = serviceHasCurrentPlaylist
							? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();

					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}

						String uri = item.uri;
						boolean isCurrentTrack = AudioItem.areSame(item, currentItem);

						if (activity.cacheService.isTracked( uri )) {
							CacheItem cacheItem = activity.cacheService.getItem( uri );
							
							if (cacheItem.cached) {
								// The download did not finish; drop it unless the file is on disk
								if (!(storageAvailable && activity.cacheFileExists(cacheItem.fileName))) {
									activity.cacheService.setComplete( uri, false );
									changedItem = true;
								}
							}
							else if (cacheItem.state == CacheItem.State.DOWNLOADED) {
								// Downloaded or none, depending on whether the cache file exists on disk
								if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
									activity.cacheService.setComplete( uri, true );
								} else {
									activity.cacheService.setStatus( uri, CacheItem.State.NONE );
								}
								changedItem = true;
							}

							CacheItem.State cacheState = cacheItem.state;
							// Queued items start downloading when auto-download is allowed, if
							// they are cacheable and not live streams.
							if (autoDownload && cacheState == CacheItem.State.QUEUED) {
								if (item.isCacheable() && !item.type.isLiveStream()) {
									activity.cacheService.download( item.uri );
								}
							}
							// A playing item that is not the current track is stopped
							else if (((cacheState == CacheItem.State.PLAYING)
									|| (cacheState == CacheItem.State.STREAMING))
									&& (!serviceHasCurrentPlaylist || !isCurrentTrack)) {
								activity.cacheService.setStatus( uri, CacheItem.State.STOPPED );
								changedItem = true;
							}
						}
						
						// The current track's record follows the service: playing and streaming
						// gives STREAMING, playing otherwise PLAYING, paused PAUSED. If the
						// service is neither playing nor paused, the record is left unchanged.
						if (serviceHasCurrentPlaylist && isCurrentTrack) {
							CacheItem.State newState;
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									newState = CacheItem.State.STREAMING;
								} else {
									newState = CacheItem.State.PLAYING;
								}
							} else {
								if (!activity.audioService.isPaused()) {
									continue;
								}
								newState = CacheItem.State.PAUSED;
							}
							activity.cacheService.setStatus( uri, newState );
							changedItem = true;
						}
					}
				} else {
					// Without a bound audio service only disk reconciliation runs; untracked items
					// and cached items whose files exist are skipped.
					int count = activity.playlist.size();

					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						
						String uri = item.uri;
						
						if (! activity.cacheService.isTracked( uri )) {
							continue;
						}
						
						CacheItem cacheItem = activity.cacheService.getItem( uri );
						
						if (cacheItem.cached) {
							if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
								continue;
							}
							activity.cacheService.setComplete( uri, false );
						} else {
							if (cacheItem.state != CacheItem.State.DOWNLOADED) {
								continue;
							}
							if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
								activity.cacheService.setComplete( uri, true );
							} else {
								activity.cacheService.setStatus( uri, CacheItem.State.NONE );
							}
						}
						changedItem = true;
					}
				}
			}
			
			return new Boolean(changedItem);
		}
		
		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changedItem = (Boolean)result;

			// A cancelled task leaves the list alone even if records were changed.
			if (!isCancelled() && changedItem && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * False when the cache service is unbound or the name is null or empty; otherwise the path to
	 * check comes from the cache service.
	 */
	private boolean cacheFileExists(String filename) {
		return cacheService != null && filename != null && filename.length() > 0
				&& new File(cacheService.getCacheFilePath(filename)).exists();
	}

	/**
	 * False for a null uri and for the uri that last gave bad html. Example: after a failed page
	 * at uri X, X is skipped until a different uri fails and replaces lastBadHtml.
	 */
	private boolean hasNewHtml(String uri) {
		return (uri != null) && ! uri.equals(lastBadHtml);
	}
	
	private void showToast(String message) {
		// Null or empty messages are ignored, so callers may pass null for silent changes, as the
		// menu handlers do.
		if (message == null || message.length() <= 0)
			return;
		if (toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if (toast == null)
			return;
		toast.setText(message);
		toast.show();
	}
	
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		AdManager.setupAdLayout(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onToolbarSwatchReady(int rgb, int textColor) {
		// -1 means no swatch color; the controls bar keeps its background and only the icon and
		// text colors are reapplied.
		if (rgb != -1) {
			toolbarColor = rgb;
			
			LinearLayout controlsLayout = findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(textColor);
	}

	/**
	 * A textColor of -1 takes the default color from the toolbar theme when one resolves,
	 * otherwise keeps the current default. The accent color is the theme's icon color, falling
	 * back to the default. updateRepeatIcon and updateShuffleIcon later recolor the two indicators
	 * by mode.
	 */
	private void applyToolbarColors(int textColor) {
		ImageView imageView;
		TextView textView;
		if (textColor == -1) {
			int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				defaultIconColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, themeResId));
			}
		} else {
			defaultIconColor = textColor;
		}
		
		accentIconColor = defaultIconColor;

		int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		
		if (themeResId != 0) {
			accentIconColor = ThemeUtils.getIconColor(ThemeUtils.wrapTheme(this, themeResId), defaultIconColor);
		}

		imageView = findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}

		textView = findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(defaultIconColor);
		}

		textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(defaultIconColor);
		}

		imageView = findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
		}

		textView = findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(defaultIconColor);
		}
	}

	// True when the service is playing this activity's playlist
	private boolean isPlaylistPlaying() {
		// Compares playlists only, so this is also true while the service is paused or stopped on
		// this playlist.
		return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Before API 23 write-settings access is granted at install time, so it counts as granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	private boolean hasPhoneService() {
		// A missing TelephonyManager counts as having telephony; PHONE_TYPE_NONE means the device
		// has no phone radio.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return (telephonyManager == null) || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Parks the request in the pending fields and, after confirmation, opens the system
	 * write-settings screen for this package with request code 50, which onActivityResult matches.
	 * Declining or cancelling clears the pending fields.
	 */
	private void requestWriteSettingsPermission(final int type, final int trackIndex) {
		pendingMenuGroup = type;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int button) {
						switch (button) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.cynelia.lagucampursarimp3offline"));
								startActivityForResult(intent, 50);
								break;
							default:
								// Clear out the pending values.
								pendingMenuGroup = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialogInterface) {
						// Clear out the pending values.
						pendingMenuGroup = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener onButtonListener,
			DialogInterface.OnCancelListener onCancelListener) {
		// Both buttons share one listener, which tells them apart by the button value.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onButtonListener)
				.setNegativeButton(android.R.string.cancel, onButtonListener)
				.setOnCancelListener(onCancelListener)
				.create().show();
	}

	private void savePlaylist() {
		Intent serviceIntent = new Intent("com.cynelia.lagucampursarimp3offline.Audio548612.PlaylistManager.action.SAVE", null,
				this, Audio548612_PlaylistManager.class);
		serviceIntent.putExtra("com.cynelia.lagucampursarimp3offline.PlaylistManager.extra.FILENAME", "Audio548612_playlist.json");
		// The SAVE intent carries only the file name, so the playlist to save is published through
		// the manager's static current playlist first.
		Audio548612_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	private void startRefreshAnimation() {
		// Without a menu the animation is deferred through startProgressWhenReady until
		// onCreateOptionsMenu runs.
		boolean startLater = true;
		if (refreshMenuItem != null) {
			startLater = false;
			MenuItemCompat.expandActionView(refreshMenuItem);
		}

		startProgressWhenReady = startLater;
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Redraws the controls from the service. Without a service on this playlist everything returns
	 * to the idle state. Otherwise, for a ready service, the bar maximum is the duration, the
	 * title is filled when it shows the placeholder, and polling starts if playing. Each call
	 * reinstalls the seek listener, which seeks only for user drags while this playlist is in the
	 * service.
	 */
	private void refreshPlaybackUi() {
		seekBar = findViewById(R.id.seekbar);
    	if (seekBar != null) {
    		if (audioService == null || !isPlaylistPlaying()) {
    			seekBar.setEnabled(false);
    			seekBar.setProgress(0);
    			
    			updatePlayPauseButtons(false);
    			
    			setCurrentTimeText("0:00");
        		setTotalTimeText("0:00");
    		
    			setTrackTitle( getString( R.string.no_track ));

    			stopBlinking();

    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
    			if (adapter != null) {
    				adapter.notifyDataSetChanged();
    			}
		        return;
    		}
    		
    		seekBar.setEnabled(true);

    		if (audioService.isReady()) {
	        	seekBar.setMax(audioService.getDuration());
	        	
	    		if (trackTitleView == null || statusText == null
	    				|| statusText.equals(getString(R.string.no_track)))
	    		{
	    	    	setTrackTitle(audioService.getNowPlayingText());
	    		}
	    		
	        	int position = audioService.getCurrentPosition();
	    		if (position != -1) {
		        	seekBar.setProgress(position);
		    		setCurrentTimeText(TimeFormatter.format(position));
		    	} else {
		        	seekBar.setProgress(0);
		    		setCurrentTimeText("0:00");
		    	}

	    		position = audioService.getDuration();
	    		// A duration of -1 shows "0:00".
	    		setTotalTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");
	    		
	    		if (audioService.isPlaying()) {
	    			seekBar.postDelayed(progressRunnable, 1000);
	    		}
	    	} else {
	    		seekBar.setProgress(0);
	    	}
	    			        
	        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() 
	        { 
	            public void onProgressChanged( SeekBar seekBar, int progress, boolean fromTouch )
	            {
		        	if (fromTouch && (audioService != null)) {
		        		if (isPlaylistPlaying()) {		
		        	        audioService.seekTo(progress);
		        		}
	
		        		setCurrentTimeText(TimeFormatter.format(progress));
		        	} 
	            }

				public void onStartTrackingTouch(SeekBar seekBar) {
				}
	
				public void onStopTrackingTouch(SeekBar seekBar) { }
	        });

			updatePlayPauseButtons(audioService.isPlaying());
    	}
    }
    
	private void updatePlayPauseButtons(boolean isPlaying) {
		// Forced to not-playing unless the service holds this playlist, and exactly one of play
		// and pause is made visible. Example: a service playing another playlist shows play here.
		isPlaying = isPlaying && isPlaylistPlaying();
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) {
			if (!isPlaying) {
				pauseButton.setVisibility(View.GONE);
			} else {
				pauseButton.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * ALL_TRACKS and ONE_TRACK draw the indicator in the default color and OFF in the accent
	 * color; ONE_TRACK swaps to the single-track drawable.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatIcon = findViewById(R.id.indicator_repeat);

		if (repeatIcon != null) {
			int indicatorColor = accentIconColor;
			switch(repeatMode) {
				case ALL_TRACKS: {
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					indicatorColor = defaultIconColor;
				} break;

				case ONE_TRACK: {
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicatorColor = defaultIconColor;
				} break;

				case OFF: {
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorColor = accentIconColor;
				} break;

				default: {
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				} break;
			}

			repeatIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * SHUFFLE draws in the default color and keeps the current drawable; SEQUENTIAL resets the
	 * drawable and uses the accent color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIcon = findViewById(R.id.indicator_shuffle);

		if (shuffleIcon != null) {
			int indicatorColor = defaultIconColor;
			switch (shuffleMode) {
				case SHUFFLE: {
					indicatorColor = defaultIconColor;
				} break;

				case SEQUENTIAL: {
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorColor = accentIconColor;
				} break;

				default: {
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}

			shuffleIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * toastMessage may be null for silent changes; the "REPEAT_MODE" value written here is what
	 * getRepeatMode reads on later starts.
	 */
	private void applyRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		// Update the service, the playlist, the icon and the preferences
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);

		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		// Update the playlist, the service, the icon and the preferences
		if (playlist != null) {
			// Turning shuffle on reshuffles the activity's playlist each time.
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			// Only reshuffle the service playlist if it has diverged from ours
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if ((playlist == null) || (servicePlaylist.hasSameOrder(playlist) == false)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);

		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				// getShuffleMode reads this value back.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * Selects the track and, when the adapter holds an item at that index and a service is bound,
	 * hands the playlist to the service and starts the play action with the index. The recycler's
	 * adapter must be a PlaylistAdapter. If the service is not bound yet, the same intent is used
	 * to bind; otherwise the controls are refreshed at once.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startOffset = 0;
			audioService.setRestoreState(false);
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			serviceIntent.putExtra(
					"com.cynelia.lagucampursarimp3offline.extra.TRACK_INDEX",
					index);
			startService(serviceIntent);
			// Nulled so the next title update looks the view up again.
			trackTitleView = null;

			if (!serviceBound) {
				serviceBinding = true;
				bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
	 * saved "listIndex".
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio548612));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restore the list position
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean sameAsService = playlist.matches(audioService.getPlaylist());
				// && binds tighter than ||, so this plays when the service is stopped, or paused
				// on a different playlist. Example: a service paused on this same playlist is not
				// interrupted, yet autoPlayTrack is still consumed.
				if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!resumeFromStart) {
					// Without a pending autoplay or resume request nothing more happens.
					return;
				}
				boolean sameAsService = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
					playTrackAt(0);
				}
			}
			resumeFromStart = false;
		}
	}

}
