package ads.video;

public enum PlaybackError {
    /**
     * This is passed to the ad view when the loader or manager reports an error.
     */
    VIDEO_SOURCE_ERROR, // general stream error from passed source video
    UNKNOWN
}
