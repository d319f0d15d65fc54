/*
 * Decides when ads inside one container view count as shown and as viewable, and reports each
 * event to the listeners from TrackerRegistry. startAdTracking and startMultiAdTracking record an
 * impression once per ad hash, then file the ad as a pixel ad keyed by its hash or as a placement
 * ad keyed by its position. Layout and focus events on the container, and a touch-up once
 * scrolling settles, rerun the checks in one order: impressions, cancel all timers, placement
 * checks, pixel checks. An ad passing the visible-area check runs its countdown, and when it ends
 * firePrimaryImpression reports onViewable once and drops the ad from its map. Until setConfig
 * supplies viewableDelay and viewableRatio, no timer or viewability check does anything.
 */
package app.viewability;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import app.core.AppConfig;
import app.core.SdkEnvironment;
import ad.model.AdInfo;
import nativo.logging.LogManager;
import nativo.logging.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;

import org.json.JSONObject;

public class ViewabilityTracker {

    private static final String TAG = "l.a.a.e.c";
    private static final Logger logger = LogManager.create(TAG);

    /**
     * The container's type decides how a tracked position is mapped back to a child view:
     * AdapterView, RecyclerView, or the stored view for anything else.
     */
    private ViewGroup container;
    /**
     * Bound to the main looper, so the scroll polling runs on the UI thread along with the view
     * listeners.
     */
    private Handler handler;
    /**
     * Pixel ads keyed by ad.hashCode(); an entry is removed once its onViewable fires.
     */
    private ConcurrentHashMap<Integer, Trackable> pixelAds = new ConcurrentHashMap<Integer, Trackable>();
    /**
     * Placement ads keyed by list position or parent child index; putting a second ad under the
     * same key replaces the first.
     */
    private ConcurrentHashMap<Integer, Trackable> placementAds = new ConcurrentHashMap<Integer, Trackable>();
    /**
     * Hashes of ads that have already been sent onAdImpression.
     */
    private ConcurrentSkipListSet<Integer> trackedImpressions = new ConcurrentSkipListSet<Integer>();
    /**
     * Hashes of pixel ads whose onViewable fired; startAdTracking also refuses any ad found here.
     */
    private ConcurrentSkipListSet<Integer> viewableTracked = new ConcurrentSkipListSet<Integer>();
    /**
     * Hashes of pixel ads already sent onPixelViewable.
     */
    private ConcurrentSkipListSet<Integer> pixelTracked = new ConcurrentSkipListSet<Integer>();
    /**
     * Positions whose onViewable fired; since this is keyed by position, a later ad at the same
     * position does not fire again.
     */
    private ConcurrentSkipListSet<Integer> placementTracked = new ConcurrentSkipListSet<Integer>();
    private ConcurrentHashMap<Integer, AdInfo> adsByHash = new ConcurrentHashMap<Integer, AdInfo>();

    /**
     * Last sampled scroll value; scrollCheckRunnable compares against it to detect that scrolling
     * has stopped.
     */
    private int lastScrollY = 0;
    private int scrollCheckDelayMs = 100;

    /**
     * Read for viewableDelay and viewableRatio; while null, timers are not created and checks
     * return at once.
     */
    private JSONObject config;

    public ViewabilityTracker(ViewGroup container) {
        // Registers layout, global focus, focus and touch listeners, so every viewability pass is
        // driven by events on this container.
        logger.debug("Tracker using container " + container.getClass().getName() + "with hash " + container.hashCode());
        this.container = container;
        this.handler = new Handler(Looper.getMainLooper());
        container.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        container.getViewTreeObserver().addOnGlobalFocusChangeListener(focusChangeListener);
        container.setOnFocusChangeListener(focusListener);
        container.setOnTouchListener(touchListener);
    }

