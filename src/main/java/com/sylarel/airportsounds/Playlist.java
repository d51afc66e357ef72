/*
 * Keeps a playlist's tracks, current index, play order and repeat rule; next and previous turn
 * currentIndex into a place in the order of play (position), step it, and map it back to a track
 * (moveTo). A playlist comes from Builder, whose PlaylistExpander subclass can be cancelled from
 * another thread, or from a loaded PlaylistFile, whose write stores the keys that the file
 * constructor reads. In SHUFFLE every move goes through shuffleOrder, which is rebuilt whenever
 * its size no longer matches the track count.
 */
package com.sylarel.airportsounds;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;

/**
 * A list of tracks with the current one, the order of play (in turn or shuffled) and what happens
 * at the end of a track or of the list.
 */
public class Playlist {
	public enum Mode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum LoadMode { AUTOMATIC }

	/**
	 * AUTOMATIC is the move when a track ends, MANUAL one the user asks for.
	 */
	public enum AdvanceMode { AUTOMATIC, MANUAL }

	String playlistId;
	String title;
	String description;
	String category;
	String location;
	String comments;
	String sourceName;
	String folder;
	String activityClassName;
	Mode mode = Mode.SEQUENTIAL;
	LoadMode loadMode = LoadMode.AUTOMATIC;
	RepeatMode repeatMode = RepeatMode.OFF;
	boolean expanded;
	ArrayList<AudioItem> items = new ArrayList<>();
	/**
	 * A permutation of track indexes: entry p is the index of the track played p-th. It is null
	 * until shuffle runs or a file supplies one.
	 */
	ArrayList<Integer> shuffleOrder;
	// The state of the player that plays this playlist, as the list shows it.
	AudioService.State playerState = AudioService.State.Stopped;
	/**
	 * -1 means no current track; setCurrentIndex stores any value, and out-of-range values make
	 * getCurrentItem return null.
	 */
	private int currentIndex = -1;

	/**
	 * Shares the builder's items list rather than copying it, so tracks the builder adds later
	 * appear here too; currentIndex starts at -1, and folder and shuffleOrder stay null.
	 */
	private Playlist(Builder builder) {
		playlistId = builder.id;
		title = builder.title;
		description = builder.description;
		category = builder.category;
		location = builder.location;
		comments = builder.comments;
		sourceName = builder.source != null ? builder.source.name() : null;
		activityClassName = builder.activityClassName;
		mode = builder.mode;
		loadMode = builder.loadMode;
		repeatMode = builder.repeatMode;
		expanded = builder.expanded;
		items = builder.items;
	}

