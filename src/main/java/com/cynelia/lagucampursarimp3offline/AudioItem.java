/*
 * Describes a playlist track and classifies it by its uri string: isAsset, isRemote and
 * isCacheable test the scheme text without parsing the uri. toJson with fromJson, and
 * writeToParcel with CREATOR, must carry the same fields. The parcel order must match exactly,
 * because fields are read back by position.
 */
package com.cynelia.lagucampursarimp3offline;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * One track of a {@link Playlist}: its type, where it is read from (an asset path relative to
 * the playlist folder, or a URL) and the text shown for it. Passed between components as a
 * Parcelable and saved with the playlist as JSON.
 */
public class AudioItem implements Parcelable
{
	/**
	 * What kind of audio a track holds. The track type arrays name these constants, in any case.
	 */
	public enum TrackType
	{
		/** A track of fixed length, which can be sought and cached. */
		FILE,
		/** A radio stream without an end. */
		LIVE_STREAM;

		public boolean isLiveStream()
		{
			return this == LIVE_STREAM;
		}

		/**
		 * Reads a type from a track type array entry; an entry naming no type is a FILE.
		 */
		public static TrackType parse(String name)
		{
			// equalsIgnoreCase is false for null, so a null name also gives FILE. Example:
			// "live_stream" gives LIVE_STREAM and "radio" gives FILE.
			for (TrackType type : values())
			{
				if (type.name().equalsIgnoreCase(name))
				{
					return type;
				}
			}
			return FILE;
		}
	}

	public TrackType type;
	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;

	public AudioItem(TrackType type, String uri, String title, String description)
	{
		this.type = type;
		this.uri = uri;
		this.title = title;
		this.description = description;
	}

	/**
	 * An item without a track, standing in where no track is current; it is the same as no
	 * other item.
	 */
	public static AudioItem empty()
	{
		return new AudioItem(TrackType.FILE, "", "", "");
	}

	/**
	 * True when both items name the same track, the same uri under the same title.
	 */
	public static boolean areSame(AudioItem first, AudioItem second)
	{
		// Identical references count as the same only when they are not null, so two nulls are not
		// the same.
		if (first == second)
		{
			return first != null;
		}
		// An empty uri never matches, so two empty() items are not the same.
		return first != null && second != null && !TextUtils.isEmpty(first.uri)
				&& first.uri.equals(second.uri) && TextUtils.equals(first.title, second.title);
	}

	/**
	 * True for an asset of the app: a path without a scheme, read relative to the playlist folder.
	 */
	public boolean isAsset()
	{
		return uri != null && !uri.contains(":");
	}

	/**
	 * True for a track read over the network.
	 */
	public boolean isRemote()
	{
		return uri != null && uri.contains("://") && !uri.toLowerCase(Locale.US).startsWith("file:")
				&& !uri.toLowerCase(Locale.US).startsWith("content:");
	}

	/**
	 * True for a track the audio cache can download with a plain HTTP GET.
	 */
	public boolean isCacheable()
	{
		// A null uri becomes "" and is not cacheable. An ftp URL is remote but not cacheable.
		String lower = uri != null ? uri.toLowerCase(Locale.US) : "";
		return lower.startsWith("http://") || lower.startsWith("https://");
	}

	JSONObject toJson() throws JSONException
	{
		JSONObject json = new JSONObject();
		json.put("type", type.name());
		json.put("uri", uri);
		json.put("title", title);
		json.put("description", description);
		// putOpt skips null values, so an absent tag leaves no key, and fromJson reads it back as
		// null through the optString fallback.
		json.putOpt("artist", artist);
		json.putOpt("album", album);
		json.putOpt("year", year);
		return json;
	}

	static AudioItem fromJson(JSONObject json) throws JSONException
	{
		// type and uri are required, so a missing one throws JSONException. An unknown type
		// becomes FILE rather than failing.
		AudioItem item = new AudioItem(TrackType.parse(json.getString("type")), json.getString("uri"),
				json.optString("title", null), json.optString("description", null));
		item.artist = json.optString("artist", null);
		item.album = json.optString("album", null);
		item.year = json.optString("year", null);
		return item;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(type.name());
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			// Arguments are evaluated left to right, so the reads return uri, title and
			// description in the order writeToParcel wrote them. valueOf throws on a type name
			// this enum lacks.
			AudioItem item = new AudioItem(TrackType.valueOf(in.readString()), in.readString(),
					in.readString(), in.readString());
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
