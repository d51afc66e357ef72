package com.sylarel.airportsounds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoAndRingtoneTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private TrackMetadata received;

	private TrackMetadata await() throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; received == null && System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		return received;
	}

	private final TrackInfoTask.Listener listener = metadata -> received = metadata;

	@Test
	public void urlTaskReadsShoutcastStatistics() throws Exception {
		try (LocalServer server = new LocalServer()
				.serve("/7.html", 200, "text/html", "<html><body>12,1,40,100,30,128,Gate 4, final call</body></html>".getBytes())) {
			new UrlMetadataTask(listener).execute(server.url("/stream"));
			TrackMetadata metadata = await();
			assertEquals("Gate 4, final call", metadata.getSongTitle());
			assertEquals(12, metadata.currentListeners);
			assertEquals(1, metadata.serverStatus);
			assertEquals(40, metadata.peakListeners);
			assertEquals(100, metadata.maxListeners);
			assertEquals(128, metadata.bitrate);
		}
		try (LocalServer server = new LocalServer()) {
			received = null;
			new UrlMetadataTask(listener).execute(server.url("/stream"));
			assertSame(TrackMetadata.empty(), await());
		}
	}

	@Test
	public void assetAndLocalTasksReadTitleTag() throws Exception {
		AssetFileDescriptor file = app.getAssets().openFd("sounds/departure_bell.wav");
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength()), MediaMetadataRetriever.METADATA_KEY_TITLE, "Bell");
		new AssetMetadataTask(listener).execute(file);
		assertEquals("Bell", await().getSongTitle());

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
		return sent.get(sent.size() - 1).getAction().substring(45);
	}

	@Test
	public void assetBecomesDefaultOfEachType() throws Exception {
		AudioItem item = new AudioItem("sounds/arrival_chime.wav", "Arrival chime", null, AudioItem.Type.ASSET);
		byte[] sound;
		try (InputStream in = app.getAssets().open(item.uri)) {
			sound = in.readAllBytes();
		}
		ShadowContentResolver resolver = shadowOf(app.getContentResolver());
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		String[] flags = { MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM };
		for (int i = 0; i < types.length; i++) {
			assertEquals("RINGTONE_SET", setSound(item, types[i]));
			ShadowContentResolver.InsertStatement insert = resolver.getInsertStatements().get(i);
			assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, types[i]).toString().startsWith(insert.getUri() + "/"));
			ContentValues values = insert.getContentValues();
			try (InputStream in = app.getContentResolver().openInputStream(RingtoneManager.getActualDefaultRingtoneUri(app, types[i]))) {
				assertArrayEquals(sound, in.readAllBytes());
			}
			assertEquals(true, values.getAsBoolean(flags[i]));
			assertEquals(false, values.getAsBoolean(flags[(i + 1) % 3]));
		}

		AudioItem missing = new AudioItem("sounds/none.wav", "None", null, AudioItem.Type.ASSET);
		Object alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
		assertEquals("ERROR", setSound(missing, RingtoneManager.TYPE_ALARM));
		assertEquals(alarm, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
		assertEquals(3, resolver.getInsertStatements().size());
	}
}