    /**
     * Returns -1 when there is no layout manager or it is of an unsupported type.
     */
    private int getFirstVisibleIndex(RecyclerView container) {
        if (container.getLayoutManager() == null) {
            return -1;
        }

        if (container.getLayoutManager() instanceof LinearLayoutManager) {
            return ((LinearLayoutManager) container.getLayoutManager()).findFirstVisibleItemPosition();
        } else if (container.getLayoutManager() instanceof StaggeredGridLayoutManager) {
            // Passing null makes the manager allocate the array, one entry per span; the smallest
            // position across spans is taken as the first visible one.
            int[] arr = ((StaggeredGridLayoutManager) container.getLayoutManager()).findFirstVisibleItemPositions((int[]) null);
            return SdkEnvironment.getInstance().min(arr);
        } else if (container.getLayoutManager() instanceof GridLayoutManager) {
            return ((GridLayoutManager) container.getLayoutManager()).findFirstVisibleItemPosition();
        } else {
            // With first and last both -1, no placement index of 0 or more satisfies index <= -1,
            // so no list ad is judged viewable.
            SdkEnvironment.getInstance().reportException(new IllegalArgumentException("Unsupported RecyclerView LayoutManager"));
            return -1;
        }
    }

    private int getLastVisibleIndex(RecyclerView container) {
        if (container.getLayoutManager() == null) {
            return -1;
        }

        if (container.getLayoutManager() instanceof LinearLayoutManager) {
            return ((LinearLayoutManager) container.getLayoutManager()).findLastVisibleItemPosition();
        } else if (container.getLayoutManager() instanceof StaggeredGridLayoutManager) {
            int[] arr = ((StaggeredGridLayoutManager) container.getLayoutManager()).findLastVisibleItemPositions((int[]) null);
            // For staggered grids the largest position across spans is the last visible one.
            return SdkEnvironment.getInstance().max(arr);
        } else if (container.getLayoutManager() instanceof GridLayoutManager) {
            return ((GridLayoutManager) container.getLayoutManager()).findLastVisibleItemPosition();
        } else {
            SdkEnvironment.getInstance().reportException(new IllegalArgumentException("Unsupported RecyclerView LayoutManager"));
            return -1;
        }
    }

    /**
     * Any failure in the measurement is reported and counts as 0, which fails every ratio check
     * above 0.
     */
    private long getVisibleArea(View place, Rect placeRect) {
        try {
            return SdkEnvironment.getInstance().getVisiblePercent(place, placeRect);
        } catch (Exception e) {
            SdkEnvironment.getInstance().reportException(e);
        }
        return 0;
    }

    /**
     * Runs when a viewable timer ends, or directly when viewableDelay is 0; it needs a timer that
     * has not finished yet.
     */
    private void firePrimaryImpression(final Trackable trackable) {
        try {
            if (trackable.getTimer() != null && !trackable.getTimer().isFinished()) {
                // Marking the timer finished first makes repeated calls for the same trackable
                // stop at the check above, even when the dedup below returns early.
                trackable.getTimer().markFinished();
                AdInfo ad = trackable.getAd();
                if (ad == null || ad.getRawData() == null) {
                    logAdMessage(ad, "Could not fire primary impression. Ad is null.");
                    return;
                }

                // Pixel ads are deduplicated by ad hash, placement ads by position; removing the
                // entry stops later passes from checking the ad again.
                if (ad.isPixelTracked()) {
                    if (viewableTracked.contains(ad.hashCode())) {
                        return;
                    }
                    viewableTracked.add(ad.hashCode());
                    // Removal while checkPixelTrackers iterates pixelAds is tolerated, because
                    // ConcurrentHashMap iterators do not throw on concurrent change.
                    pixelAds.remove(ad.hashCode());
                } else {
                    if (placementTracked.contains(trackable.getPosition())) {
                        return;
                    }
                    placementTracked.add(trackable.getPosition());
                    placementAds.remove(trackable.getPosition());
                }
                trackViewability(trackable);
                // Reports the ad view's state with false once the viewable event has been sent.
                SdkEnvironment.getInstance().updateAdViewState((ViewGroup) trackable.getView(), false);
            }
        } catch (final Exception e) {
            SdkEnvironment.getInstance().reportException(e);
            logger.error(trackable.getAd().hashCode() + " firePrimaryImpressionTracking: " + e.getMessage(), e);
        }
    }

