/*
 * Owns one MediaPlayer at a time and moves it through Stopped, Preparing, Playing and Paused.
 * Intents and binder calls both lead to play, pause, skip, previous, rewind and stop. startTrack
 * opens the current item and prepares it asynchronously, onPrepared moves to Playing, and
 * onCompletion advances through the playlist or stops. setState alone starts or pauses the player,
 * and notifyStateChanged broadcasts the state and refreshes the notification. A URL item, when
 * set, stands in for the playlist's track.
 */
package com.sylarel.airportsounds;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of a playlist, or a URL, with MediaPlayer. Started intents and bound calls
 * drive it, and it tells its clients by broadcast. Subclasses are its variants: they name their
 * own actions and hooks.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	/**
	 * Each state carries its PlaybackState code.
	 */
	public enum State {
		Preparing(PlaybackState.STATE_BUFFERING), Playing(PlaybackState.STATE_PLAYING), Paused(PlaybackState.STATE_PAUSED), Stopped(PlaybackState.STATE_STOPPED);

		final int code;

		State(int code) {
			this.code = code;
		}
	}

	enum SourceState { DISCONNECTED, CONNECTED }

	static final String EXTRA_TRACK_INDEX = "com.sylarel.airportsounds.extra.TRACK_INDEX";

	private final Handler handler = new Handler();
	private MediaPlayer player;
	private Playlist playlist;
	// The item of a URL that plays instead of the playlist, else null.
	private AudioItem urlItem;
	// The item that startTrack put in the player.
	private AudioItem playerItem;
	private String nowPlayingText = "";
	/**
	 * Set by pause and cleared only through setAutoResume; play reads it to choose between
	 * resuming the paused track and restarting it.
	 */
	private boolean autoResume;

	State playbackState = State.Stopped;
	final PlayerControl playerControl = new PlayerControl(this);
	// The control of the source that is playing: set while a track is in the player.
	PlayerControl sourceController;
	SourceState sourceState = SourceState.DISCONNECTED;
	/**
	 * Where the next track that is prepared starts, in milliseconds.
	 */
	public int startPosition;

	/**
	 * Reports the position every second while playing.
	 */
	private final Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			// The loop ends by itself once the state leaves Playing. startTrack, stop and
			// onTrackPause also remove it, so two loops never run at once.
			if (isPlaying()) {
				int position = getCurrentPosition();
				onTimeUpdate(TimeFormat.format(position), position);
				handler.postDelayed(this, 1000);
			}
		}
	};

	@Override
	public void onCreate() {
		// The "playback" channel must exist before showNotification posts on it, so it is created
		// once when the service is created.
		super.onCreate();
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
				new NotificationChannel("playback", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent has no action, so it matches no branch and only the return runs.
		String action = intent != null ? intent.getAction() : null;
		if (getPlayAction().equals(action)) {
			play(intent);
		} else if (getPauseAction().equals(action)) {
			pause(true);
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getPreviousAction().equals(action)) {
			previous();
		} else if (getNextAction().equals(action) || getSkipAction().equals(action)) {
			skip();
		} else if (getRewindAction().equals(action)) {
			rewind();
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		stop();
		super.onDestroy();
	}

	public String getPlayAction() {
		return "com.sylarel.airportsounds.audio.action.PLAY";
	}

	public String getPauseAction() {
		return "com.sylarel.airportsounds.audio.action.PAUSE";
	}

	public String getStopAction() {
		return "com.sylarel.airportsounds.audio.action.STOP";
	}

	public String getPreviousAction() {
		return "com.sylarel.airportsounds.audio.action.PREVIOUS";
	}

	public String getNextAction() {
		return "com.sylarel.airportsounds.audio.action.NEXT";
	}

	public String getSkipAction() {
		return "com.sylarel.airportsounds.audio.action.SKIP";
	}

	public String getRewindAction() {
		return "com.sylarel.airportsounds.audio.action.REWIND";
	}

	int getServiceType() {
		return 0;
	}

	int getSourceType() {
		return 0;
	}

	/**
	 * Plays the playlist's track at TRACK_INDEX, the current one without it. The track that is
	 * in the player already goes on, and a paused one resumes unless auto resume was turned off.
	 */
	void play(Intent intent) {
		if (playlist == null) {
			return;
		}
		// Without TRACK_INDEX the current index is used, so a bare PLAY resumes or restarts the
		// current track.
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
		// With no current track, the first of the order of play starts.
		if (index == -1 && playlist.next(Playlist.AdvanceMode.MANUAL)) {
			index = playlist.getCurrentIndex();
		}
		if (!playlist.isValidIndex(index)) {
			return;
		}
		// same is true only when no URL item overrides the playlist and the player still holds the
		// track at that index; the current index is updated in every case.
		boolean same = urlItem == null && player != null && AudioItem.isSame(playlist.getItem(index), playerItem);
		playlist.setCurrentIndex(index);
		if (same && playbackState == State.Playing) {
			return;
		}
		// Example: pause sets autoResume, so a PLAY of the same index resumes it; after
		// setAutoResume(false) the same PLAY falls through and restarts the track.
		if (same && playbackState == State.Paused && autoResume) {
			playIfPaused(intent);
			return;
		}
		urlItem = null;
		startTrack();
	}

	/**
	 * Plays the URL in the intent's data, in place of the playlist.
	 */
	void playUrl(Intent intent) {
		String url = intent.getDataString();
		if (url != null) {
			urlItem = new AudioItem(url, null, null, AudioItem.Type.REMOTE);
			startTrack();
		}
	}

	/**
	 * A pause can be resumed by the next play of the same track.
	 */
	void pause(boolean notify) {
		if (playbackState == State.Playing) {
			setState(State.Paused);
			autoResume = true;
			if (notify) {
				notifyStateChanged();
			}
		}
	}

	void pauseIfPlaying() {
		if (isPlaying()) {
			pause(true);
		}
	}

	void playIfPaused(Intent intent) {
		if (playbackState == State.Paused) {
			setState(State.Playing);
			notifyStateChanged();
		}
	}

	void skip() {
		if (playlist != null && playlist.next(Playlist.AdvanceMode.MANUAL)) {
			moved();
		}
	}

	void previous() {
		if (playlist != null && playlist.previous()) {
			moved();
		}
	}

	/**
	 * After a move through the playlist: a stopped player only tells its clients of the new
	 * current track, the others play it.
	 */
	private void moved() {
		urlItem = null;
		if (isStopped()) {
			notifyStateChanged();
		} else {
			startTrack();
		}
	}

	void rewind() {
		seekTo(0);
	}

	void stop() {
		// The position loop is removed first, so it cannot run against a released player.
		handler.removeCallbacks(positionUpdater);
		if (player != null) {
			// Releasing frees the native player, and nulling the field makes isPrepared, hasTrack
			// and the position getters report no track.
			player.release();
			player = null;
		}
		sourceController = null;
		setState(State.Stopped);
		notifyStateChanged();
		stopSelf();
	}

	private void startTrack() {
		AudioItem item = getCurrentItem();
		// playerItem is recorded before preparing, so play can later tell whether the same track
		// is already loaded.
		playerItem = item;
		handler.removeCallbacks(positionUpdater);
		if (player != null) {
			// Any previous player is released before a new one replaces it, so only one native
			// player exists at a time.
			player.release();
		}
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				// An asset is handed over by descriptor, offset and length, and the descriptor is
				// closed as soon as setDataSource returns.
				try (AssetFileDescriptor fd = getAssets().openFd(item.getAssetPath(playlist.folder))) {
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				}
			} else {
				player.setDataSource(item.uri);
			}
		} catch (IOException e) {
			// A source that cannot be opened goes through onError, which stops the service and
			// broadcasts the message.
			onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
			return;
		}
		// sourceController is set before setState, so refreshState sees the new source.
		sourceController = playerControl;
		setState(State.Preparing);
		setNotificationText(getTitle());
		notifyStateChanged();
		// prepareAsync returns at once and the state stays Preparing until onPrepared moves it to
		// Playing.
		player.prepareAsync();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// startPosition applies only once and is reset to 0, so later tracks start from the
		// beginning.
		if (startPosition > 0) {
			mp.seekTo(startPosition);
			startPosition = 0;
		}
		setState(State.Playing);
		notifyStateChanged();
	}

	/**
	 * A track that ends moves on by the playlist's modes in onTrackEnd; where nothing follows,
	 * playback stops.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// When playlist.next(AUTOMATIC) succeeds, onTrackEnd calls startTrack and the state
		// becomes Preparing. When nothing follows, or a URL item was playing, the state is still
		// Playing and stop runs.
		onTrackEnd();
		if (playbackState == State.Playing) {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// The message names the current track by title or uri. Returning true marks the error as
		// handled, so MediaPlayer does not go on to call onCompletion.
		String message = getString(R.string.audio_error, getTitle());
		stop();
		onErrorMessage(message);
		return true;
	}

	/**
	 * Starts or pauses the player as the state asks, and calls the hook of that moment.
	 */
	final void setState(State state) {
		// The player starts only when it is not already playing, so a repeated Playing does
		// nothing; from Paused this calls onTrackResume, from Preparing or Stopped onTrackStart.
		if (player != null && state == State.Playing && !player.isPlaying()) {
			player.start();
			if (playbackState == State.Paused) {
				onTrackResume();
			} else {
				onTrackStart();
			}
		} else if (player != null && state == State.Paused && player.isPlaying()) {
			player.pause();
			onTrackPause();
		}
		// The state is stored after the player calls and mirrored into the playlist, so both
		// report the same state.
		playbackState = state;
		if (playlist != null) {
			playlist.playerState = state;
		}
		refreshState();
	}

	void refreshState() {
		// CONNECTED only when a source controller is set and its hasState reports the Playing
		// code.
		sourceState = sourceController != null && sourceController.hasState(State.Playing.code) ? SourceState.CONNECTED : SourceState.DISCONNECTED;
	}

	protected void onTrackStart() {
		// TRACK_CHANGED goes out each time playback starts from a state other than Paused, and the
		// position loop begins.
		broadcast(new Intent("com.sylarel.airportsounds.broadcast.TRACK_CHANGED"));
		handler.post(positionUpdater);
	}

	protected void onTrackResume() {
		handler.post(positionUpdater);
	}

	protected void onTrackPause() {
		handler.removeCallbacks(positionUpdater);
	}

	protected void onTrackEnd() {
		if (urlItem == null && playlist != null && playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
			startTrack();
		}
	}

	protected void onTimeUpdate(String time, long progress) {
		broadcast(new Intent("com.sylarel.airportsounds.broadcast.POSITION_CHANGED")
				.putExtra("com.sylarel.airportsounds.extra.SEEK_POSITION", (int) progress));
	}

	protected void onErrorMessage(String desc) {
		broadcast(new Intent("com.sylarel.airportsounds.broadcast.ERROR")
				.putExtra("com.sylarel.airportsounds.extra.ERROR_MESSAGE", desc));
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}

	/**
	 * Tells the clients the state and shows it in the notification; a stopped player has none.
	 */
	final void notifyStateChanged() {
		broadcast(new Intent("com.sylarel.airportsounds.broadcast.STATE_CHANGED")
				.putExtra("com.sylarel.airportsounds.extra.STATE", playbackState.name())
				.putExtra("com.sylarel.airportsounds.extra.PLAYER_TYPE", getServiceType()));
		showNotification();
	}

	final void setNotificationText(String text) {
		nowPlayingText = text;
		broadcast(new Intent("com.sylarel.airportsounds.broadcast.NOW_PLAYING_TEXT_CHANGED")
				.putExtra("com.sylarel.airportsounds.extra.NOW_PLAYING_TEXT", text));
		showNotification();
	}

	private void showNotification() {
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (playbackState == State.Stopped) {
			// Every update uses notification id 1, so each call replaces the same notification and
			// cancel removes it.
			manager.cancel(1);
			return;
		}
		// The notification is ongoing only while playing, so the user can dismiss it when paused.
		manager.notify(1, new Notification.Builder(this, "playback")
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(nowPlayingText)
				.setOngoing(isPlaying())
				.build());
	}

	String getNowPlayingText() {
		return nowPlayingText;
	}

	State getState() {
		return playbackState;
	}

	boolean isPlaying() {
		return playbackState == State.Playing;
	}

	boolean isPaused() {
		return playbackState == State.Paused;
	}

	boolean isStopped() {
		return playbackState == State.Stopped;
	}

	boolean isStreaming() {
		AudioItem item = getCurrentItem();
		return isPlaying() && item != null && item.isRemote();
	}

	boolean hasTrack() {
		return player != null;
	}

	AudioItem getCurrentItem() {
		return urlItem != null ? urlItem : playlist != null ? playlist.getCurrentItem() : null;
	}

	/**
	 * The track's title, or its uri when it has none.
	 */
	String getTitle() {
		AudioItem item = getCurrentItem();
		if (item == null) {
			return "";
		}
		// Example: a null or "" title gives the uri.
		return item.title != null && item.title.length() > 0 ? item.title : item.uri;
	}

	private boolean isPrepared() {
		// Preparing is left out because a player cannot report position or duration before it is
		// prepared.
		return player != null && (playbackState == State.Playing || playbackState == State.Paused);
	}

	int getCurrentPosition() {
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	int getDuration() {
		return isPrepared() ? player.getDuration() : -1;
	}

	void seekTo(int millis) {
		if (isPrepared()) {
			player.seekTo(millis);
			// The new position is broadcast at once, without waiting for the loop's next tick.
			onTimeUpdate(TimeFormat.format(millis), millis);
		}
	}

	void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}

	Playlist getPlaylist() {
		return playlist;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	Playlist.Mode getPlaylistMode() {
		return playlist != null ? playlist.mode : Playlist.Mode.SEQUENTIAL;
	}
}