	/**
	 * The playlist that a loaded file holds.
	 */
	Playlist(PlaylistFile file, Context context) {
		JSONObject json = file.json;
		playlistId = json.optString("playlistId", null);
		title = json.optString("title", null);
		description = json.optString("description", null);
		category = json.optString("category", null);
		location = json.optString("location", null);
		comments = json.optString("comments", null);
		sourceName = json.optString("sourceName", null);
		folder = json.optString("folder", null);
		activityClassName = json.optString("activityClassName", null);
		// A missing key keeps the field's default; a stored name that matches no constant makes
		// valueOf throw IllegalArgumentException.
		mode = Mode.valueOf(json.optString("mode", mode.name()));
		loadMode = LoadMode.valueOf(json.optString("loadMode", loadMode.name()));
		repeatMode = RepeatMode.valueOf(json.optString("repeatMode", repeatMode.name()));
		expanded = json.optBoolean("expanded");
		currentIndex = json.optInt("currentIndex", -1);
		JSONArray tracks = json.optJSONArray("items");
		for (int i = 0; tracks != null && i < tracks.length(); i++) {
			JSONObject track = tracks.optJSONObject(i);
			AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
					track.optString("description", null), AudioItem.Type.valueOf(track.optString("type")));
			item.artist = track.optString("artist", null);
			item.album = track.optString("album", null);
			item.year = track.optString("year", null);
			items.add(item);
		}
		JSONArray order = json.optJSONArray("shuffleOrder");
		if (order != null) {
			shuffleOrder = new ArrayList<>();
			for (int i = 0; i < order.length(); i++) {
				shuffleOrder.add(order.optInt(i));
			}
		}
	}

	/**
	 * The playlist's copies, such as the service's and the screen's, are the same playlist when
	 * they have the same id.
	 */
	boolean isSame(Playlist other) {
		// A null id matches nothing, not even the same object: two copies with id "a" are the
		// same, two with null ids are not.
		return other != null && playlistId != null && playlistId.equals(other.playlistId);
	}

	/**
	 * Marks the start of bringing one copy of a playlist in line with another. A playlist keeps no
	 * state for it.
	 */
	static void beginSync() {
	}

	static boolean isExpandable(Context context) {
		return context.getResources().getBoolean(R.bool.playlist_expandable);
	}

	int size() {
		return items.size();
	}

	AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	String getItemUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	int getCurrentIndex() {
		return currentIndex;
	}

	void setCurrentIndex(int index) {
		currentIndex = index;
	}

	boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	boolean isCurrentIndex(int index) {
		return index == currentIndex;
	}

	/**
	 * A new random order of play; its entries are track indexes.
	 */
	void shuffle() {
		// Starts from the order 0..n-1 so that every track appears exactly once, then permutes it;
		// 3 tracks might give [2, 0, 1].
		shuffleOrder = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			shuffleOrder.add(i);
		}
		Collections.shuffle(shuffleOrder);
	}

	/**
	 * The place of the current track in the order of play, -1 for none.
	 */
	private int position() {
		if (mode != Mode.SHUFFLE) {
			return currentIndex;
		}
		// A count mismatch, such as 4 tracks against a 3-entry order, throws the old order away
		// and draws a new one.
		if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
			shuffle();
		}
		// indexOf gives -1 when the current track is not in the order, for instance with
		// currentIndex -1, so the next move lands on position 0.
		return shuffleOrder.indexOf(currentIndex);
	}

	/**
	 * Moves to the track at the given place of the order of play. Past either end, ALL_TRACKS
	 * wraps round and the other modes stay where they are.
	 */
	private boolean moveTo(int position) {
		if (items.isEmpty()) {
			return false;
		}
		// With 5 tracks under ALL_TRACKS, position 5 wraps to 0 and position -1 wraps to 4; under
		// OFF or ONE_TRACK the move fails and currentIndex is left unchanged.
		if (position < 0 || position >= items.size()) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			position = position < 0 ? items.size() - 1 : 0;
		}
		// In SHUFFLE the place is mapped to a track index through shuffleOrder, which position has
		// already built because next and previous call it first.
		currentIndex = mode == Mode.SHUFFLE ? shuffleOrder.get(position) : position;
		return true;
	}

	/**
	 * Returns false when there is no next track. A track that ends plays again under ONE_TRACK.
	 */
	boolean next(AdvanceMode advanceMode) {
		// Under ONE_TRACK an automatic advance keeps currentIndex, so the track replays; a manual
		// next still moves on, and with no valid current track the move goes ahead as usual.
		if (advanceMode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		// Played in turn with 3 tracks and current index 2, this asks for position 3, which fails
		// under OFF and wraps to 0 under ALL_TRACKS; with no current track it lands on 0.
		return moveTo(position() + 1);
	}

	boolean previous() {
		// With no current track, position is -1, so this asks for -2: the move fails unless
		// ALL_TRACKS wraps it to the last track.
		return moveTo(position() - 1);
	}

	/**
	 * Builds a playlist from the app's track arrays.
	 */
	static class Builder {
		enum Source { RESOURCES }

		String id;
		Source source;
		LoadMode loadMode = LoadMode.AUTOMATIC;
		Mode mode = Mode.SEQUENTIAL;
		RepeatMode repeatMode = RepeatMode.OFF;
		String activityClassName;
		String title;
		String description;
		String category;
		String location;
		String comments;
		boolean expanded;
		final ArrayList<AudioItem> items = new ArrayList<>();

		Builder(Context context) {
		}

		boolean isCancelled() {
			return false;
		}

		/**
		 * The four arrays are read in step, one track per index; a type is an AudioItem.Type name.
		 */
		Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			// files decides how many tracks are read, so the other arrays must be at least as long
			// or the loop throws ArrayIndexOutOfBoundsException; a cancel stops the loop and keeps
			// the tracks already added.
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.valueOf(trackTypes[i])));
			}
			return this;
		}

		Playlist build() {
			return new Playlist(this);
		}
	}

	/**
	 * Builds the tracks of a playlist on a worker thread; cancel may come from another thread.
	 */
	static class PlaylistExpander extends Builder {
		enum ExpandState { CREATED, EXPANDING, EXPANDED, CANCELLED }

		volatile ExpandState expandState = ExpandState.CREATED;

		PlaylistExpander(String playlistId, String description) {
			super(null);
			id = playlistId;
			this.description = description;
			expanded = true;
		}

		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			expandState = ExpandState.EXPANDING;
			setTracks(files, titles, descriptions, trackTypes);
			// A cancel during setTracks leaves the state CANCELLED instead of EXPANDED, and the
			// tracks read so far stay in items.
			if (!isCancelled()) {
				expandState = ExpandState.EXPANDED;
			}
			return this;
		}

		void cancel() {
			expandState = ExpandState.CANCELLED;
		}

		@Override
		boolean isCancelled() {
			return expandState == ExpandState.CANCELLED;
		}
	}

	/**
	 * A playlist saved as JSON text in one of the app's files.
	 */
	static class PlaylistFile {
		enum FileState { CREATED, READING, WRITING, DONE, FAILED, CANCELLED }

		volatile FileState state = FileState.CREATED;
		long lastModified;
		private Playlist playlist;
		/**
		 * Null until a load ends DONE; the Playlist constructor that takes this file reads it, so
		 * it needs a successful load first.
		 */
		private JSONObject json;

		PlaylistFile() {
		}

		PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		boolean isCancelled() {
			return state == FileState.CANCELLED;
		}

		/**
		 * A missing file throws FileNotFoundException. A cancel stops the reading, and text that
		 * isn't a playlist leaves the file FAILED.
		 */
		void load(Context context, String filename) throws IOException {
			state = FileState.READING;
			StringBuilder text = new StringBuilder();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8))) {
				// Cancellation is checked before each line, so a long file stops within one line
				// of the cancel; line breaks are restored as '\n'.
				for (String line; !isCancelled() && (line = reader.readLine()) != null; ) {
					text.append(line).append('\n');
				}
			}
			if (isCancelled()) {
				return;
			}
			try {
				json = new JSONObject(text.toString());
				lastModified = context.getFileStreamPath(filename).lastModified();
				state = FileState.DONE;
			} catch (JSONException e) {
				state = FileState.FAILED;
			}
		}

		void write(DataOutputStream out) throws IOException {
			try {
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("artist", item.artist)
							.put("album", item.album).put("year", item.year).put("description", item.description)
							.put("type", item.type.name()));
				}
				// Uses the same keys as the file constructor reads; put with a null value stores
				// no key, so null fields come back as null through optString's fallback.
				JSONObject json = new JSONObject().put("playlistId", playlist.playlistId).put("title", playlist.title)
						.put("description", playlist.description).put("category", playlist.category)
						.put("location", playlist.location).put("comments", playlist.comments)
						.put("sourceName", playlist.sourceName).put("folder", playlist.folder)
						.put("activityClassName", playlist.activityClassName).put("mode", playlist.mode.name())
						.put("loadMode", playlist.loadMode.name()).put("repeatMode", playlist.repeatMode.name())
						.put("expanded", playlist.expanded).put("currentIndex", playlist.currentIndex).put("items", tracks);
				if (playlist.shuffleOrder != null) {
					json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
				}
				// The whole playlist goes out as one UTF-8 JSON text, as load reads it back; the
				// stream is neither flushed nor closed here, so the caller owns it.
				out.write(json.toString().getBytes(StandardCharsets.UTF_8));
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}
	}
}
