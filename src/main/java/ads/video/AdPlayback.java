/*
 * A package-private callback, which VideoPlayerController implements to build its media source.
 */
package ads.video;

interface AdPlayback {
    void onReady();
}
