/*
 * Connects the IMA ads SDK to the session's player, so that a VAST ad plays through the same
 * player and view as the session. onReady builds an ads loader and a request from the ad's VAST
 * URL or inline tag. When the loader delivers an ads manager, AdsLoadedHandler registers its
 * listeners and initialises it, and the manager's LOADED event starts it. IMA then drives the
 * inner VideoAdPlayer through loadAd, playAd, pauseAd and stopAd, which map onto session calls.
 * playerListener and a 250 ms progress timer report player state back to every registered IMA
 * callback. The adLoaded flag decides whether progress is reported as ad progress or as content
 * progress.
 */
package ads.video;

import android.widget.FrameLayout;

import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdPodInfo;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRenderingSettings;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo;
import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import app.core.SdkEnvironment;
import ad.model.AdInfo;
import nativo.logging.LogManager;
import nativo.logging.Logger;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements video player controls for playing IMA ads through the session's player.
 */
public class ImaAdsPlayer implements AdPlayback {
    private static final Logger logger = LogManager.create(ImaAdsPlayer.class.getName());
    private AdSession session;
    private ImaSdkFactory sdkFactory;
    private AdsLoader adsLoader;
    private AdsManager adsManager;
    /**
     * IMA receives this through the display container and calls its methods to load, play, pause
     * and stop the ad media.
     */
    private VideoAdPlayer videoPlayer;
    /**
     * This is attached to every ads request, and it reports content progress only while no ad
     * media is loaded.
     */
    private ContentProgressProvider contentProgressProvider;
    private AdDisplayContainer adContainer;
    /**
     * This is never reassigned in this class, so every ads manager is initialised with -1 as its
     * play-ads-after time.
     */
    private double playAdsAfterTime = -1;
    /**
     * This is set once the first ads manager reports LOADED. After that, onReady reloads the
     * current media instead of building a new loader and request.
     */
    private boolean adsLoaded = false;
    private boolean adResumed;
    private boolean adCompleted;
    /**
     * This is true from loadAd until resetSource, and it gates ad progress, content progress and
     * most of the player-listener callbacks.
     */
    private boolean adLoaded;
    /**
     * These are the callbacks IMA registers through videoPlayer, and every player event and timer
     * tick is forwarded to each entry in order; add does not check for duplicates, so a callback
     * added twice is called twice.
     */
    private final List<VideoAdPlayer.VideoAdPlayerCallback> callbacks = new ArrayList(1);
    /**
     * This holds the media last passed to loadAd and is handed unchanged to the callbacks; it is
     * null until IMA first loads an ad.
     */
    private AdMediaInfo currentMedia;
    private AdPodInfo podInfo;
    /**
     * This is non-null only while ticks are scheduled; stopProgressTimer clears it so that the
     * next playAd builds a new timer, because a cancelled java.util.Timer cannot take new tasks.
     */
    private Timer progressTimer;

    public ImaAdsPlayer(final AdSession session) {
        this.session = session;
        videoPlayer = new VideoAdPlayer() {
            @Override
            public void addCallback(VideoAdPlayer.VideoAdPlayerCallback videoAdPlayerCallback) {
                callbacks.add(videoAdPlayerCallback);
            }

            @Override
            public VideoProgressUpdate getAdProgress() {
                // Ad progress is reported only when media is loaded and the duration is positive;
                // for example, position 5 of duration 30 gives an update of (5, 30), while a
                // duration of 0 gives not-ready.
                if (adLoaded && session.getVideoDuration() > 0) {
                    return new VideoProgressUpdate(session.getCurrentPosition(), session.getVideoDuration());
                } else {
                    return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
                }
            }

            @Override
            public int getVolume() {
                // IMA is always told the volume is 0, whatever the player's own level is.
                return 0;
            }

            @Override
            public void loadAd(AdMediaInfo adMediaInfo, AdPodInfo adPodInfo) {
                // The media and pod info are kept so that callbacks can name the media, and so
                // that onReady can reload the same ad later.
                currentMedia = adMediaInfo;
                podInfo = adPodInfo;
                // A null URL yields a null media source, and that null source is still passed to
                // the session.
                String adUri = adMediaInfo.getUrl();
                DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(session.getContext(), Util.getUserAgent(session.getContext(), "NativoSDK"));
                ProgressiveMediaSource adMediaSource = adUri != null ? (new ProgressiveMediaSource.Factory(dataSourceFactory)).createMediaSource(MediaItem.fromUri(adUri)) : null;
                // The listener is added to the session's player on every loadAd call, and
                // onReady calls loadAd again on each reload.
                session.getMediaPlayer().addListener(playerListener);
                session.setMediaSource(adMediaSource);
                adLoaded = true;
                // The URL is kept in the ad data so that resetSource can rebuild the same source
                // later without going through IMA.
                session.getAdData().setMediaUrl(adUri);
            }

            @Override
            public void pauseAd(AdMediaInfo adMediaInfo) {
                session.pausePlayback();
            }

            @Override
            public void playAd(AdMediaInfo adMediaInfo) {
                // The timer starts before playback resumes; a timer that is already running is
                // kept, and resume is skipped when the session is already playing.
                startProgressTimer();
                if (!session.isPlayingNow()) {
                    session.resumePlayback();
                }
            }

            @Override
            public void release() {
            }

            @Override
            public void removeCallback(VideoAdPlayer.VideoAdPlayerCallback videoAdPlayerCallback) {
                callbacks.remove(videoAdPlayerCallback);
            }

            @Override
            public void stopAd(AdMediaInfo adMediaInfo) {
                // Progress ticks are cancelled first, so no further update is sent for the stopped
                // media.
                stopProgressTimer();
                session.stopPlayer();
            }

        };

        contentProgressProvider = new ContentProgressProvider() {
            @Override
            public VideoProgressUpdate getContentProgress() {
                // This is the mirror of getAdProgress: content progress is reported only while
                // adLoaded is false, which holds before the first loadAd and after resetSource.
                if (!adLoaded && session.getVideoDuration() > 0) {
                    return new VideoProgressUpdate(session.getCurrentPosition(), session.getVideoDuration());
                } else {
                    return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
                }
            }
        };
    }

