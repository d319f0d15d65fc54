package app.jalvilix.player;

import android.content.Context;
import android.os.Bundle;

import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONObject;

import app.analytics.PlayerConstants;
import app.jalvilix.sdk.player.JalvilixManager;
import com.jalvilix.androidsdk.player.PlayerLayout;
import com.jalvilix.androidsdk.util.SdkLog;

@SuppressWarnings({"WeakerAccess", "unused"})
public abstract class PlayerSdk {
    // Tag used for every SdkLog call in this file, through getTag().
    private static final String TAG = "j";

    /**
     * StateHandler
     */
    public abstract class StateHandler {

    }

    /**
     * VideoHandler
     */
    public abstract class VideoHandler {

    }

    /**
     * SessionHandler
     */
    public abstract class SessionHandler {

    }

    /**
     * EventHandler
     */
    public abstract class EventHandler {

    }

    /**
     * ErrorHandler
     */
    public abstract class ErrorHandler {

    }

    public abstract class PluginHandler {

        /**
         * Abstract methods implementation will be provided in the concrete class
         */
        public abstract boolean initPlayer(Context context, PlayerLayout player);

        public abstract boolean load(String playerContent, VideoType videoType, MetadataPayload payload);

        public abstract boolean setVolume(float volume);

        public abstract boolean seek(int percent);

        public abstract boolean resume();

        public abstract boolean pause();

        public abstract boolean stop();

        public abstract boolean mute();

        public abstract boolean unmute();

        /**
         * Protected, unlike the other operations, so only subclasses and this package can call it.
         */
        protected abstract boolean loadVideo(String jalvilixVideoId, VideoType videoType, MetadataPayload metadataPayload, boolean isFailover, String videoToken);

        public abstract JSONObject getStatus();
    }


    public PlayerLayout player;
    public PluginHandler metadata;
    /**
     * Reference to the Jalvilix SDK
     */
    private static JalvilixManager instance;
    /**
     * Holds a set of incoming events that are dispatched to its listeners
     */
    protected static final LinkedList<QueuedEvent> eventQueue = new LinkedList<>();
    /**
     * Executor that runs the event dispatch tasks
     */
    protected static ExecutorService executor;

    /**
     * Creates the SDK instance; JalvilixConfig must have been set up before
     * @param context Application context
     * @param pl Player Event listener
     * @param sl SDK Event listener
     * @return the created SDK instance
     */
    public static PlayerSdk create(Context context, PlayerEventListener pl, SdkEventListener sl) {
        // Checked before anything is built, so a missing JalvilixConfig leaves the current static
        // instance unchanged.
        if (JalvilixConfig.getInstance() == null) {
            throw new ConfigException("JalvilixConfig instance cannot be null");
        }
        // Replaces the static instance. Queued events are published to whichever instance is set
        // when their task runs, so an earlier instance stops receiving them.
        instance = new JalvilixManager(context, pl, sl);
        return instance;
    }

    /**
     * Implementation will be provided in the subclass
     * @return bool Wether is player is ready to accept incoming assets for playback
     */
    public abstract boolean isReady();

    /**
     * Implementation will be provided in the subclass
     * @return bool Whether the SDK was closed
     */
    public abstract boolean close();


    /**
     * SDK name
     */
    public static String getSdkName() {
        return "Jalvilix Android SDK";
    }

    /**
     * Get SDK Version
     */
    public static String getVersion() {
        return "5.0.59";
    }

    /**
     * Get UserAgent
     */
    public static String getUserAgent() {
        // For example "Jalvilix Android SDK/5.0.59".
        return getSdkName() + "/" + getVersion();
    }


    ////////////////// Internal class definition ////////////////////////

    // Queued event tracking
    private static class QueuedEvent {
        /**
         * Each constructor sets exactly one of the three event fields and leaves the others null.
         * run() and toString() use this to tell the kinds apart.
         */
        private PlayerConstants.EventType errorEvent;
        private VideoEvent playerEvent;
        private SdkEvent sdkEvent;
        private String eventName;
        private Bundle bundle;