    /**
     * Creates the timer only once per trackable; a timer already present keeps its original delay.
     * The tick interval equals the delay, so only onTimerFinish matters.
     */
    private void startViewableTimer(final Trackable trackable, final int millis) {
        if (trackable.getTimer() == null) {
            // Integer division: a delay of 1500 ms is logged as 1 second.
            logAdMessage(trackable.getAd(), "Timer created with delay: " + millis / 1000 + " seconds.");
            trackable.setTimer(new CountdownTimer(millis, millis) {
                @Override
                public void onTimerTick(long millisUntilFinished) {
                }

                @Override
                public void onTimerFinish() {
                    firePrimaryImpression(trackable);
                }
            });
        }
    }

    /**
     * Sends onAdImpression once per ad hash; onAdStart goes first only while AppConfig reports it
     * is not loaded.
     */
    private void trackImpression(AdInfo ad) {
        if (!trackedImpressions.contains(ad.hashCode())) {
            if (!AppConfig.getInstance().isLoaded()) {
                for (ImpressionListener listener : TrackerRegistry.getInstance().getListeners()) {
                    listener.onAdStart(ad);
                }
            }

            for (ImpressionListener listener : TrackerRegistry.getInstance().getListeners()) {
                listener.onAdImpression(ad);
            }
            // The hash is recorded after the listeners run, so a listener that throws leaves the
            // ad unrecorded.
            trackedImpressions.add(ad.hashCode());
        }
    }

    private void logAdMessage(AdInfo ad, String message) {
        logger.debug(ad.hashCode() + ": " + message);
    }

    /**
     * getLocalVisibleRect returns false when the view is fully clipped, and isShown also requires
     * every ancestor to be visible.
     */
    private boolean isViewVisible(View view) {
        Rect rect = new Rect();
        return view != null && view.getVisibility() == View.VISIBLE && view.getLocalVisibleRect(rect) && view.isShown();
    }

    /**
     * Resolves the current on-screen view for a trackable, since a list may rebind its items to
     * different child views while scrolling.
     */
    private View getAdView(Trackable trackable) {
        View adView = null;
        if (container instanceof AdapterView) {
            int firstPosition = ((AdapterView) container).getFirstVisiblePosition();
            // For example, position 7 with the first visible position 5 gives child 2.
            int wantedPosition = trackable.getPosition() - firstPosition;
            adView = container.getChildAt(wantedPosition);
        } else if (container instanceof RecyclerView) {
            adView = ((RecyclerView) container).getLayoutManager().findViewByPosition(trackable.getPosition());
        } else {
            adView = trackable.getView();
        }
        return adView;
    }

    private void trackAllImpressions() {
        for (Map.Entry<Integer, AdInfo> entry : adsByHash.entrySet()) {
            trackImpression(entry.getValue());
        }
    }

    /**
     * Each pass cancels every timer first, so only ads that pass this pass's checks have their
     * timer started again.
     */
    private void cancelTimers() {
        for (Trackable trackable : pixelAds.values()) {
            if (trackable.getTimer() != null) {
                trackable.getTimer().cancel();
            }
        }

        for (Integer index : placementAds.keySet()) {
            if (placementAds.get(index).getTimer() != null) {
                placementAds.get(index).getTimer().cancel();
            }
        }
    }

    /**
     * A viewableDelay of 0 fires at once; otherwise the trackable's timer is restarted. An ad
     * tracked before the config was set has no timer yet, so it is created here first.
     */
    private void handleViewable(Trackable trackable) {
        // Also reached from timers and from events before setConfig; without a config nothing is
        // started.
        if (this.config == null) {
            return;
        }
        // optInt returns 0 for a missing key, so without viewableDelay the ad fires at once, even
        // though TrackedAd builds its timer with a 1000 ms default.
        int viewableDelay = this.config.optInt("viewableDelay");
        startViewableTimer(trackable, viewableDelay);
        if (viewableDelay == 0) {
            firePrimaryImpression(trackable);
        } else {
            trackable.getTimer().start();
        }
    }

