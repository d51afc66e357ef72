/*
 * Describes a track by its uri, display tags and source type, and passes between components as a
 * Parcelable. The type decides how AudioService opens it: ASSET through the asset manager at
 * getAssetPath, REMOTE and LIVE_STREAM by their uri. Only REMOTE may go into the cache.
 */
package com.sylarel.airportsounds;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset of the app, or a remote file or live stream by its URL.
 */
public class AudioItem implements Parcelable {
	public enum Type {
		ASSET, REMOTE, LIVE_STREAM;

		boolean isLiveStream() {
			return this == LIVE_STREAM;
		}
	}

	private static final AudioItem EMPTY = new AudioItem(null, null, null, Type.ASSET);

	String uri;
	String title;
	String artist;
	String album;
	String year;
	String description;
	Type type;

	AudioItem(String uri, String title, String description, Type type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	boolean isAsset() {
		return type == Type.ASSET;
	}

	boolean isRemote() {
		// True for both REMOTE and LIVE_STREAM.
		return type != Type.ASSET;
	}

	/**
	 * A remote file can be kept in the cache; a live stream has no end to download.
	 */
	boolean isDownloadable() {
		return type == Type.REMOTE;
	}

	/**
	 * The asset's path: relative to the playlist's folder when it has one, e.g. folder "a" and
	 * uri "b.mp3" give "a/b.mp3".
	 */
	String getAssetPath(String folder) {
		return folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
	}

	/**
	 * The last segment of the uri, e.g. "sounds/chime.wav" gives "chime.wav".
	 */
	static String getFileName(String uri) {
		// A uri with no slash has lastIndexOf -1, so the whole string comes back.
		return uri.substring(uri.lastIndexOf('/') + 1);
	}

	/**
	 * Two items are the same track when they have the same uri.
	 */
	static boolean isSame(AudioItem a, AudioItem b) {
		// Identity covers two nulls and the shared empty item; apart from that, items with null
		// uris never match.
		return a == b || (a != null && b != null && a.uri != null && a.uri.equals(b.uri));
	}

	/**
	 * The shared item that stands for no track: it has no uri.
	 */
	static AudioItem empty() {
		return EMPTY;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Fields go out in a fixed order, with the type by its enum name, and CREATOR reads them
		// back in that same order.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(description);
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so the first two reads are uri and then
			// title; description and type are filled from later reads.
			AudioItem item = new AudioItem(in.readString(), in.readString(), null, null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.description = in.readString();
			item.type = Type.valueOf(in.readString());
			return item;
		}

		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
