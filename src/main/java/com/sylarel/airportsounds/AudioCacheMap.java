/*
 * Keeps cache entries in a HashMap keyed by audio uri. Setters create entries on demand through
 * put, while getters never create them and fall back to the shared empty entry. Only status
 * changes reach the listener. The Parcelable form is also the file format that AudioCacheSaver
 * writes and AudioCacheLoader reads.
 */
package com.sylarel.airportsounds;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache: audio uris mapped to their entries. A setter on a uri the map does not hold
 * yet adds an entry for it, and every status change is passed to the listener.
 */
public class AudioCacheMap implements CacheRequest, Parcelable {
	static final AudioCacheMap EMPTY = new AudioCacheMap();

	private final HashMap<String, CacheItem> items = new HashMap<>();
	/**
	 * The listener is not written to the parcel, so a map read back has none until setListener is
	 * called.
	 */
	private CacheRequest.Listener listener;

	AudioCacheMap() {
	}

	/**
	 * Returns the existing entry or stores a new default one (status NONE, empty path, progress 0,
	 * not downloaded), so setters never see null.
	 */
	private CacheItem put(String fileName) {
		CacheItem item = items.get(fileName);
		if (item == null) {
			item = new CacheItem();
			items.put(fileName, item);
		}
		return item;
	}

	@Override
	public void setListener(CacheRequest.Listener listener) {
		this.listener = listener;
	}

	@Override
	public void setDownloaded(String fileName, boolean downloaded) {
		put(fileName).downloaded = downloaded;
	}

	@Override
	public void setProgress(String fileName, int progress) {
		put(fileName).progress = progress;
	}

	@Override
	public void setProgressAndStatus(String fileName, int progress, CacheItem.Status status) {
		put(fileName).progress = progress;
		// Progress is written before setStatus, so a listener called from there already sees it.
		setStatus(fileName, status);
	}

	@Override
	public void setStatus(String fileName, CacheItem.Status newStatus) {
		put(fileName).status = newStatus;
		if (listener != null) {
			listener.onStatusChange(fileName, newStatus);
		}
	}

	@Override
	public CacheItem.Status getStatus(String fileName) {
		return getItem(fileName).status;
	}

	@Override
	public void setPath(String fileName, String path) {
		put(fileName).path = path;
	}

	@Override
	public String getPath(String fileName) {
		return getItem(fileName).path;
	}

	@Override
	public boolean isCached(String fileName) {
		return getItem(fileName).downloaded;
	}

	@Override
	public boolean contains(String fileName) {
		return items.containsKey(fileName);
	}

	/**
	 * The file is named after the whole uri, encoded, so that getFileName can give the uri back.
	 */
	@Override
	public String generatePath(String fileName) {
		// For example "a/b c.mp3" is encoded to the name "a%2Fb%20c.mp3", so slashes in the uri
		// never create subfolders.
		return new File(getCacheDirectory(), Uri.encode(fileName)).getPath();
	}

	@Override
	public String getFileName(String path) {
		return Uri.decode(new File(path).getName());
	}

	@Override
	public CacheItem getItem(String fileName) {
		CacheItem item = items.get(fileName);
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public String getCacheDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.sylarel.airportsounds/cache").getPath();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Written per entry: count first, then key, downloaded flag, status name, path and
		// progress. CREATOR reads them back in exactly this order.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeString(entry.getKey());
			out.writeInt(item.downloaded ? 1 : 0);
			out.writeString(item.status.name());
			out.writeString(item.path);
			out.writeInt(item.progress);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			for (int count = in.readInt(); count > 0; count--) {
				CacheItem item = map.put(in.readString());
				item.downloaded = in.readInt() != 0;
				// valueOf throws IllegalArgumentException on a name that is not in the enum, and
				// AudioCacheLoader reports that as a failed load.
				item.status = CacheItem.Status.valueOf(in.readString());
				item.path = in.readString();
				item.progress = in.readInt();
			}
			return map;
		}

		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
