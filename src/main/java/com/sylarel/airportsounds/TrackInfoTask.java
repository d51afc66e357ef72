/*
 * Base of the metadata tasks: a subclass builds the TrackMetadata in doInBackground, and
 * onPostExecute hands it to the listener on the main thread.
 */
package com.sylarel.airportsounds;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Fetches a track's metadata off the main thread and hands it to the listener.
 */
abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, TrackMetadata> {
	interface Listener {
		void onTrackInfo(TrackMetadata metadata);
	}

	private final Listener listener;

	TrackInfoTask(Listener listener) {
		this.listener = listener;
	}

	/**
	 * The title tag of the track the retriever was pointed at, or empty() when it has none. The
	 * retriever is released.
	 */
	static TrackMetadata readTitle(MediaMetadataRetriever retriever) {
		try {
			String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			// A track without a title tag gives the shared empty() instance.
			return title != null ? new TrackMetadata(title) : TrackMetadata.empty();
		} finally {
			// A failing release is ignored so that it cannot replace the result or an exception
			// already thrown.
			try {
				retriever.release();
			} catch (IOException ignored) {
			}
		}
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		listener.onTrackInfo(metadata);
	}
}
