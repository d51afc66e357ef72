/*
 * Tests the background metadata tasks and the ringtone service. Each task reports through listener
 * into received. await() idles the main looper every 10 ms until a result arrives or ten seconds
 * pass, so results posted to the main thread get delivered. setSound() starts the service, lets a
 * Device settle and takes the outcome from the last broadcast's action.
 */
package com.sylarel.airportsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoAndRingtoneTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private TrackMetadata received;

	private TrackMetadata await() throws InterruptedException {
		// On timeout this returns null, so the callers' assertions fail instead of hanging.
		for (long end = System.currentTimeMillis() + 10000; received == null && System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		return received;
	}

	private final TrackInfoTask.Listener listener = metadata -> received = metadata;

	@Test
	public void urlTaskWithoutStatisticsPageGivesEmptyInfo() throws Exception {
		try (LocalServer server = new LocalServer()) {
			new UrlMetadataTask(listener).execute(server.url("/stream"));
			// assertSame demands the shared empty() instance itself, not merely an equal one.
			assertSame(TrackMetadata.empty(), await());
		}
	}

	@Test
	public void assetAndLocalTasksReadTitleTag() throws Exception {
		AssetFileDescriptor file = app.getAssets().openFd("sounds/departure_bell.wav");
		// The shadow retriever looks metadata up by data source, so the key is built from the same
		// descriptor, offset and length that the task receives.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength()), MediaMetadataRetriever.METADATA_KEY_TITLE, "Bell");
		new AssetMetadataTask(listener).execute(file);
		assertEquals("Bell", await().getSongTitle());

		// Resetting makes await() wait for the second task instead of returning the first task's
		// result at once.
		received = null;
		ShadowMediaMetadataRetriever.addMetadata("/sdcard/chime.mp3", MediaMetadataRetriever.METADATA_KEY_TITLE, "Chime");
		new LocalMetadataTask(listener).execute("/sdcard/chime.mp3");
		assertEquals("Chime", await().getSongTitle());
	}

	private String setSound(AudioItem item, int type) {
		Device device = new Device();
		app.startService(new Intent(app, SetRingtoneService.class)
				.putExtra("com.sylarel.airportsounds.SetRingtoneService.AUDIO_ITEM", item)
				.putExtra("com.sylarel.airportsounds.SetRingtoneService.RINGTONE_TYPE", type));
		device.settle();
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Only the action's text after its first 45 characters is returned, so an action ending in
		// ERROR yields "ERROR".
		return sent.get(sent.size() - 1).getAction().substring(45);
	}

	@Test
	public void missingAssetIsReportedAndSetsNothing() {
		AudioItem missing = new AudioItem("sounds/none.wav", "None", null, AudioItem.Type.ASSET);
		Object alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
		assertEquals("ERROR", setSound(missing, RingtoneManager.TYPE_ALARM));
		assertEquals(alarm, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
		// An empty insert list shows that nothing was written through the content resolver.
		assertEquals(0, shadowOf(app.getContentResolver()).getInsertStatements().size());
	}
}
