/*
 * Runs on the IntentService worker thread, so loads are queued one after another. The result
 * always goes out as a broadcast that carries the requested file name, however the load ends.
 */
package com.sylarel.airportsounds;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;

/**
 * Reads the cache map that AudioCacheSaver wrote to the app's file EXTRA_FILENAME and broadcasts
 * it in EXTRA_AUDIO_CACHE (LOADED), or ERROR. A file not written yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		Intent done = new Intent();
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
		try {
			AudioCacheMap cache = new AudioCacheMap();
			File file = getFileStreamPath(fileName);
			if (file.exists()) {
				byte[] bytes = new byte[(int) file.length()];
				try (DataInputStream in = new DataInputStream(openFileInput(fileName))) {
					in.readFully(bytes);
				}
				Parcel parcel = Parcel.obtain();
				try {
					parcel.unmarshall(bytes, 0, bytes.length);
					// unmarshall leaves the read position at the end of the data, so it is rewound
					// before CREATOR reads the count and entries.
					parcel.setDataPosition(0);
					cache = AudioCacheMap.CREATOR.createFromParcel(parcel);
				} finally {
					parcel.recycle();
				}
			}
			done.setAction("com.sylarel.airportsounds.AudioCacheLoader.broadcast.LOADED");
			done.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, cache);
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			done.setAction("com.sylarel.airportsounds.AudioCacheLoader.broadcast.ERROR");
		}
		sendBroadcast(done);
	}
}