    /**
     * Pixel ads are checked through calculateVisibleRect, which also sends the pixel-in-view
     * event.
     */
    private void checkPixelTrackers() {
        for (Trackable trackable : pixelAds.values()) {
            calculateVisibleRect(trackable);
        }
    }

    /**
     * Sends onPixelViewable with the view resolved for the trackable's position, which may differ
     * from the view stored at start.
     */
    private void trackPixelViewability(Trackable trackable) {
        try {
            for (ImpressionListener listener : TrackerRegistry.getInstance().getListeners()) {
                listener.onPixelViewable(getAdView(trackable), trackable.getAd());
            }
        } catch (Exception e) {
            SdkEnvironment.getInstance().reportException(e);
            logger.error(trackable.getAd().hashCode() + " failed to trackPixelViewability: " + e.getMessage(), e);
        }
    }

    private void checkPlacementViewability() {
        if (this.config == null) {
            return;
        }
        // Lists are judged only by visible position range; area ratio is applied only to plain
        // containers.
        int viewableRatio = this.config.optInt("viewableRatio");
        // if it's a list we must check if item is still visible
        if (container instanceof AdapterView) {
            // The visible range is inclusive at both ends; the last visible position is read again
            // for each key.
            int firstPosition = ((AdapterView) container).getFirstVisiblePosition();
            for (Integer index : placementAds.keySet()) {
                if (index >= firstPosition &&
                        index <= ((AdapterView) container).getLastVisiblePosition()) {
                    handleViewable(placementAds.get(index));
                }
            }
        } else if (container instanceof RecyclerView) {
            // With -1 returned for an unsupported layout manager, no key falls inside the range.
            int viewFirstPosition = getFirstVisibleIndex((RecyclerView) container);
            int viewLastPosition = getLastVisibleIndex((RecyclerView) container);
            for (Integer index : placementAds.keySet()) {
                if (index >= viewFirstPosition &&
                        index <= viewLastPosition) {
                    handleViewable(placementAds.get(index));
                }
            }
        } else {
            // Only here is the area ratio applied to placement ads, using the view's rectangle in
            // global coordinates.
            for (Trackable trackable : placementAds.values()) {
                View view = trackable.getView();
                if (view == null) {
                    continue;
                }
                Rect visibleRect = new Rect();
                view.getGlobalVisibleRect(visibleRect);
                if (view.isShown() && isViewVisible(trackable.getView()) &&
                        getVisibleArea(view, visibleRect) >= viewableRatio) {
                    handleViewable(trackable);
                }
            }
        }
    }


    /**
     * Sends onViewable with the view currently resolved for the trackable.
     */
    private void trackViewability(Trackable trackable) {
        try {
            for (ImpressionListener listener : TrackerRegistry.getInstance().getListeners()) {
                listener.onViewable(getAdView(trackable), trackable.getAd());
            }
        } catch (Exception e) {
            SdkEnvironment.getInstance().reportException(e);
            logger.error(trackable.getAd().hashCode() + " failed to trackViewability: " + e.getMessage(), e);
        }
    }

    /**
     * Runs the same steps in the same order as the view listeners, once scrolling has settled.
     */
    private void checkAllTrackers() {
        try {
            trackAllImpressions();
            cancelTimers();
            checkPlacementViewability();
            checkPixelTrackers();
        } catch (Exception e) {
        }
    }

    /**
     * Needs an ad with raw data; pixel ads are sent only once, while any other ad is sent again on
     * every call.
     */
    private void verifyPixelTracking(Trackable trackable) {
        try {
            AdInfo ad = trackable.getAd();
            if (ad == null || ad.getRawData() == null) {
                logAdMessage(ad, "Could not fire Pixel Viewablility. Ad is null.");
                return;
            }
            if (ad.isPixelTracked()) {
                if (pixelTracked.contains(ad.hashCode())) {
                    return;
                }
                pixelTracked.add(ad.hashCode());
            }

            trackPixelViewability(trackable);
        } catch (final Exception e) {
            SdkEnvironment.getInstance().reportException(e);
            logger.error(trackable.getAd().hashCode() + " verifyAndFirePixelInViewTracking: " + e.getMessage(), e);
        }
    }