    /**
     * This listener forwards player events to every registered IMA callback.
     */
    Player.EventListener playerListener =
            new Player.EventListener() {

                @Override
                public void onPlayerError(ExoPlaybackException error) {
                    // A player error becomes an ad error for the callbacks only while ad media is
                    // loaded.
                    if (adLoaded) {
                        for (VideoAdPlayer.VideoAdPlayerCallback callback : callbacks)
                            callback.onError(currentMedia);
                    }
                }


                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    // 4: playback ended
                    if (4 == playbackState && adLoaded) {
                        for (VideoAdPlayer.VideoAdPlayerCallback callback : callbacks)
                            callback.onEnded(currentMedia);
                    }

                    // 3: player ready; paused or playing as play-when-ready says
                    if (3 == playbackState && adLoaded && !session.getMediaPlayer().getPlayWhenReady()) {
                        for (VideoAdPlayer.VideoAdPlayerCallback callback : callbacks)
                            callback.onPause(currentMedia);
                    }

                    // Reaching the ready state with play-when-ready set counts as play, so onPlay
                    // can be sent both here and from onIsPlayingChanged for the same start.
                    if (3 == playbackState && adLoaded && session.getMediaPlayer().getPlayWhenReady()) {
                        for (VideoAdPlayer.VideoAdPlayerCallback callback : callbacks)
                            callback.onPlay(currentMedia);

                    }
                }

