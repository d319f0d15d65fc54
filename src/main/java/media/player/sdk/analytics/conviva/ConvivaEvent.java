/*
 * Enumerates session start, end and error, bitrate, pause and play, seek, ad pod and buffering
 * events as named constants.
 */
package media.player.sdk.analytics.conviva;

/**
 * List of Conviva events and errors.
 */
public enum ConvivaEvent {

    CONVIVA_SESSION_START,
    CONVIVA_SESSION_ERROR,
    CONVIVA_SESSION_END,
    CONVIVA_BITRATE_UPDATE,
    CONVIVA_PLAYER_PAUSED,
    CONVIVA_PLAYER_PLAYING,
    CONVIVA_PLAYER_SEEK_START,
    CONVIVA_PLAYER_SEEK_END,
    CONVIVA_AD_POD_START,
    CONVIVA_AD_POD_END,
    CONVIVA_BUFFERING_START,

}
