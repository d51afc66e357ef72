/*
 * Fetches a live stream's server statistics over HTTP on a worker thread, parses the one-line
 * reply into a TrackMetadata, and turns any failure into empty().
 */
package com.sylarel.airportsounds;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's statistics from its Shoutcast server's /7.html, whose body is "current
 * listeners,stream status,peak listeners,max listeners,unique listeners,bitrate,song title".
 */
class UrlMetadataTask extends TrackInfoTask<String> {
	UrlMetadataTask(Listener listener) {
		super(listener);
	}

	@Override
	protected TrackMetadata doInBackground(String... uris) {
		try {
			// The absolute path replaces the stream URL's path but keeps its scheme, host and
			// port, so a stream at path /live on port 8000 is asked at /7.html on the same host
			// and port.
			HttpURLConnection connection = (HttpURLConnection) new URL(new URL(uris[0]), "/7.html").openConnection();
			// Shoutcast servers give the statistics to browsers only.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				// Any status other than 200 gives empty().
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return TrackMetadata.empty();
				}
				String body;
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
					body = reader.readLine();
				}
				// The song title comes last and may hold commas itself.
				String[] fields = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
				TrackMetadata metadata = new TrackMetadata(fields[6]);
				metadata.currentListeners = Integer.parseInt(fields[0].trim());
				metadata.serverStatus = Integer.parseInt(fields[1].trim());
				metadata.peakListeners = Integer.parseInt(fields[2].trim());
				metadata.maxListeners = Integer.parseInt(fields[3].trim());
				// The reply carries one limit, so max listeners fills both fields; field 4, unique
				// listeners, is not used.
				metadata.listenerLimit = metadata.maxListeners;
				metadata.bitrate = Integer.parseInt(fields[5].trim());
				return metadata;
			} finally {
				connection.disconnect();
			}
		} catch (IOException | RuntimeException e) {
			return TrackMetadata.empty();
		}
	}
}
