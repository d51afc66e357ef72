/*
 * Runs on the IntentService worker thread, so saves are queued one after another. Each save
 * overwrites the file with the marshalled parcel, which AudioCacheLoader unmarshals.
 */
package com.sylarel.airportsounds;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache map given in EXTRA_AUDIO_CACHE to the app's file EXTRA_FILENAME, as the map's
 * own parcel, and broadcasts SAVED or ERROR with that file name.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap cache = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
		// The result stays ERROR unless the write completes; a missing map extra raises a
		// NullPointerException that is caught in the same way.
		String result = "ERROR";
		Parcel parcel = Parcel.obtain();
		try (FileOutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
			cache.writeToParcel(parcel, 0);
			out.write(parcel.marshall());
			result = "SAVED";
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
		} finally {
			// The parcel is recycled on every path, failures included.
			parcel.recycle();
		}
		Intent done = new Intent("com.sylarel.airportsounds.AudioCacheSaver.broadcast." + result);
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
		sendBroadcast(done);
	}
}
