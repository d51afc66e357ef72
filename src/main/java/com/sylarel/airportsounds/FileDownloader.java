/*
 * Fetches one URL per queued intent on the IntentService worker thread and streams it into the
 * target file. It reports DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR, each with the source
 * uri and target path. runningUri and cancelled carry cancellation across threads: onStartCommand
 * flags the running download, and the copy loop checks the flag between reads. A failed or
 * cancelled download leaves no file behind.
 */
package com.sylarel.airportsounds;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads EXTRA_FROM_URI to EXTRA_TO_PATH over HTTP, one file at a time, and reports by the
 * FileDownloader broadcasts, each keyed by EXTRA_FROM_URI.
 */
public class FileDownloader extends IntentService {
	public static final String ACTION_CANCEL = "com.sylarel.airportsounds.FileDownloader.action.CANCEL";

	/**
	 * Written on the main thread by CANCEL and read by the download on the worker thread.
	 */
	private volatile String runningUri;
	/**
	 * Reset at the start of each download, so a cancel aimed at an earlier one does not stop the
	 * next.
	 */
	private volatile boolean cancelled;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here, on the main thread, since the worker thread is busy with the
		// download it stops. It is queued all the same, so the service stops once its work ends.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
			// Only the download in progress can be cancelled; a CANCEL for a uri that is queued or
			// not running is ignored.
			if (fromUri != null && fromUri.equals(runningUri)) {
				cancelled = true;
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The queued CANCEL intent does nothing here.
		if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
		File file = new File(toPath);
		runningUri = fromUri;
		cancelled = false;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
			String accept = intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			try {
				// Any status other than 200 fails as an IOException and so becomes an ERROR
				// broadcast; a malformed URL also ends there as an IOException.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
				}
				// The type is compared without its parameters: "text/html; charset=utf-8" is text/html.
				String type = connection.getContentType();
				ArrayList<String> unacceptable = intent.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
				// Example: "Text/HTML; charset=utf-8" becomes "text/html" before matching against
				// the list; with no list or no type the check is skipped.
				if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
					throw new IOException(getString(R.string.unacceptable_download_type, type));
				}
				// DOWNLOADING goes out only after the status and type checks pass.
				sendBroadcast(broadcast("DOWNLOADING", fromUri, toPath));
				byte[] buffer = new byte[8192];
				try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
					// cancelled is checked before each read, so a cancel stops the copy within one
					// 8192-byte buffer.
					for (int n; !cancelled && (n = in.read(buffer)) != -1; ) {
						out.write(buffer, 0, n);
					}
				}
			} finally {
				connection.disconnect();
			}
			// A cancelled copy leaves a partial file, which is deleted before CANCELLED goes out.
			if (cancelled) {
				file.delete();
				sendBroadcast(broadcast("CANCELLED", fromUri, toPath));
			} else {
				// The request's autoplay flag passes through unchanged, false when absent.
				sendBroadcast(broadcast("DOWNLOADED", fromUri, toPath)
						.putExtra(AudioCacheService.EXTRA_AUTOPLAY, intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false)));
			}
		} catch (IOException e) {
			// A part written before the failure is not kept.
			file.delete();
			sendBroadcast(broadcast("ERROR", fromUri, toPath)
					.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_download, fromUri, e.getMessage())));
		} finally {
			// Cleared on every path, so a late CANCEL cannot match a finished download.
			runningUri = null;
		}
	}

	private static Intent broadcast(String name, String fromUri, String toPath) {
		Intent intent = new Intent("com.sylarel.airportsounds.FileDownloader.broadcast." + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
		intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
		return intent;
	}
}
