/*
 * Value object for one track's extra details: only the song title is fixed, and the counts are set
 * by whoever fills it and default to 0.
 */
package com.sylarel.airportsounds;

/**
 * What the track info dialog shows of a track beyond the playlist: its song title and, for a
 * live stream, its server's statistics.
 */
final class TrackMetadata {
	private static final TrackMetadata EMPTY = new TrackMetadata("");

	private final String songTitle;
	int serverStatus;
	int currentListeners;
	int listenerLimit;
	int peakListeners;
	int maxListeners;
	int bitrate;

	TrackMetadata(String songTitle) {
		this.songTitle = songTitle;
	}

	String getSongTitle() {
		return songTitle;
	}

	/**
	 * The one instance that stands for no metadata, as a failed fetch or read gives.
	 */
	static TrackMetadata empty() {
		// The same object comes back on every call, so a change to its fields would show in every
		// empty result.
		return EMPTY;
	}
}
