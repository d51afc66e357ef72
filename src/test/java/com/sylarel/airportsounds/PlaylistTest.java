/*
 * Checks the playlist manager through its start intents: loading a saved file, expanding resource
 * arrays into a playlist, saving and cancelling, plus Playlist's own shuffle order. Every intent
 * comes from intent(), which names test_playlist.json, and the manager answers with a status read
 * back by getStatus and a broadcast whose action and STATUS extra the tests check. setUp clears
 * the current playlist, so each test starts with nothing loaded.
 */
package com.sylarel.airportsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.text.format.DateUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private static final String MANAGER = "com.sylarel.airportsounds.Audio236899.PlaylistManager.";
	private static final String EXTRA = "com.sylarel.airportsounds.PlaylistManager.extra.";
	private final Application app = RuntimeEnvironment.getApplication();
	private Device device;

	@Before
	public void setUp() {
		device = new Device(Audio236899_PlaylistManager.class);
		// Cleared so that saves and loads never see a playlist left by another test.
		Audio236899_PlaylistManager.setCurrentPlaylist(null);
	}

	private Intent intent(String action) {
		// Actions and extras share one prefix; only the action differs per job, and every job
		// names the same file.
		return new Intent(MANAGER + "action." + action, null, app, Audio236899_PlaylistManager.class)
				.putExtra(EXTRA + "FILENAME", "test_playlist.json");
	}

	private Intent load(long maxAge) {
		// A file older than this loads as STALE; most tests allow one day.
		return intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
	}

	private Intent expand() {
		Playlist.Builder builder = new Playlist.Builder(app);
		builder.id = "test/playlist";
		// EXPAND fills the current playlist, so an empty one with the test id is set first; the
		// last flag asks for a save afterwards, giving the EXPANDED then SAVED broadcasts.
		Audio236899_PlaylistManager.setCurrentPlaylist(builder.build());
		return intent("EXPAND")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio236899_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio236899_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio236899_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio236899_track_types)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	private void run(Intent... intents) {
		for (Intent intent : intents) {
			// All intents are queued before a single settle, so the manager handles them in the
			// order given.
			app.startService(intent);
		}
		device.settle();
	}

	private Intent lastBroadcast() {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// The newest broadcast is last in Robolectric's list.
		return sent.get(sent.size() - 1);
	}

	private PlaylistStatus status() {
		return Audio236899_PlaylistManager.getStatus(app);
	}

	@Test
	public void missingOrBrokenFileIsNotLoaded() throws Exception {
		// With no file yet, a load reports NOT_FOUND; a file whose text is no playlist reports
		// ERROR_LOADING, both as PLAYLIST_NOT_LOADED.
		run(load(DateUtils.DAY_IN_MILLIS));
		assertEquals(PlaylistStatus.NOT_FOUND, status());
		assertEquals(MANAGER + "broadcast.PLAYLIST_NOT_LOADED", lastBroadcast().getAction());
		assertEquals("NOT_FOUND", lastBroadcast().getStringExtra(EXTRA + "STATUS"));

		try (FileOutputStream out = app.openFileOutput("test_playlist.json", 0)) {
			out.write("not a playlist".getBytes());
		}
		run(load(DateUtils.DAY_IN_MILLIS));
		assertEquals(PlaylistStatus.ERROR_LOADING, status());
		assertEquals(MANAGER + "broadcast.PLAYLIST_NOT_LOADED", lastBroadcast().getAction());
		assertEquals("ERROR_LOADING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void expandBuildsEveryTrackAndSaves() {
		run(expand());
		assertEquals(PlaylistStatus.SAVED, status());
		List<String> actions = new ArrayList<>();
		shadowOf(app).getBroadcastIntents().forEach(i -> actions.add(i.getAction()));
		// Exactly these two broadcasts, in this order: expand first, then save.
		assertEquals(List.of(MANAGER + "broadcast.PLAYLIST_EXPANDED", MANAGER + "broadcast.PLAYLIST_SAVED"), actions);
		Playlist playlist = Audio236899_PlaylistManager.getCurrentPlaylist();
		String[] titles = app.getResources().getStringArray(R.array.Audio236899_track_titles);
		assertEquals(titles.length, playlist.size());
		assertEquals("test/playlist", playlist.playlistId);
		assertEquals(titles[1], playlist.getItem(1).title);
		assertEquals(app.getResources().getStringArray(R.array.Audio236899_track_descriptions)[1], playlist.getItem(1).description);
		assertEquals(AudioItem.Type.ASSET, playlist.getItem(1).type);
		assertTrue(app.getFileStreamPath("test_playlist.json").exists());
	}

	@Test
	public void savedFileLoadsFreshThenStale() {
		run(expand());
		Playlist expanded = Audio236899_PlaylistManager.getCurrentPlaylist();
		// Mode, repeat, shuffle order and current index are all changed before saving, so the load
		// can be shown to keep each one.
		expanded.mode = Playlist.Mode.SHUFFLE;
		expanded.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		expanded.shuffle();
		expanded.setCurrentIndex(3);
		run(intent("SAVE"));

		run(load(DateUtils.DAY_IN_MILLIS));
		assertEquals(PlaylistStatus.FRESH, status());
		assertEquals(MANAGER + "broadcast.PLAYLIST_LOADED", lastBroadcast().getAction());
		Playlist loaded = Audio236899_PlaylistManager.getCurrentPlaylist();
		// A new object with the same identity, not the one still in memory.
		assertTrue(loaded != expanded && loaded.isSame(expanded));
		assertEquals(expanded.size(), loaded.size());
		assertEquals(expanded.getItem(4).uri, loaded.getItem(4).uri);
		assertEquals(expanded.getItem(4).title, loaded.getItem(4).title);
		assertEquals(expanded.shuffleOrder, loaded.shuffleOrder);
		assertEquals(Playlist.Mode.SHUFFLE, loaded.mode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		assertEquals(3, loaded.getCurrentIndex());

		// 90,000,000 ms is 25 hours, older than the one-day limit of 86,400,000 ms, so this load
		// reports STALE.
		app.getFileStreamPath("test_playlist.json").setLastModified(System.currentTimeMillis() - 90000000L);
		run(load(DateUtils.DAY_IN_MILLIS));
		assertEquals(PlaylistStatus.STALE, status());
		assertEquals(MANAGER + "broadcast.PLAYLIST_NOT_LOADED", lastBroadcast().getAction());

		// An age of zero turns the check off.
		run(load(0L));
		assertEquals(PlaylistStatus.FRESH, status());
	}

	@Test
	public void saveWithoutPlaylistOrNameFails() {
		// setUp left no current playlist, so SAVE fails with an ERROR broadcast.
		run(intent("SAVE"));
		assertEquals(PlaylistStatus.ERROR_SAVING, status());
		assertEquals(MANAGER + "broadcast.ERROR", lastBroadcast().getAction());
		assertEquals("ERROR_SAVING", lastBroadcast().getStringExtra(EXTRA + "STATUS"));

		Audio236899_PlaylistManager.setCurrentPlaylist(new Playlist.Builder(app).build());
		// An empty file name fails the same way; a total of 2 broadcasts shows each failure sent
		// exactly one.
		run(intent("SAVE").putExtra(EXTRA + "FILENAME", ""));
		assertEquals(PlaylistStatus.ERROR_SAVING, status());
		assertEquals(2, shadowOf(app).getBroadcastIntents().size());
	}

	/**
	 * The manager's worker is held while the cancel arrives, so the cancel lands while the job
	 * is under way.
	 */
	private void cancelWhileRunning(Intent job) {
		Audio236899_PlaylistManager manager = device.service(Audio236899_PlaylistManager.class);
		// The looper is read by its field name, so renaming that field breaks this helper.
		Looper worker = ReflectionHelpers.getField(manager, "mServiceLooper");
		shadowOf(worker).pause();
		// Calling onStartCommand directly with start ids 1 and 2 queues both jobs while the paused
		// looper holds them, so the cancel is already waiting when the load starts.
		manager.onStartCommand(job, 0, 1);
		manager.onStartCommand(intent("CANCEL"), 0, 2);
		shadowOf(worker).unPause();
		device.settle();
	}

	@Test
	public void cancelStopsLoad() {
		// The expand leaves a saved file, so the load has real work for the cancel to stop; a new
		// device is used for the held load.
		run(expand());
		device = new Device(Audio236899_PlaylistManager.class);
		cancelWhileRunning(load(DateUtils.DAY_IN_MILLIS));
		assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
		assertEquals(MANAGER + "broadcast.ERROR", lastBroadcast().getAction());
	}

	@Test
	public void shuffleVisitsEveryTrackOnceInItsOrder() {
		Playlist.Builder builder = new Playlist.Builder(app);
		String[] files = new String[6];
		String[] types = new String[6];
		for (int i = 0; i < 6; i++) {
			files[i] = "sounds/" + i + ".wav";
			types[i] = "ASSET";
		}
		builder.setTracks(files, files, files, types);
		builder.mode = Playlist.Mode.SHUFFLE;
		Playlist shuffled = builder.build();
		shuffled.shuffle();
		List<Integer> visited = new ArrayList<>();
		// next returns false once every track has been visited, so the loop ends after six moves.
		while (shuffled.next(Playlist.AdvanceMode.MANUAL)) {
			visited.add(shuffled.getCurrentIndex());
		}
		assertEquals(shuffled.shuffleOrder, visited);
		assertEquals(6, new HashSet<>(visited).size());
		// Index 6 is one past the end and gives null.
		assertNull(shuffled.getItem(6));
	}
}
