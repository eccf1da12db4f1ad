/*
 * Keeps one cache record per track URL in a ConcurrentHashMap and reports every real change to
 * statusListener. Each setter first calls track, which creates a missing record, and then touches
 * the record only when the value differs, so repeating a call with the same value fires no
 * listener. A record stores only a bare file name, which getPath joins to the cache folder from
 * CachePolicy on every call. toJson and fromJson are the index format that AudioCacheLoader and
 * AudioCacheSaver read and write.
 */
package com.cynelia.lagucampursarimp3offline;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The records of one audio cache index file, keyed by track URL. Every change to a record is
 * reported to statusListener with the record's state. A record's file lives in the cache folder;
 * when setPath gives a record a new file, its old file is deleted and the result goes to
 * deleteListener. The maps are used from the main thread and from background tasks.
 */
public class AudioCacheMap {
	/**
	 * Told whether the old file of a record could be deleted.
	 */
	public interface DeleteListener {
		void onDeleteResult(String key, String filePath, boolean success);
	}

	/**
	 * Stands for "no map"; the service replaces it with a map of its own.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/**
	 * Both listeners are volatile and are read once into a local before use, so a listener cleared
	 * by another thread between the check and the call is never invoked as null.
	 */
	public volatile StatusListener statusListener;
	public volatile DeleteListener deleteListener;
	private final Map<String, CacheItem> m_items = new ConcurrentHashMap<String, CacheItem>();

	public AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	public final boolean isTracked(String key) {
		return key != null && m_items.containsKey(key);
	}

	public final boolean isCached(String key) {
		CacheItem item = key != null ? m_items.get(key) : null;
		return item != null && item.cached;
	}

	/**
	 * Returns the record itself, or an empty record for a URL that is not tracked.
	 */
	public final CacheItem getItem(String key) {
		CacheItem item = key != null ? m_items.get(key) : null;
		// The empty record is not put into the map, so changing it does nothing to the map; use
		// the setters to create a record.
		return item != null ? item : CacheItem.empty();
	}

	public final CacheItem.State getStatus(String key) {
		return getItem(key).state;
	}

	public final void setStatus(String key, CacheItem.State status) {
		CacheItem item = track(key);
		if (item.state != status) {
			item.state = status;
			changed(key, item);
		}
	}

	public final void setComplete(String key, boolean complete) {
		CacheItem item = track(key);
		if (item.cached != complete) {
			item.cached = complete;
			changed(key, item);
		}
	}

	public final void setProgress(String key, int percent) {
		CacheItem item = track(key);
		if (item.progress != percent) {
			item.progress = percent;
			changed(key, item);
		}
	}

	public final void setPlaybackPosition(String key, int position) {
		CacheItem item = track(key);
		if (item.position != position) {
			item.position = position;
			changed(key, item);
		}
	}

	/**
	 * Gives the record a new file, not yet complete. A different old file is deleted.
	 */
	public final void setPath(final String key, String filePath) {
		CacheItem item = track(key);
		// Only the name part is kept, so a path in another folder is still read back from the
		// cache folder by getPath.
		String fileName = new File(filePath).getName();
		if (!fileName.equals(item.fileName)) {
			// The old path is taken before the new name is stored; afterwards getPath would return
			// the new file.
			final String oldPath = getPath(key);
			item.fileName = fileName;
			item.cached = false;
			changed(key, item);
			// An empty old path means the record had no file. The delete runs in a FileDeleteTask,
			// and its result reaches deleteListener only if one is set when the task finishes.
			if (oldPath.length() > 0 && new File(oldPath).exists()) {
				new FileDeleteTask(new FileDeleteTask.Callback() {
					@Override
					public void onResult(boolean success) {
						DeleteListener listener = deleteListener;
						if (listener != null) {
							listener.onDeleteResult(key, oldPath, success);
						}
					}
				}).execute(oldPath);
			}
		}
	}

	/**
	 * The full path of the record's file, or "" when the URL has no file.
	 */
	public final String getPath(String key) {
		CacheItem item = key != null ? m_items.get(key) : null;
		if (item == null || item.fileName.length() == 0) {
			return "";
		}
		return new File(getDirectory(), item.fileName).getPath();
	}

	/**
	 * A new file path in the cache folder for the URL, keeping the extension of its last segment.
	 */
	public final String newTempPath(String key) {
		String extension = "";
		String path = Uri.parse(key).getPath();
		int dot = path != null ? path.lastIndexOf('.') : -1;
		if (dot >= 0 && path.indexOf('/', dot) < 0) {
			extension = path.substring(dot);
		}
		// The name joins the URL's hash with the current time, both in hex. Two calls for the same
		// URL in the same millisecond therefore give the same name.
		String fileName = Integer.toHexString(key.hashCode()) + "_"
				+ Long.toHexString(System.currentTimeMillis()) + extension;
		return new File(getDirectory(), fileName).getPath();
	}

	public final String getDirectory() {
		return CachePolicy.getCacheDirectory().getPath();
	}

	/**
	 * Copies the other map's records into this one; its records replace those with the same URL.
	 */
	public final void mergeFrom(AudioCacheMap other) {
		// Afterwards both maps share the same CacheItem objects, so a change made through either
		// map shows in both. Records found only in this map stay.
		m_items.putAll(other.m_items);
	}

	/**
	 * The record's progress is not written, so it does not survive a save and reload.
	 */
	final JSONObject toJson() throws JSONException {
		JSONArray items = new JSONArray();
		for (Map.Entry<String, CacheItem> entry : m_items.entrySet()) {
			CacheItem item = entry.getValue();
			JSONObject json = new JSONObject();
			json.put("key", entry.getKey());
			json.put("state", item.state.name());
			json.put("cached", item.cached);
			json.put("fileName", item.fileName);
			json.put("position", item.position);
			items.put(json);
		}
		return new JSONObject().put("items", items);
	}

	/**
	 * Every field is required, so a missing one throws JSONException, and an unknown state name
	 * throws IllegalArgumentException from valueOf. The new map has no listeners.
	 */
	static AudioCacheMap fromJson(JSONObject json) throws JSONException {
		AudioCacheMap map = new AudioCacheMap(null);
		JSONArray items = json.getJSONArray("items");
		for (int i = 0; i < items.length(); ++i) {
			JSONObject entry = items.getJSONObject(i);
			CacheItem item = new CacheItem();
			item.state = CacheItem.State.valueOf(entry.getString("state"));
			item.cached = entry.getBoolean("cached");
			item.fileName = entry.getString("fileName");
			item.position = entry.getInt("position");
			map.m_items.put(entry.getString("key"), item);
		}
		return map;
	}

	/**
	 * Synchronized so that two threads tracking the same new URL get one record. Without it, both
	 * could create a record and the changes to one of them would be lost.
	 */
	private synchronized CacheItem track(String key) {
		CacheItem item = m_items.get(key);
		if (item == null) {
			item = new CacheItem();
			m_items.put(key, item);
		}
		return item;
	}

	private void changed(String key, CacheItem item) {
		StatusListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChange(key, item.state);
		}
	}
}
