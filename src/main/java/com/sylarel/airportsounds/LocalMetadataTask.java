/*
 * Reads the title tag of a local file off the main thread; only the first path is used, and a path
 * the retriever rejects gives empty() instead of failing the task.
 */
package com.sylarel.airportsounds;

import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a file by its path.
 */
class LocalMetadataTask extends TrackInfoTask<String> {
	LocalMetadataTask(Listener listener) {
		super(listener);
	}

	@Override
	protected TrackMetadata doInBackground(String... paths) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(paths[0]);
			return readTitle(retriever);
		} catch (RuntimeException e) {
			return TrackMetadata.empty();
		}
	}
}
