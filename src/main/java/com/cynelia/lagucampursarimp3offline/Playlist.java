/*
 * Holds a list of tracks and a cursor into it, and moves the cursor forward or back under the
 * repeat, shuffle and start modes. The order array maps play positions to list indices and is read
 * only in shuffle mode. It is drawn the first time shuffle mode needs it, whether the playlist was
 * just built or was switched to shuffle later. PlaylistBuilder gathers the tracks, possibly on a
 * worker thread that may cancel it, and build copies them into the playlist. PlaylistStorage
 * writes a playlist through toJson into a timestamped JSON file and reads it back through
 * fromJson, which also restores the saved order and current index.
 */
package com.cynelia.lagucampursarimp3offline;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks with its play order and modes: which track is current, how the next
 * one is chosen (shuffle, repeat, start mode), and the helpers that build it from the track
 * arrays ({@link PlaylistBuilder}) and save it to or load it from a JSON file
 * ({@link PlaylistStorage}).
 */
public class Playlist
{
	private static final String TAG = "Playlist";

	/** What happens after the last track, or after the current one on its own. */
	public enum RepeatMode
	{
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	/** Whether tracks follow the list or a shuffled order. */
	public enum ShuffleMode
	{
		SEQUENTIAL,
		SHUFFLE
	}

	/** Whether the next track starts by itself when one ends. */
	public enum StartMode
	{
		MANUAL,
		AUTOMATIC
	}

	/** Why the playlist moves on: the user asked, or the track ended. */
	public enum AdvanceReason
	{
		MANUAL,
		AUTOMATIC
	}

	public final String id;
	public final String title;
	public final String description;
	public final String author;
	public final String genre;
	public final String artwork;
	/** Asset folder the asset uris of the tracks are relative to; null or empty for the root. */
	public final String folder;
	/** Class name of the screen the playlist belongs to. */
	public final String ownerClassName;
	/**
	 * The modes are public and may change at any time; moving shuffleMode to SHUFFLE makes the
	 * next positionOf, indexAt or toJson draw an order if none was drawn yet.
	 */
	public StartMode startMode;
	public RepeatMode repeatMode;
	public ShuffleMode shuffleMode;
	/** Player state of the playlist, as the audio service last reported it. */
	public AudioService.State state = AudioService.State.Stopped;

	/**
	 * Filled once from the builder and never changed afterwards, so a list index stays valid for
	 * the playlist's whole life.
	 */
	private final List<AudioItem> items;
	/** Play order in shuffle mode: list indices, one each. */
	private int[] order;
	/** True once order holds a drawn or saved shuffle order. */
	private boolean shuffled;
	/**
	 * -1 means no track is chosen. setCurrentIndex stores any value unchecked, and getItem then
	 * returns null for one out of range.
	 */
	private int currentIndex = -1;

	private Playlist(PlaylistBuilder builder)
	{
		id = builder.id;
		title = builder.title;
		description = builder.description;
		author = builder.author;
		genre = builder.genre;
		artwork = builder.artwork;
		folder = builder.folder;
		ownerClassName = builder.ownerClassName;
		startMode = builder.startMode;
		repeatMode = builder.repeatMode;
		shuffleMode = builder.shuffleMode;
		// A copy, so tracks the builder adds later do not reach this playlist.
		items = new ArrayList<AudioItem>(builder.items);
		// Starts as the identity, for example [0, 1, 2] for three tracks.
		order = new int[items.size()];
		for (int i = 0; i < order.length; ++i)
		{
			order[i] = i;
		}
	}

	/**
	 * True when the screen's track arrays name tracks for the playlist manager to expand.
	 */
	public static boolean isExpandable(Context context, int trackTypesResId, int filesResId)
	{
		Resources resources = context.getResources();
		// Both arrays must be non-empty: 0 track types and 5 files gives false.
		return Math.min(resources.getStringArray(trackTypesResId).length,
				resources.getStringArray(filesResId).length) > 0;
	}

