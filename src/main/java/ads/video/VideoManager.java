/*
 * Keeps one AdSession and one tracked root view for each registered ad and drives their playback
 * from what is visible inside a container view. Each scroll change in the container measures every
 * tracked view against its session's visibility threshold and passes the result to
 * updateVisibility. That method then pauses the session, resumes it or restores its views. Key
 * events go to every session, or fall back to volume and back handling when no session exists.
 * registerAd must run for an ad before checkVisibility or activateSession, because both use the
 * looked-up session without a null check.
 */
package ads.video;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.MediaController;

import app.core.SdkEnvironment;
import app.viewability.DefaultAdTracker;
import app.viewability.ImpressionListener;
import ad.model.AdInfo;
import nativo.logging.LogManager;
import nativo.logging.Logger;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Main video ad manager object.  Handles visibility events, support methods and event dispatch.
 *
 */

public class VideoManager {
    private static final Logger logger = LogManager.create(VideoManager.class.getName());
    /**
     * This field is static, so one tracker is shared by every manager; the first constructor call
     * creates a DefaultAdTracker if none has been set.
     */
    public static ImpressionListener viewability;
    /**
     * The key is ad.hashCode(), so two ads with equal hash codes share one session and one tracked
     * view.
     */
    private ConcurrentHashMap<Integer, AdSession> sessions = new ConcurrentHashMap<Integer, AdSession>();
    private ConcurrentHashMap<Integer, TrackedView> trackedViews = new ConcurrentHashMap<Integer, TrackedView>();
    private ViewGroup container;

    public ViewGroup getContainer() {
        return container;
    }

