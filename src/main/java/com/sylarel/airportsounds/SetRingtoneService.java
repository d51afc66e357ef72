/*
 * Handles one request per intent on IntentService's worker thread: it reads the item, folder and
 * sound type from the extras, copies the track into MediaStore and makes it the default, and ends
 * every request with one broadcast that names the outcome.
 */
package com.sylarel.airportsounds;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it through MediaStore
 * to the shared folder of that kind of sound, registered as that kind, sets it with
 * RingtoneManager, then broadcasts RINGTONE_SET, or ERROR when it can't.
 */
public class SetRingtoneService extends IntentService {
	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra("com.sylarel.airportsounds.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("com.sylarel.airportsounds.SetRingtoneService.AUDIO_FOLDER");
		int type = intent.getIntExtra("com.sylarel.airportsounds.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		// Stays ERROR unless every step below completes.
		String result = "ERROR";
		try {
			// Any type other than alarm or notification goes to the ringtones folder.
			String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
					: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
			String name = AudioItem.getFileName(item.uri);
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			// Guessed from the file name's extension; a name it doesn't recognise gives null.
			values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
			// Exactly one of the three flags is true for an alarm, notification or ringtone type,
			// and the copy is never listed as music.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			Uri uri;
			// Tracks that are not assets are files.
			try (InputStream in = item.isAsset() ? getAssets().open(item.getAssetPath(folder)) : new FileInputStream(item.uri)) {
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				if (uri == null) {
					throw new IOException("MediaStore refused " + name);
				}
				// MediaStore keeps the copy in the shared folder of that kind of sound.
				try (OutputStream out = getContentResolver().openOutputStream(uri)) {
					// Copies in 8 KB chunks until read returns -1 at the end of the track.
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) != -1; ) {
						out.write(buffer, 0, n);
					}
				}
			}
			// Runs only after both streams are closed, so the default points at a complete copy.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			result = "RINGTONE_SET";
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
		}
		Intent done = new Intent("com.sylarel.airportsounds.SetRingtoneService." + result);
		done.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(done);
	}
}
