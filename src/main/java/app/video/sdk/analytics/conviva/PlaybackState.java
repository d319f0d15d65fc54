/*
 * Names the playback states: stopped, buffering, playing, paused and ad in progress.
 */
package app.video.sdk.analytics.conviva;

public enum PlaybackState {
    PLAYBACK_STATE_STOP,
    PLAYBACK_STATE_BUFFERING,
    PLAYBACK_STATE_PLAYING,
    PLAYBACK_STATE_PAUSED,
    PLAYBACK_STATE_AD_IN_PROGRESS
}
