package app.resource.ids.analytics;

import android.content.Context;
import android.os.Bundle;

import ad.openmeasurement.OmAdTracker;
import analytics.conviva.ProgressPinger;
import analytics.conviva.RealTimeAnalyticsManager;
import app.analytics.ParamEncoder;
import app.analytics.PlayerConstants;
import app.jalvilix.player.ConfigException;
import app.jalvilix.player.JalvilixConfig;
import app.jalvilix.player.PlayerEventListener;
import app.jalvilix.player.SdkEvent;
import app.jalvilix.player.SdkEventListener;
import app.jalvilix.player.VideoEvent;
import app.resource.ids.analytics.trackers.AkamaiTracker;
import app.resource.ids.analytics.trackers.HeartbeatTrackerLive;
import app.resource.ids.analytics.trackers.HeartbeatTrackerVod;
import app.video.sdk.analytics.conviva.GoogleAnalyticsManager;
import app.video.sdk.analytics.conviva.MoatManager;
import app.video.sdk.analytics.tracker.AnalyticsPlayerListener;
import com.jalvilix.androidsdk.player.PlayerLayout;
import com.jalvilix.androidsdk.util.SdkLog;
import media.player.sdk.analytics.conviva.ComScoreAnalytics;
import media.player.sdk.analytics.listener.MobileTestReporter;
import media.player.sdk.integration.analytics.ConvivaManager;
import media.player.sdk.plugins.analytics.nielsen.NielsenTracker;
import media.sdk.core.analytics.conviva.CvaPlayerListener;
import media.sdk.core.analytics.conviva.HealthTracker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Forwards the events it receives to the trackers enabled in the configuration.
 */
public class AnalyticsManager implements PlayerConstants.EventListener, SdkEventListener, PlayerEventListener {

    /**
     * Logger tag used for every message from this class.
     */
    private final static String TAG = "b";

    private ArrayList<AnalyticsPlayerListener> trackers = new ArrayList<>();