    public VideoManager(ViewGroup container) {
        if (viewability == null) {
            viewability = new DefaultAdTracker();
        }
        if (container != null) {
            this.container = container;
            // setup listeners to feed visibility info into sessions

            container.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    AdSession session;
                    // Here visibility is judged from the tracked root view, while updateVisibility
                    // measures the texture view; the resulting flag only matters when resuming an
                    // unshown video.
                    for (TrackedView trackedView : trackedViews.values()) {
                        session = getSession(trackedView.getAd());
                        updateVisibility(session, SdkEnvironment.getInstance().getVisiblePercent(trackedView.getView()) >= session.getVisibilityThreshold() ? true : false);
                    }
                }
            });
            // keystroke listener
            container.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // When sessions exist, every session gets the key code on key-down, and every
                    // event, up or down, logs the sessions that are unprepared or invisible.
                    if (sessions != null && !sessions.isEmpty()) {
                        for (AdSession session : sessions.values()) {
                            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                                session.handleKeyCode(keyCode);
                            }
                            if (!session.isPrepared()) {
                                logger.debug(session.getAdData().getTitle() + " not prepared");
                            } else if (SdkEnvironment.getInstance().getVisiblePercent(session.getAdView().getTextureView()) == 0) {
                                logger.debug(session.getAdData().getTitle() + " is not visible");
                            }
                        }
                    } else if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        handleKey(keyCode);
                    }
                    // Every key event is reported as handled, whatever its code.
                    return true;
                }
            });
        } else {
            logger.logError("ERROR: no container passed to video manager");
        }
        if (container != null) {
            // The controller's show and hide both end by setting it to GONE, and a back key
            // finishes the container's Activity before normal dispatch, so the container's context
            // must be an Activity.
            new MediaController(container.getContext(), false) {
                @Override
                public boolean dispatchKeyEvent(KeyEvent event) {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                        ((Activity) getContext()).finish();
                    }
                    return super.dispatchKeyEvent(event);
                }

                @Override
                public void hide() {

                    try {
                        super.hide();
                        setVisibility(GONE);
                    } catch (Exception e) {
                        logger.debug("MediaController: " + e.getMessage());
                    }
                }

                @Override
                public void show() {
                    try {
                        super.show();
                        setVisibility(GONE);
                    } catch (Exception e) {
                        logger.debug("MediaController: " + e.getMessage());
                    }
                }
            };
        }
    }

    private void handleKey(int keyCode) {
        AudioManager mAudioManager = (AudioManager) container.getContext().getSystemService(Context.AUDIO_SERVICE);
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            logger.debug("volume up from Video Manager ");
            mAudioManager.adjustVolume(AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            logger.debug("volume down from Video Manager ");
            mAudioManager.adjustVolume(AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            logger.debug("back press from Video Manager ");
            if (container == null || container.getContext() == null) {
                return;
            }
            // The back key needs the container's context to be an Activity, because it is cast
            // before onBackPressed is called.
            final Activity activity = (Activity) container.getContext();
            if (activity != null) {
                activity.onBackPressed();
            }
        }
    }

    /**
     * The decision comes from the texture view's visible percent. With a threshold of 50, 30%
     * while playing pauses the session unless a dialog is showing. 70% while neither playing nor
     * paused either restores a finished ad's views or resumes an unfinished, unshown video when
     * visible is true. 0% only logs.
     */
    private void updateVisibility(AdSession session, boolean visible) {
        if (!session.isPrepared()) {
            logger.debug(session.getAdData().getTitle() + " not prepared");
        } else {
            int vis = SdkEnvironment.getInstance().getVisiblePercent(session.getAdView().getTextureView());
            if (vis != 0) {
                logger.debug(session.getAdData().getTitle() + " is " + vis + "% visible");
                if (vis < session.getVisibilityThreshold() && session.isPlayingNow()) {
                    // if view is not visible pause the ad
                    if (!session.isDialogShowing()) {
                        // shouldPlay is cleared, so checkVisibility will not resume this session
                        // until a later visibility pass sets it again.
                        session.setShouldPlay(false);
                        session.pausePlayback();
                    }
                } else {
                    if (vis >= session.getVisibilityThreshold() && !session.isPlayingNow() && !session.isPaused()) {
                        if (session.getAdData() != null && session.isCompleted()) {
                            // A finished ad with no autoplay settings, or with end mode 1, has its
                            // overlay image hidden and its video, texture and play button shown again.
                            if (session.getAdData().getAutoplaySettings() == null || session.getAdData().getAutoplaySettings().getOnVideoEnd() == 1) {
                                if (session.getAdView().getImageView() != null) session.getAdView().getImageView().setVisibility(View.GONE);
                                session.getAdView().getVideoView().setVisibility(View.VISIBLE);
                                if (session.getAdView().getTextureView() != null) {
                                    session.getAdView().getTextureView().setVisibility(View.VISIBLE);
                                }
                                if (session.getAdView().getPlayButton() != null) {
                                    session.getAdView().getPlayButton().setVisibility(View.VISIBLE);
                                }
                            }
                        } else if (!session.isCompleted() && session.getAdView().getVideoView() != null && !session.getAdView().getVideoView().isShown() && visible) {
                            // Resuming goes through checkVisibility with visible set to false, so
                            // the session is not reset and only plays once its texture is
                            // available and it is prepared.
                            if (!session.isPaused()) {
                                session.setShouldPlay(true);
                                session.setPaused(false);
                                checkVisibility(session.getAdData(), false);

                            }
                        }
                    } else if (vis >= session.getVisibilityThreshold() && session.isPlayingNow() && !session.isPaused() && session.hasStarted() && !session.isDialogShowing()) {
                        // view is playing let it
                        session.setPaused(false);
                    }
                }
            } else {
                logger.debug(session.getAdData().getTitle() + " is not visible");
            }
        }
    }

    /**
     * The click event fires only when onClick is true and the session has an event tracker;
     * otherwise the call only logs.
     */
    private void startTracking(AdInfo ad, boolean onClick) {
        AdSession session = getSession(ad);
        logger.debug("Starting tracking for : (" + ad.hashCode() + ") " + ad.getTitle());
        logger.debug(sessions.size() + " views are being tracked.");
        if (onClick) {
            if (session != null && session.getEventTracker() != null) {
                session.getEventTracker().fireContentEvent("click");
            }
        }
    }


    /**
     * The lookup is by hashCode alone, so it returns null for an unregistered ad and the same
     * session for any ads whose hash codes match.
     */
    public AdSession getSession(AdInfo ad) {
        return sessions.get(ad.hashCode());
    }

    public void updateSettings(AdSettings newSettings) {
    }


    /**
     * A headline click sends adHeadlineClick and then, through startTracking, a click event, so
     * each call fires two events; an unregistered ad is ignored.
     */
    public void onHeadlineClick(AdInfo ad, AdSettings settings) {
        final AdSession session = getSession(ad);
        if (session == null) {
            return;
        }
        session.getEventTracker().fireContentEvent("adHeadlineClick");
        startTracking(ad, true);
    }

    /**
     * The first call for an ad creates its session and tracked view. Later calls point the tracked
     * view at the new root view and rebind the existing session with the new settings.
     */
    public void registerAd(final AdInfo ad, AdSettings settings, boolean autoPlay, View rootView) {
        AdSession session = getSession(ad);
        if (session == null) {
            session = new AdSession(ad, settings);
            sessions.put(ad.hashCode(), session);
            trackedViews.put(ad.hashCode(), new TrackedView(rootView, ad));
        } else {
            if (trackedViews.get(ad.hashCode()) != null) {
                trackedViews.get(ad.hashCode()).setView(rootView);
            }

            session.update(getSession(ad));
            session.bindView(settings);
        }
    }

    /**
     * With visible set to true the session is reset first. Playback then resumes only if the
     * texture view is available, the session is prepared and shouldPlay is set.
     */
    public void checkVisibility(AdInfo ad, boolean visible) {
        AdSession session = getSession(ad);
        if (visible) {
            session.reset();
        }
        if (!session.getAdView().getTextureView().isAvailable() || !session.isPrepared()) {
            return;
        }
        if (session.isShouldPlay()) {
            // check visibility once prepared and registered
            session.setShouldPlay(true);
            session.setPaused(false);
            session.resumePlayback();

        }
    }


    /**
     * Marking the session as clicked is what lets ImaAdsPlayer.onReady go ahead for an in-feed
     * video, and the ad must already be registered.
     */
    public void activateSession(AdInfo ad) {
        getSession(ad).setAdClicked(true);
    }

}