                @Override
                public void onIsPlayingChanged(boolean isPlaying) {
                    // This handler does not check adLoaded, so play and pause reach the callbacks
                    // for any playback change, and currentMedia may still be null at that point.
                    if (isPlaying) {
                        for (VideoAdPlayer.VideoAdPlayerCallback callback : callbacks)
                            callback.onPlay(currentMedia);
                    } else {
                        for (VideoAdPlayer.VideoAdPlayerCallback callback : callbacks)
                            callback.onPause(currentMedia);

                    }
                }
            };

    private void pauseContent() {
        session.pausePlayback();
    }

    /**
     * adLoaded is cleared so that content progress takes over; the source is then rebuilt from the
     * URL that loadAd saved, and a missing URL gives the session a null source.
     */
    private void resetSource() {
        adLoaded = false;
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(session.getContext(), Util.getUserAgent(session.getContext(), "NativoSDK"));

        String adUri = session.getAdData().getMediaUrl();
        ProgressiveMediaSource adMediaSource = null;
        if (adUri != null) {
            adMediaSource = (new ProgressiveMediaSource.Factory(dataSourceFactory)).createMediaSource(MediaItem.fromUri(adUri));
        }
        session.setMediaSource(adMediaSource);
    }

    private void startProgressTimer() {
        // A second call while the timer is running does nothing, so repeated playAd calls never
        // stack timers.
        if (progressTimer != null) return;

        progressTimer = new Timer();
        TimerTask timerTask = new TimerTask() {
            public void run() {
                for (VideoAdPlayer.VideoAdPlayerCallback callback : callbacks) {
                    callback.onAdProgress(currentMedia, videoPlayer.getAdProgress());
                }
            }
        };
        // The first tick comes after 250 ms and then every 250 ms on the timer's own thread, and
        // each tick sends the current ad progress to every callback.
        progressTimer.schedule(timerTask, 250, 250);
    }

    private void stopProgressTimer() {
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
    }

    @Override
    public void onReady() {
        final AdInfo adInfo = session.getAdData();

        // An in-feed video waits for a click, so onReady does nothing until activateSession marks
        // the session as clicked.
        if (adInfo.getAdKind() == AdInfo.AdSettings.IN_FEED_VIDEO && !session.isAdClicked()) {
            return;
        }
        // A finished session only has its source rebuilt, and no new ads request is made.
        if (session.isCompleted()) {
            resetSource();
            return;
        }

        // Once a manager has reported LOADED, later calls pause and reload the stored media
        // instead of asking IMA again; this relies on currentMedia and podInfo from an earlier
        // loadAd.
        if (adsLoaded) {
            videoPlayer.pauseAd(currentMedia);
            videoPlayer.loadAd(currentMedia, podInfo);
            return;
        }
        sdkFactory = ImaSdkFactory.getInstance();
        ImaSdkSettings settings = sdkFactory.createImaSdkSettings();
        // The display container wraps a new FrameLayout that this class never adds to a view
        // hierarchy, and videoPlayer is the player that IMA drives through it.
        FrameLayout cont = new FrameLayout(session.getContext());
        adContainer = ImaSdkFactory.createAdDisplayContainer(cont, videoPlayer);

        // The loader uses the SDK environment's context, while the container uses the session's
        // context.
        adsLoader = sdkFactory.createAdsLoader(SdkEnvironment.getInstance().getContext(), settings, adContainer);
        // A loader error is logged, switches the ad view to the source-error state and marks the
        // ad as having no content.
        adsLoader.addAdErrorListener(new AdErrorEvent.AdErrorListener() {
            public void onAdError(AdErrorEvent errorEvent) {
                logger.warning("VAST playback error reason " + errorEvent.getError().getMessage());
                session.getAdView().setPlayer(PlaybackError.VIDEO_SOURCE_ERROR);
                session.getAdData().setAdContent(false);
            }
        });
        adsLoader.addAdsLoadedListener(new AdsLoadedHandler());
        // A manager left over from an earlier request is destroyed before the new request can
        // deliver its replacement.
        if (adsManager != null) {
            adsManager.destroy();
        }
        AdsRequest request;

        {
            request = sdkFactory.createAdsRequest();
            // A non-empty VAST URL is used as the ad tag; otherwise, including when the URL is
            // empty, the inline VAST tag is sent as the ads response.
            if (adInfo.getVastUrl() != null && !adInfo.getVastUrl().isEmpty()) {
                request.setAdTagUrl(adInfo.getVastUrl());
            } else {
                request.setAdsResponse(adInfo.getVastTag());
            }
        }

        request.setContentProgressProvider(contentProgressProvider);
        // The result arrives later, either in AdsLoadedHandler or in the loader's error listener.
        adsLoader.requestAds(request);

    }


    /**
     * This receives the ads manager for a request, wires its error and event listeners, and then
     * initialises it; playback only begins when the manager's LOADED event calls start.
     */
    private class AdsLoadedHandler
            implements AdsLoader.AdsLoadedListener {
        public void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent) {
            adsManager = adsManagerLoadedEvent.getAdsManager();
            adsManager.addAdErrorListener(new AdErrorEvent.AdErrorListener() {
                public void onAdError(AdErrorEvent errorEvent) {
                    session.getAdView().setPlayer(PlaybackError.VIDEO_SOURCE_ERROR);
                    session.getAdData().setAdContent(false);
                }
            });
            adsManager.addAdEventListener(new AdEvent.AdEventListener() {
                public void onAdEvent(AdEvent event) {
                    switch (event.getType()) {
                        case LOADED:
                            // adsLoaded is set after start, so that the next onReady reloads the
                            // current media instead of sending a new request.
                            if (adsManager != null) {
                                adsManager.start();
                            }
                            adsLoaded = true;
                            // The click-through URL is read by reflection from the current ad's
                            // class; any failure, such as a missing method or no current ad, is
                            // ignored and the stored URL stays as it was.
                            try {
                                Class<? extends Ad> aClass = adsManager.getCurrentAd().getClass();
                                Method clickurl = aClass.getMethod("getClickThruUrl", new Class[0]);
                                String adClickUrl = (String) clickurl.invoke(adsManager.getCurrentAd());
                                session.getAdData().setClickThroughUrl(adClickUrl);
                            } catch (Exception e) { }
                            break;
                        // IMA asks for content to pause before the ad plays, and this pauses the
                        // session's playback.
                        case CONTENT_PAUSE_REQUESTED:
                            pauseContent();
                            break;
                        case PAUSED:
                            adResumed = false;
                            break;
                        case RESUMED:
                            adResumed = true;
                            break;
                        // The manager is dropped once all ads finish, but adsLoaded stays true, so
                        // a later onReady that passes the earlier checks still reloads through
                        // loadAd.
                        case ALL_ADS_COMPLETED:
                            if (adsManager != null) {
                                adsManager.destroy();
                                adsManager = null;
                            }
                            break;
                        case COMPLETED:
                            adCompleted = true;
                            break;
                        default:
                            break;
                    }

                }
            });

            AdsRenderingSettings adsRenderingSettings =
                    ImaSdkFactory.getInstance().createAdsRenderingSettings();
            adsRenderingSettings.setPlayAdsAfterTime(playAdsAfterTime);

            adsManager.init(adsRenderingSettings);
        }
    }

}
