/*
 * Drives AudioService and SoundboardService directly through start intents and checks their state
 * and broadcasts, using the app's built-in tracks. setUp makes every media source a 3000 ms clip
 * ready at once, creates a device with both services and builds a playlist from the resource
 * arrays; bound hands that playlist to a service before the test plays. Time moves only through
 * playFor, which advances the main looper's clock and settles, so a track ends exactly when a test
 * asks.
 */
package com.sylarel.airportsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	private static final String BROADCAST = "com.sylarel.airportsounds.broadcast.";
	private final Application app = RuntimeEnvironment.getApplication();
	private Device device;
	private Playlist playlist;
	private String[] titles;

	@Before
	public void setUp() {
		// Each source reports a 3000 ms duration and no preparation delay, so one playFor(3000)
		// runs a track to its end.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		device = new Device(AudioService.class, SoundboardService.class);
		Resources resources = app.getResources();
		titles = resources.getStringArray(R.array.Audio236899_track_titles);
		Playlist.Builder builder = new Playlist.Builder(app);
		builder.id = "test/playlist";
		builder.setTracks(resources.getStringArray(R.array.Audio236899_track_files), titles,
				resources.getStringArray(R.array.Audio236899_track_descriptions),
				resources.getStringArray(R.array.Audio236899_track_types));
		playlist = builder.build();
	}

	private AudioService bound(Class<? extends AudioService> cls) {
		AudioService service = device.service(cls);
		service.setPlaylist(playlist);
		return service;
	}

	private void send(AudioService service, String action, Intent extras) {
		// The intent targets the service's own class, so one helper reaches either service; extras
		// are copied from the given intent.
		app.startService(new Intent(action, null, app, service.getClass()).putExtras(extras));
		device.settle();
	}

	private void send(AudioService service, String action) {
		send(service, action, new Intent());
	}

	private void play(AudioService service, int index) {
		// Each service names its own play action, so play works for both.
		send(service, service.getPlayAction(), new Intent().putExtra(AudioService.EXTRA_TRACK_INDEX, index));
	}

	/**
	 * Collects every state broadcast since the test began, in the order sent.
	 */
	private List<String> states() {
		List<String> states = new ArrayList<>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if ((BROADCAST + "STATE_CHANGED").equals(intent.getAction())) {
				states.add(intent.getStringExtra("com.sylarel.airportsounds.extra.STATE"));
			}
		}
		return states;
	}

	private Intent last(String action) {
		// Keeps the last match, or null when none was sent.
		Intent found = null;
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if ((BROADCAST + action).equals(intent.getAction())) {
				found = intent;
			}
		}
		return found;
	}

	private void playFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		device.settle();
	}

	@Test
	public void playOfPausedTrackRestartsWithoutAutoResume() {
		AudioService service = bound(AudioService.class);
		play(service, 0);
		playFor(1000);
		send(service, service.getPauseAction());
		// With auto-resume off, play of the paused track restarts it: the position goes back to 0
		// and the fourth state broadcast is Preparing again.
		service.setAutoResume(false);
		play(service, 0);
		assertEquals(0, service.getCurrentPosition());
		assertEquals("Preparing", states().get(3));
	}

	@Test
	public void trackEndFollowsRepeatMode() {
		AudioService service = bound(AudioService.class);
		int last = playlist.size() - 1;
		play(service, last);
		// With repeat off, the end of the last track stops the service and leaves the index on
		// that track.
		playFor(3000);
		assertTrue(service.isStopped());
		assertEquals(last, playlist.getCurrentIndex());

		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		play(service, last);
		playFor(3000);
		assertTrue(service.isPlaying());
		assertEquals(last, playlist.getCurrentIndex());
		// getDuration is the faked 3000, so 3000 - 2000 gives 1000.
		assertEquals(1000, service.getDuration() - 2000);

		// ALL_TRACKS set on the service wraps the end of the last track to index 0 and keeps
		// playing.
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		playFor(3000);
		assertTrue(service.isPlaying());
		assertEquals(0, playlist.getCurrentIndex());
	}

	@Test
	public void soundboardActions() {
		String label = app.getString(R.string.audio_notification_playing);
		AudioService board = bound(SoundboardService.class);
		String action = "com.sylarel.airportsounds.soundboard.action.";
		play(board, 2);
		assertTrue(board.isPlaying());
		// The soundboard adds the playing label in parentheses after the title.
		assertEquals(titles[2] + " (" + label + ")", board.getNowPlayingText());
		assertEquals(AudioService.SourceState.CONNECTED, board.sourceState);

		playFor(1000);
		// Playing the same index again restarts it from 0.
		play(board, 2);
		assertEquals(0, board.getCurrentPosition());
		assertTrue(board.isPlaying());

		send(board, action + "PAUSE");
		assertTrue(board.isPaused());
		// PAUSE_IF_PLAYING and PLAY_IF_PAUSED act only when the state matches, so a second pause
		// leaves the track paused.
		send(board, action + "PAUSE_IF_PLAYING");
		assertTrue(board.isPaused());
		send(board, action + "PLAY_IF_PAUSED");
		assertTrue(board.isPlaying());
		send(board, action + "PAUSE_IF_PLAYING");
		assertTrue(board.isPaused());
		send(board, action + "PLAY_IF_PAUSED");

		playFor(1000);
		send(board, action + "REWIND");
		assertEquals(0, board.getCurrentPosition());
		send(board, action + "SKIP");
		// SKIP from index 2 moves to 3 and keeps playing.
		assertEquals(3, playlist.getCurrentIndex());
		assertTrue(board.isPlaying());

		// The URL action takes the address as the intent's data; port 1 has no server, yet the
		// service reports streaming with the address as its text.
		app.startService(new Intent(action + "URL", Uri.parse("http://127.0.0.1:1/gate.mp3"), app, SoundboardService.class));
		device.settle();
		assertTrue(board.isStreaming());
		assertEquals("http://127.0.0.1:1/gate.mp3 (" + label + ")", board.getNowPlayingText());

		send(board, action + "STOP");
		assertTrue(board.isStopped());
		assertFalse(board.hasTrack());
		// No POSITION_CHANGED broadcast was sent at any point in the test.
		assertEquals(null, last("POSITION_CHANGED"));
	}
}
