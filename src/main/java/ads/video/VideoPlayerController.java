/*
 * Prepares playback for an AdSession: when notified that it is ready, it asks the session for the
 * next video URI and gives back either a progressive ExoPlayer media source or null.
 */
package ads.video;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

public class VideoPlayerController implements AdPlayback {

    /**
     * The session supplies the context, the ad data and the next URI, and it receives the built
     * source.
     */
    AdSession holder;

    public VideoPlayerController(AdSession holder) {
        this.holder = holder;
    }

    // builds the media source for the session's next video, or clears it when there is none
    @Override
    public void onReady() {
        // HTTP requests use a user agent that ExoPlayer's Util builds from the context and the
        // name given here.
        DefaultDataSourceFactory TFactory = new DefaultDataSourceFactory(holder.getContext(),
                Util.getUserAgent(holder.getContext(),
                        "AdSdk"));
        ProgressiveMediaSource source;

        String content = holder.nextVideoSource(holder.getAdData());

        if (content != null) {
            source = new ProgressiveMediaSource.Factory(TFactory).createMediaSource(MediaItem.fromUri(content));
        } else {
            source = null;
        }

        holder.setMediaSource(source);
    }
}
