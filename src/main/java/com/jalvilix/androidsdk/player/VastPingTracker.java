/*
 * Turns player and ad events into VAST tracking pings, each posted as an EVENT_PING_REQUEST bundle
 * with a reason and a URL; progress milestones also dispatch the 25, 50, 75 percent and complete
 * ad events. setVast arms the tracker with stage NEW. An ad start then sends the start pings, and
 * playhead ticks pass quartile marks computed from the first tick. An ad boundary, content, slate,
 * video end or pod end flushes any milestones still owed through reportProgress and drops the ad.
 * Both event handlers run under one ReentrantLock; reset and close disarm the tracker.
 */
package com.jalvilix.androidsdk.player;

import android.os.Bundle;

import com.jalvilix.androidsdk.util.SdkLog;
import com.jalvilix.androidsdk.util.VastAd;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

import app.analytics.PlayerConstants.EventType;
import app.analytics.PlayerConstants.EventListener;
import app.jalvilix.player.PlayerEventListener;
import app.jalvilix.player.PlayerSdk;
import app.jalvilix.player.VideoEvent;

public class VastPingTracker extends BaseComponent implements EventListener, PlayerEventListener
{
    /**
     * Ordered stages of VAST progress tracking; the code only ever moves forward through them,
     * from NEW to COMPLETE.
     */
    private enum TrackingStage
    {
        NEW, STARTED, FIRST_QUARTILE, MIDPOINT, THIRD_QUARTILE, COMPLETE
    }

    private final String logTag = VastPingTracker.class.getSimpleName();

    /**
     * The ad being tracked; while it is null every ping path returns early.
     */
    private VastAd vastData;
    /**
     * Reentrant because onEvent holds it while calling setVast, which locks it again; a plain lock
     * would deadlock there.
     */
    private ReentrantLock lock = null;

    /**
     * Media time of the first playhead tick after start; -1 until that tick arrives, and setVast
     * puts it back to -1 for every new ad.
     */
    private long startTime = -1;
    /**
     * Latest playhead value, updated on every tick even with no ad, so it still holds the previous
     * ad's time until the next tick.
     */
    private long mediaTime;
    /**
     * Starts as COMPLETE so that no progress pings fire until setVast arms the tracker with NEW.
     */
    private TrackingStage stage = TrackingStage.COMPLETE;
    /**
     * Absolute media times for the 1/4, 2/4 and 3/4 marks. For example, startTime 10000 and
     * duration 20000 give 15000, 20000 and 25000.
     */
    private long quartileTimes[] = new long[3];


    protected VastPingTracker()
    {
        lock = new ReentrantLock();
    }


    @Override
    public void close()
    {
        reset();
        super.close();
    }


    /**
     * Installs a new ad and rearms tracking. It returns false, and changes nothing, once the
     * component is closed.
     */
    protected boolean setVast(VastAd vastData)
    {
        if (isClosed())
        {
            SdkLog.logError(logTag, VastPingTracker.class + " is called after being closed.");
            return false;
        }

        lock.lock();
        try
        {
            this.vastData = vastData;
        }
        finally
        {
            lock.unlock();
        }

        // These fields are written outside the lock. When the call comes from onEvent, the caller
        // already holds the lock.
        startTime = -1;
        // NEW lets the next ad start send creativeView, impression and start, and lets
        // reportProgress send them if the ad ends before starting.
        stage = TrackingStage.NEW;
        return true;
    }


    /**
     * Posts one ping request for each URL registered under the lower-cased event name. It does
     * nothing when there is no ad, no name or no trackers.
     */
    private void pingEvent(String reason)
    {
        // A missing ad or name is dropped silently, without a log line.
        if ((vastData == null) || (reason == null))
            return;

        // Tracking keys are compared in lower case with Locale.US, so "ClickTracking" looks up
        // "clicktracking" whatever the device locale is.
        String eventType = reason.toLowerCase(Locale.US);

        // The map holds URL lists keyed by event name; a missing map or a missing key is logged
        // and nothing is sent.
        if ((vastData.getTrackingByType() == null) || (vastData.getTrackingByType().get(eventType) == null))
        {
            SdkLog.logInfo(logTag, "Cannot ping " + eventType + "Event tracker not found.");
            return;
        }

        // One request per URL in list order; an empty list sends nothing and logs nothing.
        for (String url : vastData.getTrackingByType().get(eventType))
        {
            Bundle bundle = new Bundle();
            bundle.putString("reason", eventType);
            bundle.putString("url", url);

            SdkLog.logDebug(logTag, "Ping for " + eventType);

            PlayerSdk.dispatch(EventType.EVENT_PING_REQUEST, bundle);
        }
    }


