/*
 * Runs an Android service that keeps an in-memory map of audio cache entries keyed by source URI
 * and serves it to bound clients through CacheRequest. Download, delete, save and load requests
 * arrive either as start intents in onStartCommand or as direct calls. The work itself is handed
 * to three helper services: a file downloader, a cache saver and a cache loader. Three inner
 * receivers, registered in onCreate, catch the helpers' result broadcasts, update the map and
 * re-broadcast under this service's own action names. Status changes in the map go out both as a
 * broadcast and to one optional listener, and onDestroy saves the last loaded cache before it
 * drops the map.
 */
package com.sylarel.airportsounds;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * The CacheRequest methods forward to the cache field. Each one is guarded because onDestroy sets
 * that field to null, and it is replaced wholesale when a load completes.
 */
public class AudioCacheService extends Service implements CacheRequest {
    private final Handler handler = new Handler();

    // Receiver for file downloading
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Maps downloader broadcasts, keyed by the source URI in EXTRA_FROM_URI, onto cache entries.
     * Broadcasts for URIs the map does not contain, or with a missing or empty URI, are ignored,
     * so downloads started for other entries never create entries here.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName;
            String path;
            String error;

            // DOWNLOADING updates the entry's status and relays the destination path the
            // downloader reported.
            if ("com.sylarel.airportsounds.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                fileName = intent.getStringExtra(EXTRA_FROM_URI);
                if (fileName != null && fileName.length() > 0) {
                    if (cache.contains(fileName)) {
                        path = intent.getStringExtra(EXTRA_TO_PATH);
                        cache.setStatus(fileName, CacheItem.Status.DOWNLOADING);
                        broadcastDownloading(fileName, path);
                    }
                }
            }

