/*
 * Maps start intents onto the inherited AudioService playback methods by matching the intent
 * action against a fixed set of soundboard action strings, and reports the same strings for its
 * play, pause, stop, skip and rewind controls. Once a player is prepared, the state becomes
 * Playing, the notification shows the title with a playing suffix, and observers are notified.
 * Replaying while already playing first seeks to zero when the player control can seek. The track
 * callbacks are overridden with empty bodies.
 */
package com.sylarel.airportsounds;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

/**
 * A light-weight variant of the audio service used for soundboard playback.
 */
public class SoundboardService extends AudioService {
  @Override
  public IBinder onBind(Intent intent) {
    return new ServiceBinder<>(this);
  }

  /**
   * The state is set before the notification text and the broadcast, so observers notified last
   * see both the new state and the new text. For example, with a playing string of "playing", the
   * title "Boarding" becomes "Boarding (playing)".
   */
  @Override
  public void onPrepared(MediaPlayer mp) { // mp is ignored
    setState(State.Playing);

    String playing = getString(R.string.audio_notification_playing);
    setNotificationText(getTitle() + " (" + playing + ")");

    notifyStateChanged();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent or an action that matches none of the strings does nothing and still returns
    // START_NOT_STICKY.
    if (intent != null) {
      String action = intent.getAction();

      if ("com.sylarel.airportsounds.soundboard.action.PLAY".equals(action)) {
        play(intent);
      } else if ("com.sylarel.airportsounds.soundboard.action.PAUSE".equals(action)) {
        pause(true);
      } else if ("com.sylarel.airportsounds.soundboard.action.SKIP".equals(action)) {
        skip();
      } else if ("com.sylarel.airportsounds.soundboard.action.STOP".equals(action)) {
        stop();
      } else if ("com.sylarel.airportsounds.soundboard.action.REWIND".equals(action)) {
        rewind();
      } else if ("com.sylarel.airportsounds.soundboard.action.URL".equals(action)) {
        playUrl(intent);
      } else if ("com.sylarel.airportsounds.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
        pauseIfPlaying();
      } else if ("com.sylarel.airportsounds.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
        playIfPaused(intent);
      }
    }
    // START_NOT_STICKY means the system will not recreate this service after killing it unless new
    // start intents are pending.
    return START_NOT_STICKY;
  }

  /**
   * The seek happens only when the state is Playing, a control exists and the control supports
   * SEEK_TO. In every case the intent is still passed on to super.play.
   */
  @Override
  final void play(Intent intent) {
    // if the same sound is playing and we want to play it again from the beginning
    if (playbackState == State.Playing &&
      playerControl != null &&
      playerControl.supports(PlayerControl.Action.SEEK_TO)) {
      playerControl.seekTo(0);
    }

    super.play(intent);
  }

  @Override
  final int getServiceType() {
    return 1;
  }

  @Override
  public final String getPlayAction() {
    return "com.sylarel.airportsounds.soundboard.action.PLAY";
  }

  @Override
  public final String getPauseAction() {
    return "com.sylarel.airportsounds.soundboard.action.PAUSE";
  }

  @Override
  public final String getStopAction() {
    return "com.sylarel.airportsounds.soundboard.action.STOP";
  }

  @Override
  public final String getSkipAction() {
    return "com.sylarel.airportsounds.soundboard.action.SKIP";
  }

  @Override
  public final String getRewindAction() {
    return "com.sylarel.airportsounds.soundboard.action.REWIND";
  }

  @Override
  protected final void onTrackStart() {
  }

  @Override
  protected final void onErrorMessage(String desc) {
  }

  @Override
  protected final void onTrackEnd() {
  }

  @Override
  protected final void onTimeUpdate(String time, long progress) {
  }

  @Override
  protected final void onTrackPause() {
  }

  @Override
  protected final void onTrackResume() {
  }

  @Override
  final int getSourceType() {
    return 2;
  }

  @Override
  final void refreshState() {
    // The source state only ever moves up to CONNECTED and is never lowered here. It needs a
    // non-null controller that reports the Playing state code.
    if (sourceState != SourceState.CONNECTED && sourceController != null) {
      if (sourceController.hasState(State.Playing.code))
        sourceState = SourceState.CONNECTED;
    }
  }
}