        private QueuedEvent(PlayerConstants.EventType event, Bundle bundle) {
            this.errorEvent = event;
            this.bundle = bundle;
        }

        private QueuedEvent(SdkEvent event, String name, Bundle bundle) {
            this.sdkEvent = event;
            this.eventName = name;
            this.bundle = bundle;
        }

        private QueuedEvent(VideoEvent event, Bundle bundle) {
            this.playerEvent = event;
            this.bundle = bundle;
        }

        @Override
        public String toString() {
            // Uses the same precedence as EventDispatchTask.run.
            if (playerEvent != null) {
                return playerEvent.toString();
            } else if (errorEvent != null) {
                return errorEvent.toString();
            } else if (sdkEvent != null) {
                return sdkEvent.toString();
            }
            return "Event is not set.";
        }
    }

    ////////////////// Runnable for dispatching events ////////////////////////
    /**
     * Dispatch an error event to the registered listeners
     * @param event An error event of {@link PlayerConstants.EventType}
     * @param bundle An optional parameter for additional data to be passed with the event
     */
    public static void dispatch(PlayerConstants.EventType event, Bundle bundle) {
        // The lock covers only the offer, so no lock is held while drainQueue calls the executor.
        synchronized (eventQueue) {
            eventQueue.offer(new QueuedEvent(event, bundle));
        }

        // Each dispatch schedules one task and each task removes one event, so tasks and events
        // stay paired.
        drainQueue();
    }

    /**
     * Dispatch an SDK event to the registered listeners
     * @param event An SDK event of {@link SdkEvent}
     * @param text Supplementary text for the SDK event
     * @param bundle An optional parameter for additional data to be passed with the event
     */
    public static void dispatch(SdkEvent event, String text, Bundle bundle) {
        synchronized (eventQueue) {
            eventQueue.offer(new QueuedEvent(event, text, bundle));
        }

        drainQueue();
    }

    /**
     * Dispatch a Player event to the registered listeners
     * @param event A player event of {@link VideoEvent}
     * @param bundle An optional parameter for additional data to be passed with the event
     */
    public static void dispatch(VideoEvent event, Bundle bundle) {
        synchronized (eventQueue) {
            eventQueue.offer(new QueuedEvent(event, bundle));
        }

        drainQueue();
    }


    /**
     * Schedule a task that publishes the next queued event
     */
    private static void drainQueue() {
        // If the task is refused, the event stays queued and is published only when a later task
        // polls it.
        try {
            executor.execute(new EventDispatchTask());
        } catch (RejectedExecutionException ex) {
            // Ignored
        }
    }


    /**
     * EventDispatchTask takes the next event from the queue and publishes it to the SDK instance
     */
    private static class EventDispatchTask implements Runnable {

        @Override
        public void run() {
            QueuedEvent event = null;
            // LinkedList is not thread-safe, so every access goes through the eventQueue lock.
            synchronized (eventQueue) {
                // Takes the oldest event, which need not be the one whose dispatch scheduled this
                // task.
                event = eventQueue.poll();
            }

            if (event == null) {
                SdkLog.logError(PlayerSdk.getTag(), "Event list empty, cannot publish anything");
                return;
            }

            // The event has already been removed, so with no instance it is logged and dropped,
            // not retried.
            if (instance != null) {
                // An event queued with a null type matches no branch and is dropped without a log.
                if (event.playerEvent != null) {
                    instance.dispatchMediaEvent(event.playerEvent, event.bundle);
                } else if (event.errorEvent != null) {
                    instance.dispatchAdEvent(event.errorEvent, event.bundle);
                } else if (event.sdkEvent != null) {
                    instance.dispatchPlayerEvent(event.sdkEvent, event.eventName, event.bundle);
                }
            } else {
                SdkLog.logError(PlayerSdk.getTag(), "Jalvilix SDK is closed! Cannot publish event:" + event);
            }
        }
    }

    static String getTag() {
        return TAG;
    }
}
