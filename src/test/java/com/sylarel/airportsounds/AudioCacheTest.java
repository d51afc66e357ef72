/*
 * Robolectric tests of AudioCacheService driven the way the app drives it: intents are started
 * through the application, a Device delivers them and runs the loopers, and a LocalServer answers
 * with a small WAV and an HTML page. Each test checks the service's cache state and the order of
 * the broadcast actions it sent.
 */
package com.sylarel.airportsounds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The body served as /gate.wav, expected byte for byte in the cached file.
	 */
	private final byte[] sound = { 1, 2, 3, 4, 5 };
	private LocalServer server;
	private Device device;
	private AudioCacheService cache;

	@Before
	public void setUp() throws Exception {
		// /page.wav answers with an HTML content type, which the HTML test expects the service to
		// refuse.
		server = new LocalServer()
				.serve("/gate.wav", 200, "audio/wav", sound)
				.serve("/page.wav", 200, "text/html; charset=utf-8", "<html></html>".getBytes());
		// Creating the service through Device makes the instance the tests inspect the same one
		// that receives the started intents.
		device = new Device(AudioCacheService.class);
		cache = device.service(AudioCacheService.class);
	}

	@After
	public void tearDown() {
		server.close();
	}

	private void send(String action, String uri) {
		app.startService(new Intent(action, null, app, AudioCacheService.class)
				.putExtra(AudioCacheService.EXTRA_FROM_URI, uri));
		// settle delivers the intent and waits for the download's background work before the test
		// checks anything.
		device.settle();
	}

	private List<String> broadcasts() {
		List<String> actions = new ArrayList<>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if (intent.getAction().startsWith("com.sylarel.airportsounds.AudioCache.broadcast.")
					&& !intent.getAction().endsWith("STATUS_CHANGE")) {
				// Status-change broadcasts are left out and the 47-character prefix is cut off, so
				// the list holds short names such as DOWNLOADED.
				actions.add(intent.getAction().substring(47));
			}
		}
		return actions;
	}

	@Test
	public void downloadLandsInCacheThenAnswersAlreadyInCache() throws Exception {
		String uri = server.url("/gate.wav");
		send(AudioCacheService.ACTION_DOWNLOAD, uri);

		String path = cache.getPath(uri);
		// The cached file lies directly in the cache directory and holds the served bytes, and
		// getFileName maps its path back to the URI.
		assertEquals(new File(cache.getCacheDirectory(), new File(path).getName()).getPath(), path);
		assertArrayEquals(sound, Files.readAllBytes(new File(path).toPath()));
		assertEquals(CacheItem.Status.DOWNLOADED, cache.getStatus(uri));
		assertTrue(cache.isCached(uri));
		assertEquals(uri, cache.getFileName(path));
		assertEquals(List.of("DOWNLOADING", "DOWNLOADED"), broadcasts());
		assertEquals(path, shadowOf(app).getBroadcastIntents().stream()
				.filter(i -> i.getAction().equals(AudioCacheService.BROADCAST_DOWNLOADED))
				.findFirst().get().getStringExtra(AudioCacheService.EXTRA_TO_PATH));

		// A second download of a cached URI sends only ALREADY_IN_CACHE and leaves the status
		// READY.
		send(AudioCacheService.ACTION_DOWNLOAD, uri);
		assertEquals(List.of("DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE"), broadcasts());
		assertEquals(CacheItem.Status.READY, cache.getStatus(uri));
	}

	@Test
	public void htmlAnswerEndsInErrorAndKeepsNothing() {
		String uri = server.url("/page.wav");
		send(AudioCacheService.ACTION_DOWNLOAD, uri);

		assertEquals(CacheItem.Status.ERROR, cache.getStatus(uri));
		assertFalse(cache.isCached(uri));
		assertFalse(new File(cache.getPath(uri)).exists());
		assertEquals(List.of("ERROR"), broadcasts());
		String message = shadowOf(app).getBroadcastIntents().stream()
				.filter(i -> i.getAction().equals(AudioCacheService.BROADCAST_ERROR))
				.findFirst().get().getStringExtra(AudioCacheService.EXTRA_FILE);
		// The error message names the content type, and the assertion prints the message if it
		// fails.
		assertTrue(message, message.contains("text/html"));
	}

	@Test
	public void deleteRemovesFileAndUnmarksEntry() {
		String uri = server.url("/gate.wav");
		send(AudioCacheService.ACTION_DOWNLOAD, uri);
		String path = cache.getPath(uri);

		send(AudioCacheService.ACTION_DELETE, uri);
		assertFalse(new File(path).exists());
		assertFalse(cache.isCached(uri));
		// After deletion the entry stays known with status READY but is no longer cached.
		assertEquals(CacheItem.Status.READY, cache.getStatus(uri));
		assertEquals(List.of("DOWNLOADING", "DOWNLOADED", "DELETED"), broadcasts());
	}

	@Test
	public void savedCacheLoadsInNewInstance() {
		String uri = server.url("/gate.wav");
		send(AudioCacheService.ACTION_DOWNLOAD, uri);
		app.startService(new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, app, AudioCacheService.class)
				.putExtra(AudioCacheService.EXTRA_FILENAME, "test_cache.dat"));
		device.settle();

		// A second Device builds its own service instance, which starts without the URI until
		// LOAD_CACHE reads the saved file.
		Device second = new Device(AudioCacheService.class);
		AudioCacheService loaded = second.service(AudioCacheService.class);
		assertFalse(loaded.contains(uri));
		app.startService(new Intent(AudioCacheService.ACTION_LOAD_CACHE, null, app, AudioCacheService.class)
				.putExtra(AudioCacheService.EXTRA_FILENAME, "test_cache.dat"));
		second.settle();

		assertTrue(loaded.isCached(uri));
		assertEquals(cache.getPath(uri), loaded.getPath(uri));
		assertEquals(CacheItem.Status.DOWNLOADED, loaded.getStatus(uri));
		assertEquals("test_cache.dat", loaded.loadedFileName);
		// The shadow application keeps every broadcast, so both instances' broadcasts appear in
		// one list.
		assertEquals(List.of("DOWNLOADING", "DOWNLOADED", "SAVED", "LOADED"), broadcasts());
	}

	@Test
	public void cacheFileNotWrittenYetLoadsEmpty() {
		// Without a filename extra the service loads its default cache file, and a file not yet
		// written still ends with LOADED.
		app.startService(new Intent(AudioCacheService.ACTION_LOAD_CACHE, null, app, AudioCacheService.class));
		device.settle();

		assertEquals(AudioCacheService.DEFAULT_CACHE_FILE_NAME, cache.loadedFileName);
		assertEquals(List.of("LOADED"), broadcasts());
	}

	@Test
	public void autoDownloadOffQueuesNothing() {
		AutoDownloadPrefs.enabled = false;
		try {
			assertFalse(cache.download(server.url("/gate.wav"), true, false));
			device.settle();
			assertEquals(List.of(), broadcasts());
		} finally {
			// The flag is static, so it is restored even when the test fails, keeping downloads
			// enabled for the other tests.
			AutoDownloadPrefs.enabled = true;
		}
	}
}
