/*
 * Checks what the user sees on Audio236899's main screen: list rows, play controls, seek bar, time
 * labels, notification, and the shuffle and repeat indicators. setUp opens the activity on a fresh
 * device and keeps its AudioService as player. Clicks go through click or stop, which settle the
 * device and then lay the activity out again, so visibility and text show the new state before the
 * asserts read them.
 */
package com.sylarel.airportsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.graphics.ColorFilter;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private Device device;
	private Audio236899 activity;
	private AudioService player;
	private String[] titles;

	@Before
	public void setUp() {
		device = Start.device();
		activity = Start.open(device).get();
		player = device.service(AudioService.class);
		titles = app.getResources().getStringArray(R.array.Audio236899_track_titles);
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		device.settle();
		// Layout is redone because the asserts read view visibility and list rows that change with
		// the player's state.
		Start.layOut(activity);
	}

	/**
	 * The options menu's Stop.
	 */
	private void stop() {
		activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(R.id.stop));
		device.settle();
		Start.layOut(activity);
	}

	private void playFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		device.settle();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private boolean shows(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private ColorFilter stateTint(int position) {
		// The state icon's tint differs on the row being played, which is how the tests tell that
		// row apart.
		return ((ImageView) Start.list(activity).getChildAt(position).findViewById(R.id.state)).getColorFilter();
	}

	private boolean marked(int position) {
		// The activated flag marks the current track even when nothing is playing.
		return Start.list(activity).getChildAt(position).isActivated();
	}

	@Test
	public void openShowsEverySoundThenLoadsSavedPlaylist() {
		String[] descriptions = app.getResources().getStringArray(R.array.Audio236899_track_descriptions);
		assertEquals(titles.length, Start.list(activity).getChildCount());
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i] + " - " + descriptions[i], Start.row(activity, i));
		}
		// The first start finds no saved file, so the rows come from the built-in arrays and are
		// then saved.
		assertEquals(PlaylistStatus.SAVED, Audio236899_PlaylistManager.getStatus(app));
		assertTrue(app.getFileStreamPath("Audio236899_playlist.json").exists());

		activity.finish();
		// Clearing broadcasts lets the second open be checked alone: it must load the saved file,
		// not expand again.
		shadowOf(app).clearBroadcastIntents();
		activity = Start.open(device).get();
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> i.getAction().endsWith("PLAYLIST_LOADED")));
		assertFalse(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> i.getAction().endsWith("PLAYLIST_EXPANDED")));
		assertEquals(titles.length, Start.list(activity).getChildCount());
	}

	@Test
	public void tapOnRowPlaysThatSound() {
		Start.list(activity).getChildAt(2).performClick();
		device.settle();
		assertTrue(player.isPlaying());
		assertEquals(titles[2], player.getCurrentItem().title);
		assertTrue(shows(R.id.pause));
		assertFalse(shows(R.id.play));
		assertEquals(titles[2], text(R.id.track_title));
		assertEquals(titles[2], shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE))
				.getAllNotifications().get(0).extras.getString("android.text"));
		// Only the playing row's tint differs; two idle rows match each other.
		assertNotEquals(stateTint(0), stateTint(2));
		assertEquals(stateTint(0), stateTint(1));

		playFor(1000);
		// Seek bar progress is in milliseconds, so 1000 ms of play divides to 1; the labels use
		// m:ss and show 0:01 of 0:03.
		assertEquals(1, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() / 1000);
		assertEquals("0:01", text(R.id.time_current));
		assertEquals("0:03", text(R.id.time_total));

		Start.list(activity).getChildAt(0).performClick();
		device.settle();
		assertEquals(titles[0], player.getCurrentItem().title);
		// Tapping another row switches track and starts it from the beginning.
		assertEquals(0, player.getCurrentPosition() / 1000);
		assertEquals(titles[0], text(R.id.track_title));
	}

	@Test
	public void missingFileShowsErrorOnLabel() {
		click(R.id.play);
		// The item is pointed at a file that does not exist, so tapping it leaves the player
		// stopped and the title label shows the error text with the track's title.
		player.getPlaylist().getItem(2).uri = "sounds/none.wav";
		Start.list(activity).getChildAt(2).performClick();
		device.settle();
		assertTrue(player.isStopped());
		assertEquals(app.getString(R.string.audio_error, titles[2]), text(R.id.track_title));
	}

	@Test
	public void buttonsDoWhatTheyShow() {
		click(R.id.play);
		assertTrue(player.isPlaying());
		assertEquals(titles[0], player.getCurrentItem().title);
		click(R.id.pause);
		assertTrue(player.isPaused());
		assertTrue(shows(R.id.play));
		click(R.id.play);
		assertTrue(player.isPlaying());

		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		// The listener is called as a user drag would, with fromUser true, to seek to 2000 ms.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
		device.settle();
		assertEquals(2, player.getCurrentPosition() / 1000);

		click(R.id.next);
		assertEquals(titles[1], player.getCurrentItem().title);
		assertTrue(marked(1));
		click(R.id.prev);
		assertEquals(titles[0], player.getCurrentItem().title);
		stop();
		assertTrue(player.isStopped());
		assertTrue(shows(R.id.play));

		// Next and previous while stopped move the marked row without starting playback.
		click(R.id.next);
		click(R.id.next);
		assertTrue(marked(2));
		click(R.id.prev);
		assertTrue(marked(1));
		assertTrue(player.isStopped());
	}

	@Test
	public void shuffleAndRepeatToggleAndAreKept() {
		click(R.id.play);
		click(R.id.indicator_shuffle);
		assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		Playlist playing = player.getPlaylist();
		assertEquals(Playlist.Mode.SHUFFLE, playing.mode);
		// Turning shuffle on builds an order that covers every track.
		assertEquals(titles.length, playing.shuffleOrder.size());

		// Each tap on repeat moves one step in the cycle ONE_TRACK, ALL_TRACKS, OFF and back
		// again, with a matching toast.
		int[] toasts = { R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off, R.string.repeating_current_song };
		Playlist.RepeatMode[] modes = { Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF, Playlist.RepeatMode.ONE_TRACK };
		for (int i = 0; i < modes.length; i++) {
			click(R.id.indicator_repeat);
			assertEquals(app.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
			assertEquals(modes[i], player.getRepeatMode());
		}

		stop();
		activity.finish();
		// After stopping and reopening, both modes are kept: SHUFFLE and the last repeat mode,
		// ONE_TRACK.
		activity = Start.open(device).get();
		click(R.id.play);
		assertEquals(Playlist.Mode.SHUFFLE, player.getPlaylistMode());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());

		click(R.id.indicator_shuffle);
		assertEquals(app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.Mode.SEQUENTIAL, player.getPlaylistMode());
	}
}