    /**
     * Unlike pingEvent, this expects a non-null list and does no lower-casing of the type.
     */
    private void sendPings(List<String> urls, String type)
    {
        for (String url : urls)
        {
            Bundle bundle = new Bundle();
            bundle.putString("reason", type);
            bundle.putString("url", url);

            PlayerSdk.dispatch(EventType.EVENT_PING_REQUEST, bundle);
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onEvent(EventType event, Bundle bundle)
    {
        // After close every event is ignored, and the lock is never taken.
        if (isClosed())
            return false;

        lock.lock();
        try
        {
            if (event == EventType.EVENT_INCOMING_VAST_AD)
            {
                // A new ad arriving while the previous one is still tracked flushes all remaining
                // milestones for the old ad before it is replaced.
                if (vastData != null)
                {
                    // Example: an old ad left at FIRST_QUARTILE gets midpoint, thirdQuartile and
                    // complete pings, with the 50, 75 and complete events, before the new data
                    // replaces it.
                    reportProgress();
                }

                String vast = bundle.getString("vast");

                try
                {
                    JSONObject vastJson = new JSONObject(vast);
                    VastAd tmpVast = new VastAd(vastJson);
                    // On a parse failure the previous ad data stays in place.
                    setVast(tmpVast);
                }
                catch (JSONException E)
                {
                    SdkLog.logError(logTag, "Unable to parse vast json: " + E.getLocalizedMessage() + "\t\t" + vast);
                }
            }
            else if (event == EventType.EVENT_AD_POD_END)
            {
                if (vastData != null)
                {
                    // Having reached the third quartile, only "complete" is still owed. Any
                    // earlier stage sends every missing milestone through reportProgress.
                    if (stage == TrackingStage.THIRD_QUARTILE)
                    {
                        pingEvent("complete");
                        stage = TrackingStage.COMPLETE;
                        // The percent and complete events are dispatched with a null bundle; they
                        // carry no data.
                        PlayerSdk.dispatch(EventType.EVENT_AD_COMPLETE, null);
                    }
                    else
                    {
                        reportProgress();
                    }

                    // Clearing the ad stops any further pings for it until a new VAST arrives.
                    vastData = null;
                }

                // The pod-end bundle is forwarded as a ping request whether or not an ad was being
                // tracked.
                PlayerSdk.dispatch(EventType.EVENT_PING_REQUEST, bundle);
            }
            else if (event == EventType.EVENT_VAST_CLICKED)
            {
                pingEvent("ClickTracking");
            }
            else if (event == EventType.EVENT_VAST_ICON_CLICKED)
            {
                if (vastData == null)
                {
                    SdkLog.logError(logTag, "VAST object is null when pinging icon click trackers.");
                    return false;
                }

                // Icon clicks use the ad's click tracking URL list instead of a key in the typed
                // tracking map, and the reason keeps its mixed case.
                sendPings(vastData.getClickTrackingUrls(), "IconClickTracking");
            }
            else if (event == EventType.EVENT_VAST_ICON_DISPLAYED)
            {
                if (vastData == null)
                {
                    SdkLog.logError(logTag, "VAST object is null when pinging icon click trackers.");
                    return false;
                }

                // Icon display sends the view tracking URLs under the reason IconViewTracking.
                sendPings(vastData.getViewTrackingUrls(), "IconViewTracking");
            }
        }
        finally
        {
            lock.unlock();
        }

        // Every path returns false, whether or not any ping was sent.
        return false;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onPlayerEvent(VideoEvent event, Bundle bundle)
    {
        if (isClosed())
            return false;

        lock.lock();
        try
        {
            // Pause, resume, mute and unmute ping at any stage while an ad is set; with no ad,
            // pingEvent returns at once.
            if (event == VideoEvent.VIDEO_PAUSED)
            {
                pingEvent("pause");
            }
            else if (event == VideoEvent.VIDEO_RESUMED)
            {
                pingEvent("resume");
            }
            else if (event == VideoEvent.VIDEO_MUTED)
            {
                pingEvent("mute");
            }
            else if (event == VideoEvent.VIDEO_UNMUTED)
            {
                pingEvent("unmute");
            }
            else if ((event == VideoEvent.STREAMINFO_AD_STARTED) && (vastData != null)
                    && (stage == TrackingStage.NEW))
            {
                pingEvent("creativeView");
                pingEvent("impression");
                pingEvent("start");
                stage = TrackingStage.STARTED;
            }
            else if ((event == VideoEvent.STREAMINFO_AD_STARTED)
                    || (event == VideoEvent.STREAMINFO_CONTENT_STARTED)
                    || (event == VideoEvent.VIDEO_ENDED)
                    || (event == VideoEvent.STREAMINFO_SLATE_STARTED))
            {
                if (vastData != null)
                {
                    if (stage == TrackingStage.THIRD_QUARTILE)
                    {
                        pingEvent("complete");
                        stage = TrackingStage.COMPLETE;
                        PlayerSdk.dispatch(EventType.EVENT_AD_COMPLETE, null);
                    }
                    else
                    {
                        reportProgress();
                    }

                    // Later playhead ticks then skip every quartile branch, since each one needs
                    // vastData.
                    vastData = null;
                }
            }
            else if (event == VideoEvent.VIDEO_PLAYHEAD)
            {
                // The "ots" playhead is preferred when it is present; otherwise "ts" is used.
                mediaTime = (bundle.containsKey("ots")) ? bundle.getLong("ots") : bundle.getLong("ts");
                // A bundle with neither key gives 0 from getLong. Quartiles are checked only after
                // start, so ticks before the ad starts only update mediaTime.
                if ((stage == TrackingStage.STARTED) && (vastData != null))
                {
                    // The first playhead after start only records the baseline and computes the
                    // quartile marks; no quartile can fire on that tick.
                    if (startTime == -1)
                    {
                        startTime = mediaTime;
                        // Integer division, so a duration of 10003 ms gives a 2500 ms interval.
                        int quartileInterval = vastData.getDurationMs() / 4;
                        for (int ii = 0; ii < quartileTimes.length; ++ii)
                        {
                            // The marks are offsets from the first tick rather than from zero, so
                            // an ad whose playhead starts at 10000 still fires its quartiles at
                            // the right distances.
                            quartileTimes[ii] = startTime + (quartileInterval * (ii + 1));
                        }

                        SdkLog.logDebug("VAST_TS", "SET TS " +
                                "\t" + mediaTime + " " + quartileTimes[0] + " | " + quartileTimes[1] + " | " +
                                quartileTimes[2] +
                                "\t" + vastData.getDurationMs());

                        // The return still passes through the finally block, so the lock is
                        // released.
                        return false;
                    }
                    else
                    {
                        // At most one quartile advances per playhead tick, because each branch
                        // requires the stage left by the previous one.
                        if (mediaTime <= quartileTimes[0])
                            return false;

                        // A tick exactly on the mark does not count: with a mark of 15000, tick
                        // 15000 waits and tick 15001 fires.
                        stage = TrackingStage.FIRST_QUARTILE;
                        pingEvent("firstQuartile");
                        SdkLog.logDebug(
                                "VAST_TS", "1/4\t" + mediaTime + " " + quartileTimes[0] + " | " + quartileTimes[1] +
                                        " | " + quartileTimes[2] + "\t" + vastData.getDurationMs());

                        PlayerSdk.dispatch(EventType.EVENT_AD_25_PERCENT, null);
                    }
                }
                else if ((mediaTime > quartileTimes[1]) && (vastData != null) &&
                        (stage == TrackingStage.FIRST_QUARTILE))
                {
                    // Example: with marks 15000, 20000 and 25000, ticks 15100, 20100 and 25100
                    // fire one quartile each. A single jump to 26000 after the first quartile
                    // fires only midpoint, and the third quartile waits for the next tick.
                    stage = TrackingStage.MIDPOINT;
                    pingEvent("midpoint");
                    SdkLog.logDebug(
                            "VAST_TS", "2/4\t" + mediaTime + " " + quartileTimes[0] + " | " + quartileTimes[1] +
                                    " | " + quartileTimes[2] + "\t" + vastData.getDurationMs());

                    PlayerSdk.dispatch(EventType.EVENT_AD_50_PERCENT, null);
                }
                else if ((mediaTime > quartileTimes[2]) && (vastData != null) &&
                        (stage == TrackingStage.MIDPOINT))
                {
                    // A tick never reaches COMPLETE; complete is sent only when the ad or the pod
                    // ends.
                    stage = TrackingStage.THIRD_QUARTILE;
                    pingEvent("thirdQuartile");
                    SdkLog.logDebug(
                            "VAST_TS", "3/4\t" + mediaTime + " " + quartileTimes[0] + " | " + quartileTimes[1] +
                                    " | " + quartileTimes[2] + "\t" + vastData.getDurationMs());

                    PlayerSdk.dispatch(EventType.EVENT_AD_75_PERCENT, null);
                }
            }
        }
        finally
        {
            lock.unlock();
        }

        return false;
    }


    /**
     * Sends every milestone not yet reached, in order, and then always finishes with complete.
     * Each step falls through into the next one.
     */
    private void reportProgress()
    {
        // When no playhead has arrived, startTime is still -1, so the logged offset is off by one.
        SdkLog.logDebug(
                logTag, "Hurry Vast mediaTS:" + (mediaTime - startTime) + " dur" + vastData.getDurationMs() + " state" +
                        stage);

        // Every caller has already checked that vastData is set, which the debug log above also
        // needs.
        if (stage == TrackingStage.NEW)
        {
            pingEvent("creativeView");
            pingEvent("impression");
            pingEvent("start");
            stage = TrackingStage.STARTED;
            SdkLog.logDebug(logTag, "Vast push started.");
        }

        // Example: from STARTED this call sends firstQuartile, midpoint, thirdQuartile and
        // complete, each with its percent or complete event.
        if (stage == TrackingStage.STARTED)
        {
            pingEvent("firstQuartile");
            stage = TrackingStage.FIRST_QUARTILE;
            SdkLog.logDebug(logTag, "Vast push firstQuartile.");
            PlayerSdk.dispatch(EventType.EVENT_AD_25_PERCENT, null);
        }

        if (stage == TrackingStage.FIRST_QUARTILE)
        {
            pingEvent("midpoint");
            stage = TrackingStage.MIDPOINT;
            SdkLog.logDebug(logTag, "Vast push midpoint.");
            PlayerSdk.dispatch(EventType.EVENT_AD_50_PERCENT, null);
        }

        if (stage == TrackingStage.MIDPOINT)
        {
            pingEvent("thirdQuartile");
            // No later step reads THIRD_QUARTILE, because the closing block below runs whatever
            // the stage is.
            stage = TrackingStage.COMPLETE;
            SdkLog.logDebug(logTag, "Vast push thirdQuartile.");
            PlayerSdk.dispatch(EventType.EVENT_AD_75_PERCENT, null);
        }

        pingEvent("complete");
        SdkLog.logDebug(logTag, "Vast push complete.");
        PlayerSdk.dispatch(EventType.EVENT_AD_COMPLETE, null);
        stage = TrackingStage.COMPLETE;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void reset()
    {
        // Taking the lock makes a running event handler finish before the ad is cleared.
        lock.lock();
        try
        {
            vastData = null;
        }
        finally
        {
            lock.unlock();
        }

        // This is assigned outside the lock, like the same assignment in setVast.
        stage = TrackingStage.COMPLETE;
    }


    /**
     * Throws if no ad is set.
     */
    protected String getVastId()
    {
        return vastData.getClickThroughUrl();
    }


    /**
     * Returns null when the tracker is closed, when there is no ad, or when there is no
     * ClickThrough entry. The lock keeps the ad from being replaced between the checks and the
     * read.
     */
    protected String getClickThroughUrl()
    {
        if (isClosed())
        {
            SdkLog.logError(logTag, VastPingTracker.class + " is called after being closed.");
            return null;
        }

        lock.lock();
        try
        {
            // Uses the same lower-case key convention as pingEvent. The first ClickThrough URL is
            // returned, or null if there is none.
            String eventType = "ClickThrough".toLowerCase(Locale.US);

            if (vastData == null)
                return null;

            if (vastData.getTrackingByType().get(eventType) == null)
                return null;

            // A present but empty list also gives null, which keeps get(0) in range.
            if (vastData.getTrackingByType().get(eventType).size() <= 0)
                return null;

            return vastData.getTrackingByType().get(eventType).get(0);
        }
        finally
        {
            lock.unlock();
        }
    }
}