    /**
     * Only a finger-up on a visible container starts the scroll settle check, since a list may
     * still be flinging after the touch ends.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP && isViewVisible(container)) { // On finger up
                scheduleScrollCheck();
            }
            // Returning false leaves the event unconsumed, so the container and its children still
            // handle the touch.
            return false;
        }
    };

    /**
     * Runs a full pass after each layout of the visible container, which covers content added,
     * removed or resized.
     */
    ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (isViewVisible(container)) {
                trackAllImpressions();
                cancelTimers();
                checkPlacementViewability();
                checkPixelTrackers();
            }
        }
    };

    /**
     * Any change of focus in the window reruns the full pass while the container is visible.
     */
    ViewTreeObserver.OnGlobalFocusChangeListener focusChangeListener = new ViewTreeObserver.OnGlobalFocusChangeListener() {
        @Override
        public void onGlobalFocusChanged(View oldFocus, View newFocus) {
            if (isViewVisible(container)) {
                trackAllImpressions();
                cancelTimers();
                checkPlacementViewability();
                checkPixelTrackers();
            }
        }
    };

    /**
     * A change of focus on the container itself reruns the same pass.
     */
    View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (isViewVisible(container)) {
                trackAllImpressions();
                cancelTimers();
                checkPlacementViewability();
                checkPixelTrackers();
            }
        }
    };

    /**
     * Takes the first sample now and compares it with the next one after scrollCheckDelayMs.
     */
    private void scheduleScrollCheck() {
        lastScrollY = getScrollPosition();
        handler.postDelayed(scrollCheckRunnable, scrollCheckDelayMs);
    }

    /**
     * A list scrolls its items inside and keeps its own scrollY at 0, so for a list the position
     * of its items is read instead: a RecyclerView's scroll offset, or an AdapterView's first
     * visible position and the top of its first child.
     */
    private int getScrollPosition() {
        if (container instanceof RecyclerView) {
            // Both offsets are summed, so scrolling in either direction changes the value.
            return ((RecyclerView) container).computeVerticalScrollOffset() + ((RecyclerView) container).computeHorizontalScrollOffset();
        } else if (container instanceof AdapterView && container.getChildCount() > 0) {
            View first = container.getChildAt(0);
            // For example, first visible position 3, child height 200 and child top -50 give 3 *
            // 200 + 50 = 650.
            return ((AdapterView) container).getFirstVisiblePosition() * first.getHeight() - first.getTop();
        }
        return container.getScrollY();
    }

    /**
     * Polls every scrollCheckDelayMs until the scroll position is unchanged between two samples,
     * then runs all checks once.
     */
    Runnable scrollCheckRunnable = new Runnable() {
        @Override
        public void run() {
            // A value unchanged over one delay counts as settled; otherwise this runnable posts
            // itself again with the new sample.
            int newScrollY = getScrollPosition();
            if ((lastScrollY - newScrollY) == 0) {
                // Scroll stopped
                checkAllTrackers();
            } else {
                lastScrollY = newScrollY;
                // Continue checking
                handler.postDelayed(scrollCheckRunnable, scrollCheckDelayMs);
            }
        }
    };

    /**
     * What the checks need from a tracked ad: its position key, its view, its ad data and its
     * viewable timer.
     */
    private interface Trackable {
        Integer getPosition();

        void setTimer(CountdownTimer timer);

        CountdownTimer getTimer();

        AdInfo getAd();

        View getView();
    }

    /**
     * Creating an instance also tries to create its timer, so config should be set before tracking
     * starts for the delay to apply.
     */
    private class TrackedAd implements Trackable {
        View view;
        AdInfo ad;
        CountdownTimer timer;
        /**
         * Left at 0 by the two-argument constructor, which is used for pixel ads that are keyed by
         * hash instead.
         */
        int position;

        TrackedAd(View view, AdInfo ad) {
            this.view = view;
            this.ad = ad;
            scheduleTimer();
        }

        public TrackedAd(View view, AdInfo ad, int position) {
            this.view = view;
            this.ad = ad;
            this.position = position;
            scheduleTimer();
        }

        private void scheduleTimer() {
            if (config == null) {
                return;
            }
            // Defaults to 1000 ms here, unlike handleViewable and startPlacementTracking, which
            // default to 0.
            int viewableDelay = config.optInt("viewableDelay", 1000);
            startViewableTimer(this, viewableDelay);
        }

        @Override
        public Integer getPosition() {
            return position;
        }

        @Override
        public void setTimer(CountdownTimer timer) {
            this.timer = timer;
        }

        @Override
        public CountdownTimer getTimer() {
            return timer;
        }

        @Override
        public AdInfo getAd() {
            return ad;
        }

        @Override
        public View getView() {
            return view;
        }
    }

    /**
     * Pixel-ad check: resolves the view for the container type, requires it to be visible, starts
     * the viewable step when the area value reaches viewableRatio, then sends the pixel-in-view
     * event.
     */
    private void calculateVisibleRect(Trackable trackable) {
        if (trackable != null && viewableTracked.contains(trackable.getAd().hashCode())) {
            logAdMessage(trackable.getAd(), "calculateVisibleRect: Impression Tracking for Ad has already been tracked. Aborting.");
            return;
        }
        // A null trackable, left by startAdTracking when container is null, returns here.
        if (config == null || trackable == null) {
            return;
        }

        int viewableRatio = config.optInt("viewableRatio");
        if (container instanceof AdapterView) {
            int firstVisiblePosition = ((AdapterView) container).getFirstVisiblePosition();
            // For example, position 4 with the first visible position 4 gives child 0; a negative
            // or too-large index yields a null view and returns.
            int wantedChild = trackable.getPosition() - firstVisiblePosition;
            View view = container.getChildAt(wantedChild);
            if (view == null) {
                return;
            }
            Rect rect = new Rect();
            view.getLocalVisibleRect(rect);
            if (!isViewVisible(view)) {
                return;
            }
            if (getVisibleArea(view, rect) >= viewableRatio) {
                handleViewable(trackable);
            }
        } else if (container instanceof RecyclerView) {
            View view = ((RecyclerView) container).getLayoutManager().findViewByPosition(trackable.getPosition());
            if (view == null) {
                return;
            }
            Rect rect = new Rect();
            view.getGlobalVisibleRect(rect);
            if (!isViewVisible(view)) {
                return;
            }
            if (getVisibleArea(view, rect) >= viewableRatio) {
                handleViewable(trackable);
            }
        } else {
            View view = trackable.getView();
            if (view == null) {
                return;
            }
            Rect rect = new Rect();
            view.getLocalVisibleRect(rect);
            if (!isViewVisible(view)) {
                return;
            }
            if (getVisibleArea(view, rect) >= viewableRatio) {
                handleViewable(trackable);
            }
        }

        // Reached only when a visible view was found, whether or not it met the area ratio, so
        // pixel-in-view can fire before the ad counts as viewable.
        verifyPixelTracking(trackable);
    }

    /**
     * Ensures the timer exists with the configured delay, then checks all placement ads at once,
     * not only this one.
     */
    private void startPlacementTracking(Trackable trackable) {
        if (this.config == null) {
            return;
        }
        int delay = this.config.optInt("viewableDelay");
        startViewableTimer(trackable, delay);
        checkPlacementViewability();
    }

    public ViewGroup getContainer() {
        return container;
    }


    /**
     * Entry point for an ad in its own view: records the impression, then tracks the ad as a pixel
     * ad by hash or as a placement ad by its index in its parent.
     */
    public void startAdTracking(View adView, final AdInfo ad) {
        if (ad == null) {
            return;
        }
        try {
            // Only pixel ads are caught here; placement ads are keyed by index and a repeat
            // replaces the map entry.
            if (viewableTracked.contains(ad.hashCode()) || pixelAds.containsKey(ad.hashCode())) {
                logAdMessage(ad, "Ad has already been tracked. Aborting start.");
                return;
            }
            logAdMessage(ad, "Started tracking new ad. " + ad.getTitle());

            trackImpression(ad);

            TrackedAd trackedAd = null;
            // A 1x1 layout is inserted at the ad's index in its parent so the ad's former slot is
            // held; the ad's index becomes the placement key. An ad tracked again, e.g. on a
            // rebind, keeps the finder already before it and its index.
            RelativeLayout indexFinder = null;
            if (container != null) {
                indexFinder = new RelativeLayout(container.getContext());
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(1, 1);
                indexFinder.setLayoutParams(params);
                indexFinder.setTag(this);
            }
            // Stays 0 when adView is null, so such placement ads share key 0.
            int myIndex = 0;
            if (ad.isPixelTracked()) {
                if (container != null) {
                    trackedAd = new TrackedAd(adView, ad);
                    pixelAds.put(ad.hashCode(), trackedAd);
                    // The ad view is cast to ViewGroup, so pixel-tracked ads must be laid out in a
                    // ViewGroup.
                    SdkEnvironment.getInstance().updateAdViewState((ViewGroup) adView, false);
                    logAdMessage(ad, "Pixel tracking created for new ad. " + ad.hashCode());
                }
                // When container is null trackedAd is still null, and calculateVisibleRect returns
                // without doing anything.
                calculateVisibleRect(trackedAd);
            } else {
                if (adView != null) {
                    ViewGroup parent = (ViewGroup) adView.getParent();
                    // For example, an ad at index 2 with no finder before it gets a finder
                    // inserted at 2 and moves to 3, but keeps key 2; a later call finds the finder
                    // at 2 and uses 2 again.
                    myIndex = parent.indexOfChild(adView);
                    if (myIndex > 0 && parent.getChildAt(myIndex - 1).getTag() == this) {
                        myIndex--;
                    } else {
                        parent.addView(indexFinder, myIndex);
                    }
                }
                trackedAd = new TrackedAd(adView, ad, myIndex);
                placementAds.put(myIndex, trackedAd);
                startPlacementTracking(trackedAd);
            }
        } catch (final Exception e) {
            SdkEnvironment.getInstance().reportException(e);
            logger.error("startAdPlacementTrackingOnPixel: " + e.getMessage(), e);
        }
    }

    /**
     * Variant for ads whose position the caller already knows, such as items in a list: the given
     * index is used as the placement key, and no finder view is inserted.
     */
    public void startMultiAdTracking(final View adView, final AdInfo ad, final int index) {
        if (ad == null) {
            return;
        }
        try {
            if (viewableTracked.contains(ad.hashCode()) || pixelAds.containsKey(ad.hashCode())) {
                logAdMessage(ad, "Ad has already been tracked. Aborting start.");
                return;
            }

            logAdMessage(ad, "Started tracking new ad title: " + ad.getTitle());
            trackImpression(ad);

            // Built before the branch, so its timer is created with the configured delay for both
            // kinds of ad.
            final TrackedAd trackedAd = new TrackedAd(adView, ad, index);
            if (ad.isPixelTracked()) {
                pixelAds.put(ad.hashCode(), trackedAd);
                calculateVisibleRect(trackedAd);
            } else { // Placement
                placementAds.put(index, trackedAd);
                startPlacementTracking(trackedAd);
            }
        } catch (final Exception e) {
            SdkEnvironment.getInstance().reportException(e);
            logger.error("startAdPlacementTrackingOnMultiAdView: " + e.getMessage(), e);
        }
    }

    /**
     * Storing the config does not run a pass itself; the next layout, focus or scroll event uses
     * it, and ads tracked earlier get their timers in handleViewable.
     */
    public void setConfig(JSONObject config) {
        this.config = config;
    }
}
