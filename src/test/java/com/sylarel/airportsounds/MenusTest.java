/*
 * Drives Audio236899's context and options menus under Robolectric and checks what each choice
 * leaves behind: dialogs, toasts, started intents, default sounds and player state. Each test
 * calls open first, which mounts external storage and starts the activity, so controller and
 * activity are set only after it. A menu choice is made by building the long-press menu for a list
 * row, finding an item by its shown title and passing it to the activity, then settling the device
 * so queued work finishes before the asserts run.
 */
package com.sylarel.airportsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DataSetObserver;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MenusTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * JUnit builds a new instance for each test, so each test gets its own device and fields.
	 */
	private final Device device = Start.device();
	private ActivityController<Audio236899> controller;
	private Audio236899 activity;

	private void open() {
		// Storage is mounted before the activity starts; the alarm test later unmounts it to reach
		// the failure path.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		controller = Start.open(device);
		activity = controller.get();
	}

	/**
	 * Runs the device until the condition holds, ten seconds at most.
	 */
	private void settleUntil(BooleanSupplier condition) {
		// The condition is checked before each settle, and the loop ends after ten seconds of
		// wall-clock time; the assert then fails the test instead of looping forever.
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
			device.settle();
		}
		assertTrue(condition.getAsBoolean());
	}

	/**
	 * The context menu that a long press on the row opens.
	 */
	private ContextMenu longPress(int position) {
		// The row view fills the menu as a long press would, so items can be read without a real
		// touch.
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		Start.list(activity).getChildAt(position).createContextMenu(menu);
		return menu;
	}

	private MenuItem find(ContextMenu menu, int titleId) {
		for (int i = 0; i < menu.size(); i++) {
			// Items are matched by their shown title, so find gives null when an item is left out
			// of the menu, which the phone-type check relies on.
			if (app.getString(titleId).equals(menu.getItem(i).getTitle().toString())) {
				return menu.getItem(i);
			}
		}
		return null;
	}

	private void choose(int position, int titleId) {
		activity.onContextItemSelected(find(longPress(position), titleId));
		device.settle();
	}

	private void option(int id) {
		// The item is looked up in the options menu Robolectric kept for the activity.
		activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(id));
		device.settle();
	}

	private String infoText(int id) {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	private boolean infoShown() {
		// The info layout counts as shown once the latest dialog has a title view; until then the
		// latest dialog lacks one.
		return ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null;
	}

	private void allowWriteSettings(boolean allowed) {
		// MODE_ERRORED makes the write-settings check fail, so the app has to send the user to the
		// system screen; MODE_ALLOWED lets it write.
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	private boolean isDefault(int type) {
		// A default counts as set once the system returns any URI for that type; the tests start
		// with none.
		return RingtoneManager.getActualDefaultRingtoneUri(app, type) != null;
	}

	@Test
	public void trackInfoShowsAfterProgressUnlessCancelled() {
		open();
		// Selected without settling, so the first dialog can be seen while the tags are still
		// being read.
		activity.onContextItemSelected(find(longPress(1), R.string.audio_context_menu_track_info));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		settleUntil(this::infoShown);
		assertEquals(app.getResources().getStringArray(R.array.Audio236899_track_titles)[1], infoText(R.id.title_text));
		assertEquals(app.getResources().getStringArray(R.array.Audio236899_track_descriptions)[1], infoText(R.id.description_text));

		// The tags are read only after the user cancels, as a slow read would be.
		List<Runnable> held = new ArrayList<>();
		// Tasks handed to the executor are collected instead of run, which holds the read until
		// after the cancel.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		activity.onContextItemSelected(find(longPress(2), R.string.audio_context_menu_track_info));
		Dialog second = ShadowDialog.getLatestDialog();
		second.cancel();
		device.settle();
		// Running the held read after the cancel must not show the info: the latest dialog stays
		// the cancelled one and the task reference is cleared.
		held.forEach(Runnable::run);
		device.settle();
		assertTrue(ShadowDialog.getLatestDialog() == second && !second.isShowing());
		assertNull(activity.metadataTask);
	}

	@Test
	public void infoDialogComesBackAfterRotation() {
		open();
		choose(0, R.string.audio_context_menu_track_info);
		settleUntil(this::infoShown);
		String title = infoText(R.id.title_text);
		String description = infoText(R.id.description_text);
		Dialog old = ShadowDialog.getLatestDialog();

		// recreate destroys the activity and builds a new one from its saved state, as a rotation
		// does, so activity must be reassigned.
		activity = controller.recreate().get();
		device.settle();
		// A phone's Activity shows its managed dialogs again from the restored state; Robolectric's
		// keeps the old activity's dialog instead.
		old.dismiss();
		// The new activity must show the same title and description without starting another read,
		// so both the task and the pending item are null.
		activity.showDialog(2);
		assertTrue(ShadowDialog.getLatestDialog() != old && ShadowDialog.getLatestDialog().isShowing());
		assertEquals(title, infoText(R.id.title_text));
		assertEquals(description, infoText(R.id.description_text));
		assertNull(activity.metadataTask);
		assertNull(activity.pendingTrackItem);
	}

	@Test
	public void liveStreamShowsServerStatisticsAndIsNoRingtone() throws Exception {
		// Only /7.html is served and any other path gets 404; the asserts below expect the counts
		// 3 and 50 and the name Tower from this body.
		try (LocalServer server = new LocalServer().serve("/7.html", 200, "text/html", "3,1,9,50,4,128,Tower".getBytes())) {
			Playlist.Builder builder = new Playlist.Builder(app);
			// The id and file name are the ones the activity opens, so it shows this one-track
			// playlist, as the child count of 1 confirms.
			builder.id = "Audio236899/playlist_719497_667721_236899";
			builder.setTracks(new String[] { server.url("/live") }, new String[] { "Radio" }, new String[] { "Live" }, new String[] { "LIVE_STREAM" });
			try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio236899_playlist.json", 0))) {
				new Playlist.PlaylistFile(builder.build()).write(out);
			}
			open();
			assertEquals(1, Start.list(activity).getChildCount());
			choose(0, R.string.audio_context_menu_track_info);
			settleUntil(this::infoShown);
		}
		assertEquals("Radio\n\nTower", infoText(R.id.title_text));
		assertTrue(infoText(R.id.shoutcast_text).contains(app.getString(R.string.metadata_current_listeners, 3, 50)));

		// The permission is granted first, so the refusal below comes from the track being live
		// and not from a missing permission.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		choose(0, R.string.audio_context_menu_notification_sound);
		assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
		assertFalse(isDefault(RingtoneManager.TYPE_NOTIFICATION));
	}

	@Test
	public void setAsRingtoneNotificationAndAlarm() {
		open();
		choose(0, R.string.audio_context_menu_ringtone);
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		// The grant is handed back below with this same request code 1; the ringtone is set only
		// once that result arrives.
		assertEquals(1, request.requestCode);
		// The system's permission screen that the request opens.
		shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.onRequestPermissionsResult(1, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
		device.settle();
		assertTrue(isDefault(RingtoneManager.TYPE_RINGTONE));

		// With write-settings denied the app first asks in a dialog; accepting opens the system
		// screen for this package, and nothing is set yet.
		allowWriteSettings(false);
		choose(1, R.string.audio_context_menu_notification_sound);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		device.settle();
		Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		assertEquals("package:com.sylarel.airportsounds", settings.getDataString());
		assertFalse(isDefault(RingtoneManager.TYPE_NOTIFICATION));
		allowWriteSettings(true);
		// The notification sound is set when the settings screen returns, now that writing is
		// allowed.
		shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
		device.settle();
		assertTrue(isDefault(RingtoneManager.TYPE_NOTIFICATION));

		// Unmounted storage stops the alarm choice with a toast naming the sound kind; remounting
		// lets the same choice succeed.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		choose(2, R.string.audio_context_menu_alarm_sound);
		assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		choose(2, R.string.audio_context_menu_alarm_sound);
		assertTrue(isDefault(RingtoneManager.TYPE_ALARM));

		// A device with no phone gets no ringtone item, while the alarm item stays.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertNull(find(longPress(0), R.string.audio_context_menu_ringtone));
		assertNotNull(find(longPress(0), R.string.audio_context_menu_alarm_sound));
	}

	@Test
	public void shareFromRowAndFromMenu() {
		open();
		// A row's share uses that row's title; the options menu's share below uses the track that
		// the tap on row 1 started.
		choose(2, R.string.audio_context_menu_share);
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Departure bell", share.getStringExtra(Intent.EXTRA_TEXT));

		Start.list(activity).getChildAt(1).performClick();
		device.settle();
		option(R.id.share);
		assertEquals("Listening to Gate announcement", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void optionsMenuRefreshStopGotoAndModes() {
		open();
		Menu menu = shadowOf(activity).getOptionsMenu();
		MenuItem refresh = menu.findItem(R.id.refresh);
		// Refresh shows an action view while it works and clears it once the device settles; the
		// status then reads SAVED.
		activity.onOptionsItemSelected(refresh);
		assertNotNull(refresh.getActionView());
		device.settle();
		assertNull(refresh.getActionView());
		assertEquals(PlaylistStatus.SAVED, Audio236899_PlaylistManager.getStatus(app));

		Start.list(activity).getChildAt(0).performClick();
		device.settle();
		option(R.id.stop);
		// After Stop there is no current track, so Go to current track only shows a toast.
		assertTrue(device.service(AudioService.class).isStopped());
		option(R.id.goto_current_track);
		assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

		option(R.id.shuffle_mode_on);
		option(R.id.repeat_mode_all);
		// The check marks are set in onPrepareOptionsMenu, so it is called by hand before reading
		// them; the service must agree with the menu.
		activity.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, device.service(AudioService.class).getRepeatMode());
		assertEquals(Playlist.Mode.SHUFFLE, device.service(AudioService.class).getPlaylistMode());
	}

	@Test
	public void cacheSyncUnmarksTrackWhoseFileIsGone() {
		open();
		AudioCacheService cache = device.service(AudioCacheService.class);
		String uri = "sounds/arrival_chime.wav";
		// Marking the track downloaded with a path to a file that was never written sets up the
		// mismatch the sync must find.
		cache.setDownloaded(uri, true);
		cache.setPath(uri, new File(app.getFilesDir(), "gone.wav").getPath());
		int[] changes = { 0 };
		// Counts adapter change notices to show that the list was told to redraw.
		Start.list(activity).getAdapter().registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				changes[0]++;
			}
		});

		// Stopping and starting the activity runs the sync that drops the entry whose file is
		// gone.
		controller.stop().start();
		settleUntil(() -> !cache.isCached(uri));
		assertTrue(changes[0] > 0);
	}
}
