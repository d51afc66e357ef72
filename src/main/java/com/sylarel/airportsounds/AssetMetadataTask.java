/*
 * Reads a track's tags from an asset's file descriptor off the main thread, passing the retriever
 * to TrackInfoTask's readTitle.
 */
package com.sylarel.airportsounds;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset, from its file descriptor.
 */
class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor> {
	AssetMetadataTask(Listener listener) {
		super(listener);
	}

	@Override
	protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		// The descriptor is closed whether the read succeeds or fails, and any failure yields
		// empty metadata, not an exception.
		try (AssetFileDescriptor file = files[0]) {
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			return readTitle(retriever);
		} catch (IOException | RuntimeException e) {
			return TrackMetadata.empty();
		}
	}
}