	/**
	 * Logs the playlists about to be compared when the service's playlist is brought in line
	 * with a screen's.
	 */
	public static void validate()
	{
		// Only logs; it compares nothing itself.
		Log.d(TAG, "comparing the service playlist with the screen playlist");
	}

	public int size()
	{
		return items.size();
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index)
	{
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int getCurrentIndex()
	{
		return currentIndex;
	}

	public void setCurrentIndex(int index)
	{
		currentIndex = index;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	public boolean isCurrentIndex(int index)
	{
		// The -1 check keeps an index of -1 from matching a playlist that has no current track.
		return index != -1 && index == currentIndex;
	}

	public int indexOf(AudioItem item)
	{
		for (int i = 0; i < items.size(); ++i)
		{
			// Returns the first match, so with duplicate tracks the earliest index wins.
			if (AudioItem.areSame(items.get(i), item))
			{
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri)
	{
		for (int i = 0; i < items.size(); ++i)
		{
			// TextUtils.equals counts two nulls as equal, so a null uri finds the first track
			// whose uri is null.
			if (TextUtils.equals(items.get(i).uri, uri))
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * True when both are the same playlist, by id; the tracks may differ.
	 */
	public boolean matches(Playlist other)
	{
		// Two playlists whose ids are both null also match.
		return other != null && TextUtils.equals(id, other.id);
	}

	/**
	 * True when both are this very object.
	 */
	public boolean isIdenticalTo(Playlist other)
	{
		return this == other;
	}

	public boolean hasSameOrder(Playlist other)
	{
		// Compares the stored arrays directly rather than through getOrder, so neither side draws
		// an order here.
		return other != null && Arrays.equals(order, other.order);
	}

	/**
	 * Draws a new shuffle order. The current track, if any, comes first so that shuffling does not
	 * jump away from it.
	 */
	public void shuffle()
	{
		// Set before anything else: positionOf below calls getOrder in shuffle mode, which would
		// call shuffle again and recurse if this flag were still false.
		shuffled = true;
		Random random = new Random();
		// Fisher–Yates over the existing order, which gives every permutation the same chance
		// whatever the order was before.
		for (int i = order.length - 1; i > 0; --i)
		{
			int j = random.nextInt(i + 1);
			int swap = order[i];
			order[i] = order[j];
			order[j] = swap;
		}
		// In shuffle mode, for example, with a drawn order of [2, 0, 1] and current track 1 at
		// position 2, the swap gives [1, 0, 2].
		int position = positionOf(currentIndex);
		// Position 0 is already first; -1 means there is no current track, so nothing moves.
		if (position > 0)
		{
			int swap = order[0];
			order[0] = order[position];
			order[position] = swap;
		}
	}

	/**
	 * The play order; a playlist in shuffle mode that has none yet, however it was built or set,
	 * draws one first.
	 */
	private int[] getOrder()
	{
		if (shuffleMode == ShuffleMode.SHUFFLE && !shuffled)
		{
			shuffle();
		}
		return order;
	}

	/**
	 * Moves to the next track. A track that ended is repeated under ONE_TRACK and ends the
	 * playlist under StartMode.MANUAL; past the last track the playlist starts again only under
	 * ALL_TRACKS. Returns false, leaving the current track, when there is no next one.
	 */
	public boolean moveToNext(AdvanceReason reason)
	{
		// An empty playlist has nothing to move to, so it returns false whatever the reason or
		// mode.
		if (items.isEmpty())
		{
			return false;
		}
		if (reason == AdvanceReason.AUTOMATIC)
		{
			if (startMode == StartMode.MANUAL)
			{
				// Under MANUAL a track that ended stops playback, and the same track stays
				// current.
				return false;
			}
			if (repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
			{
				// Keeps currentIndex and reports true, so the caller plays the same track again;
				// with no valid current track it falls through and picks the next one.
				return true;
			}
		}
		// A current index of -1 gives position 0, the first track. In sequential mode with 5
		// tracks and current index 4, the position is 5: ALL_TRACKS wraps to 0, and any other
		// repeat mode returns false.
		int position = positionOf(currentIndex) + 1;
		if (position >= items.size())
		{
			if (repeatMode != RepeatMode.ALL_TRACKS)
			{
				return false;
			}
			position = 0;
		}
		// Turns the play position back into a list index, which is the position itself in
		// sequential mode.
		currentIndex = indexAt(position);
		return true;
	}

	/**
	 * Moves to the previous track; before the first one it goes to the last under ALL_TRACKS and
	 * stays on the first otherwise. Returns false for an empty playlist.
	 */
	public boolean moveToPrevious()
	{
		if (items.isEmpty())
		{
			return false;
		}
		// For example, current track 0 under OFF gives -1, which clamps to 0, so the method stays
		// on the first track and still returns true.
		int position = positionOf(currentIndex) - 1;
		if (position < 0)
		{
			// Under ALL_TRACKS a current index of -1 also lands on the last track, since -2 is
			// below 0 as well.
			position = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
		}
		currentIndex = indexAt(position);
		return true;
	}

	/** Position of a list index in the play order, -1 for none. */
	private int positionOf(int index)
	{
		if (shuffleMode != ShuffleMode.SHUFFLE)
		{
			// In sequential mode the play position and the list index are the same number.
			return isValidIndex(index) ? index : -1;
		}
		for (int i = 0; i < order.length; ++i)
		{
			// Calls getOrder, so the first lookup in shuffle mode draws the order; the array's
			// length never changes, so the loop bound stays valid.
			if (getOrder()[i] == index)
			{
				return i;
			}
		}
		return -1;
	}

	/** List index at a position of the play order. */
	private int indexAt(int position)
	{
		// The caller must pass a position from 0 to size() - 1; in shuffle mode a position outside
		// that range throws.
		return shuffleMode == ShuffleMode.SHUFFLE ? getOrder()[position] : position;
	}

	JSONObject toJson() throws JSONException
	{
		JSONObject json = new JSONObject();
		// id is the one required key; the fields below use putOpt, which leaves out nulls, and
		// fromJson's optString(..., null) reads a missing key back as null.
		json.put("id", id);
		json.putOpt("title", title);
		json.putOpt("description", description);
		json.putOpt("author", author);
		json.putOpt("genre", genre);
		json.putOpt("artwork", artwork);
		json.putOpt("folder", folder);
		json.putOpt("ownerClassName", ownerClassName);
		json.putOpt("startMode", startMode != null ? startMode.name() : null);
		json.putOpt("repeatMode", repeatMode != null ? repeatMode.name() : null);
		json.putOpt("shuffleMode", shuffleMode != null ? shuffleMode.name() : null);
		// Saved as it is, -1 included.
		json.put("currentIndex", currentIndex);
		JSONArray tracks = new JSONArray();
		JSONArray playOrder = new JSONArray();
		for (int i = 0; i < items.size(); ++i)
		{
			tracks.put(items.get(i).toJson());
			// Uses getOrder, so a shuffle-mode playlist that has no order yet draws one while it
			// is being saved.
			playOrder.put(getOrder()[i]);
		}
		json.put("tracks", tracks);
		json.put("order", playOrder);
		return json;
	}

	static Playlist fromJson(JSONObject json) throws JSONException
	{
		// getString throws JSONException when the id is missing.
		PlaylistBuilder builder = new PlaylistBuilder(json.getString("id"), json.optString("title", null));
		builder.description = json.optString("description", null);
		builder.author = json.optString("author", null);
		builder.genre = json.optString("genre", null);
		builder.artwork = json.optString("artwork", null);
		builder.folder = json.optString("folder", null);
		builder.ownerClassName = json.optString("ownerClassName", null);
		// A missing mode keeps the builder's default: AUTOMATIC, OFF or SEQUENTIAL.
		if (json.has("startMode"))
		{
			builder.startMode = StartMode.valueOf(json.getString("startMode"));
		}
		if (json.has("repeatMode"))
		{
			builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
		}
		if (json.has("shuffleMode"))
		{
			builder.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
		}
		JSONArray tracks = json.getJSONArray("tracks");
		for (int i = 0; i < tracks.length(); ++i)
		{
			builder.items.add(AudioItem.fromJson(tracks.getJSONObject(i)));
		}
		// The playlist is built first, so its order array already has one entry per track before
		// the saved order is copied over it.
		Playlist playlist = builder.build();
		JSONArray playOrder = json.getJSONArray("order");
		// The saved order must have at least as many entries as there are tracks; a shorter one
		// throws JSONException from getInt.
		for (int i = 0; i < playlist.order.length; ++i)
		{
			playlist.order[i] = playOrder.getInt(i);
		}
		// The saved order counts as drawn only in shuffle mode; a sequential playlist switched to
		// shuffle later draws a fresh order.
		playlist.shuffled = playlist.shuffleMode == ShuffleMode.SHUFFLE;
		playlist.currentIndex = json.getInt("currentIndex");
		return playlist;
	}

	/**
	 * Builds a playlist: its id and descriptive fields, its modes, and the tracks read from the
	 * four track arrays (files, titles, descriptions, types). The playlist managers expand with it
	 * on their worker thread, where it can be cancelled.
	 */
	public static class PlaylistBuilder
	{
		public String id;
		public String title;
		public String description;
		public String author;
		public String genre;
		public String artwork;
		public String folder;
		public String ownerClassName;
		/**
		 * Defaults for a new playlist: tracks advance by themselves, there is no repeat, and
		 * tracks play in list order.
		 */
		public StartMode startMode = StartMode.AUTOMATIC;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * Volatile because the worker thread writes these flags while other threads read them
		 * through isPending, isRunning and isCancelled.
		 */
		private volatile boolean started;
		private volatile boolean finished;
		private volatile boolean cancelled;

		/**
		 * A builder for the given screen, which owns the playlist unless told otherwise.
		 */
		public PlaylistBuilder(Context context)
		{
			// id and title stay null here; the caller fills them in.
			ownerClassName = context.getClass().getName();
		}

		public PlaylistBuilder(String id, String title)
		{
			this.id = id;
			this.title = title;
		}

		/**
		 * Adds the tracks named in the four string array resources.
		 */
		public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId,
				int descriptionsResId, int trackTypesResId)
		{
			Resources resources = context.getResources();
			return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
					resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
		}

		/**
		 * Adds one track per file, with the title, description and type at the same index. Stops
		 * early when cancelled.
		 */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
				String[] trackTypes)
		{
			started = true;
			// Cancellation is checked before each track, and the tracks already added stay.
			// titles, descriptions and trackTypes must each be at least as long as files.
			for (int i = 0; i < files.length && !cancelled; ++i)
			{
				items.add(new AudioItem(AudioItem.TrackType.parse(trackTypes[i]), files[i], titles[i],
						descriptions[i]));
			}
			return this;
		}

		public Playlist build()
		{
			// Marks the builder as finished even after a cancel, so isRunning is false from here
			// on.
			finished = true;
			return new Playlist(this);
		}

		public void cancel()
		{
			cancelled = true;
		}

		public boolean isCancelled()
		{
			return cancelled;
		}

		public boolean isPending()
		{
			// Pending lasts until addTracks starts, running lasts until build or cancel, and a
			// cancel ends both.
			return !started && !finished && !cancelled;
		}

		public boolean isRunning()
		{
			return started && !finished && !cancelled;
		}
	}

	/**
	 * Saves a playlist to a JSON file in the app's files, stamped with the time of saving, and
	 * loads it back. The playlist managers set {@link #state} to CANCELLED to stop a load.
	 */
	public static class PlaylistStorage
	{
		public enum StorageState
		{
			PENDING,
			RUNNING,
			DONE,
			FAILED,
			CANCELLED
		}

		/**
		 * Volatile so that a CANCELLED written by another thread is seen by the read loop in load.
		 */
		public volatile StorageState state = StorageState.PENDING;
		/** When the loaded or saved playlist was saved, in milliseconds since the epoch. */
		public long timestamp;
		/**
		 * Null for a storage made with no playlist until a load succeeds.
		 */
		private Playlist playlist;

		public PlaylistStorage()
		{
		}

		public PlaylistStorage(Playlist playlist)
		{
			this.playlist = playlist;
		}

		/**
		 * Reads the file. A missing file throws FileNotFoundException and an unreadable one
		 * IOException; a file that is not a saved playlist marks the storage as failed.
		 */
		public void load(Context context, String filename) throws IOException
		{
			state = StorageState.RUNNING;
			String text;
			try
			{
				InputStream in = context.openFileInput(filename);
				try
				{
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					byte[] buffer = new byte[8192];
					int count;
					// The cancel flag is checked between reads, so a cancel takes effect within
					// one 8 KB read.
					while ((count = in.read(buffer)) != -1 && state != StorageState.CANCELLED)
					{
						bytes.write(buffer, 0, count);
					}
					// The bytes are decoded only once the whole file has been read, so a
					// multi-byte UTF-8 character split across two reads comes out whole.
					text = bytes.toString("UTF-8");
				}
				finally
				{
					in.close();
				}
			}
			catch (IOException e)
			{
				// FileNotFoundException is an IOException too, so a missing file also ends as
				// FAILED before the exception is rethrown.
				state = StorageState.FAILED;
				throw e;
			}
			if (state == StorageState.CANCELLED)
			{
				// After a cancel, the state stays CANCELLED and the timestamp and playlist are
				// left as they were.
				return;
			}
			try
			{
				JSONObject json = new JSONObject(text);
				timestamp = json.getLong("timestamp");
				playlist = fromJson(json.getJSONObject("playlist"));
				// DONE is set only after both the timestamp and the playlist have been read.
				state = StorageState.DONE;
			}
			catch (JSONException e)
			{
				Log.w(TAG, "not a saved playlist: " + filename, e);
				state = StorageState.FAILED;
			}
		}

		/**
		 * The playlist that was loaded or is to be saved.
		 */
		public Playlist getPlaylist(Context context)
		{
			return playlist;
		}

		/**
		 * Writes the playlist to the file, stamped with the current time.
		 */
		public void save(Context context, String filename) throws IOException
		{
			state = StorageState.RUNNING;
			try
			{
				// The time is taken before anything is written, so it changes even when the save
				// then fails.
				timestamp = System.currentTimeMillis();
				JSONObject saved = new JSONObject();
				saved.put("timestamp", timestamp);
				saved.put("playlist", playlist.toJson());
				// MODE_PRIVATE replaces any earlier file with this name.
				FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try
				{
					out.write(saved.toString().getBytes("UTF-8"));
				}
				finally
				{
					out.close();
				}
				state = StorageState.DONE;
			}
			catch (JSONException e)
			{
				state = StorageState.FAILED;
				// Wrapped, so callers handle only IOException.
				throw new IOException(e);
			}
			catch (IOException e)
			{
				state = StorageState.FAILED;
				throw e;
			}
		}

		public boolean isPending()
		{
			return state == StorageState.PENDING;
		}

		public boolean isRunning()
		{
			return state == StorageState.RUNNING;
		}

		public boolean isCancelled()
		{
			return state == StorageState.CANCELLED;
		}

		public boolean hasFailed()
		{
			return state == StorageState.FAILED;
		}
	}
}
