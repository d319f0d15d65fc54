package ads.video;

import com.google.android.exoplayer2.upstream.t;

import d.h.b.b.h2.n0;
import d.h.b.b.k2.j0;
import d.h.b.b.w0;

/**
 * Links an AdSession to playback; onReady sets the session's media source from its ad data.
 */
public class VideoPlayerController implements AdPlayback {

    AdSession holder;

    public VideoPlayerController(AdSession holder) {
        this.holder = holder;
    }

    // builds the media source for the session's next video, or clears it when there is none
    @Override
    public void onReady() {
        com.google.android.exoplayer2.upstream.t TFactory = new t(holder.getContext2(),
                j0.a(holder.getContext2(),
                        "AdSdk"));
        n0 source;

        String content = holder.nextVideoSource(holder.getAdData());

        if (content != null) {
            n0 mediaSource = new n0.b_2(TFactory).a(w0.a(content));
            source = mediaSource;
        } else {
            source = null;
        }

        holder.setMediaSource(source);
    }
}
