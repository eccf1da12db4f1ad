/*
 * Runs a playlist screen with playback controls, bound to AudioService for playback and
 * AudioCacheService for download and cache state. The playlist is built straight from resource
 * arrays, or, when Playlist.isExpandable says so, loaded or expanded by the
 * Audio548525_PlaylistManager service. The manager hands its result back through its static
 * current playlist and announces it with a local broadcast. Playback changes reach the screen as
 * local broadcasts from the service, and the screen sends commands back as startService intents.
 * Services are bound and receivers registered in onStart, and all of them are released in onStop,
 * so every callback that uses a service or view checks it for null. Shuffle and repeat modes are
 * stored in a private preferences file, and those stored values win over what any loaded playlist
 * carries.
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

import com.cynelia.lagucampursarimp3offline.Playlist.RepeatMode;
import com.cynelia.lagucampursarimp3offline.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio548525 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean enabled = true;
	/**
	 * Static, so it is shared by every instance of this screen; only isParentReachable uses it.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Turns the audio service's local broadcasts into UI updates: state changes, seek position,
	 * now-playing text and errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String intentAction = intent.getAction();

			// Broadcasts are dropped while the service plays another playlist, or none, so another
			// screen's playback never changes this screen's controls.
			if (!isPlayingPlaylist())
			{
				return;
			}

			if ("com.cynelia.lagucampursarimp3offline.broadcast.STATE_CHANGED".equals(intentAction))
			{
				String stateName = intent.getStringExtra("com.cynelia.lagucampursarimp3offline.extra.STATE");
				intent.getIntExtra("com.cynelia.lagucampursarimp3offline.extra.PLAYER_TYPE", 0);

				// valueOf throws if the extra is missing or is not a State name, so the service
				// must send an exact enum name.
				AudioService.State state = AudioService.State.valueOf(stateName);

				switch (state)
				{
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						// Passing true shows the pause button while the track is still preparing,
						// before any audio plays.
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						break;
					}
					case Playing:
					{
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}

					case Paused:
					{
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					}

					case Stopped:
					{
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();

						// When a track stops, the title is cleared, but a title that already shows
						// the no-track text is kept.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					}

					default:
					{
						break;
					}
				}

				// Runs after every state, including the default case, so rows that show a
				// per-track play state are redrawn.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.cynelia.lagucampursarimp3offline.broadcast.POSITION_CHANGED".equals(intentAction))
			{
				if (seekBar != null)
				{
					// The position is in the same units as the seek bar's max, which
					// updatePlaybackUi takes from getDuration.
					int seekPosition = intent.getIntExtra(
							"com.cynelia.lagucampursarimp3offline.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.cynelia.lagucampursarimp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction))
			{
				String nowPlayingText =
						intent.getStringExtra("com.cynelia.lagucampursarimp3offline.extra.NOW_PLAYING_TEXT");

				// Empty text becomes the no-track string. If the service is stopped and the title
				// shows something else, it is blanked instead, as in the Stopped case above.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() ==
						AudioService.State.Stopped && statusText != null &&
						!statusText.equals(getString(R.string.no_track)))
				{
					nowPlayingText = "";
				}

				setTrackTitle(nowPlayingText);
			}
			else if ("com.cynelia.lagucampursarimp3offline.broadcast.TRACK_CHANGED".equals(intentAction))
			{
			}
			else if ("com.cynelia.lagucampursarimp3offline.broadcast.ERROR".equals(intentAction))
			{
				String errorMessage = intent.getStringExtra(
						"com.cynelia.lagucampursarimp3offline.extra.ERROR_MESSAGE");
				// A null message leaves the current title as it is.
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Registered in onStart and unregistered and set to null in onStop, so null means not
	 * registered. The same holds for the other two receivers.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String intentAction = intent.getAction();

			if (!"com.cynelia.lagucampursarimp3offline.SetRingtoneService.RINGTONE_SET".equals(intentAction))
			{
				"com.cynelia.lagucampursarimp3offline.SetRingtoneService.ERROR".equals(intentAction);
			}
		}
	}

	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Handles the playlist manager's answers. LOADED and EXPANDED install the new playlist,
	 * NOT_LOADED starts an expansion, and an expansion error hides the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		public PlaylistManagerReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String intentAction = intent.getAction();

			if ("com.cynelia.lagucampursarimp3offline.Audio548525.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(intentAction))
			{
				// Checked before the playlist field is replaced below. The service gets the new
				// playlist only when it has none, or when its playlist still matches the one being
				// replaced, so a service playing another screen's playlist is left alone.
				boolean updateService = true;
				if (audioService == null ||
						(audioService.getPlaylist() != null &&
								!audioService.getPlaylist().matches(playlist)))
				{
					updateService = false;
				}

				// The stored modes override whatever shuffle and repeat values the loaded playlist
				// carries.
				RepeatMode repeatMode = loadRepeatMode();
				ShuffleMode shuffleMode = loadShuffleMode();

				// The loaded playlist comes through the manager's static current playlist, not
				// through the intent.
				Playlist loadedPlaylist = Audio548525_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// This first copies the service's current track and state into the new list.
					// The adapter is refreshed only after that, so the rows draw with the right
					// current item.
					applyLoadedPlaylist(playlist);
					refreshPlaylistAdapter();

					updateModeIndicators();

					// Only a load writes the playlist back here. An expansion asks the manager to
					// save through its SAVE_AFTER_EXPANDING extra.
					savePlaylist();

					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.startOffset = 0;
					}

					updatePlaybackUi();
					// Brings back the blinking time display when the service was paused on this
					// playlist.
					if (audioService != null && isPlayingPlaylist() && audioService.getState() ==
							AudioService.State.Paused)
					{
						startBlinking();
					}
				}
			}
			else if ("com.cynelia.lagucampursarimp3offline.Audio548525.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(intentAction))
			{
				// No usable saved copy exists, so the playlist is rebuilt from its sources.
				expandPlaylist();
			}
			else if ("com.cynelia.lagucampursarimp3offline.Audio548525.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(intentAction))
			{
				boolean updateService = true;
				if (audioService == null ||
						(audioService.getPlaylist() != null &&
								!audioService.getPlaylist().matches(playlist)))
				{
					updateService = false;
				}

				RepeatMode repeatMode = loadRepeatMode();
				ShuffleMode shuffleMode = loadShuffleMode();

				Playlist loadedPlaylist = Audio548525_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					applyLoadedPlaylist(playlist);
					refreshPlaylistAdapter();

					updateModeIndicators();

					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.startOffset = 0;
					}
				}

				// Runs whether or not a playlist came back, so the refresh spinner never stays on
				// after an expansion.
				hideRefreshProgress();
			}
			else if ("com.cynelia.lagucampursarimp3offline.Audio548525.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(intentAction))
			{
			}
			else if ("com.cynelia.lagucampursarimp3offline.Audio548525.PlaylistManager.broadcast.ERROR"
					.equals(intentAction))
			{
				String statusName = intent.getStringExtra(
						"com.cynelia.lagucampursarimp3offline.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					// valueOf throws on a name that is not a PlaylistStatus. Only ERROR_EXPANDING
					// changes the UI, because an expansion is the one request that shows progress.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
						case ERROR_EXPANDING:
						{
							hideRefreshProgress();
							break;
						}

						case ERROR_LOADING:
						{
							break;
						}

						case ERROR_SAVING:
						{
							break;
						}
						default:
						{
							break;
						}
					}
				}
			}
		}
	}

	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcast;

	/**
	 * Stays -1 until onCreate reads the app name's resource id from AppInfo.
	 */
	int appNameResId = -1;
	/**
	 * Holds the context-menu code (1 ringtone, 2 notification, 3 alarm) and the track index while
	 * a permission answer is pending. -1 means none. The code also serves as the permission
	 * request code.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Set in playbackConnection.onServiceConnected and cleared only in onDestroy. Every use checks
	 * for null, because the binding finishes after onStart returns.
	 */
	private AudioService audioService;
	/**
	 * Set in cacheConnection.onServiceConnected. When it is still null, the context-menu actions
	 * fall back to sending intents to AudioCacheService.
	 */
	private AudioCacheService cacheService;

	/**
	 * The task that fetches details for the track-info dialog. onDestroy cancels it, and so does
	 * cancelling the progress dialog.
	 */
	TrackInfoLoader infoTask;

	/**
	 * Created each time the cache service connects and cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	private CacheListener cacheListener;

	/**
	 * The playlist shown in the list. onServiceConnected may swap it for the service's own
	 * matching instance, so that the list and the service share one object.
	 */
	private Playlist playlist;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * serviceBound turns true in onServiceConnected. serviceBinding is set as soon as bindService
	 * is called, so onStart and playTrack do not bind twice. onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean cacheBound;
	/**
	 * When true, track 0 starts once both the service and the playlist are available. onCreate
	 * resets it to false.
	 */
	private boolean pendingAutoPlay;
	/**
	 * True when the playlist is produced by the manager service rather than built directly from
	 * resources. It decides whether onRestart reloads and whether onStop saves.
	 */
	private boolean playlistExpandable;
	private boolean retainingInstance;

	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Decides whether the refresh menu item is kept. Saved across recreation.
	 */
	private boolean needRefresh;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers that refresh progress should show before the menu item exists; onCreateOptionsMenu
	 * shows it once the item is created.
	 */
	private boolean progressActive;

	/**
	 * The track-info dialog's flag and texts are kept in fields and saved with the instance state,
	 * so a recreated screen reopens the dialog with the same text and scroll position.
	 */
	boolean showingTrackInfo;

	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * The item whose details are being fetched, non-null while progress dialog 3 is working. It is
	 * saved as a parcelable, so a recreated screen can restart the fetch.
	 */
	AudioItem trackInfoItem;
	private View trackInfoView;

	/**
	 * The last text given to setTrackTitle. It is compared with the no-track string to decide
	 * whether a title may be replaced, and it is saved so the title survives recreation.
	 */
	private String statusText;
	private int toolbarColor;

	/**
	 * Views found lazily. onStop clears titleView and seekBar, and playTrack clears titleView, so
	 * the next lookup finds the current view.
	 */
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;

	/**
	 * Shows the pause button only when the argument is true and the service plays this playlist;
	 * otherwise the play button shows. Exactly one of the two stays visible.
	 */
	private void updatePlayPauseButtons(boolean isProgressVisible)
	{
		boolean isPlayingPlaylist = isProgressVisible && isPlayingPlaylist();
		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (isPlayingPlaylist)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (isPlayingPlaylist)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * One Toast is reused, so quick messages replace each other instead of queueing.
	 */
	private Toast toast = null;

	/**
	 * Defaults used until applyThemeColors runs from onCreate and from onToolbarSwatchReady.
	 */
	private int textColor = 0xdfffffff;
	private int iconTint = 0xdfffffff;

	/**
	 * Each flag gates one context-menu entry and the matching branch in onContextItemSelected.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionVisible = true;

	private boolean blinkVisible = false;

	/**
	 * Each run flips the current-time view between visible and invisible. stopBlinking makes it
	 * visible again, so it is never left hidden halfway through a blink.
	 */
	private BlinkController blinkController = new BlinkController(new Runnable()
	{
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Refreshes the seek bar and time text, then posts itself again one second later while the
	 * service is playing. It stops on its own once playback stops. A position of -1 means unknown
	 * and shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable()
	{
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1)
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					}
					else
					{
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(Audio548525.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * True when url is non-null and differs from the last URL whose metadata page came back bad.
	 * For example, once lastBadHtml is "u1", a request for "u1" returns false and empty metadata
	 * is shown without a fetch.
	 */
	private boolean hasNewHtml(String url)
	{
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Written by the fetcher's onBadHtml callback and saved across recreation, so a URL that
	 * failed is not fetched again.
	 */
	volatile String lastBadHtml;

	/**
	 * Created with the activity, so posted runnables run on the thread that created the activity.
	 * Dialog changes from fetch callbacks go through it.
	 */
	private final Handler handler = new Handler();

	private int lastRotation = -1;

	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra, with -1 for none.
	 * refreshPlaylistAdapter or onServiceConnected uses it once and then resets it.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Marks trackIndex as current, then asks the service to play it with a play-action intent. The
	 * item is looked up through the adapter, so without an adapter or without a service only the
	 * current index changes. If the service is not bound, the same intent is used to bind again;
	 * otherwise the controls refresh at once.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem audioItem = (adapter != null) ? adapter.getItem(
				trackIndex) : null;

		if (audioItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startOffset = 0;
			audioService.setRestoreState(false);

			Intent playIntent = new Intent(audioService.getPlayAction(),
					null, Audio548525.this, audioService.getClass());
			playIntent.putExtra("com.cynelia.lagucampursarimp3offline.extra.TRACK_INDEX", trackIndex);

			startService(playIntent);

			// Cleared so the next setTrackTitle looks the view up again.
			titleView = null;

			if (!serviceBound)
			{
				serviceBinding = true;
				bindService(playIntent, playbackConnection, BIND_AUTO_CREATE);
			}
			else
			{
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Builds a sharing line from an item. The title comes first, followed by any of artist, album
	 * and year in parentheses with comma separators, and remote items get their URI appended. For
	 * example, title "Song", artist "A", no album and year "2001" give "Song (A, 2001)". With no
	 * title the URI is used alone, and a null item gives empty text. Either way the result passes
	 * through the listening_to format string.
	 */
	private String buildNowPlayingText(AudioItem audioItem)
	{
		String nowPlayingText = "";

		if (audioItem == null)
		{
		}
		else if (audioItem.title == null || audioItem.title.length() <= 0)
		{
			// fall back to the track URI
			if (audioItem.uri == null || audioItem.uri.length() <= 0)
			{
			}
			else
			{
				nowPlayingText = audioItem.uri;
			}
		}
		else
		{
			nowPlayingText = audioItem.title;

			String artist = audioItem.artist;
			String album = audioItem.album;
			String year = audioItem.year;

			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasYear = year != null && year.length() > 0;

			if (hasArtist || hasAlbum || hasYear)
			{
				nowPlayingText += " (";

				if (hasArtist)
				{
					nowPlayingText += artist;
					if (hasAlbum)
					{
						nowPlayingText += ", " + album;
					}

					if (hasYear)
					{
						nowPlayingText += ", " + year;
					}
				}
				else if (hasAlbum)
				{
					nowPlayingText += album;
					if (hasYear)
					{
						nowPlayingText += ", " + year;
					}
				}
				else if (hasYear)
				{
					nowPlayingText += year;
				}

				nowPlayingText += ")";
			}

			if (audioItem.isRemote())
			{
				// append the track URI for remote items
				if (nowPlayingText.length() > 0)
				{
					nowPlayingText += " ";
				}

				nowPlayingText += audioItem.uri;
			}
		}

		return getString(R.string.listening_to, nowPlayingText);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Records the request, then sets the sound at once if storage permission is already granted.
	 * Otherwise it shows a rationale dialog or asks the system directly. The menu code 1, 2 or 3
	 * is the request code, and onRequestPermissionsResult maps it back to a RingtoneManager type.
	 */
	private void applyRingtoneWithPermission(final int ringtoneType, final int trackIndex)
	{
		pendingRequestCode = ringtoneType;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED)
		{
			switch (ringtoneType)
			{
				case 1:
				{
					setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2:
				{
					setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3:
				{
					setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
				default:
				{
					break;
				}
			}

			// The request has been handled, so the pending values are cleared; later permission
			// callbacks must not repeat it.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;

			return;
		}

		if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
		{
			DialogInterface.OnClickListener listener =
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int btn)
						{
							switch (btn)
							{
								case DialogInterface.BUTTON_POSITIVE:
								{
									// Uses the stored pending code, which at this point equals
									// ringtoneType.
									ActivityCompat.requestPermissions(Audio548525.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingRequestCode);

									break;
								}
								default:
								{
									// Any button except OK drops the pending request.
									pendingRequestCode = -1;
									pendingTrackIndex = -1;

									break;
								}
							}
						}
					};

			DialogInterface.OnCancelListener cancelListener =
					new DialogInterface.OnCancelListener()
					{
						public void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					};

			showConfirmDialog(
					getString(R.string.file_save_permission_request),
					listener,
					cancelListener);
		}
		else
		{
			ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					ringtoneType);
		}

	}

	/**
	 * On API 23 and later, changing system sounds needs the special WRITE_SETTINGS grant that
	 * Settings.System.canWrite reports. Older versions grant it at install, so the method returns
	 * true.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= 23)
		{
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE, as on devices
	 * without a phone radio, counts as none.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Stores the request, then sends the user to the system write-settings screen with request
	 * code 50. onActivityResult continues with the storage-permission step when the grant was
	 * given.
	 */
	private void requestWriteSettingsPermission(final int ringtoneType, final int trackIndex)
	{
		pendingRequestCode = ringtoneType;
		pendingTrackIndex = trackIndex;

		DialogInterface.OnClickListener listener =
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int btn)
					{
						switch (btn)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								Intent settingsIntent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package URI opens the settings page for this app rather than
								// the general list.
								settingsIntent.setData(
										Uri.parse("package:com.cynelia.lagucampursarimp3offline"));
								startActivityForResult(settingsIntent, 50);

								break;
							}
							default:
							{
								pendingRequestCode = -1;
								pendingTrackIndex = -1;

								break;
							}
						}
					}
				};

		DialogInterface.OnCancelListener cancelListener =
				new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};

		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				listener,
				cancelListener);
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message)
	{
		if (message == null || message.length() <= 0)
		{
			return;
		}

		if (toast == null)
		{
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}

		if (toast != null)
		{
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the button id. Back or a touch
	 * outside the dialog goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message,
	                               DialogInterface.OnClickListener listener,
	                               DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * ringtoneType is a RingtoneManager type, not the menu code. The checks run in order: external
	 * storage mounted, playlist present, index valid, not a live stream, and telephony for a phone
	 * ringtone. The item, playlist folder and type then go to SetRingtoneService, which works in
	 * the background.
	 */
	private void setRingtoneFromTrack(int clickIndex, int ringtoneType)
	{
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeLabel(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem clickedItem = null;

		// An invalid index leaves clickedItem null, which reaches the error toast below.
		if (playlist != null)
		{
			if (playlist.isValidIndex(clickIndex))
			{
				clickedItem = playlist.getItem(clickIndex);
			}
		}
		else
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		if (clickedItem != null)
		{
			if (clickedItem.type.isLiveStream())
			{
				Toast.makeText(this,
						getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeLabel(ringtoneType)),
						Toast.LENGTH_LONG).show();
				return;
			}

			if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
			{
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
						Toast.LENGTH_LONG)
						.show();

				return;
			}

			Intent setRingtoneIntent =
					new Intent(Audio548525.this, SetRingtoneService.class);
			setRingtoneIntent.putExtra("com.cynelia.lagucampursarimp3offline.SetRingtoneService.AUDIO_ITEM",
					clickedItem);
			setRingtoneIntent.putExtra("com.cynelia.lagucampursarimp3offline.SetRingtoneService.AUDIO_FOLDER",
					playlist.folder);
			setRingtoneIntent.putExtra("com.cynelia.lagucampursarimp3offline.SetRingtoneService.RINGTONE_TYPE",
					ringtoneType);

			startService(setRingtoneIntent);
		}
		else
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			return;
		}
	}

	/**
	 * SHUFFLE keeps the current drawable tinted with textColor. SEQUENTIAL and any other mode
	 * reset the drawable and use the dimmer iconTint, so an active mode stands out.
	 */
	private void updateShuffleIndicator(ShuffleMode shuffleMode)
	{
		ImageButton shuffle_indicator =
				findViewById(R.id.indicator_shuffle);

		if (shuffle_indicator != null)
		{
			int colorFilter;
			switch (shuffleMode)
			{
				case SEQUENTIAL:
				{
					shuffle_indicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					colorFilter = iconTint;
					break;
				}
				case SHUFFLE:
				{
					colorFilter = textColor;
					break;
				}
				default:
				{
					shuffle_indicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					colorFilter = iconTint;
					break;
				}
			}

			shuffle_indicator.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Picks the drawable for each mode. An active mode, ONE_TRACK or ALL_TRACKS, gets textColor,
	 * and OFF gets iconTint.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode)
	{
		ImageView repeat_indicator =
				findViewById(R.id.indicator_repeat);

		if (repeat_indicator != null)
		{
			int colorFilter;
			switch (repeatMode)
			{
				case OFF:
				{
					repeat_indicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					colorFilter = iconTint;
					break;
				}
				case ONE_TRACK:
				{
					repeat_indicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					colorFilter = textColor;
					break;
				}
				case ALL_TRACKS:
				{
					repeat_indicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat_indicator.setColorFilter(ThemeUtils
							.resolveColor(this, R.attr.colorPrimary));
					colorFilter = textColor;
					break;
				}
				default:
				{
					repeat_indicator.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					colorFilter = iconTint;
					break;
				}
			}

			repeat_indicator.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to this screen's playlist and to the service's playlist, then updates the
	 * icon and stores the mode name under PLAYLIST_MODE. The service's list is shuffled only when
	 * its order differs from the local one. When both fields hold the same object, as after
	 * onServiceConnected, hasSameOrder keeps it from being shuffled twice.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode,
	                            String toastMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist currentPlaylist = audioService != null ? audioService.getPlaylist() : null;

		if (currentPlaylist != null)
		{
			currentPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE)
			{
				if (playlist == null || !currentPlaylist.hasSameOrder(playlist))
				{
					currentPlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences sharedPreferences = getPlayerPreferences();
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so loadShuffleMode reads the new value right away.
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * Sends the mode to the service and to this screen's playlist, updates the icon, and stores
	 * the name under REPEAT_MODE for loadRepeatMode.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences sharedPreferences = getPlayerPreferences();
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	/**
	 * The same file backs both mode keys, so both modes are shared by every instance of this
	 * screen.
	 */
	private SharedPreferences getPlayerPreferences()
	{
		return getSharedPreferences("com.cynelia.lagucampursarimp3offline.AudioActivity",
				MODE_PRIVATE);
	}

	/**
	 * Reads REPEAT_MODE and falls back to OFF when the key is absent. valueOf throws if a stored
	 * name is no longer a RepeatMode. The fallback to the playlist or the service runs only when
	 * no preferences object is returned.
	 */
	private RepeatMode loadRepeatMode()
	{
		SharedPreferences preferences = getPlayerPreferences();
		RepeatMode repeatMode;
		if (preferences != null)
		{
			repeatMode = RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
		}
		else
		{
			repeatMode = null;
		}

		if (repeatMode == null)
		{
			if (playlist != null)
			{
				return playlist.repeatMode;
			}

			if (audioService != null)
			{
				return audioService.getRepeatMode();
			}

			repeatMode = RepeatMode.OFF;
		}

		return repeatMode;
	}

	/**
	 * Same scheme as loadRepeatMode, for PLAYLIST_MODE with default SEQUENTIAL.
	 */
	private ShuffleMode loadShuffleMode()
	{
		SharedPreferences preferences = getPlayerPreferences();
		ShuffleMode shuffleMode;
		if (preferences != null)
		{
			shuffleMode = ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
					ShuffleMode.SEQUENTIAL.name()));
		}
		else
		{
			shuffleMode = null;
		}

		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				return playlist.shuffleMode;
			}

			if (audioService != null)
			{
				return audioService.getShuffleMode();
			}

			shuffleMode = ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * Expects a RingtoneManager type and throws for anything else. TYPE_ALARM is 4, so passing the
	 * menu code 3 here would throw.
	 */
	private String getRingtoneTypeLabel(int ringtoneType)
	{
		String resourceLabel = "";
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				resourceLabel = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				resourceLabel = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				resourceLabel = getString(R.string.alarm_sound);
				break;
			}
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}

		return resourceLabel;
	}

	/**
	 * For a live stream with metadata, the title becomes the item title, a blank line and the
	 * current song. For example, item "Radio" with song "Tune" gives "Radio\n\nTune". Status,
	 * listener counts and bitrate fill the stream text, one per line. Artist, album and year are
	 * cleared, since stream metadata does not carry them here.
	 */
	private void fillTrackInfo(AudioItem audioItem, StreamMetadata metadata)
	{
		String shoutcastInfo = "";

		// Compared by reference, so only the shared empty instance counts as no metadata.
		if (metadata != null && metadata != StreamMetadata.empty())
		{
			String newLine = System.getProperty("line.separator");

			trackInfoTitle = metadata.getSongTitle().length() > 0 ?
					(audioItem.title + newLine + newLine + metadata.getSongTitle()) :
					audioItem.title;

			shoutcastInfo =
					getString(metadata.status != 0 ? R.string.metadata_status_online :
							R.string.metadata_status_offline);

			shoutcastInfo += newLine;
			shoutcastInfo += getString(R.string.metadata_current_listeners,
					Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners));

			shoutcastInfo += newLine;
			shoutcastInfo += getString(R.string.metadata_peak_listeners,
					Integer.valueOf(metadata.peakListeners));

			shoutcastInfo += newLine;
			shoutcastInfo += getString(R.string.metadata_max_listeners,
					Integer.valueOf(metadata.maxListeners));

			shoutcastInfo += newLine;
			shoutcastInfo += getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
		}
		else
		{
			trackInfoTitle = audioItem.title;
		}

		trackInfoShoutcast = shoutcastInfo;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";

		trackInfoDescription = audioItem.description;
	}

	/**
	 * Clears the fetch state at once. The dialog work is posted to the handler: close progress
	 * dialog 3, fill the fields, reset the scroll, then open dialog 2.
	 */
	private void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata)
	{
		infoTask = null;
		trackInfoItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				public void run()
				{
					removeDialog(3);

					fillTrackInfo(audioItem, metadata);

					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					hasNewHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * False without a cache service or a file name. Otherwise it checks the file at the path the
	 * cache service gives.
	 */
	private boolean isCachedFilePresent(String fileName)
	{
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getCacheFilePath(fileName)).exists();
	}

	/**
	 * If the -1 case finds no toolbar theme, textColor keeps its previous value. iconTint is then
	 * derived from the theme when there is one, and is textColor otherwise. Play, pause, prev,
	 * next and the time texts get textColor, while the two mode indicators get iconTint.
	 */
	private void applyThemeColors(int newTextColor)
	{
		// -1 means the text color is taken from the toolbar theme
		if (newTextColor == -1)
		{
			int themeID =
					ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

			if (themeID != 0)
			{
				newTextColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, themeID));
				textColor = newTextColor;
			}
		}
		else
		{
			textColor = newTextColor;
		}

		iconTint = textColor;

		int themeID =
				ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

		if (themeID != 0)
		{
			iconTint = ThemeUtils.getIconColor(ThemeUtils.wrapTheme(this, themeID),
					textColor);
		}

		ImageView play = findViewById(R.id.play);
		if (play != null)
		{
			play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = findViewById(R.id.pause);
		if (pause != null)
		{
			pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = findViewById(R.id.track_title);
		if (trackTitle != null)
		{
			trackTitle.setTextColor(textColor);
		}

		TextView timeCurrent = findViewById(R.id.time_current);
		if (timeCurrent != null)
		{
			timeCurrent.setTextColor(textColor);
		}

		ImageView prev = findViewById(R.id.prev);
		if (prev != null)
		{
			prev.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = findViewById(R.id.next);
		if (next != null)
		{
			next.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffle_indicator =
				findViewById(R.id.indicator_shuffle);
		if (shuffle_indicator != null)
		{
			shuffle_indicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeat_indicator =
				findViewById(R.id.indicator_repeat);
		if (repeat_indicator != null)
		{
			repeat_indicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		}

		TextView timeTotal = findViewById(R.id.time_total);
		if (timeTotal != null)
		{
			timeTotal.setTextColor(textColor);
		}
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * statusText is stored even when the view is missing, so onSaveInstanceState still keeps the
	 * title.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;

		if (titleView == null)
		{
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(text);
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * A background of -1 leaves the controls bar color unchanged. resolvedTextColor goes to
	 * applyThemeColors unchanged, where -1 also means take it from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int resolvedTextColor)
	{
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;
			LinearLayout musicControls =
					findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(resolvedTextColor);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, Intent data)
	{
		// Code 50 comes from the write-settings screen. If the grant was given and a request is
		// pending, it goes on to the storage-permission step; otherwise the pending request is
		// dropped.
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
				{
					applyRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}

		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Inflates the controls, wires their clicks, sets up the list, restores saved state, reads the
	 * auto-play extra, then picks the playlist source. Service binding waits for onStart, so at
	 * this point audioService is usually null.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcast = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio548525_activity_title);

		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated layout's own root id instead of giving it a new one.
			stub.setInflatedId(ViewStub.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffle_indicator =
				findViewById(R.id.indicator_shuffle);
		if (shuffle_indicator != null)
		{
			shuffle_indicator.setOnClickListener(this);
		}

		ImageButton repeat_indicator =
				findViewById(R.id.indicator_repeat);
		if (repeat_indicator != null)
		{
			repeat_indicator.setOnClickListener(this);
		}

		playlistView = findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		if (appNameResId == -1)
		{
			appNameResId = AppInfo.getAppNameResId(this);
		}

		boolean pendingTrackInfo = false;

		if (savedInstanceState != null)
		{
			pendingTrackInfo = showingTrackInfo =
					savedInstanceState.getBoolean("ShowingTrackInfo");
			// These keys must match the ones written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A saved item means a track-info fetch was under way when the screen was destroyed.
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
			{
				pendingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable =
					savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();

		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay = false;

		// While the manager is busy, it is left alone and its current playlist is shown. Otherwise
		// the list is either loaded from the manager's saved copy or built now from resource
		// arrays.
		if (!Audio548525_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio548525_track_types,
					R.array.Audio548525_track_files);

			if (playlistExpandable)
			{
				needRefresh = true;
				// A saved copy up to one day old is acceptable; when track info was pending, 0 is
				// passed instead.
				loadPlaylist(pendingTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
			}
			else
			{
				Playlist.PlaylistBuilder builder =
						new Playlist.PlaylistBuilder(this);
				// The same id as in expandPlaylist, so a resource-built list and an expanded list
				// have the same identity.
				builder.id = "Audio548525/playlist_990929_856181_548525";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
						R.array.Audio548525_track_files,
						R.array.Audio548525_track_titles,
						R.array.Audio548525_track_descriptions,
						R.array.Audio548525_track_types);
				resourceBuilder.startMode = Playlist.StartMode.AUTOMATIC;
				resourceBuilder.shuffleMode = loadShuffleMode();
				resourceBuilder.repeatMode = loadRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();

				playlist = resourceBuilder.build();
				refreshPlaylistAdapter();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				needRefresh = Playlist.isExpandable(this, R.array.Audio548525_track_types,
						R.array.Audio548525_track_files);
				playlistExpandable = needRefresh;
			}

			// The manager's playlist is shown now, as its answer may have gone to an earlier
			// instance of this screen.
			playlist = Audio548525_PlaylistManager.getCurrentPlaylist();
			if (playlist != null)
			{
				refreshPlaylistAdapter();
			}

			if (Audio548525_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
		}

		// Hardware volume keys on this screen adjust music volume.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.setupAdLayout(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		applyThemeColors(-1);
	}

	/**
	 * When the menu item does not exist yet, progressActive is set so that onCreateOptionsMenu
	 * shows the progress once it does.
	 */
	private void showRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
		}

		progressActive = refreshMenuItem == null;
	}

	private void hideRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		progressActive = false;
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String buildEventName()
	{
		String eventName =
				"Audio".toLowerCase();
		eventName += "_event";

		return eventName;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio548525_activity_title);
	}

	/**
	 * Negative indexes, for example from a row that has no position, are ignored.
	 */
	@Override
	public final void onItemClick(int clickIndex)
	{
		if (clickIndex < 0)
		{
			return;
		}

		playTrack(clickIndex);

		buildEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Finds the seek bar again on each call. When the service is missing or plays another
	 * playlist, every control is reset to idle and the no-track title shows. Otherwise, once the
	 * service is ready, the bar's max becomes the duration and the position and times are filled
	 * in, and progressUpdater starts while it plays.
	 */
	private void updatePlaybackUi()
	{
		seekBar = findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			if (audioService == null || !isPlayingPlaylist())
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));

				stopBlinking();

				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}

				return;
			}

			seekBar.setEnabled(true);

			if (audioService.isReady())
			{
				seekBar.setMax(audioService.getDuration());
				// The service's text replaces the title only when there is none or it is the
				// no-track text, so an error message stays visible.
				if (titleView == null || statusText == null ||
						statusText.equals(getString(R.string.no_track)))
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				int currentPosition = audioService.getCurrentPosition();
				String currentTimeText = "0:00";
				if (currentPosition != -1)
				{
					seekBar.setProgress(currentPosition);
					currentTimeText =
							TimeFormatter.format(currentPosition);
				}
				else
				{
					seekBar.setProgress(0);
				}

				setCurrentTimeText(currentTimeText);

				int trackDuration = audioService.getDuration();
				String totalTimeText = "0:00";
				if (trackDuration != -1)
				{
					totalTimeText =
							TimeFormatter.format(trackDuration);
				}

				setTotalTimeText(totalTimeText);

				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
			else
			{
				seekBar.setProgress(0);
			}

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				// Only user drags seek, and only while this playlist is playing. The time text
				// follows the drag either way.
				public void onProgressChanged(SeekBar s, int progress, boolean fromUser)
				{
					if (fromUser && audioService != null)
					{
						if (isPlayingPlaylist())
						{
							audioService.seekTo(progress);
						}

						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}

				public void onStartTrackingTouch(SeekBar s)
				{
				}

				public void onStopTrackingTouch(SeekBar s)
				{
				}
			});

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * True only when the service's playlist matches this screen's, as decided by Playlist.matches.
	 */
	private boolean isPlayingPlaylist()
	{
		return audioService != null && playlist != null &&
				playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Carries the service's playback into a newly loaded playlist, then installs that playlist in
	 * the service. When the service's list is not identical to the current one but matches the
	 * loaded one, the service's index is kept if it still points at the playing item. Otherwise
	 * the playing item is looked up by item, then by URI; for example, a playing item now at
	 * position 5 sets the loaded index to 5. A service list that matches neither is left as it is.
	 */
	private void applyLoadedPlaylist(Playlist loadedPlaylist)
	{
		if (audioService != null && loadedPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.validate();
				if (!servicePlaylist.isIdenticalTo(playlist))
				{
					if (!servicePlaylist.matches(loadedPlaylist))
					{
						return;
					}

					// find the service's current track in the loaded playlist
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
							audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							currentIndex = loadedPlaylist.indexOf(currentItem);
							if (currentIndex == -1)
							{
								currentIndex = loadedPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							currentIndex = -1;
						}
					}

					if (loadedPlaylist.isValidIndex(currentIndex))
					{
						loadedPlaylist.setCurrentIndex(currentIndex);
					}
				}

				// Copies the service's state, so the rows show playing or paused.
				loadedPlaylist.state = audioService.getState();
			}

			audioService.setPlaylist(loadedPlaylist);
			audioService.startOffset = 0;
		}
	}

	/**
	 * When the manager finished an expansion in the background, the expansion is requested again.
	 * When it last saved, the saved copy is reloaded if it is under a day old. Other statuses do
	 * nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus status = Audio548525_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Writes the first fully visible row (0 when there is none) to this activity's own
	 * preferences; refreshPlaylistAdapter scrolls back to it. The playlist's state and current
	 * index are stored too.
	 */
	private void savePlaybackState()
	{
		if (layoutManager == null)
		{
			return;
		}

		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == -1)
		{
			listIndex = 0;
		}

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);

		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null)
			{
				editor.putInt("listIndex", listIndex);

				if (playlist != null)
				{
					editor.putString("playerState", playlist.state.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		savePlaybackState();

		retainingInstance = false;
	}

	/**
	 * Share is pinned as an action. Refresh stays only when needRefresh is set, and progress
	 * requested before the menu existed is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		MenuItem shareItem = null;

		if (!shareActionVisible)
		{
			menu.removeItem(R.id.share);

		}
		else
		{
			shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}

		if (needRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressActive)
			{
				showRefreshProgress();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.setupAdLayout(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any running track-info fetch. Unbinding already happened in onStop, so only the
	 * reference is dropped here.
	 */
	@Override
	protected void onDestroy()
	{
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}

		trackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Creates the adapter on first use and later only swaps its playlist, then scrolls to the
	 * saved row. The auto-play track starts only when the service is stopped, or paused on another
	 * playlist; a service that is playing, or paused on this list, is not interrupted. Either way
	 * the request is used up. Without a service, auto-play waits for onServiceConnected.
	 */
	private void refreshPlaylistAdapter()
	{
		if (playlistView == null)
		{
			return;
		}

		final int rowLayoutId = R.layout.audio_list_row_audio548525;

		if (playlistView.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(this,
					this,
					this,
					playlist,
					rowLayoutId);

			playlistView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null)
		{
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean playing = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() ||
						audioService.isPaused() && !playing)
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				if (!pendingAutoPlay)
				{
					return;
				}

				boolean playing = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() ||
						audioService.isPaused() && !playing)
				{
					playTrack(0);
				}
			}

			pendingAutoPlay = false;
		}
	}

	@Override
	public void onClick(View v)
	{
		if (v == null)
		{
			return;
		}

		final int id = v.getId();

		// Hands this playlist to the service and plays its current index, or 0 when there is no
		// playlist.
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startOffset = 0;

				Intent playIntent = new Intent(audioService.getPlayAction(),
						null, Audio548525.this,
						audioService.getClass());
				int currentTrackIndex = playlist != null ?
						playlist.getCurrentIndex() : 0;

				playIntent.putExtra("com.cynelia.lagucampursarimp3offline.extra.TRACK_INDEX",
						currentTrackIndex);

				playIntent.putExtra("com.cynelia.lagucampursarimp3offline.extra.PLAYER_TYPE", 0);

				startService(playIntent);

				buildEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent pauseIntent = new Intent(audioService.getPauseAction(),
						null, Audio548525.this,
						audioService.getClass());

				startService(pauseIntent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(),
						null, Audio548525.this,
						audioService.getClass());

				startService(stopIntent);
			}
		}
		else if (id == R.id.prev)
		{
			// When the service plays this playlist, it moves to the previous track itself.
			// Otherwise only the local current index moves and the rows redraw; nothing starts
			// playing. Next works the same way.
			if (isPlayingPlaylist())
			{
				Intent prevIntent = new Intent(audioService.getPreviousAction(),
						null, Audio548525.this,
						audioService.getClass());

				startService(prevIntent);
			}
			else if (playlist != null)
			{
				playlist.moveToPrevious();

				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingPlaylist())
			{
				Intent nextIntent = new Intent(audioService.getNextAction(),
						null, Audio548525.this,
						audioService.getClass());

				startService(nextIntent);
			}
			else if (playlist != null)
			{
				playlist.moveToNext(Playlist.AdvanceReason.MANUAL);

				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// The toggle reads the stored mode rather than the playlist's, so the icon and the
			// preference stay in step.
			ShuffleMode mode = loadShuffleMode();

			if (mode == ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for each.
			RepeatMode mode = loadRepeatMode();

			switch (mode)
			{
				case OFF:
				{
					setRepeatMode(RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK:
				{
					setRepeatMode(RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS:
				{
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
				default:
				{
					break;
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// When success is false, the item goes on to the base class. The shuffle items are handled
		// here and still passed on.
		boolean success = true;

		switch (item.getItemId())
		{
			case R.id.share:
			{
				String nowPlayingText = "";

				// Uses the service's text and the remote URI when the service is ready, otherwise
				// the local current item. The app name is the last fallback.
				if (audioService
						!= null && audioService.isReady())
				{
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0
							&& !trackTitle.equals(getString(R.string.no_track)))
					{
						nowPlayingText =
								getString(R.string.listening_to, trackTitle);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote())
					{
						if (nowPlayingText.length() > 0)
						{
							nowPlayingText += " ";
						}

						nowPlayingText += audioItem.uri;
					}

				}
				else if (playlist != null)
				{
					if (playlist.getCurrentIndex() != -1)
					{
						nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());

					}
				}

				if (nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.listening_to,
							AppInfo.getAppName(this, appNameResId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(intent);

				break;
			}

			case R.id.shuffle_mode_off:
			{
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				success = false;

				break;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				success = false;

				break;
			}

			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.OFF, null);
				}
				else
				{
					success = false;
				}

				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ONE_TRACK, null);
				}
				else
				{
					success = false;
				}

				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
				}
				else
				{
					success = false;
				}

				break;
			}
			case R.id.refresh:
			{
				savePlaybackState();
				expandPlaylist();

				buildEventName();
				getActivityTitleForAnalytics();

				break;
			}
			case R.id.goto_current_track:
			{
				// Scrolls to the current track if the index is valid; otherwise it shows a toast.
				if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex()))
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				else
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				success = true;
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(),
							null, Audio548525.this,
							audioService.getClass());

					startService(stopIntent);
				}
				break;
			}

			default:
			{
				success = false;
				break;
			}
		}

		if (!success)
		{
			if (super.onOptionsItemSelected(item))
			{
				return true;
			}
			else
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * Seeds the manager's current playlist with an empty list carrying this screen's id and stored
	 * modes, then asks the manager to build it from the four resource arrays and save it to the
	 * JSON file. PlaylistManagerReceiver handles the answer.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent(
				"com.cynelia.lagucampursarimp3offline.Audio548525.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio548525_PlaylistManager.class);

		Playlist.PlaylistBuilder builder =
				new Playlist.PlaylistBuilder(this);
		builder.id = "Audio548525/playlist_990929_856181_548525";
		builder.startMode = Playlist.StartMode.AUTOMATIC;
		builder.shuffleMode = loadShuffleMode();
		builder.repeatMode = loadRepeatMode();
		builder.ownerClassName = getClass().getName();

		Audio548525_PlaylistManager.setCurrentPlaylist(builder.build());

		expandIntent.putExtra("com.cynelia.lagucampursarimp3offline.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio548525_track_files);
		expandIntent.putExtra("com.cynelia.lagucampursarimp3offline.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio548525_track_titles);
		expandIntent.putExtra("com.cynelia.lagucampursarimp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio548525_track_descriptions);
		expandIntent.putExtra("com.cynelia.lagucampursarimp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio548525_track_types);

		expandIntent.putExtra("com.cynelia.lagucampursarimp3offline.PlaylistManager.extra.FILENAME",
				"Audio548525_playlist.json");
		expandIntent.putExtra("com.cynelia.lagucampursarimp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);

		startService(expandIntent);

		showRefreshProgress();
	}

	/**
	 * Asks the manager to read the saved JSON file, if it is not older than maxAgeMilliseconds.
	 * The answer comes back as LOADED or NOT_LOADED, and NOT_LOADED falls back to an expansion.
	 */
	private void loadPlaylist(long maxAgeMilliseconds)
	{
		Intent loadIntent =
				new Intent("com.cynelia.lagucampursarimp3offline.Audio548525.PlaylistManager.action.LOAD",
						null, this, Audio548525_PlaylistManager.class);
		loadIntent.putExtra("com.cynelia.lagucampursarimp3offline.PlaylistManager.extra.FILENAME",
				"Audio548525_playlist.json");
		loadIntent.putExtra("com.cynelia.lagucampursarimp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMilliseconds);
		startService(loadIntent);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Every key written here is read back in onCreate. The scroll position is taken from the live
	 * dialog view when the dialog is open.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		// pass showing track info flag
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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

		// pass progress active flag
		outState.putBoolean("StartProgressWhenActionReady", progressActive);

		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Dialog 2 shows the track details, and its view is kept for onPrepareDialog and for saving
	 * the scroll. Dialog 3 is the progress shown while details load; cancelling it cancels the
	 * fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case 2:
			{
				trackInfoView =
						LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						}).create();
			}

			case 3:
			{
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							trackInfoItem = null;

							removeDialog(3);
						}
					}
				});
				return progress;
			}
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case 2:
			{
				// Each section's heading, divider and text show only when its text is non-empty,
				// so missing tags leave no empty headings.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView tv =
							trackInfoView.findViewById(R.id.title_text);

					if (tv != null)
					{
						tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
								trackInfoTitle :
								getString(R.string.track_has_no_title));
					}

					View heading =
							trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					tv = trackInfoView.findViewById(R.id.artist_text);

					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}

						if (tv != null)
						{
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}

						if (line != null)
						{
							line.setVisibility(View.GONE);
						}

						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}

					heading =
							trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					tv = trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}

						if (tv != null)
						{
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}

						if (line != null)
						{
							line.setVisibility(View.GONE);
						}

						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}

					heading =
							trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					tv = trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}

						if (tv != null)
						{
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}

						if (line != null)
						{
							line.setVisibility(View.GONE);
						}

						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}

					heading =
							trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}

						if (tv != null)
						{
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}

						if (line != null)
						{
							line.setVisibility(View.GONE);
						}

						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}

					heading =
							trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					tv = trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}

						if (tv != null)
						{
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);

							final ScrollView scrollView =
									trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posted so the scroll runs after layout, when the text has its
								// full height.
								scrollView.post(new Runnable()
								{
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}

						if (line != null)
						{
							line.setVisibility(View.GONE);
						}

						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}
				}
				break;
			}

			// Dialog 3 starts the fetch each time it is prepared. A live stream fetches stream
			// metadata unless its URI equals lastBadHtml; in that case empty metadata is shown at
			// once. Other items use the asset loader or the HTTP loader, and their listener shows
			// the tags when done.
			case 3:
			{
				final AudioItem audioItem = trackInfoItem;
				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						String audioItemUrl = audioItem.uri;

						if (hasNewHtml(audioItemUrl))
						{
							trackInfoItem = audioItem;
							// onBadHtml records the URL, so later requests for it skip the fetch
							// and show empty metadata at once.
							NonIcyMetadataFetcher fetcher = new NonIcyMetadataFetcher(new NonIcyMetadataFetcher.Listener()
							{
								public void onMetadataLoaded(StreamMetadata metadata)
								{
									showTrackInfo(audioItem, metadata);
								}

								public void onBadHtml(String url)
								{
									lastBadHtml = url;
									showTrackInfo(audioItem, StreamMetadata.empty());
								}
							});
							infoTask = fetcher;

							fetcher.execute(new String[] { audioItemUrl });
						}
						else
						{
							showTrackInfo(audioItem, StreamMetadata.empty());
						}
					}
					else
					{
						trackInfoItem = audioItem;
						// When the info is null, the title falls back to the item title and the
						// tag fields stay empty.
						TrackInfoListener listener =
								new TrackInfoListener()
								{
									public void trackInfoLoaded(AudioInfo info)
									{
										infoTask = null;
										trackInfoItem = null;
										removeDialog(3);

										String title = info != null ? info.getTitle() : null;
										trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
										trackInfoArtist = info != null ? info.getArtist() : "";
										trackInfoAlbum = info != null ? info.getAlbum() : "";
										trackInfoYear = info != null ? info.getYear() : "";
										trackInfoShoutcast = "";
										trackInfoDescription = audioItem.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								};

						if (audioItem.isAsset())
						{
							AssetInfoLoader assetLoader = new AssetInfoLoader(listener);
							infoTask = assetLoader;
							try
							{
								String assetFile = audioItem.uri;
								// Assets inside a playlist folder are opened as folder/uri; a null
								// or empty folder, or no playlist yet, opens the URI as it is.
								String subDirectoryPath = playlist != null ? playlist.folder : null;

								if (subDirectoryPath != null && !"".equals(subDirectoryPath))
								{
									assetFile = subDirectoryPath + "/" + assetFile;
								}

								assetLoader.execute(new AssetFileDescriptor[] { getAssets().openFd(assetFile) });
							}
							catch (IOException ioe)
							{
								ioe.printStackTrace();

								infoTask = null;
								trackInfoItem = null;

								if (handler != null)
								{
									handler.post(new Runnable()
									{
										public void run()
										{
											removeDialog(3);
										}
									});
								}
							}
						}
						else
						{
							HttpInfoLoader httpLoader = new HttpInfoLoader(listener);
							infoTask = httpLoader;
							httpLoader.execute(new String[] { audioItem.uri });
						}
					}
				}
				else
				{
					// With no item, for example after a fetch was cancelled, the progress dialog
					// closes itself.
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							public void run()
							{
								removeDialog(3);
							}
						});
					}
				}

				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu items that match the stored modes. An unknown repeat mode checks
		// "off".
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		SubMenu shuffleMenu = (item != null) ? item.getSubMenu() : null;

		if (shuffleMenu != null)
		{
			ShuffleMode mode = loadShuffleMode();
			item = shuffleMenu.findItem(mode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off :
					R.id.shuffle_mode_on);
			if (item != null)
			{
				item.setChecked(true);
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		SubMenu repeatMenu = (item != null) ? item.getSubMenu() : null;

		if (repeatMenu != null)
		{
			RepeatMode mode = loadRepeatMode();

			int resID;
			switch (mode)
			{
				case OFF:
				default:
				{
					resID = R.id.repeat_mode_off;
					break;
				}
				case ONE_TRACK:
				{
					resID = R.id.repeat_mode_single;
					break;
				}
				case ALL_TRACKS:
				{
					resID = R.id.repeat_mode_all;
					break;
				}
			}

			item = repeatMenu.findItem(resID);
			if (item != null)
			{
				item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The request code is the menu code from applyRingtoneWithPermission, mapped here to a
		// RingtoneManager type. A denial does nothing, and the pending request is cleared for
		// every code.
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// The playback service is bound only when no binding exists or is under way. The cache
		// service is bound on each start to match the unconditional unbind in onStop.
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent =
					new Intent("com.cynelia.lagucampursarimp3offline.audio.action.START", null, this,
							AudioService.class);
			intent.putExtra("com.cynelia.lagucampursarimp3offline.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, BIND_AUTO_CREATE);
		}
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.cynelia.lagucampursarimp3offline.broadcast.STATE_CHANGED");

			filter.addAction("com.cynelia.lagucampursarimp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.cynelia.lagucampursarimp3offline.broadcast.POSITION_CHANGED");
			filter.addAction("com.cynelia.lagucampursarimp3offline.broadcast.TRACK_CHANGED");
			filter.addAction("com.cynelia.lagucampursarimp3offline.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcast.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.cynelia.lagucampursarimp3offline.SetRingtoneService.RINGTONE_SET");

			filter.addAction("com.cynelia.lagucampursarimp3offline.SetRingtoneService.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				localBroadcast.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					"com.cynelia.lagucampursarimp3offline.Audio548525.PlaylistManager.broadcast.PLAYLIST_LOADED");

			filter.addAction("com.cynelia.lagucampursarimp3offline.Audio548525.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.cynelia.lagucampursarimp3offline.Audio548525.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.cynelia.lagucampursarimp3offline.Audio548525.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.cynelia.lagucampursarimp3offline.Audio548525.PlaylistManager.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				localBroadcast.registerReceiver(playlistReceiver, filter);
			}
		}

		// Shows idle controls until onServiceConnected fills them in.
		updatePlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Writes the playlist out unless the manager is busy saving or expanding.
		if (playlistExpandable && !Audio548525_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		unbindService(cacheConnection);

		if (serviceBound || serviceBinding)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcast.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			localBroadcast.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			localBroadcast.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The cached views are dropped, so they are looked up again after the next start.
		titleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	/**
	 * Runs one background pass that checks the cache service's records against the files on disk
	 * and the current playback. It returns whether anything changed, and onPostExecute then
	 * redraws the rows. It reads the activity's fields directly from the background thread.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio548525 activity;

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean) result;

			if (!isCancelled() && changed.booleanValue())
			{
				if (activity.playlistView != null)
				{
					RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final Object doInBackground(Object[] params)
		{
			if (activity.playlist != null)
			{
				if (activity.cacheService != null)
				{
					boolean needsUpdate = false;

					boolean cacheStorageAvailable =
							CachePolicy.isCacheStorageAvailable();
					boolean autoDownloadAllowed = CachePolicy.isAutoDownloadAllowed();

					final AudioService audioService = activity.audioService;

					if (audioService != null)
					{
						boolean serviceHasPlaylist = activity.playlist.matches(
								audioService.getPlaylist());

						// With the empty item, areSame matches no row when the service plays
						// another playlist.
						AudioItem currentItem =
								serviceHasPlaylist ? audioService.getCurrentItem() :
										AudioItem.empty();

						int numFiles = activity.playlist.size();

						for (int i = 0; i < numFiles && !isCancelled(); ++i)
						{
							AudioItem audioItem = activity.playlist.getItem(i);
							if (audioItem == null)
							{
								continue;
							}

							final String uri = audioItem.uri;

							boolean isCurrentItem = AudioItem.areSame(audioItem, currentItem);

							if (activity.cacheService.isTracked(uri))
							{
								CacheItem cacheItem =
										activity.cacheService.getItem(uri);
								if (cacheItem.cached)
								{
									// A record marked cached whose file is gone, or storage that
									// is unavailable, is marked incomplete.
									boolean existsAsFile = cacheStorageAvailable &&
											activity.isCachedFilePresent(cacheItem.fileName);

									if (!existsAsFile)
									{
										activity.cacheService.setComplete(uri, false);
										needsUpdate = true;
									}
								}
								else if (cacheItem.state ==
										CacheItem.State.DOWNLOADED)
								{
									// A finished download becomes complete when its file exists;
									// otherwise the record goes back to NONE.
									boolean existsAsFile = cacheStorageAvailable &&
											activity.isCachedFilePresent(cacheItem.fileName);

									if (existsAsFile)
									{
										activity.cacheService.setComplete(uri, true);
									}
									else
									{
										activity.cacheService.setStatus(uri, CacheItem.State.NONE);
									}

									needsUpdate = true;
								}

								CacheItem.State currentState = cacheItem.state;

								// Queued items start downloading only when policy allows and the
								// item can be cached and is not a live stream.
								if (autoDownloadAllowed &&
										currentState == CacheItem.State.QUEUED)
								{
									if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
									{
										activity.cacheService.download(audioItem
												.uri);
									}
								}
								else
								{
									// A PLAYING or STREAMING record that is not the service's
									// current item is stale and is set to STOPPED.
									if (currentState == CacheItem.State.PLAYING ||
											currentState == CacheItem.State.STREAMING)
									{
										if (!serviceHasPlaylist || !isCurrentItem)
										{
											activity.cacheService.setStatus(uri, CacheItem.State.STOPPED);
											needsUpdate = true;
										}
									}
								}
							}

							// The current item's record follows the service: STREAMING or PLAYING
							// while it plays, PAUSED when paused.
							if (serviceHasPlaylist && isCurrentItem)
							{
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										activity.cacheService.setStatus(uri, CacheItem.State.STREAMING);
									}
									else
									{
										activity.cacheService.setStatus(uri, CacheItem.State.PLAYING);
									}

									needsUpdate = true;
								}
								else if (audioService.isPaused())
								{
									activity.cacheService.setStatus(uri, CacheItem.State.PAUSED);
									needsUpdate = true;
								}
							}
						}
					}
					else
					{
						// Without a service, only the file checks run. The continue statements
						// skip records that need no change, so needsUpdate stays false for them.
						int numFiles = activity.playlist.size();

						for (int i = 0; i < numFiles && !isCancelled(); ++i)
						{
							AudioItem audioItem = activity.playlist.getItem(i);
							if (audioItem == null)
							{
								continue;
							}

							final String uri = audioItem.uri;

							if (activity.cacheService.isTracked(uri))
							{
								CacheItem cacheItem =
										activity.cacheService.getItem(uri);

								if (cacheItem.cached)
								{
									boolean existsAsFile = cacheStorageAvailable &&
											activity.isCachedFilePresent(cacheItem.fileName);

									if (!existsAsFile)
									{
										activity.cacheService.setComplete(uri, false);
									}
									else
									{
										continue;
									}
								}
								else if (cacheItem.state ==
										CacheItem.State.DOWNLOADED)
								{
									boolean existsAsFile = cacheStorageAvailable &&
											activity.isCachedFilePresent(cacheItem.fileName);

									if (existsAsFile)
									{
										activity.cacheService.setComplete(uri, true);
									}
									else
									{
										activity.cacheService.setStatus(uri, CacheItem.State.NONE);
									}
								}
								else
								{
									continue;
								}

								needsUpdate = true;
							}
						}
					}

					return new Boolean(needsUpdate);
				}
				else
				{
					AudioCacheService localCacheService = activity.cacheService;
				}
			}

			return new Boolean(false);
		}
	}

	/**
	 * The group id names the action and the item id carries the track index; onContextItemSelected
	 * reads both. Entries are added only for a valid index.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, final int clickIndex)
	{
		if (playlist != null && playlist.isValidIndex(clickIndex))
		{
			AudioItem clickedItem = playlist.getItem(clickIndex);

			if (clickedItem != null)
			{
				menu.setHeaderTitle(clickedItem.title);

				menu.add(6,
						clickIndex,
						0,
						R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}


			// The ringtone entry appears only on devices with telephony, matching the check in
			// setRingtoneFromTrack.
			if (ringtoneMenuEnabled && hasTelephony())
			{
				menu.add(1,
						clickIndex,
						0,
						R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled)
			{
				menu.add(2,
						clickIndex,
						0,
						R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled)
			{
				menu.add(3,
						clickIndex,
						0,
						R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled)
			{
				menu.add(4,
						clickIndex,
						0,
						R.string.audio_context_menu_share);
			}

		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		final int clickItemID = item.getItemId();
		// An item id of -1 carries no track index, so the base class handles it.
		if (clickItemID == -1)
		{
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId())
		{
			case 1:
			{
				// set ringtone if allowed
				if (ringtoneMenuEnabled)
				{
					// When the write-settings grant is missing, it is asked for first;
					// onActivityResult then continues with the storage-permission step.
					if (canWriteSettings())
					{
						applyRingtoneWithPermission(1, clickItemID);
					}
					else
					{
						requestWriteSettingsPermission(1, clickItemID);
					}

					return true;
				}

				break;
			}

			case 2:
			{
				// set notification sound if allowed
				if (notificationMenuEnabled)
				{
					if (canWriteSettings())
					{
						applyRingtoneWithPermission(2, clickItemID);
					}
					else
					{
						requestWriteSettingsPermission(2, clickItemID);
					}

					return true;
				}

				break;
			}

			case 3:
			{
				// set alarm sound if allowed
				if (alarmMenuEnabled)
				{
					if (canWriteSettings())
					{
						applyRingtoneWithPermission(3, clickItemID);
					}
					else
					{
						requestWriteSettingsPermission(3, clickItemID);
					}

					return true;
				}

				break;
			}

			case 4:
			{
				// share track if allowed
				if (!shareMenuEnabled)
				{
					break;
				}

				Intent intent = null;

				if (playlist != null)
				{
					AudioItem shareAudioItem =
							playlist.getItem(clickItemID);

					if (shareAudioItem != null)
					{
						String nowPlayingText = buildNowPlayingText(shareAudioItem);

						if (nowPlayingText.length() == 0)
						{
							nowPlayingText = getString(R.string.listening_to,
									AppInfo.getAppName(
											this,
											appNameResId));
						}

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
					}
					else
					{
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}

				if (intent != null)
				{
					startActivity(intent);
				}

				break;
			}

			case 6:
			{
				// track info
				if (playlist != null)
				{
					AudioItem clickedItem = playlist.getItem(clickItemID);
					if (clickedItem != null)
					{
						clickedItem.type.isLiveStream();

						// Stores the item and opens progress dialog 3; its onPrepareDialog starts
						// the fetch.
						trackInfoItem = clickedItem;
						showDialog(3);
					}
				}

				break;
			}

			case 11:
			{
				// download the track and play it when done
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(clickItemID);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
					{
						// Builds a PendingIntent that plays the clicked track once its download
						// finishes. It also carries a pending load intent, so the service can
						// reload this playlist. Each PendingIntent gets its own
						// RequestCodes.next() value; getService with the same request code and an
						// equal intent would return the existing PendingIntent.
						int queueID = RequestCodes.next();

						Playlist currentPlaylist = playlist;

						String title = audioItem.title;

						Intent actionIntent = new Intent(
								"com.cynelia.lagucampursarimp3offline.audio.action.PLAY",
								null,
								Audio548525.this,
								AudioService.class);
						actionIntent.putExtra("com.cynelia.lagucampursarimp3offline.extra.TRACK_INDEX",
								clickItemID);
						actionIntent.putExtra("com.cynelia.lagucampursarimp3offline.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null)
						{
							actionIntent.putExtra("com.cynelia.lagucampursarimp3offline.extra.PLAYLIST_ID",
									currentPlaylist.id);
						}

						actionIntent.putExtra(
								"com.cynelia.lagucampursarimp3offline.extra.PLAYLIST_MANAGER_PREFIX",
								Audio548525_PlaylistManager.getActionPrefix());

						if (title != null && !title.isEmpty())
						{
							actionIntent.putExtra("com.cynelia.lagucampursarimp3offline.extra.TITLE", title);
						}

						Intent loadFeedIntent =
								Audio548525_PlaylistManager.createLoadIntent(Audio548525.this,
										"Audio548525_playlist.json");
						actionIntent.putExtra("com.cynelia.lagucampursarimp3offline.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(Audio548525.this, RequestCodes.next(),
										loadFeedIntent,
										0));

						PendingIntent actionPendingIntent =
								PendingIntent.getService(
										Audio548525.this,
										queueID,
										actionIntent, 0);
						if (actionPendingIntent != null)
						{
							if (cacheService != null)
							{
								cacheService.startDownload(audioItem.uri, false, true,
										actionPendingIntent);
							}
							else
							{
								// Without a bound cache service, the same request is sent as a
								// DOWNLOAD intent with the autoplay PendingIntent attached.
								Intent downloadIntent = new Intent(
										"com.cynelia.lagucampursarimp3offline.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(),
										AudioCacheService.class);
								downloadIntent.putExtra("com.cynelia.lagucampursarimp3offline.extra.FROM_URI",
										audioItem.uri);
								downloadIntent.putExtra("com.cynelia.lagucampursarimp3offline.extra.AUTOPLAY",
										true);
								downloadIntent.putExtra(
										"com.cynelia.lagucampursarimp3offline.extra.AUTOPLAY_INTENT",
										actionPendingIntent);

								startService(downloadIntent);
							}

							buildEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}

				break;
			}

			case 12:
			{
				// download the track
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(clickItemID);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
					{
						if (cacheService != null)
						{
							cacheService.download(audioItem.uri);
						}
						else
						{
							// Same fallback as above, but without autoplay.
							Intent downloadIntent = new Intent(
									"com.cynelia.lagucampursarimp3offline.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);
							downloadIntent.putExtra("com.cynelia.lagucampursarimp3offline.extra.FROM_URI",
									audioItem.uri);
							downloadIntent.putExtra("com.cynelia.lagucampursarimp3offline.extra.AUTOPLAY",
									false);
							startService(downloadIntent);
						}
					}
				}

				break;
			}

			case 13:
			{
				// cancel the download
				if (playlist != null && cacheService != null)
				{
					AudioItem audioItem = playlist.getItem(clickItemID);
					if (audioItem != null)
					{
						cacheService.cancelDownload(audioItem.uri);
					}
				}

				break;
			}

			case 14:
			case 15:
			{
				// play the track
				playTrack(clickItemID);

				buildEventName();
				getActivityTitleForAnalytics();

				break;
			}

			case 16:
			{
				// pause the current track
				if (audioService != null && playlist != null &&
						(playlist.matches(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(clickItemID)))
				{
					audioService.startOffset = 0;
					audioService.setRestoreState(false);

					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio548525.this,
							audioService.getClass());

					startService(pauseIntent);
				}

				break;
			}

			case 17:
			{
				// stop the current track
				if (audioService != null && playlist != null &&
						(playlist.matches(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(clickItemID)))
				{
					audioService.startOffset = 0;
					audioService.setRestoreState(false);

					Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio548525.this,
							audioService.getClass());

					startService(stopIntent);
				}

				break;
			}

			case 18:
			{
				// rewind the track to the start
				if (audioService != null && playlist != null)
				{
					boolean updated = false;

					// For the playing track, the service seeks to 0 and the stored position is
					// reset. For any other track, only the stored position is reset, which needs
					// the cache service.
					if (playlist.matches(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(clickItemID))
					{
						audioService.startOffset = 0;
						audioService.setRestoreState(false);
						audioService.seekTo(0);

						if (cacheService != null)
						{
							cacheService.setPlaybackPosition(playlist.getUri(clickItemID), 0);
						}

						updated = true;
					}
					else if (cacheService != null)
					{
						cacheService.setPlaybackPosition(playlist.getUri(clickItemID), 0);
						updated = true;
					}

					if (updated)
					{
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}

				break;
			}

			case 19:
			{
				// delete the cached file
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(clickItemID);
					if (audioItem != null)
					{
						// Deletes through the bound service, or by sending a DELETE intent when it
						// is not bound.
						if (cacheService != null)
						{
							cacheService.deleteCache(audioItem.uri);
						}
						else
						{
							Intent deleteIntent = new Intent(
									"com.cynelia.lagucampursarimp3offline.AudioCache.action.DELETE", null,
									getApplicationContext(),
									AudioCacheService.class);
							deleteIntent.putExtra("com.cynelia.lagucampursarimp3offline.extra.FROM_URI",
									audioItem.uri);

							startService(deleteIntent);
						}
					}
				}

				break;
			}

			default:
			{
				return super.onContextItemSelected(item);
			}

		}

		return true;
	}

	/**
	 * Hands the playlist over through the manager's static current playlist before starting the
	 * service, so the SAVE action has something to write.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent(
				"com.cynelia.lagucampursarimp3offline.Audio548525.PlaylistManager.action.SAVE", null,
				this, Audio548525_PlaylistManager.class);
		saveIntent.putExtra("com.cynelia.lagucampursarimp3offline.PlaylistManager.extra.FILENAME",
				"Audio548525_playlist.json");

		Audio548525_PlaylistManager.setCurrentPlaylist(playlist);

		startService(saveIntent);
	}

	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = findViewById(R.id.seekbar);
		}

		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}

		setCurrentTimeText("0:00");
	}

	private void startBlinking()
	{
		if (blinkController != null)
		{
			blinkController.start();
		}
	}

	/**
	 * Only stops when the time view is known, and makes it visible again so it is not left hidden.
	 */
	private void stopBlinking()
	{
		if (blinkController != null && currentTimeView != null)
		{
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updateModeIndicators()
	{
		updateShuffleIndicator(loadShuffleMode());
		updateRepeatIndicator(loadRepeatMode());
	}

	/**
	 * On connect, the service reference is taken from the binder, the controls are filled in, and
	 * blinking resumes if this playlist is paused. If the service holds a non-empty matching
	 * playlist, this screen adopts that object; if its playlist is empty or missing, it gets this
	 * screen's. A pending auto-play then starts without the stopped-or-paused check that
	 * refreshPlaylistAdapter makes.
	 */
	private ServiceConnection playbackConnection =
			new ServiceConnection()
			{
				public void onServiceConnected(ComponentName name, IBinder service)
				{
					audioService =
							(AudioService) ((ServiceBinder) service).serviceReference.get();
					serviceBound = true;

					updatePlaybackUi();

					if (audioService != null && isPlayingPlaylist() &&
							audioService.getState() == AudioService.State.Paused)
					{
						startBlinking();
					}

					if (playlist != null && audioService != null)
					{
						Playlist audioServicePlaylist = audioService.getPlaylist();

						if (audioServicePlaylist != null && audioServicePlaylist.size() != 0)
						{
							if (playlist.matches(audioServicePlaylist))
							{
								playlist = audioServicePlaylist;
								audioService.startOffset = 0;
								audioService.setRestoreState(false);

								PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
								if (adapter != null)
								{
									adapter.setPlaylist(audioServicePlaylist);
								}
							}
						}
						else
						{
							audioService.setPlaylist(playlist);
							audioService.startOffset = 0;
							audioService.setRestoreState(false);
						}

						if (autoPlayTrack >= 0)
						{
							playTrack(autoPlayTrack);

							autoPlayTrack = -1;
							pendingAutoPlay = false;
						}
						else if (pendingAutoPlay)
						{
							playTrack(0);
							pendingAutoPlay = false;
						}
					}

					updateModeIndicators();
				}

				public void onServiceDisconnected(ComponentName name)
				{
					// Only the flag is cleared; audioService keeps its last reference until
					// onDestroy.
					serviceBound = false;
				}
			};

	/**
	 * On connect, the cache service is told which cache files to use, and a CacheSyncTask is
	 * started to bring the row states up to date. The task is kept in a field so onStop can cancel
	 * it.
	 */
	private ServiceConnection cacheConnection =
			new ServiceConnection()
			{
				public void onServiceConnected(ComponentName name, IBinder service)
				{
					cacheService =
							(AudioCacheService) ((ServiceBinder) service).serviceReference.get();
					cacheBound = true;

					cacheService.setCurrent("audio_cache.dat");
					cacheService.prefetch("Audio548525_cache.dat");
					cacheSyncTask = new CacheSyncTask();
					cacheSyncTask.activity = Audio548525.this;
					cacheSyncTask.execute();
				}

				public void onServiceDisconnected(ComponentName name)
				{
					cacheBound = false;
					cacheListener = null;
				}
			};
}
