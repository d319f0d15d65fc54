package app.resource.ids.analytics;

import android.content.Context;
import android.os.Bundle;

import app.resource.ids.analytics.trackers.AdobeEvent;
import app.resource.ids.analytics.trackers.AkamaiTracker;
import app.resource.ids.analytics.trackers.JalvilixRealTimeTracker;
import app.resource.ids.analytics.trackers.BasicTracker;
import app.resource.ids.analytics.trackers.ComScoreAnalytics;
import app.resource.ids.analytics.trackers.CoreTracker;
import app.resource.ids.analytics.trackers.ConvivaManager;
import app.resource.ids.analytics.trackers.CvaPlayerListener;
import app.resource.ids.analytics.trackers.GoogleAnalyticsManager;
import app.resource.ids.analytics.trackers.HeartbeatTrackerLive;
import app.resource.ids.analytics.trackers.HeartbeatTrackerVod;
import app.resource.ids.analytics.trackers.MobileTestReporter;
import app.resource.ids.analytics.trackers.MoatManager;
import app.resource.ids.analytics.trackers.nielsen.NielsenTracker;
import app.resource.ids.analytics.trackers.nielsen.NielsenTvTracker;
import app.resource.ids.analytics.trackers.measurement.OpenMeasurementTracker;
import app.resource.ids.core.AdEventListener;
import app.resource.ids.core.AppConfig;
import app.resource.ids.core.EventListener;
import app.resource.ids.core.EventType;
import app.resource.ids.core.PlayerEvent;
import app.resource.ids.core.SdkException;
import com.jalvilix.androidsdk.player.PlayerLayout;
import com.jalvilix.androidsdk.util.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Forwards the events it receives to the trackers enabled in the configuration.
 */
public class AnalyticsManager implements PlayerEvents.Listener, EventListener, AdEventListener {

    /**
     * Logger tag used for every message from this class.
     */
    private final static String TAG = "b";

    private ArrayList<AdobeEvent> trackers = new ArrayList<>();

    /**
     * Creates analytics manager.
     *
     * @param context Valid context
     * @throws SdkException if the context is null or the config is not initialized
     */
    public AnalyticsManager(Context context) {
        // Both a context and an initialized config are required
        if (context == null) {
            // The null context is checked before the config, so a missing context is reported even
            // when the config is also absent.
            Logger.error(TAG, "Context is null or invalid! Unable to create Analytics Manager!");
            throw new SdkException("Context is null or invalid! Unable to create Analytics Manager!");
        }

        // AppConfig.getInstance() is called again below, and that call relies on this check having
        // passed.
        if (AppConfig.getInstance() == null) {
            Logger.error(TAG, "JalvilixConfig is not initialized! Unable to create Analytics Manager!");
            throw new SdkException("JalvilixConfig is not initialized! Unable to create Analytics Manager!");
        }

        final WeakReference<Context> contextWeakReference = new WeakReference<>(context);

        // Get Jalvilix Config instance
        final AppConfig appConfig = AppConfig.getInstance();

        // This replaces the list created by the field initializer, so a manager always starts with
        // only the trackers added below.
        trackers = new ArrayList<>();

        // Trackers that are always added first
        trackers.add(new ParamEncoder());

        trackers.add(new CoreTracker());

        // Trackers enabled in the config:

        // AKAMAI
        if (appConfig.configFlags.isEnabled(AppConfig.ConfigFlag.akamaiqos)) {
            trackers.add(new AkamaiTracker(context));
        }

        // Jalvilix Mobile Test Reporting
        if (appConfig.configFlags.isEnabled(AppConfig.ConfigFlag.jalvilixMobileTest)) {
            trackers.add(new MobileTestReporter());
        }

        // Jalvilix Real Time Stats Collecting
        if (appConfig.configFlags.isEnabled(AppConfig.ConfigFlag.jalvilixRT)) {
            trackers.add(new JalvilixRealTimeTracker(context));
        }

        // ComScoreAnalytics
        if (appConfig.configFlags.isEnabled(AppConfig.ConfigFlag.comscore)) {
            trackers.add(new ComScoreAnalytics(context));
        }

        // Com Score VCE - not available yet
        if (appConfig.configFlags.isEnabled(AppConfig.ConfigFlag.comscorevce)) {
            // This flag only logs a warning. No tracker is added for it.
            Logger.warn(TAG, "Warning! ComScoreVCE is not implemented yet!");
        }

        // CONVIVA
        if (appConfig.configFlags.isEnabled(AppConfig.ConfigFlag.conviva)) {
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
        if (appConfig.configFlags.isEnabled(AppConfig.ConfigFlag.googleanalytics)) {
            trackers.add(new GoogleAnalyticsManager(context));
        }

        // CVA Analytics
        if (appConfig.configFlags.isEnabled(AppConfig.ConfigFlag.cloudvideoanalytics)) {
            trackers.add(new CvaPlayerListener(context));
        }

        // Heartbeat for VOD and Live
        if (appConfig.configFlags.isEnabled(AppConfig.ConfigFlag.heartbeat)) {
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
        if (appConfig.configFlags.isEnabled(AppConfig.ConfigFlag.moat)) {
            trackers.add(new MoatManager());
        }

        // Nielsen DCR
        if (appConfig.configFlags.isEnabled(AppConfig.ConfigFlag.nielsendcr)) {
            trackers.add(new NielsenTracker(context));
        }

        // Nielsen TVR
        if (appConfig.configFlags.isEnabled(AppConfig.ConfigFlag.nielsentvr)) {
            trackers.add(new NielsenTvTracker(context));
        }

        // OpenMeasurement
        if (appConfig.configFlags.isEnabled(AppConfig.ConfigFlag.openmeasurement)) {
            trackers.add(new OpenMeasurementTracker(context));
        }

        // Always added last
        trackers.add(new BasicTracker());
    }

    /**
     * Release internal tracker objects
     */
    public void release() {
        // Calls release on every tracker but leaves them in the list, so later events are still
        // forwarded to released trackers.
        for (AdobeEvent tracker : trackers) {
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
        for (AdobeEvent tracker : trackers) {
            tracker.attach(layout);
        }
    }

    /**
     * Commands go to all trackers, whatever each one returns.
     */
    @Override
    public boolean onCommand(PlayerEvents.CommandType command, Bundle extra) {
        for (AdobeEvent tracker : trackers) {
            tracker.onCommand(command, extra);
        }
        // This always returns false, whatever the trackers do.
        return false;
    }

    /**
     * Each player event goes to every tracker in list order.
     */
    @Override
    public boolean onPlayerEvent(PlayerEvent playerEvent, String reason, Bundle data) {
        for (AdobeEvent tracker : trackers) {
            tracker.onPlayerEvent(playerEvent, reason, data);
        }
        return false;
    }

    /**
     * Each event goes to every tracker and always returns false.
     */
    @Override
    public boolean onEvent(EventType event, Bundle extra) {
        for (AdobeEvent tracker : trackers) {
            tracker.onEvent(event, extra);
        }
        return false;
    }
}
