/*
 * Runs the audio playlist screen: it shows the tracks in a list, drives a bound playback service
 * and a bound cache service, and keeps the controls, seek bar and list in step with broadcasts
 * from those services and from the playlist manager service. onCreate either builds the playlist
 * from resource arrays or asks the playlist manager to load a saved copy, which comes back later
 * through PlaylistManagerReceiver. onStart binds both services and registers the receivers; the
 * service connection then reconciles the screen's playlist with the one the player already holds.
 * onStop saves the playlist, cancels the cache sync and undoes every binding and registration.
 * Shuffle and repeat modes live in shared preferences and are pushed into both playlists whenever
 * they change.
 */
package com.sylarel.airportsounds;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio236899 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Last text passed to setTrackTitle; it is saved in the instance state and compared with the
	 * no_track string to decide whether a stopped player should blank the title.
	 */
	private String statusText;

	/**
	 * Registered in onStart for the two SetRingtoneService result actions.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Neither result needs any handling here.
			if ("com.sylarel.airportsounds.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.sylarel.airportsounds.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Receives the playlist manager's load, expand, save and error broadcasts and installs the
	 * playlist it produced as this screen's playlist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.sylarel.airportsounds.Audio236899.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so it tests the old playlist:
				// true when the player has no playlist yet or already holds the one shown here.
				boolean sendTrackIndex = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist));
				// Modes are read from preferences and written onto the loaded playlist, so the
				// stored user choice wins over whatever the saved file carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.Mode playlistMode = getPlaylistMode();
				Playlist p = Audio236899_PlaylistManager.getCurrentPlaylist();
				if (p != null)
				{
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.mode = playlistMode;
					// The field already points at the new playlist here, so the service's playlist
					// is compared against it and its current track index is carried across where
					// possible.
					syncServicePlaylist(playlist);
					refreshList();

					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());
					// Only the load branch saves; the expand branch skips this because
					// expandPlaylist asks the manager to save after expanding.
					savePlaylist();
					// The service gets the new object only if it was idle or playing this same
					// playlist, so a different playlist playing elsewhere is left alone.
					if (sendTrackIndex) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateSeekBar();
					// A paused player on this playlist keeps the current-time text blinking after
					// the list is rebuilt.
					if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.State.Paused) {
						startBlinking();
					}
				}
			}
			else if ("com.sylarel.airportsounds.Audio236899.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved copy exists, so the playlist is rebuilt from resources through
				// the manager.
				expandPlaylist();
			}
			else if ("com.sylarel.airportsounds.Audio236899.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean sendTrackIndex = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.Mode playlistMode = getPlaylistMode();
				Playlist p = Audio236899_PlaylistManager.getCurrentPlaylist();
				if (p != null)
				{
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.mode = playlistMode;
					syncServicePlaylist(playlist);
					refreshList();

					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());
					if (sendTrackIndex) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// Outside the null check, so the refresh spinner stops even when the manager
				// reports no playlist.
				hideRefreshAction();
			}
			else if ("com.sylarel.airportsounds.Audio236899.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do once the playlist is saved.
			}
			else if ("com.sylarel.airportsounds.Audio236899.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra carries the name of a PlaylistStatus constant; only an
				// expansion error needs a reaction, which is stopping the refresh spinner.
				String statusString = intent.getStringExtra("com.sylarel.airportsounds.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Cache events need no handling in this activity.
		}
	}

	/**
	 * Turns playback service broadcasts into control updates: title, seek bar, time text,
	 * play/pause buttons and blinking.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			int pos;

			// Broadcasts are ignored unless the service holds this screen's playlist, so playback
			// of another playlist does not overwrite these controls.
			if (isPlaylistPlaying()) {
				if ("com.sylarel.airportsounds.broadcast.STATE_CHANGED".equals(action)) {
					String stateString = intent.getStringExtra("com.sylarel.airportsounds.extra.STATE");
					intent.getIntExtra("com.sylarel.airportsounds.extra.PLAYER_TYPE", 0);
					// The state extra is the name of an AudioService.State constant.
					AudioService.State state = AudioService.State.valueOf(stateString);
					switch (state) {
						// A new track is being prepared: the title comes from the service, the
						// pause button shows, and position and time restart at zero.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseVisibility(true);
							stopBlinking();
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;

						// The title is blanked on stop unless it already shows the no_track
						// message, which is left in place.
						case Stopped:
							resetSeekBar();
							updatePlayPauseVisibility(false);
							stopBlinking();
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;

						case Playing:
							// updateSeekBar reloads duration and position and schedules
							// progressUpdater while playing.
							updateSeekBar();
							updatePlayPauseVisibility(true);
							stopBlinking();
							break;

						case Paused:
							// The blinking current-time text is the paused indicator.
							updatePlayPauseVisibility(false);
							startBlinking();
							break;
						default:
							break;
					}

					// Rows are redrawn so the list reflects the new player state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.sylarel.airportsounds.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// The position uses the same units as the bar's maximum, which
						// updateSeekBar takes from getDuration.
						pos = intent.getIntExtra("com.sylarel.airportsounds.extra.SEEK_POSITION", 0);
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormat.format(pos));
					}
				} else if ("com.sylarel.airportsounds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.sylarel.airportsounds.extra.NOW_PLAYING_TEXT");
					// Empty text falls back to no_track; otherwise a stopped player blanks the
					// title unless it already shows no_track, matching the Stopped case above.
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else if (audioService != null && audioService.getState() == AudioService.State.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
					setTrackTitle(text);
				} else if ("com.sylarel.airportsounds.broadcast.TRACK_CHANGED".equals(action)) {
					// Track changes are reported through the other broadcasts.
				} else if ("com.sylarel.airportsounds.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.sylarel.airportsounds.extra.ERROR_MESSAGE");
					// A null message leaves the current title unchanged.
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Background pass that reconciles cache entries with the files on storage and with the
	 * player's state; it returns Boolean true when any entry changed. The activity field must be
	 * set before execute, as the cache connection does.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		Audio236899 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean result = false;
			if (activity.playlist != null && activity.cacheService != null) {
				// Storage state is checked once for the whole pass.
				String state = Environment.getExternalStorageState();
				// Read-only storage counts here because the file is only checked for existence.
				boolean extStorage = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
				// When auto-download is on, queued entries are started in this pass.
				boolean syncCache = AutoDownloadPrefs.isEnabled();
				if (activity.audioService != null) {
					// The playing item is used only when the service holds this playlist;
					// otherwise an empty item stands in and no row counts as the playing one.
					boolean isCurrentItem = activity.playlist.isSame(activity.audioService.getPlaylist());
					AudioItem audioItem;
					if (isCurrentItem) {
						audioItem = activity.audioService.getCurrentItem();
					} else {
						audioItem = AudioItem.empty();
					}
					int trackCount = activity.playlist.size();
					// Cancellation is checked before each track so that onStop's cancel ends the
					// loop between tracks.
					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String fromUri = item.uri;
							boolean cacheSameAsCurrentTrack;
							if (audioItem != null && item.uri != null && audioItem.uri != null) {
								// Rows are matched to the playing item by comparing
								// AudioItem.getFileName of both URIs, ignoring case, not by full
								// URI.
								cacheSameAsCurrentTrack = AudioItem.getFileName(item.uri).equalsIgnoreCase(AudioItem.getFileName(audioItem.uri));
							} else {
								cacheSameAsCurrentTrack = false;
							}
							if (activity.cacheService.contains(fromUri)) {
								CacheItem cacheItem = activity.cacheService.getItem(fromUri);

								// An entry flagged downloaded whose file is gone, or whose storage
								// is not mounted, loses the flag.
								if (cacheItem.downloaded && !(extStorage && activity.hasCachedFile(fromUri))) {
									// Item no longer exists. Unflag as downloaded.
									activity.cacheService.setDownloaded(fromUri, false);
									result = true;
								}

								CacheItem.Status status = cacheItem.status;
								if (syncCache && status == CacheItem.Status.QUEUED) {
									// Download queued items
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.uri, false, false);
									}
								} else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
									// A PLAYING or STREAMING status on any track other than the
									// one the player is on is stale and becomes STOPPED.
									if (!isCurrentItem || !cacheSameAsCurrentTrack) {
										activity.cacheService.setStatus(fromUri, CacheItem.Status.STOPPED);
										result = true;
									}
								}
							}
							// The playing track's entry mirrors the player: STREAMING or PLAYING
							// while it plays, PAUSED while paused, and unchanged otherwise.
							if (isCurrentItem && cacheSameAsCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(fromUri, CacheItem.Status.STREAMING);
										result = true;
									} else {
										activity.cacheService.setStatus(fromUri, CacheItem.Status.PLAYING);
										result = true;
									}
								}
								else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(fromUri, CacheItem.Status.PAUSED);
									result = true;
								}
							}
						}
					}
				} else {
					// Without the playback service only the downloaded flags can be checked.
					int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String fromUri = item.uri;
							if (activity.cacheService.contains(fromUri) && activity.cacheService.getItem(fromUri).downloaded
									&& !(extStorage && activity.hasCachedFile(fromUri))) {
								activity.cacheService.setDownloaded(fromUri, false);
								result = true;
							}
						}
					}
				}
			}
			// False when there was no playlist or no cache service, so the list is not redrawn.
			return result;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object o) {
			if (!isCancelled()) {
				// The result is the Boolean returned by doInBackground; true triggers a list
				// redraw.
				Boolean bCacheChanged = (Boolean) o;
				if (bCacheChanged && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Kept so onStop can cancel the pass.
	 */
	private CacheSyncTask cacheSyncTask;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Set when the playback service connects and cleared in onDestroy; most methods check it for
	 * null before use.
	 */
	private AudioService audioService;
	/**
	 * Together with serviceStartRequested, keeps onStart and playTrack from binding twice.
	 */
	private boolean serviceBound;
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder exposes a reference to the service instance, so the activity calls the
			// service directly rather than through intents.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			if (audioService.getState() == AudioService.State.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				// If the player already holds a non-empty copy of this playlist, its object is
				// adopted so the current index and shuffle order match the player; if it holds
				// nothing, it is given this playlist. A different non-empty playlist in the player
				// is left untouched.
				if (audioPlaylist != null && audioPlaylist.size() != 0) {
					if (playlist.isSame(audioPlaylist)) {
						playlist = audioPlaylist;
						audioService.startPosition = 0;
						// Auto-resume is turned off each time the playlist is handed over.
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				// With needsRefresh set, playback starts at the first track once the service is
				// known, and the flag is cleared so it happens once.
				if (needsRefresh) {
					playTrack(0);
					needsRefresh = false;
				}
			}
			// Indicators are refreshed here because the player's modes are now reachable.
			updateShuffleIndicator(getPlaylistMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The service reference is kept; only the bound flag is cleared.
			serviceBound = false;
		}
	};

	private AudioCacheService cacheService;
	private boolean cacheBound;
	private CacheRequest.Listener cacheListener;
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Cache state is kept in a per-screen file: with nothing loaded, this screen's file is
			// loaded; with another screen's file loaded, that file is saved first and this one is
			// queued as the pending load; with this file already loaded, any pending load is
			// cleared.
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			if ("Audio236899_cache.dat".length() > 0) {
				if (cacheService.loadedFileName == null || cacheService.loadedFileName.length() == 0) {
					cacheService.startLoad("Audio236899_cache.dat");
				} else if (!"Audio236899_cache.dat".equals(cacheService.loadedFileName)) {
					cacheService.pendingLoadFileName = "Audio236899_cache.dat";
					cacheService.startSave(cacheService.loadedFileName);
				} else {
					cacheService.pendingLoadFileName = "";
				}
			}
			// A new task is created on every connection because an AsyncTask instance can be
			// executed only once.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio236899.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheListener = null;
		}
	};

	/**
	 * True when the playlist is built by the manager service; it decides whether onStop saves and
	 * onRestart reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the first track is played once the list and service are ready; onCreate clears it.
	 */
	private boolean needsRefresh;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh action in the options menu, or null when the menu was not built or the action
	 * was removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a request to show the refresh spinner made before the menu item existed;
	 * onCreateOptionsMenu consumes it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh action; saved and restored with the instance
	 * state.
	 */
	private boolean needRefreshAction;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;

	private static boolean firstRun = true;

	/**
	 * Position of this class in the activity_000_classes array, or -1 when onCreate finds no
	 * match; used to title shared text.
	 */
	int activityIndex = -1;
	/**
	 * True while the track info dialog is up; the dialog's buttons clear it and it survives
	 * rotation through the instance state.
	 */
	boolean showingTrackInfo;
	/**
	 * These texts feed the track info dialog; setTrackInfo fills them and onSaveInstanceState
	 * keeps them.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the track info text, restored after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * The metadata fetch in flight; cancelled when its progress dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoTask metadataTask;
	/**
	 * The item whose track info is being fetched; saved in the instance state so the fetch can
	 * restart after recreation.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Compared by isNewHtml to decide whether a live stream's metadata is fetched.
	 */
	volatile String lastBadHtml;

	private Playlist playlist;
	/**
	 * Refreshed from the podcast preferences in every onStart.
	 */
	private StreamMode streamMode = StreamMode.STREAM;
	/**
	 * Display rotation taken in onCreate; -1 until then.
	 */
	private int displayRotation = -1;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	/**
	 * Each tick flips the current-time text between visible and invisible; startBlinking posts it
	 * through the timer's handler.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});
	/**
	 * Copies the player's position into the bar and time text and reposts itself after a second
	 * only while playing, so it stops on its own after a pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getCurrentPosition();
					// A position of -1 means the player reports none, so the time text shows 0:00.
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormat.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private int toolbarColor;

	/**
	 * One Toast is reused so rapid shuffle or repeat taps replace its text instead of queuing new
	 * toasts.
	 */
	private Toast toast = null;
	private void showToast(String toastMessage) {
		if (toastMessage != null && toastMessage.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastMessage);
				toast.show();
			}
		}
	}

	/**
	 * Builds the share text: the title with any artist, album and year in brackets, then the URI
	 * for remote items, all wrapped in the listening_to string. Title "Boarding" with album
	 * "Terminal" gives "Boarding (Terminal)"; adding artist "A" gives "Boarding (A, Terminal)". An
	 * item with no title uses its URI alone, and a null item gives empty text inside the wrapper.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text;
		if (item != null) {
			text = item.title;
			if (text != null && text.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					String details = text + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasAlbum) {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasYear) {
						details = details + year;
					}
					text = details + ")";
				}
				// Remote items have their URI appended after a space so the share recipient can
				// open the stream.
				if (item.isRemote()) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				} else {
					text = "";
				}
			}
		} else {
			text = "";
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * True when the service is bound and holds this screen's playlist, whether or not it is
	 * actually playing.
	 */
	private boolean isPlaylistPlaying() {
		boolean result = false;
		if (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist())) {
			result = true;
		}
		return result;
	}

	/**
	 * True only when the cache service is bound, the URI is non-empty, and a file exists at the
	 * path the cache service maps the URI to.
	 */
	private boolean hasCachedFile(String uri) {
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
	}

	/**
	 * A live stream's metadata is fetched only when its URI differs from lastBadHtml.
	 */
	private boolean isNewHtml(String uri) {
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * The running flag keeps a second call from posting the tick twice.
	 */
	private void startBlinking() {
		if (blinkTimer != null) {
			if (!blinkTimer.running) {
				blinkTimer.handler.postDelayed(blinkTimer.tick, blinkTimer.interval);
				blinkTimer.running = true;
			}
		}
	}

	/**
	 * The time text is forced visible so a stop in the middle of a blink does not leave it hidden;
	 * nothing happens until the view has been looked up.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.handler.removeCallbacks(blinkTimer.tick);
			blinkTimer.running = false;
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Used on stop to return the bar and time text to zero; the bar is looked up if onStop dropped
	 * it.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Brings the service's playlist in line with the given playlist, keeping the current track where possible.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing is done without a bound service or a new playlist.
		if (audioService != null && newPlaylist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.beginSync();
				Playlist current = playlist;
				boolean same;
				// The objects are compared by identity first, then field by field; the instanceof
				// test fails only for a null playlist field, which counts as different.
				if (current == audioPlaylist) {
					same = true;
				} else if (current instanceof Playlist) {
					same = ObjectUtil.areEqual(audioPlaylist.playlistId, current.playlistId)
							&& ObjectUtil.areEqual(audioPlaylist.title, current.title)
							&& ObjectUtil.areEqual(audioPlaylist.sourceName, current.sourceName)
							&& ObjectUtil.areEqual(audioPlaylist.folder, current.folder)
							&& ObjectUtil.areEqual(audioPlaylist.mode, current.mode)
							&& ObjectUtil.areEqual(audioPlaylist.loadMode, current.loadMode)
							&& ObjectUtil.areEqual(audioPlaylist.repeatMode, current.repeatMode)
							&& ObjectUtil.areEqual(audioPlaylist.expanded, current.expanded)
							&& ObjectUtil.areEqual(audioPlaylist.items, current.items)
							&& ObjectUtil.areEqual(audioPlaylist.shuffleOrder, current.shuffleOrder);
				} else {
					same = false;
				}
				if (!same) {
					// A service playlist that is not the same playlist as the new one is left
					// untouched and the service is not updated.
					if (!audioPlaylist.isSame(newPlaylist)) {
						return;
					}
					// The service's current index is trusted only if the item at that index is the
					// item the service is actually on; otherwise the item is searched for in the
					// new list.
					int pTrackIndex = audioPlaylist.getCurrentIndex();
					if (pTrackIndex == -1 || !AudioItem.isSame(audioPlaylist.getItem(pTrackIndex), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						pTrackIndex = -1;
						if (item != null) {
							if (newPlaylist.items != null) {
								int size = newPlaylist.items.size();
								// First pass matches by equals; the second, below, falls back to a
								// case-insensitive URI match. If the player is on "b.mp3" and the
								// new list holds it at position 1, the index becomes 1.
								for (int i = 0; i < size; i++) {
									if (item.equals(newPlaylist.items.get(i))) {
										pTrackIndex = i;
										break;
									}
								}
							}
							if (pTrackIndex == -1) {
								String uri = item.uri;
								if (newPlaylist.items != null && uri != null) {
									int size = newPlaylist.items.size();
									for (int i = 0; i < size; i++) {
										if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
											pTrackIndex = i;
											break;
										}
									}
								}
							}
						}
					}
					// An index left at -1 or out of range keeps the new playlist's own current
					// index.
					if (newPlaylist.isValidIndex(pTrackIndex)) {
						newPlaylist.setCurrentIndex(pTrackIndex);
					}
				}
				// The player state is copied so savePosition can store it with the list position.
				newPlaylist.playerState = audioService.getState();
			}
			// Reached also when the service had no playlist at all, which simply installs the new
			// one.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Tints the music controls: -1 takes the active color from the toolbar theme's text color, any
	 * other value is used as given. The shuffle and repeat indicators start in the inactive color,
	 * a secondary shade derived from the theme, and updateShuffleIndicator and
	 * updateRepeatIndicator switch them to the active color when on.
	 */
	private void applyToolbarColor(int accentColor) {
		// If the theme attribute resolves to 0, activeColor keeps its previous value, initially
		// 0xDFFFFFFF.
		if (accentColor == -1) {
			int theme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				this.activeColor = ThemeAttrs.getTextColor(ThemeAttrs.getThemedContext(this, theme));
			}
		} else {
			activeColor = accentColor;
		}
		inactiveColor = activeColor;
		int theme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			inactiveColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.getThemedContext(this, theme), activeColor);
		}
		ImageView playView = findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(activeColor);
		}
		TextView currentTimeView = findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(activeColor);
		}
		ImageView prevView = findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView modeShuffleView = findViewById(R.id.indicator_shuffle);
		if (modeShuffleView != null) {
			modeShuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView modeRepeatView = findViewById(R.id.indicator_repeat);
		if (modeRepeatView != null) {
			modeRepeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeView = findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(activeColor);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio236899_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	private boolean serviceStartRequested;
	private boolean blinkOn;
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;

	@Override
	public void onClick(View view) {
		if (view != null)
		{
			int id = view.getId();
			// Play gives the service this playlist and asks it, through a start intent, to play
			// the current index, or 0 when there is no playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra(AudioService.EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.sylarel.airportsounds.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service is on this playlist it moves to the previous track; otherwise
				// only the local index moves and the list is redrawn.
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				// Same split as previous: the service advances when on this playlist, otherwise
				// the local index moves as a manual advance.
				if (isPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceMode.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
				if (getPlaylistMode() == Playlist.Mode.SEQUENTIAL) {
					setPlaylistMode(Playlist.Mode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.Mode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
				// the new mode.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions are ignored.
		if (position >= 0) {
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onContextMenuCreate(ContextMenu menu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				// The ringtone entry is offered only on devices that report telephony.
				if (ringtoneMenuEnabled) {
					if (hasTelephony()) {
						menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
					}
				}
				if (notificationMenuEnabled) {
					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmMenuEnabled) {
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareMenuEnabled) {
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Dispatches context menu actions by group id: 1 to 3 set the sound as ringtone, notification
	 * or alarm, 4 shares, 6 shows track info, 11 to 19 handle downloads, playback and the cached
	 * file for that row. Other groups, or an item id of -1, go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;
		int index = item.getItemId();
		if (index != -1) {
			int catID = item.getGroupId();
			switch (catID) {
				case 1:
					if (ringtoneMenuEnabled) {
						// Setting a system sound needs the write-settings permission first;
						// without it the user is sent through the settings screen before the
						// storage permission step.
						if (canWriteSettings()) {
							saveSoundWithPermission(1, index);
						} else {
							requestWriteSettingsPermission(1, index);
						}
					}
					break;
				case 2:
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							saveSoundWithPermission(2, index);
						} else {
							requestWriteSettingsPermission(2, index);
						}
					}
					break;
				case 3:
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							saveSoundWithPermission(3, index);
						} else {
							requestWriteSettingsPermission(3, index);
						}
					}
					break;
				case 4:
					if (shareMenuEnabled) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								String shareText = buildNowPlayingText(audioItem);
								// Falls back to the screen title when the built text is empty.
								if (shareText.length() == 0) {
									shareText = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				case 6:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							pendingTrackItem = audioItem;
							// The item is recorded before the progress dialog is shown because
							// onPrepareDialog starts the metadata fetch from pendingTrackItem.
							showDialog(3);
						}
					}
					break;
				case 11:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						// Group 11 downloads and plays when done; the cache service is called
						// directly if bound, otherwise the same request goes out as a service
						// intent.
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, true);
							} else {
								Intent intent = new Intent(AudioCacheService.ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra(AudioCacheService.EXTRA_FROM_URI, audioItem.uri);
								intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, true);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				case 12:
					// Group 12 downloads without autoplay.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, false);
							} else {
								Intent intent = new Intent(AudioCacheService.ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra(AudioCacheService.EXTRA_FROM_URI, audioItem.uri);
								intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
								startService(intent);
							}
						}
					}
					break;
				case 13:
					// Cancel a running download of this track.
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String fromUri = audioItem.uri;
							if (cacheService.cache != null && fromUri != null && fromUri.length() > 0) {
								CacheItem.Status status = cacheService.cache.getStatus(fromUri);
								// Only a download in progress is cancelled, through
								// FileDownloader's cancel action.
								if (status != CacheItem.Status.QUEUED && status == CacheItem.Status.DOWNLOADING) {
									Intent intent = new Intent(FileDownloader.ACTION_CANCEL, null, cacheService.getApplicationContext(), FileDownloader.class);
									intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
									cacheService.startService(intent);
								}
							}
						}
					}
					break;
				case 14:
					playTrack(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 15:
					playTrack(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 16:
					// Pause applies only if the row is the current track of the playlist the
					// service holds.
					if (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				case 17:
					// Stop applies under the same rule as pause.
					if (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				case 18:
					// Restart seeks the player to zero when the row is playing and resets the
					// cached progress for that URI; the list is redrawn whenever anything was
					// reset.
					if (audioService != null && playlist != null) {
						boolean refreshNeeded;
						if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getItemUri(index), 0);
							}
							refreshNeeded = true;
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getItemUri(index), 0);
							refreshNeeded = true;
						} else {
							refreshNeeded = false;
						}
						if (refreshNeeded) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					// Removes the cached file for the row, through the bound cache service or a
					// delete intent.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.delete(audioItem.uri);
							}
							else {
								Intent intent = new Intent(AudioCacheService.ACTION_DELETE, null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra(AudioCacheService.EXTRA_FROM_URI, audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					result = super.onContextItemSelected(item);
			}
		}
		else
		{
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	@Override
	protected boolean isParentReachable() {
		// Parent reachability is checked against the "material" value.
		return parentChecker.check(this, "material");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio236899_activity_title);
		// The control bar is inflated into the stub; a failed inflation hides the stub.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			// A stub that inflated nothing is hidden.
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// Finds this class in activity_000_classes by prefixing each entry with the package name;
		// with package com.sylarel.airportsounds, the entry "Audio236899" matches this class.
		if (activityIndex == -1) {
			String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
			String className = getClass().getName();
			String prefix = getPackageName() + ".";
			int foundIndex = -1;
			for (int i = 0; i < classNames.length; i++) {
				if (className.equals(prefix + classNames[i])) {
					foundIndex = i;
					break;
				}
			}
			activityIndex = foundIndex;
		}
		boolean showingDialog;
		// Restores dialog, title and refresh state; showingDialog is true if either the info
		// dialog or its fetch was in progress.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			showingDialog = pendingTrackItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			showingDialog = false;
		}
		needsRefresh = false;
		// When the manager is idle, an expandable playlist is loaded from its saved file and
		// arrives later by broadcast; otherwise the playlist is built here straight from the
		// resource arrays.
		if (!Audio236899_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The maximum age is a day, or 0 while the track info dialog or its progress dialog
				// is being restored.
				startPlaylistLoad(!showingTrackInfo && !showingDialog ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.id = "Audio236899/playlist_719497_667721_236899";
				builder.source = Playlist.Builder.Source.RESOURCES;
				Resources resources = getResources();
				builder.setTracks(resources.getStringArray(R.array.Audio236899_track_files),
						resources.getStringArray(R.array.Audio236899_track_titles),
						resources.getStringArray(R.array.Audio236899_track_descriptions),
						resources.getStringArray(R.array.Audio236899_track_types));
				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				builder.mode = getPlaylistMode();
				builder.repeatMode = getRepeatMode();
				builder.activityClassName = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		} else {
			// While the manager is busy its broadcast will deliver the playlist; only a fresh
			// start recomputes the flags, and the spinner shows during expansion.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
			}
			if (Audio236899_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		// The volume keys change media volume on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.setupAds(this, findViewById(R.id.contentAdLayout));
		// The rotation is read from the default display, which may be null.
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}
		// The theme colors apply until onToolbarSwatchReady supplies palette colors.
		applyToolbarColor(-1);
	}

	@Override
	protected void onToolbarSwatchReady(int dominantColor, int accentColor) {
		// A dominant color of -1 leaves the control bar background as it was.
		if (dominantColor != -1) {
			toolbarColor = dominantColor;
			LinearLayout musicControlsLayout = findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(accentColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName() {
		String activityName = "Audio".toLowerCase();
		return activityName + "_event";
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Fills the track info dialog: each section's heading, divider and text are shown when the
		// text is non-empty and hidden otherwise.
		if (id == 2) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView title;

					TextView description;
					TextView shoutcastText;
					TextView yearText;
					View yearHeader;
					View yearDivider;
					TextView artistText;
					View artistHeader;
					View artistDivider;
					TextView albumText;
					View albumHeader;
					View albumDivider;

					title = trackInfoView.findViewById(R.id.title_text);
					if (title != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							title.setText(trackInfoTitle);
						} else {
							title.setText(getString(R.string.track_has_no_title));
						}
					}
					artistHeader = trackInfoView.findViewById(R.id.artist_heading);
					artistDivider = trackInfoView.findViewById(R.id.artist_line);
					artistText = trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeader != null) {
							artistHeader.setVisibility(View.VISIBLE);
						}
						if (artistDivider != null) {
							artistDivider.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeader != null) {
							artistHeader.setVisibility(View.GONE);
						}
						if (artistDivider != null) {
							artistDivider.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}
					albumHeader = trackInfoView.findViewById(R.id.album_heading);
					albumDivider = trackInfoView.findViewById(R.id.album_line);
					albumText = trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeader != null) {
							albumHeader.setVisibility(View.VISIBLE);
						}
						if (albumDivider != null) {
							albumDivider.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeader != null) {
							albumHeader.setVisibility(View.GONE);
						}
						if (albumDivider != null) {
							albumDivider.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}
					yearHeader = trackInfoView.findViewById(R.id.year_heading);
					yearDivider = trackInfoView.findViewById(R.id.year_line);
					yearText = trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeader != null) {
							yearHeader.setVisibility(View.VISIBLE);
						}
						if (yearDivider != null) {
							yearDivider.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeader != null) {
							yearHeader.setVisibility(View.GONE);
						}
						if (yearDivider != null) {
							yearDivider.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}
					View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
					shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeader != null) {
							shoutcastHeader.setVisibility(View.VISIBLE);
						}
						if (shoutcastDivider != null) {
							shoutcastDivider.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeader != null) {
							shoutcastHeader.setVisibility(View.GONE);
						}
						if (shoutcastDivider != null) {
							shoutcastDivider.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}
					View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
					View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
					description = trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeader != null) {
							descriptionHeader.setVisibility(View.VISIBLE);
						}
						if (descriptionDivider != null) {
							descriptionDivider.setVisibility(View.VISIBLE);
						}
						if (description != null) {
							description.setText(trackInfoDescription);
							description.setVisibility(View.VISIBLE);
							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Scrolling is posted so it runs after layout, when the restored
								// offset can be applied.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeader != null) {
							descriptionHeader.setVisibility(View.GONE);
						}
						if (descriptionDivider != null) {
							descriptionDivider.setVisibility(View.GONE);
						}
						if (description != null) {
							description.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == 3) {
			// Starts the metadata fetch for the pending item; each task reports through a listener
			// that calls showTrackInfo.
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A live stream whose URI matches lastBadHtml skips the network fetch and
					// shows the info without metadata.
					if (isNewHtml(item.uri)) {
						pendingTrackItem = item;
						TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(TrackMetadata metadata) {
								showTrackInfo(item, metadata);
							}
						};
						UrlMetadataTask task = new UrlMetadataTask(listener);
						metadataTask = task;
						task.execute(item.uri);
					} else {
						showTrackInfo(item, TrackMetadata.empty());
					}
				}
				else {
					pendingTrackItem = item;
					TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
						@Override
						public void onTrackInfo(TrackMetadata metadata) {
							showTrackInfo(item, metadata);
						}
					};
					// Assets are opened inside the playlist folder when one is set: folder
					// "sounds" and URI "a.mp3" open "sounds/a.mp3".
					if (item.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(listener);
						metadataTask = task;
						try {
							String assetFile = item.uri;
							String folder = playlist.folder;
							String path = folder != null && !"".equals(folder) ? folder + "/" + assetFile : assetFile;
							task.execute(getAssets().openFd(path));
						} catch (IOException e) {
							e.printStackTrace();
							metadataTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										showTrackInfo(item, TrackMetadata.empty());
									}
								});
							}
						}
					} else {
						LocalMetadataTask task = new LocalMetadataTask(listener);
						metadataTask = task;
						task.execute(item.uri);
					}
				}
			} else {
				// With no pending item the progress dialog is removed in a posted call.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	// Posts dialog changes to the main thread.
	private final Handler handler = new Handler();

	/**
	 * Builds the info texts: with real metadata, the song title follows the track title after a
	 * blank line and the server status, listeners and bitrate form the server section; with none,
	 * only the title and description are set. Artist, album and year are always emptied, so those
	 * sections stay hidden.
	 */
	private void setTrackInfo(AudioItem itemForTask, TrackMetadata metadata) {
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String separator = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = itemForTask.title + separator + separator + metadata.getSongTitle();
			} else {
				trackInfoTitle = itemForTask.title;
			}
			if (metadata.serverStatus != 0) {
				trackInfoShoutcast = getString(R.string.metadata_status_online);
			} else {
				trackInfoShoutcast = getString(R.string.metadata_status_offline);
			}
			trackInfoShoutcast += separator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.listenerLimit);
			trackInfoShoutcast += separator + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
			trackInfoShoutcast += separator + getString(R.string.metadata_max_listeners, metadata.maxListeners);
			trackInfoShoutcast += separator + getString(R.string.metadata_bitrate, metadata.bitrate);
		} else {
			trackInfoTitle = itemForTask.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = itemForTask.description;
	}

	/**
	 * The fetch state is cleared at once so a later cancel of the progress dialog does nothing;
	 * the dialog swap is posted so it runs on the activity's thread even when the listener is
	 * called from elsewhere.
	 */
	private void showTrackInfo(final AudioItem itemForTask, final TrackMetadata metadata) {
		metadataTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					setTrackInfo(itemForTask, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(itemForTask.uri);
				}
			});
		}
	}

	/**
	 * Updates shuffle indicator image and image color to show appropriate status.
	 */
	private void updateShuffleIndicator(Playlist.Mode playlistMode) {
		// Shuffle keeps the current drawable and takes the active color; any other mode resets the
		// drawable and uses the inactive color.
		ImageButton imageView = findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			switch (playlistMode) {
				case SEQUENTIAL:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the local playlist and the service's playlist, saves it in preferences
	 * and shows the status as a toast. The menu passes a null status, so no toast appears there.
	 */
	private void setPlaylistMode(Playlist.Mode playlistMode, String status) {
		if (playlist != null) {
			playlist.mode = playlistMode;
			if (playlistMode == Playlist.Mode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (audioPlaylist != null) {
			audioPlaylist.mode = playlistMode;
			if (playlistMode == Playlist.Mode.SHUFFLE) {
				boolean sync = false;
				if (playlist != null) {
					// The service playlist reuses the local shuffle order when sizes match or it
					// has no items; a local order of 5 entries over 5 service items is copied,
					// anything else makes the service shuffle on its own.
					if (playlist.shuffleOrder != null && (audioPlaylist.items == null || audioPlaylist.items.size() == 0 || playlist.shuffleOrder.size() == audioPlaylist.items.size())) {
						audioPlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
						sync = true;
					}
				}
				if (!sync) {
					audioPlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(playlistMode);

		SharedPreferences prefs = getSharedPreferences("com.sylarel.airportsounds.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playlistMode.name());
				// commit writes synchronously, so the next getPlaylistMode sees the new value.
				editor.commit();
			}
		}
		if (status != null && status.length() > 0) {
			showToast(status);
		}
	}

	private Playlist.Mode getPlaylistMode() {
		Playlist.Mode playlistMode = null;

		SharedPreferences prefs = getSharedPreferences("com.sylarel.airportsounds.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			// The stored name defaults to SEQUENTIAL; the fallbacks below apply only when
			// preferences cannot be opened.
			playlistMode = Playlist.Mode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.Mode.SEQUENTIAL.name()));
		}
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.mode;
			} else if (audioService != null) {
				playlistMode = audioService.getPlaylistMode();
			} else {
				playlistMode = Playlist.Mode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}

	/**
	 * Updates repeat indicator image and image color to show appropriate status.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			// Only ONE_TRACK swaps to the repeat-one drawable; ONE_TRACK and ALL_TRACKS take the
			// active color.
			switch (repeatMode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Pushes the repeat mode into the service and local playlist, stores it in preferences and
	 * toasts the status when one is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String status) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getSharedPreferences("com.sylarel.airportsounds.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (status != null && status.length() > 0) {
			showToast(status);
		}
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getSharedPreferences("com.sylarel.airportsounds.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			// Defaults to OFF when nothing is stored.
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Makes the index current, then plays it through the service only when the adapter's playlist
	 * has an item there and the service is bound.
	 */
	private void playTrack(int playlistIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(playlistIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(playlistIndex) : null) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra(AudioService.EXTRA_TRACK_INDEX, playlistIndex);
			startService(intent);
			// Dropping the cached title view makes the next updateSeekBar look it up again and set
			// the title from the service.
			trackTitleView = null;
			// If the service is not bound yet, it is bound with the play intent and the connection
			// callback finishes the setup.
			if (!serviceBound) {
				serviceStartRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.sylarel.airportsounds.Audio236899.PlaylistManager.action.SAVE", null, this, Audio236899_PlaylistManager.class);
		intent.putExtra("com.sylarel.airportsounds.PlaylistManager.extra.FILENAME", "Audio236899_playlist.json");
		// The playlist is handed over through the manager's static holder, not the intent; the
		// intent carries only the file name.
		Audio236899_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void setTrackTitle(String text) {
		// The text is kept even when the view cannot be found yet.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private View trackInfoView;

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 is the track info dialog and 3 the progress dialog shown while metadata is
		// fetched.
		Dialog dialog = null;
		switch (id) {
			case 2:
				// The inflated view is kept for onPrepareDialog and onSaveInstanceState.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				dialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			case 3:
				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				// Cancelling the progress dialog cancels the fetch and discards the dialog so the
				// next request builds a fresh one.
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Before Android M no runtime check exists, so writing settings is treated as allowed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing telephony manager counts as telephony present; only PHONE_TYPE_NONE counts as
		// absent.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		String result = "";
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				result = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				result = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				result = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return result;
	}

	/**
	 * Asks SetRingtoneService to install the track as the given sound type; it needs mounted
	 * storage, a valid row, a track that is not a live stream, and telephony for ringtones. Every
	 * refusal is reported in a long toast.
	 */
	private void saveSoundAs(int index, int soundType) {
		String externalStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
						String message = getString(R.string.unable_to_set_ringtone_on_wifi);
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.sylarel.airportsounds.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.sylarel.airportsounds.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.sylarel.airportsounds.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					}
				} else {
					String message = getString(R.string.error_could_not_get_selected_item);
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
			} else {
				String message = getString(R.string.error_no_playlist);
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			}
		} else {
			String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The action code and row saved across a permission round trip; -1 means nothing pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingSoundIndex = -1;

	/**
	 * Both buttons share one listener, which tells them apart by the button id.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener);
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The request code 1, 2 or 3 both picks the sound type and serves as the permission request
	 * code, so onRequestPermissionsResult can resume the same action.
	 */
	private void saveSoundWithPermission(int requestCode, int index) {
		pendingRequestCode = requestCode;
		pendingSoundIndex = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// If a rationale should be shown, the user confirms before the system prompt;
			// declining or cancelling clears the pending action.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio236899.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							default:
								pendingRequestCode = -1;
								pendingSoundIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingSoundIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			switch (requestCode) {
				case 1:
					saveSoundAs(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					saveSoundAs(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					saveSoundAs(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			// Pending state is cleared once the sound has been set directly.
			pendingRequestCode = -1;
			pendingSoundIndex = -1;
		}
	}

	/**
	 * Sends the user to the system write-settings screen for this package; the result returns as
	 * request code 50 to onActivityResult.
	 */
	private void requestWriteSettingsPermission(int requestCode, int index) {
		pendingRequestCode = requestCode;
		pendingSoundIndex = index;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.sylarel.airportsounds"));
						startActivityForResult(intent, 50);
						break;
					default:
						pendingRequestCode = -1;
						pendingSoundIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingSoundIndex = -1;
				}
			});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On return from the settings screen the check is repeated; if allowed, the saved action
		// moves on to the storage permission step, otherwise it is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingSoundIndex != -1) {
					saveSoundWithPermission(pendingRequestCode, pendingSoundIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingSoundIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Each code resumes its sound type when storage permission was granted; the pending state
		// is cleared either way.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					saveSoundAs(pendingSoundIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					saveSoundAs(pendingSoundIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					saveSoundAs(pendingSoundIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingSoundIndex = -1;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// Share is forced to show in the toolbar with its icon.
		if (shareActionEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh action is kept only for expandable playlists, and a spinner requested before
		// the menu existed is shown now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu items that match the shuffle and repeat modes in preferences.
		MenuItem modeMenuItem = menu.findItem(R.id.shuffle_mode);
		if (modeMenuItem != null) {
			SubMenu modeSubMenu = modeMenuItem.getSubMenu();
			if (modeSubMenu != null) {
				Playlist.Mode playlistMode = getPlaylistMode();
				modeMenuItem = modeSubMenu.findItem(playlistMode == Playlist.Mode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (modeMenuItem != null) {
					modeMenuItem.setChecked(true);
				}
			}
		}
		modeMenuItem = menu.findItem(R.id.repeat_mode);
		if (modeMenuItem != null) {
			SubMenu modeSubMenu = modeMenuItem.getSubMenu();
			if (modeSubMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int modeId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF:
						modeId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						modeId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						modeId = R.id.repeat_mode_all;
						break;
					default:
						modeId = R.id.repeat_mode_off;
						break;
				}
				modeMenuItem = modeSubMenu.findItem(modeId);
				if (modeMenuItem != null) {
					modeMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean processed = false;
		switch (menuItem.getItemId()) {
			case R.id.refresh: {
				// The scroll position is saved before the list is rebuilt by expansion.
				savePosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				processed = true;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				processed = true;
				break;
			}
			case R.id.shuffle_mode_on: {
				setPlaylistMode(Playlist.Mode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off: {
				setPlaylistMode(Playlist.Mode.SEQUENTIAL, null);
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					processed = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					processed = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					processed = true;
				}
				break;
			}
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				processed = true;
				break;
			}
			// Share prefers the service's now-playing text, plus the URI for remote tracks, then
			// the local current track, and falls back to the screen title.
			case R.id.share: {
				String msgText = "";
				AudioItem trackItem = null;
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						msgText = getString(R.string.listening_to, trackTitle);
					}
					trackItem = audioService.getCurrentItem();
					if (trackItem != null && trackItem.isRemote()) {
						if (msgText.length() > 0) {
							msgText += " ";
						}
						msgText += trackItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					trackItem = playlist.getCurrentItem();
					msgText = buildNowPlayingText(trackItem);
				}
				if (msgText.length() == 0) {
					msgText = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
				}
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, msgText);
				startActivity(share);
				processed = true;
				break;
			}
			default: {
				processed = false;
				break;
			}
		}
		return processed || super.onOptionsItemSelected(menuItem);
	}

	/**
	 * Shows a progress view in place of the refresh action, or records the request when the item
	 * does not exist yet.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			this.startProgressWhenReady = false;
		} else {
			this.startProgressWhenReady = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		this.startProgressWhenReady = false;
	}

	@Override
	protected void onStart() {
		super.onStart();
		streamMode = PodcastPreferences.getStreamMode(this);
		// The service is bound once per start; onStop clears both flags.
		if (!serviceBound && !serviceStartRequested) {
			serviceStartRequested = true;
			Intent intent = new Intent("com.sylarel.airportsounds.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.sylarel.airportsounds.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only when its field is null, and onStop
		// unregisters and clears it.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.sylarel.airportsounds.broadcast.STATE_CHANGED");
			filter.addAction("com.sylarel.airportsounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.sylarel.airportsounds.broadcast.POSITION_CHANGED");
			filter.addAction("com.sylarel.airportsounds.broadcast.TRACK_CHANGED");
			filter.addAction("com.sylarel.airportsounds.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.sylarel.airportsounds.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.sylarel.airportsounds.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.sylarel.airportsounds.Audio236899.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.sylarel.airportsounds.Audio236899.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.sylarel.airportsounds.Audio236899.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.sylarel.airportsounds.Audio236899.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.sylarel.airportsounds.Audio236899.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		updateSeekBar();
	}

	/**
	 * Looks up the bar again on each call and enables it only when the service holds this
	 * playlist; maximum, position, times and title then come from the service, with -1 values
	 * shown as 0:00.
	 */
	private void updateSeekBar() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int pos = audioService.getCurrentPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormat.format(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int dur = audioService.getDuration();
					if (dur != -1) {
						setTotalTimeText(TimeFormat.format(dur));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar srcBar, int progress, boolean fromUser) {
						// Only user drags seek, and the player is moved only when it holds this
						// playlist.
						if (fromUser) {
							if (audioService != null) {
								if (isPlaylistPlaying()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormat.format(progress));
							}
						}
					}
					@Override
					public void onStartTrackingTouch(SeekBar srcBar) {
					}
					@Override
					public void onStopTrackingTouch(SeekBar srcBar) {
					}
				});
				// The buttons follow the service's playing state once the bar is set up.
				updatePlayPauseVisibility(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * The pause button shows only while playing with the service on this playlist; otherwise play
	 * shows.
	 */
	private void updatePlayPauseVisibility(boolean isPlaying) {
		boolean containsPlaylist = isPlaying && isPlaylistPlaying();
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (containsPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (containsPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved unless the manager is already saving or expanding.
		if (playlistExpandable && !Audio236899_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		// The sync pass is cancelled before the cache service is unbound.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStartRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// View references are dropped so later calls look them up again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrackItem = null;
		// Clearing the reference makes any later callback treat the service as absent.
		audioService = null;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return to the screen, an expanded playlist is expanded again and a saved one is
		// reloaded if it is under a day old.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio236899_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * The manager receives an empty playlist with the current id and modes, fills it from the
	 * resource arrays, saves it to the JSON file, and announces it with PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.sylarel.airportsounds.Audio236899.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio236899_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.id = "Audio236899/playlist_719497_667721_236899";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.mode = getPlaylistMode();
		builder.repeatMode = getRepeatMode();
		builder.activityClassName = getClass().getName();
		Audio236899_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.sylarel.airportsounds.PlaylistManager.extra.FILES_RES_ID", R.array.Audio236899_track_files);
		intent.putExtra("com.sylarel.airportsounds.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio236899_track_titles);
		intent.putExtra("com.sylarel.airportsounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio236899_track_descriptions);
		intent.putExtra("com.sylarel.airportsounds.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio236899_track_types);
		intent.putExtra("com.sylarel.airportsounds.PlaylistManager.extra.FILENAME", "Audio236899_playlist.json");
		intent.putExtra("com.sylarel.airportsounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * The maximum age is in milliseconds; onCreate passes 0 while dialogs are being restored.
	 */
	private void startPlaylistLoad(long maxAge) {
		Intent intent = new Intent("com.sylarel.airportsounds.Audio236899.PlaylistManager.action.LOAD", null, this, Audio236899_PlaylistManager.class);
		intent.putExtra("com.sylarel.airportsounds.PlaylistManager.extra.FILENAME", "Audio236899_playlist.json");
		intent.putExtra("com.sylarel.airportsounds.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void refreshList() {
		if (recyclerView != null) {
			// The adapter is created once and later only given the new playlist.
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				// Returns to the top visible row saved by savePosition, defaulting to the first
				// row.
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (needsRefresh && playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
				// With needsRefresh set, playback starts at the first track if the player is
				// stopped, or paused on another playlist.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
				needsRefresh = false;
			}
		}
	}

	private void savePosition() {
		if (layoutManager != null) {
			// Without a fully visible row the position is 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						// The player state and current track are stored with the scroll position.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The scroll position is saved on every pause so refreshList can restore it.
		savePosition();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The item is saved only while a fetch is pending, so onCreate can tell whether the
		// progress dialog was up.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while the info dialog is shown.
		if (showingTrackInfo && trackInfoView != null) {
			View contentView = trackInfoView.findViewById(R.id.scrollview);
			if (contentView != null) {
				trackInfoScrollY = contentView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
}
