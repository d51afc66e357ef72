/*
 * PodcastPreferences maps the stored setting to these constants by name; STREAM is the only one
 * and the default.
 */
package com.sylarel.airportsounds;

/**
 * How remote tracks are played.
 */
enum StreamMode {
	STREAM
}