            // DOWNLOADED sets the downloaded flag before the status. Whatever reacts to the status
            // change therefore meets an entry already flagged as downloaded.
            if ("com.sylarel.airportsounds.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                fileName = intent.getStringExtra(EXTRA_FROM_URI);
                if (fileName != null && fileName.length() > 0) {
                    if (cache.contains(fileName)) {
                        path = intent.getStringExtra(EXTRA_TO_PATH);
                        cache.setDownloaded(fileName, true);
                        cache.setStatus(fileName, CacheItem.Status.DOWNLOADED);
                        // The autoplay flag travels from download() through the downloader and
                        // back, and it defaults to false when the extra is missing.
                        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        broadcastDownloaded(fileName, path, autoplay);
                    }
                }
            } else if ("com.sylarel.airportsounds.FileDownloader.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra(EXTRA_FROM_URI);
                if (fileName != null && fileName.length() > 0) {
                    if (cache.contains(fileName)) {
                        cache.setStatus(fileName, CacheItem.Status.CANCELLED);
                    }
                }
            } else if ("com.sylarel.airportsounds.FileDownloader.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra(EXTRA_FROM_URI);
                if (fileName != null && fileName.length() > 0) {
                    if (cache.contains(fileName)) {
                        cache.setStatus(fileName, CacheItem.Status.ERROR);
                        error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (error != null && error.length() > 0) {
                            broadcastError(error);
                        } else {
                            broadcastError();
                        }
                    }
                }
            }
        }
    }

    // Receiver for cache saving
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Acts only on broadcasts whose file name equals savingFileName, so results from any other
     * save are ignored. All three outcomes clear the saving state and then start a pending load,
     * if one is set.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName;

            if ("com.sylarel.airportsounds.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastSaved(fileName);
                    saving = false;
                    savingFileName = "";

                    // pending load after save
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoad(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.sylarel.airportsounds.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    saving = false;
                    savingFileName = "";

                    // pending load after save
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoad(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.sylarel.airportsounds.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    saving = false;
                    savingFileName = "";

                    // pending load after save
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        startLoad(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    // Receiver for cache loading
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Acts only on broadcasts whose file name equals loadingFileName. If a second load replaced
     * the first, the first load's late result is dropped.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName;

            if ("com.sylarel.airportsounds.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(loadingFileName)) {
                    // Remembering the loaded name lets onDestroy write the cache back to the same
                    // file.
                    loadedFileName = fileName;
                    // The whole map object is replaced by the one carried in the broadcast.
                    // Anything attached to the previous map, such as its status listener, does not
                    // carry over.
                    cache = (AudioCacheMap) intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
                    if (fileName.equals(pendingLoadFileName)) {
                        pendingLoadFileName = "";
                    }

                    // The same listener that onCreate installs is re-attached to the new map.
                    // Without it, status changes after a load would no longer be broadcast or
                    // reach the client listener.
                    cache.setListener(new CacheRequest.Listener() {
                        @Override
                        public void onStatusChange(String fileName, CacheItem.Status status) {
                            broadcastStatusChange(fileName, status);
                            if (AudioCacheService.this.listener != null)
                                AudioCacheService.this.listener.onStatusChange(fileName, status);
                        }
                    });

                    broadcastLoaded(fileName);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.sylarel.airportsounds.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.sylarel.airportsounds.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients receive a ServiceBinder built around this instance, through which they can
        // reach the CacheRequest methods and download/delete directly.
        return new ServiceBinder<>(this);
    }

    // Cache interaction
    @Override
    public final void setListener(CacheRequest.Listener listener) {
        this.listener = listener;
    }
    /**
     * The single client listener, replaced by each setListener call. It is called after the
     * status-change broadcast, and when it is null only the broadcast goes out.
     */
    private CacheRequest.Listener listener;

    /**
     * When cache is null (after onDestroy), setters do nothing and getters return NONE, "", false
     * or CacheItem.empty() instead of throwing.
     */
    @Override
    public final void setDownloaded(String fileName, boolean downloaded) {
        if (this.cache != null) {
            this.cache.setDownloaded(fileName, downloaded);
        }
    }

    @Override
    public final void setProgress(String fileName, int progress) {
        if (this.cache != null) {
            this.cache.setProgress(fileName, progress);
        }
    }
    @Override
    public final void setProgressAndStatus(String fileName, int progress, CacheItem.Status status) {
        if (this.cache != null) {
            this.cache.setProgressAndStatus(fileName, progress, status);
        }
    }

    @Override
    public final void setStatus(String fileName, CacheItem.Status newStatus) {
        if (this.cache != null) {
            this.cache.setStatus(fileName, newStatus);
        }
    }
    @Override
    public final CacheItem.Status getStatus(String fileName) {
        return ((this.cache != null) ? this.cache.getStatus(fileName) : CacheItem.Status.NONE);
    }

    @Override
    public final void setPath(String fileName, String path) {
        if (this.cache != null) {
            this.cache.setPath(fileName, path);
        }
    }
    @Override
    public final String getPath(String fileName) {
        return ((this.cache != null) ? this.cache.getPath(fileName) : "");
    }
    @Override
    public final boolean isCached(String fileName) { return ((this.cache != null) ? cache.isCached(fileName) : false); }

    @Override
    public final boolean contains(String fileName) { return ((this.cache != null) ? this.cache.contains(fileName) : false); }

    @Override
    public final String generatePath(String fileName)
    {
        return ((this.cache != null) ? this.cache.generatePath(fileName) : "");

    }

    @Override
    public final String getFileName(String path) {
        return ((this.cache != null) ? this.cache.getFileName(path) : "");
    }

    @Override
    public final CacheItem getItem(String fileName) {
        return ((this.cache != null) ? this.cache.getItem(fileName) : CacheItem.empty());
    }

    @Override
    public final String getCacheDirectory() {
        return ((this.cache != null) ? this.cache.getCacheDirectory() : "");
    }

    /**
     * Downloads a file
     *
     * @param fromUri
     *            the uri to read from
     * @param overwrite
     *            true to download the file even if it is already cached,
     *            otherwise false
     * @param autoPlayAfterDownload
     *            true to automatically play the file after download, otherwise false
     *
     * @return true if the file is already cached or the download request was
     *         accepted and sent to the file downloader, otherwise false if it
     *         could not accept the download request
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoPlayAfterDownload) {
        // Returns false when there is no cache or the URI is null or empty.
        if (cache != null) {
            if (fromUri != null && fromUri.length() > 0) {
                // If user doesn't really want to overwrite, let's see if it's already there
                if (!overwrite && cache.isCached(fromUri)) {
                    String toPath = cache.getPath(fromUri);
                    // The map may say an entry is cached while its file has gone from disk. In
                    // that case the method falls through and downloads again rather than reporting
                    // a file that does not exist.
                    if (new File(toPath).exists()) {
                        // An existing file marks the entry READY and answers with ALREADY_IN_CACHE
                        // instead of starting a download, passing the autoplay flag on.
                        cache.setStatus(fromUri, CacheItem.Status.READY);
                        broadcastAlreadyInCache(fromUri, toPath, autoPlayAfterDownload);
                        return true;
                    }
                }

                // Not in cache, proceed to download
                if (AutoDownloadPrefs.isEnabled()) {
                    // Only reached when auto-download is enabled; otherwise the method returns
                    // false without touching the entry. The status is set to QUEUED first, then
                    // the cache directory is created and a destination path is generated and
                    // stored on the entry.
                    cache.setStatus(fromUri, CacheItem.Status.QUEUED);
                    new File(cache.getCacheDirectory()).mkdirs();
                    String toFileName = cache.generatePath(fromUri);
                    cache.setPath(fromUri, toFileName);

                    Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                    intent.putExtra(EXTRA_FROM_URI, fromUri);
                    intent.putExtra(EXTRA_TO_PATH, cache.getPath(fromUri));
                    intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                    intent.putExtra(EXTRA_AUTOPLAY, autoPlayAfterDownload);
                    intent.putExtra(EXTRA_OVERWRITE, false);
                    ArrayList<String> unacceptableTypes = new ArrayList<>();
                    unacceptableTypes.add("text/html");
                    intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableTypes);
                    // startService returns at once. Progress and the result come back later as
                    // broadcasts handled by FileDownloaderReceiver.
                    startService(intent);

                    // True means the request was handed to the downloader, not that the file has
                    // arrived.
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns true only when there is a cache, the URI is non-empty, auto-download is enabled and
     * the entry is cached. The result is returned before the asynchronous deletion finishes, and
     * also when the stored path is empty, in which case nothing is changed.
     */
    public final boolean delete(final String fromUri) {
        if (cache != null) {
            if (fromUri != null && fromUri.length() > 0) {
                if (AutoDownloadPrefs.isEnabled()) {
                    if (cache.isCached(fromUri)) {
                        final String path = cache.getPath(fromUri);
                        if (path != null && path.length() > 0) {
                            // An existing file is deleted by a FileDeleteTask. Its callback resets
                            // the entry to not downloaded and READY and broadcasts DELETED on
                            // success. On failure it broadcasts an error naming the URI, with a
                            // localized message that includes the path.
                            if (new File(path).exists()) {
                                (new FileDeleteTask(new FileDeleteTask.Callback() {
                                    @Override
                                    public void onComplete(boolean result) {
                                        if (result) {
                                            cache.setDownloaded(fromUri, false);
                                            cache.setStatus(fromUri, CacheItem.Status.READY);
                                            broadcastDeleted(fromUri, path);
                                        } else {
                                            broadcastError(fromUri, getString(
                                                    R.string.unable_to_delete_file,
                                                    path
                                            ));
                                        }
                                    }
                                })).execute(path);
                            } else {
                                // When the file is already gone, only the entry is reset. No
                                // DELETED broadcast is sent, only the status change.
                                cache.setDownloaded(fromUri, false);
                                cache.setStatus(fromUri, CacheItem.Status.READY);
                            }
                        }

                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Set by startSave and cleared by the saver receiver or onDestroy. savingFileName is what
     * saver broadcasts are matched against, and what stops the same save from being started twice.
     */
    private boolean saving;
    private String savingFileName;
    /**
     * Set by startLoad and cleared by the loader receiver or onDestroy. loadingFileName is what
     * loader broadcasts are matched against.
     */
    private boolean loading;
    private String loadingFileName;
    /**
     * Name of the last cache file loaded successfully, and the file onDestroy saves to. While it
     * is empty, onDestroy saves nothing.
     */
    String loadedFileName = "";
    /**
     * A non-empty value is loaded as soon as the current save finishes, whatever its outcome. It
     * is cleared once that load starts or completes.
     */
    String pendingLoadFileName = "";
    /**
     * Starts as an empty map and is replaced by the map carried in a LOADED broadcast. onDestroy
     * sets it to null.
     */
    CacheRequest cache = new AudioCacheMap();

    /**
     * Every outgoing broadcast adds CATEGORY_DEFAULT. Android only matches an intent to filters
     * that list all of its categories, so receivers must include that category in their filters.
     */
    void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        sendBroadcast(intent);
    }
    void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        sendBroadcast(intent);
    }
    /**
     * Carries the same extras as DOWNLOADED, so a receiver can treat a file that is already cached
     * the way it treats a finished download.
     */
    void broadcastAlreadyInCache(String fromFile, String toFile, boolean autoplay) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromFile);
        intent.putExtra(EXTRA_TO_PATH, toFile);
        intent.putExtra(EXTRA_AUTOPLAY, autoplay);
        sendBroadcast(intent);
    }
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        sendBroadcast(intent);
    }
    /**
     * The source URI goes in EXTRA_FROM_URI, the same key the downloader's own broadcasts use.
     */
    void broadcastDownloading(String fileName, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fileName);
        intent.putExtra(EXTRA_TO_PATH, path);
        sendBroadcast(intent);
    }
    void broadcastDownloaded(String fileName, String path, boolean autoplay) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fileName);
        intent.putExtra(EXTRA_TO_PATH, path);
        intent.putExtra(EXTRA_AUTOPLAY, autoplay);
        sendBroadcast(intent);
    }
    /**
     * Sent only after a successful asynchronous delete, with the source URI and the path that was
     * removed.
     */
    void broadcastDeleted(String fromPath, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromPath);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        sendBroadcast(intent);
    }

    /**
     * The status is sent as its enum constant name, so receivers convert it back with
     * Status.valueOf. The entry is named in EXTRA_FILE, not EXTRA_FROM_URI.
     */
    final void broadcastStatusChange(String fileName, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, fileName);
        sendBroadcast(intent);
    }

    void broadcastError(String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // the message is carried in the file extra
        intent.putExtra(EXTRA_FILE, message);
        sendBroadcast(intent);
    }
    /**
     * Unlike the one-argument version, this one puts the entry in EXTRA_FILE and the text in
     * EXTRA_ERROR_MESSAGE.
     */
    void broadcastError(String fileName, String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, fileName);
        sendBroadcast(intent);
    }
    /**
     * Used when no detail is known; receivers get an empty EXTRA_FILE and no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        sendBroadcast(intent);
    }

    /**
     * Keeps an existing map unless it is null or the EMPTY instance, and attaches the status
     * listener. Each receiver is registered only while its field is null, so repeated creation
     * does not register twice, and the matching saving or loading state is reset on registration.
     */
    @Override
    public void onCreate() {
        // Instantiate cache
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap();

        // Set listener
        cache.setListener(new CacheRequest.Listener() {
            @Override
            public void onStatusChange(String fileName, CacheItem.Status status) {
                broadcastStatusChange(fileName, status);
                if (listener != null)
                    listener.onStatusChange(fileName, status);
            }
        });

        // Hook into FileDownloader service
        if (downloaderReceiver == null) {
            // The helper services' broadcasts must carry CATEGORY_DEFAULT to match this filter,
            // because the filter declares that category.
            IntentFilter downloadFilter = new IntentFilter("com.sylarel.airportsounds.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.sylarel.airportsounds.FileDownloader.broadcast.DOWNLOADING");
            downloadFilter.addAction("com.sylarel.airportsounds.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.sylarel.airportsounds.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, downloadFilter);
            }
        }

        // Hook into AudioCacheSaver service
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.sylarel.airportsounds.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.sylarel.airportsounds.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.sylarel.airportsounds.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                saving = false;
                savingFileName = "";
            }
        }

        // Hook into AudioCacheLoader service
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.sylarel.airportsounds.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.sylarel.airportsounds.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.sylarel.airportsounds.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * From API 33 the receivers are registered as not exported, so only broadcasts sent from
     * inside the app reach them. Earlier versions have no such flag and use the two-argument call.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * The receivers are unregistered first, so late helper broadcasts cannot change the map while
     * it is being torn down. Because savingFileName is reset before startSave, an earlier save to
     * the same name cannot block the final save. The save runs before cache is set to null, since
     * startSave requires a cache. The save's own result broadcast is no longer received here.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }

        // save the loaded cache on destroy
        startSave(loadedFileName);

        if (cache != null) {
            cache.setListener(null);
        }

        cache = null;
    }

    /**
     * Ignored for a null or empty name, when there is no cache, or when the same name is already
     * loading. A different name replaces loadingFileName. Example: while "a" is loading,
     * startLoad("b") makes a later LOADED for "a" be ignored.
     */
    final void startLoad(String filename) {
        if (filename != null && filename.length() > 0) {
            if (cache != null) {
                if (!filename.equals(loadingFileName)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    loading = true;
                    loadingFileName = filename;
                    startService(intent);
                    if (filename.equals(pendingLoadFileName))
                        pendingLoadFileName = "";
                }
            }
        }
    }

    /**
     * Sends the current map, cast to AudioCacheMap, to the saver together with the target name. A
     * save of the same name already in flight is not repeated.
     */
    final void startSave(String filename) {
        if (filename != null && filename.length() > 0) {
            if (cache != null) {
                if (!filename.equals(savingFileName)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    intent.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap)cache);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    saving = true;
                    savingFileName = filename;
                    startService(intent);
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Extract out the actual action used and process our desired logic
        String action = intent.getAction();

        // START and SET_ITEM only make sure the service is running; there is nothing else for them
        // to do.
        if (action.equals(ACTION_START)) {
            // nothing to do
        }
        else if (action.equals(ACTION_SAVE_CACHE)) {
            // A missing or empty name falls back to DEFAULT_CACHE_FILE_NAME, so a bare SAVE_CACHE
            // or LOAD_CACHE intent uses the shared default file.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() == 0)
                filename = DEFAULT_CACHE_FILE_NAME;
            startSave(filename);
        }
        else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() == 0)
                filename = DEFAULT_CACHE_FILE_NAME;
            startLoad(filename);
        }

        else if (action.equals(ACTION_SET_ITEM)) {
            // nothing to do
        }

        else if (action.equals(ACTION_DOWNLOAD)) {
            // The boolean result is discarded; callers using intents learn the outcome only from
            // this service's broadcasts.
            download(
                    intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI),
                    intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false),
                    intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false)
            );
        }
        else if (action.equals(ACTION_DELETE)) {
            // As with download, the outcome reaches intent callers only through broadcasts.
            delete(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        }

        // START_STICKY tells OS to recreate the service after it has enough
        // memory and call onStartCommand() again with a null intent.
        // START_NOT_STICKY tells OS to not bother to recreate the service again.
        // START_REDELIVER_INTENT tells OS to recreate the service and redeliver
        //     same intent object so you can use some book keeping values within
        //     the intent to complete pending work.
        return START_NOT_STICKY;
    }

    /**
     * Unbind a client from the service
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true; // true to call onRebind lifecycle method
    }

    /*
     * Actions handled by the service.
     * The names of actions need to be properly namespaced
     */
    public static final String ACTION_START = "com.sylarel.airportsounds.AudioCache.action.START";

    /**
     * These action strings are compared exactly in onStartCommand; unknown actions fall through
     * and do nothing.
     */
    public static final String ACTION_DOWNLOAD = "com.sylarel.airportsounds.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.sylarel.airportsounds.AudioCache.action.DELETE";

    public static final String ACTION_LOAD_CACHE = "com.sylarel.airportsounds.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SAVE_CACHE = "com.sylarel.airportsounds.AudioCache.action.SAVE_CACHE";

    public static final String ACTION_SET_ITEM = "com.sylarel.airportsounds.AudioCache.action.SET_ITEM";


    /*
     * Data associated with actions can be passed through Intent extras.
     * Extras keys names also need to be properly namespaced.
     */
    public static final String EXTRA_FROM_URI = "com.sylarel.airportsounds.extra.FROM_URI";
    /**
     * These extra keys are also read from the downloader, saver and loader broadcasts, so the
     * helpers must use the same constants.
     */
    public static final String EXTRA_TO_PATH = "com.sylarel.airportsounds.extra.TO_PATH";
    public static final String EXTRA_OVERWRITE = "com.sylarel.airportsounds.extra.OVERWRITE";
    public static final String EXTRA_ACCEPT_HEADER = "com.sylarel.airportsounds.extra.ACCEPT_HEADER";
    public static final String EXTRA_AUTOPLAY = "com.sylarel.airportsounds.extra.AUTOPLAY";
    public static final String EXTRA_STATUS = "com.sylarel.airportsounds.extra.STATUS";

    public static final String EXTRA_FILE = "com.sylarel.airportsounds.extra.FILE";
    public static final String EXTRA_FILENAME = "com.sylarel.airportsounds.extra.FILENAME";
    public static final String EXTRA_ERROR_MESSAGE = "com.sylarel.airportsounds.extra.ERROR_MESSAGE";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.sylarel.airportsounds.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_AUDIO_CACHE = "com.sylarel.airportsounds.extra.AUDIO_CACHE";
    /**
     * The file name used by save and load when the intent gives none.
     */
    public static final String DEFAULT_CACHE_FILE_NAME = "com.sylarel.airportsounds_cache.dat";



    /*
     * Broadcast actions can have string names to help uniquely identify the
     * broadcast. Also properly "namespaced" the same way we define actions and
     * extras.
     */
    public static final String BROADCAST_STATUS_CHANGE =
            "com.sylarel.airportsounds.AudioCache.broadcast.STATUS_CHANGE";

    public static final String BROADCAST_DOWNLOADING =
            "com.sylarel.airportsounds.AudioCache.broadcast.DOWNLOADING";

    public static final String BROADCAST_DOWNLOADED =
            "com.sylarel.airportsounds.AudioCache.broadcast.DOWNLOADED";

    public static final String BROADCAST_DELETED =
            "com.sylarel.airportsounds.AudioCache.broadcast.DELETED";

    public static final String BROADCAST_ALREADY_IN_CACHE =
            "com.sylarel.airportsounds.AudioCache.broadcast.ALREADY_IN_CACHE";

    public static final String BROADCAST_CANCELLED =
            "com.sylarel.airportsounds.AudioCache.broadcast.CANCELLED";

    /**
     * ERROR comes in three shapes: a message in EXTRA_FILE alone, an entry in EXTRA_FILE with text
     * in EXTRA_ERROR_MESSAGE, or an empty EXTRA_FILE.
     */
    public static final String BROADCAST_ERROR =
            "com.sylarel.airportsounds.AudioCache.broadcast.ERROR";

    public static final String BROADCAST_LOADED =
            "com.sylarel.airportsounds.AudioCache.broadcast.LOADED";

    /**
     * Sent only when the saver's SAVED broadcast names the file this service is currently saving.
     */
    public static final String BROADCAST_SAVED =
            "com.sylarel.airportsounds.AudioCache.broadcast.SAVED";
}
