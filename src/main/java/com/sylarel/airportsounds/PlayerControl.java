/*
 * Answers what the current player can do and which state it is in by asking the AudioService on
 * every call, and forwards seeks to it; nothing is cached, so each answer follows the service at
 * that moment.
 */
package com.sylarel.airportsounds;

/**
 * A service's hold on its player: what the player can do now, and its state as
 * android.media.session.PlaybackState codes.
 */
final class PlayerControl {
	enum Action { SEEK_TO }

	private final AudioService service;

	PlayerControl(AudioService service) {
		this.service = service;
	}

	/**
	 * A track can seek once it is prepared, unless it is a live stream.
	 */
	boolean supports(Action action) {
		AudioItem item = service.getCurrentItem();
		// Seeking needs all three at once: a known duration, a current item, and an item type that
		// is not a live stream.
		return service.getDuration() != -1 && item != null && !item.type.isLiveStream();
	}

	void seekTo(int millis) {
		service.seekTo(millis);
	}

	boolean hasState(int state) {
		// The argument is a PlaybackState constant such as PlaybackState.STATE_PLAYING, compared
		// with the code of the service's current state.
		return service.getState().code == state;
	}
}
