package media.sdk.core.analytics.conviva;

import android.net.Uri;
import android.os.Bundle;

import com.jalvilix.androidsdk.util.HttpUtil;
import com.jalvilix.androidsdk.util.SdkLog;
import com.google.auto.value.AutoValue;

import app.analytics.PlayerConstants;
import app.jalvilix.player.JalvilixConfig;
import app.jalvilix.player.SdkEvent;
import app.jalvilix.player.VideoEvent;
import app.video.sdk.analytics.tracker.AnalyticsPlayerListener;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Track player health using PlayerEvents. This class sends a specific amount (based on the activation
 * rate) of health messages with various information. For error and warning events, such as
 * {@link SdkEvent#SYVALOR_ERROR}, the message also carries the error code.
 */
public class HealthTracker extends AnalyticsPlayerListener {

    /** Description of the health events we are interested in. This enum will then map them to
     * a string describing the health event itself.
     */
    enum HealthEvent {
        /**
         * The value is the string sent as the "event" query parameter.
         */
        LOAD("load"),
        START("start"),
        ERROR("error"),
        WARN("warn"),
        UNKNOWN("unknown");

        private final String value;
        HealthEvent(String value) {
            this.value = value;
        }

        String getValue() {
            return this.value;
        }
    }

    /**
     * Health States.
     *
     * <p>Concrete instance of this class is created using the
     * {@link #builder()} method of this class. After using the setters on the builder,
     * {@link HealthState.HealthStateBuilder#build()} can be called to obtain a final {@link HealthState}.</p>
     */
    @AutoValue
    abstract static class HealthState {
        /**
         * Defaults make build() valid before any event is set; the error code "0" is used when
         * none is given.
         */
        static HealthStateBuilder builder() {
            return new SimpleHealthState.Builder()
                    .setEvent(HealthEvent.UNKNOWN)
                    .setErrorCode("0");
        }

        @AutoValue.Builder
        abstract static class HealthStateBuilder {
            abstract HealthStateBuilder setEvent(HealthEvent event);
            abstract HealthStateBuilder setDeviceType(String deviceType);
            abstract HealthStateBuilder setPlayerType(String playerType);
            abstract HealthStateBuilder setPlayerVersion(String playerVersion);
            abstract HealthStateBuilder setAnvack(String anvack);
            abstract HealthStateBuilder setErrorCode(String errorCode);
            abstract HealthState build();
        }

        abstract HealthEvent getEvent();
        abstract String getDeviceType();
        abstract String getPlayerType();
        abstract String getPlayerVersion();
        abstract String getAnvack();
        abstract String getErrorCode();
    }

    /**
     * System property that replaces the scheme and host of the health service, e.g.
     * "http://127.0.0.1:8080"; the coded host is the default.
     */
    static final String HEALTH_HOST_PROPERTY = "player.health";

    /** The scheme and host of the health service. */
    private static String healthHost() {
        return System.getProperty(HEALTH_HOST_PROPERTY, "https://player-health.example");
    }

    // Activation rate, fetched on the first load; whether this session's states are sent.
    private double sampleRate = 0.0;
    private boolean sampled = false;
    /**
     * One builder is reused for every event; device, player and key fields are set once, and event
     * and error code are overwritten each time.
     */
    private final HealthState.HealthStateBuilder stateBuilder;

    public HealthTracker () {
        stateBuilder = HealthState.builder();
        stateBuilder.setDeviceType("android");
        stateBuilder.setPlayerType(PlayerConstants.getDeviceType(JalvilixConfig.getInstance().contextHolder.get()).getLabel());
        stateBuilder.setPlayerVersion("5.0.59");
        stateBuilder.setAnvack(JalvilixConfig.getInstance().accessKey);
    }

    /**
     * Extend AnalyticsPlayerListener to override its onPlayerEvent method in order to receive
     * PlayerEvents and determine whether the state of the health needs to be reported.
     *
     * @param aPlayerEvent the player event, mapped to a health event
     * @param aMetadataValue Extra String metadata of the player event
     * @param aBundle event data; its "errorCode" is used as the error code
     * @return always false
     */
    @Override
    public boolean onPlayerEvent(SdkEvent aPlayerEvent, String aMetadataValue, Bundle aBundle) {
        //Reset to avoid sending stale information when `aPlayerEvent` is not found in the switch below
        stateBuilder.setEvent(HealthEvent.UNKNOWN);
        // Set before the switch, so every event carries the bundle's errorCode, or "0" when it is
        // absent. It is only sent for ERROR and WARN.
        stateBuilder.setErrorCode(String.valueOf(aBundle.getInt("errorCode", 0)));

        switch (aPlayerEvent) {
            case VIDEO_LOAD_STARTED: {
                stateBuilder.setEvent(HealthEvent.LOAD);
                if(sampleRate == 0.0) {
                    sampleRate = fetchActivationRate();
                }
                // A new draw is made on every load, so one in every 1/rate sessions reports, e.g.
                // rate 0.1 gives about 10%. A rate of 1 or more always reports.
                sampled = Math.random() < sampleRate;
                break;
            }

            case VIDEO_LOAD_SUCCESS: {
                stateBuilder.setEvent(HealthEvent.START);
                break;
            }

            case AUTHZ_ERROR:
            case VIDEO_LOAD_FAILURE:
            case SYVALOR_ERROR: {
                stateBuilder.setEvent(HealthEvent.ERROR);
                break;
            }

            case VIDEO_FAILOVER_FAILURE: {
                stateBuilder.setEvent(HealthEvent.WARN);
                break;
            }
        }

        // Unsampled sessions send nothing, including events that come before the first load.
        if(sampled) {
            HealthState state = stateBuilder.build();
            if (state.getEvent() != HealthEvent.UNKNOWN) {
                sendState(state);
            }
        }
        return false;
    }

    /**
     * Extend AnalyticsPlayerListener to override its onVideoEvent method in order to receive
     * VideoEvents and determine whether the state of the health needs to be reported.
     *
     * @param aPlayerEvent the player event; {@link VideoEvent#VIDEO_PLAYBACK_ERROR} is reported as an error
     * @param aBundle event data; its "errorType" is used as the error code
     * @return always false
     */
    @Override
    public boolean onVideoEvent(VideoEvent aPlayerEvent, Bundle aBundle) {
        //Reset to avoid sending stale information when `aPlayerEvent` is not handled below
        stateBuilder.setEvent(HealthEvent.UNKNOWN);

        if (aPlayerEvent == VideoEvent.VIDEO_PLAYBACK_ERROR) {
            stateBuilder.setEvent(HealthEvent.ERROR);
            // The error code is set only here, so other events keep whatever error code was set
            // before.
            stateBuilder.setErrorCode(String.valueOf(aBundle.getInt("errorType", 0)));
        }

        if(sampled) {
            HealthState state = stateBuilder.build();
            if (state.getEvent() != HealthEvent.UNKNOWN) {
                sendState(state);
            }
        }
        return false;
    }

    /**
     * Blocks the caller until the HTTP fetch ends or fails, on a new executor that is shut down
     * once the fetch is submitted. Any failure returns 0.0.
     */
    private static double fetchActivationRate()
    {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<Double> dfuture = executor.submit(new Callable<Double>() {
            @Override
            public Double call() {
                try {
                    String config = HttpUtil.fetchText(healthHost() + "/healthanalytics-mobile.json",3);
                    if(config != null)
                    {
                        SdkLog.logDebug("ANVHealthMonitoringManager",config);
                        JSONObject configJson = new JSONObject(config);
                        double rate = configJson.getDouble("rate");
                        SdkLog.logDebug("ANVHealthMonitoringManager", String.format("Health Analytics activation rate: %f",rate));
                        return rate;
                    }
                } catch (JSONException exception) {
                    SdkLog.logError("ANVHealthMonitoringManager",String.format("Exception retrieving health analytics rate: %s",exception.getLocalizedMessage()));
                }
                return 0.0;
            }
        });
        executor.shutdown();
        try {
            return dfuture.get();
        } catch (ExecutionException | InterruptedException e) {
            SdkLog.logError("ANVHealthMonitoringManager",String.format("Error getting health analytics rate: %s", e.getLocalizedMessage()));
            return 0.0;
        }
    }

    /**
     * Sent in the background on its own executor; the result of the request is ignored.
     */
    private static void sendState(HealthState state) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                HttpUtil.fetchText(buildPixelUrl(state),3);
                SdkLog.logDebug("ANVHealthMonitoringManager",String.format("Sent health state request: %s",state));
            }
        });
        executor.shutdown();
    }

    private static String buildPixelUrl(HealthState state) {
        final String HealthAnalyticsPixelUrl = healthHost() + "/pixel.png";
        Uri.Builder builder = Uri.parse(HealthAnalyticsPixelUrl).buildUpon();

        builder.appendQueryParameter("event", state.getEvent().getValue())
                .appendQueryParameter("player_type", state.getPlayerType())
                .appendQueryParameter("device_type", state.getDeviceType())
                .appendQueryParameter("player_version", state.getPlayerVersion())
                .appendQueryParameter("anvack", state.getAnvack());

        // error_code is added only for ERROR and WARN events.
        if(state.getEvent() == HealthEvent.ERROR || state.getEvent() == HealthEvent.WARN) {
            builder.appendQueryParameter("error_code", state.getErrorCode());
        }

        return builder.toString();
    }
}