    /**
     * Creates analytics manager.
     *
     * @param context Valid context
     * @throws ConfigException if the context is null or the config is not initialized
     */
    public AnalyticsManager(Context context) {
        // Both a context and an initialized config are required
        if (context == null) {
            // The null context is checked before the config, so a missing context is reported even
            // when the config is also absent.
            SdkLog.logError(TAG, "Context is null or invalid! Unable to create Analytics Manager!");
            throw new ConfigException("Context is null or invalid! Unable to create Analytics Manager!");
        }

        // JalvilixConfig.getInstance() is called again below, and that call relies on this check having
        // passed.
        if (JalvilixConfig.getInstance() == null) {
            SdkLog.logError(TAG, "JalvilixConfig is not initialized! Unable to create Analytics Manager!");
            throw new ConfigException("JalvilixConfig is not initialized! Unable to create Analytics Manager!");
        }

        final WeakReference<Context> contextWeakReference = new WeakReference<>(context);

        // Get Jalvilix Config instance
        final JalvilixConfig appConfig = JalvilixConfig.getInstance();

        // This replaces the list created by the field initializer, so a manager always starts with
        // only the trackers added below.
        trackers = new ArrayList<>();

        // Trackers that are always added first
        trackers.add(new ParamEncoder());

        trackers.add(new ProgressPinger());

        // Trackers enabled in the config:

        // AKAMAI
        if (appConfig.flags.isEnabled(JalvilixConfig.ConfigFlag.akamaiqos)) {
            trackers.add(new AkamaiTracker(context));
        }

        // Jalvilix Mobile Test Reporting
        if (appConfig.flags.isEnabled(JalvilixConfig.ConfigFlag.jalvilixMobileTest)) {
            trackers.add(new MobileTestReporter());
        }

        // Jalvilix Real Time Stats Collecting
        if (appConfig.flags.isEnabled(JalvilixConfig.ConfigFlag.jalvilixRT)) {
            trackers.add(new RealTimeAnalyticsManager(context));
        }

        // ComScoreAnalytics
        if (appConfig.flags.isEnabled(JalvilixConfig.ConfigFlag.comscore)) {
            trackers.add(new ComScoreAnalytics(context));
        }

        // Com Score VCE - not available yet
        if (appConfig.flags.isEnabled(JalvilixConfig.ConfigFlag.comscorevce)) {
            // This flag only logs a warning. No tracker is added for it.
            SdkLog.logWarning(TAG, "Warning! ComScoreVCE is not implemented yet!");
        }

        // CONVIVA
        if (appConfig.flags.isEnabled(JalvilixConfig.ConfigFlag.conviva)) {
            // If the Conviva constructor throws, the exception is swallowed and the tracker is
            // left out. The remaining trackers are still built and the constructor still
            // completes.
            try {
                trackers.add(new ConvivaManager(context));
            } catch (Exception e) {
                //NOTE: If we fail to init Conviva manager we will not add it, hence lets ignore it
            }
        }

        // Google Analytics
        if (appConfig.flags.isEnabled(JalvilixConfig.ConfigFlag.googleanalytics)) {
            trackers.add(new GoogleAnalyticsManager(context));
        }

        // CVA Analytics
        if (appConfig.flags.isEnabled(JalvilixConfig.ConfigFlag.cloudvideoanalytics)) {
            trackers.add(new CvaPlayerListener(context));
        }

        // Heartbeat for VOD and Live
        if (appConfig.flags.isEnabled(JalvilixConfig.ConfigFlag.heartbeat)) {
            // Only one of the two trackers is added, depending on the heartbeat settings
            if (appConfig.heartbeatSettings.liveMode) {
                // liveMode picks exactly one heartbeat tracker. Live and VOD heartbeat trackers
                // are never both present.
                trackers.add(new HeartbeatTrackerLive());
            } else {
                trackers.add(new HeartbeatTrackerVod());
            }
        }

        // Moat
        if (appConfig.flags.isEnabled(JalvilixConfig.ConfigFlag.moat)) {
            trackers.add(new MoatManager());
        }

        // Nielsen DCR
        if (appConfig.flags.isEnabled(JalvilixConfig.ConfigFlag.nielsendcr)) {
            trackers.add(new NielsenTracker(context));
        }

        // Nielsen TVR
        if (appConfig.flags.isEnabled(JalvilixConfig.ConfigFlag.nielsentvr)) {
            trackers.add(new nielsen.tracker.NielsenTracker(context));
        }

        // OpenMeasurement
        if (appConfig.flags.isEnabled(JalvilixConfig.ConfigFlag.openmeasurement)) {
            trackers.add(new OmAdTracker(context));
        }

        // Always added last
        trackers.add(new HealthTracker());
    }

    /**
     * Release internal tracker objects
     */
    public void release() {
        // Calls release on every tracker but leaves them in the list, so later events are still
        // forwarded to released trackers.
        for (AnalyticsPlayerListener tracker : trackers) {
            tracker.release();
        }
    }

    /**
     * Passes the layout to all trackers
     *
     * @param layout Layout to attach
     */
    public void attach(PlayerLayout layout) {
        // The same layout is handed to every tracker in list order.
        for (AnalyticsPlayerListener tracker : trackers) {
            tracker.attach(layout);
        }
    }

    /**
     * Commands go to all trackers, whatever each one returns.
     */
    public boolean onCommand(PlayerConstants.EventType command, Bundle extra) {
        for (AnalyticsPlayerListener tracker : trackers) {
            tracker.onCommand(command, extra);
        }
        // This always returns false, whatever the trackers do.
        return false;
    }

    /**
     * Each player event goes to every tracker in list order.
     */
    @Override
    public boolean onSdkEvent(SdkEvent playerEvent, String reason, Bundle data) {
        for (AnalyticsPlayerListener tracker : trackers) {
            tracker.onPlayerEvent(playerEvent, reason, data);
        }
        return false;
    }

    /**
     * Each event goes to every tracker and always returns false.
     */
    @Override
    public boolean onEvent(PlayerConstants.EventType event, Bundle extra) {
        for (AnalyticsPlayerListener tracker : trackers) {
            tracker.onEvent(event, extra);
        }
        return false;
    }

    /**
     * Each video event goes to every tracker and always returns false.
     */
    @Override
    public boolean onPlayerEvent(VideoEvent event, Bundle extra) {
        for (AnalyticsPlayerListener tracker : trackers) {
            tracker.onVideoEvent(event, extra);
        }
        return false;
    }
}
