/*
 * Wraps a video player behind one manager that moves load and stop work onto a single background
 * thread and passes events along ordered listener chains. The constructor registers the host's
 * listeners, optional SyvaLor and PAL components and an analytics component. The request thread
 * starts only after initPlayer creates the VideoSession and, when SyvaLor is enabled, a SyvaLor
 * instance exists. PlaybackApi calls such as load and stop queue PendingRequests, which
 * RequestLoop drains in FIFO order to fetch playlists and hand them to the VideoSession. Playback
 * errors on live items drive a failover scheme that uses lastLoadTime, failoverCount and
 * isFailover as shared state.
 */
package app.jalvilix.sdk.player;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.jalvilix.androidsdk.player.PalManager;
import com.jalvilix.androidsdk.player.PlayerLayout;
import com.jalvilix.androidsdk.player.VideoSession;
import com.jalvilix.androidsdk.player.playable.MediaItem;
import com.jalvilix.androidsdk.util.HttpUtil;
import com.jalvilix.androidsdk.util.SdkLog;
import com.jalvilix.androidsdk.util.Tuple;

import app.analytics.ApiClient;
import app.analytics.PlayerConstants;
import app.analytics.PlaylistLoader;
import app.jalvilix.player.JalvilixConfig;
import app.jalvilix.player.MetadataPayload;
import app.jalvilix.player.PlayerEventListener;
import app.jalvilix.player.PlayerSdk;
import app.jalvilix.player.SdkEvent;
import app.jalvilix.player.SdkEventListener;
import app.jalvilix.player.VideoEvent;
import app.jalvilix.player.VideoType;
import app.resource.ids.analytics.AnalyticsManager;
import media.player.sdk.auth.syvalor.AbstractEventHandler;
import media.player.sdk.auth.syvalor.SyvaLorManager;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sets up and plays videos from the Jalvilix MediaCloud Platform (MCP).
 * <p>
 * To play a video:
 * <ul>
 * <li>Set up the player with {@link PlaybackApi#initPlayer(Context, PlayerLayout)}.</li>
 * <li>Load a video through {@link #playbackApi}.</li>
 * <li>Clean up with {@link #close()}.</li>
 * </ul>
 */
public class JalvilixManager extends PlayerSdk {
    /**
     * The tag is taken from PlayerSdk, not this class, so log lines written here appear under the
     * superclass's simple name.
     */
    private static final String TAG = PlayerSdk.class.getSimpleName();

    /**
     * Kinds of work handled by RequestLoop; each queued PendingRequest carries one of these and
     * the loop's if/else chain picks the branch. ADOBE_LOGIN_TEMPPASS and ADOBE_SET_SELECTED_MVPD
     * forward their extras, while the other Adobe kinds send none.
     */
    enum RequestType {
        ADOBE_CHECK_AUTHN,
        ADOBE_LOGIN,
        ADOBE_LOGIN_TEMPPASS,
        ADOBE_LOGOUT,
        ADOBE_SET_SELECTED_MVPD,
        JALVILIX_GET_MCP_FEED,
        PAL_GENERATE_NONCE,
        PLAY_MCP,
        PLAY_MCP_DIRECT,
        PLAY_URL,
        STOP,
        HANDLE_NEW_EVENT
    }

    /**
     * One queued unit of work. extras may be null, since STOP is queued with null extras, and for
     * the play kinds payload holds the MetadataPayload that RequestLoop casts back.
     */
    private class PendingRequest {
        protected final RequestType type;
        protected final Bundle extras;
        protected final Object payload;

        public PendingRequest(RequestType type, Bundle extras, Object payload) {
            this.type = type;
            this.extras = extras;
            this.payload = payload;
        }
    }

    /**
     * FIFO queue shared between callers of enqueue and the request thread; every access is
     * synchronized on the list itself, which is also the monitor RequestLoop waits on.
     */
    private final LinkedList<PendingRequest> pendingRequests = new LinkedList<PendingRequest>();
    private VideoSession videoSession;
    private PalManager palManager;
    private SyvaLorManager syvaLorManager;
    private AnalyticsManager analyticsManager;

    /**
     * Three listener chains, one per dispatch method: adListeners for dispatchMediaEvent,
     * adobeListeners for dispatchAdEvent, eventListeners for dispatchPlayerEvent. Order is
     * priority, since dispatch stops at the first listener returning true; initPlayer puts the
     * VideoSession at index 0 of the first two, and close replaces all three with empty lists.
     */
    private ArrayList<PlayerEventListener> adListeners = new ArrayList<PlayerEventListener>();
    private ArrayList<PlayerConstants.EventListener> adobeListeners = new ArrayList<PlayerConstants.EventListener>();
    private ArrayList<SdkEventListener> eventListeners = new ArrayList<SdkEventListener>();

    /**
     * Created in the constructor but started only by startIfReady; as a daemon thread it does not
     * keep the process alive.
     */
    private Thread requestThread;
    /**
     * Set by startIfReady before the thread starts and cleared by close; RequestLoop runs while it
     * is true and enqueue refuses work while it is false.
     */
    private boolean ready = false;

    /**
     * Time in ms of the latest loadVideo call, including calls that then fail validation. The
     * initial -1 makes the first failover check see the timeout as already passed.
     */
    private long lastLoadTime = -1;
    /**
     * Retry counter for tryFailover, starting at 1; reset to 1 when the timeout has passed or
     * after it exceeds the configured maximum.
     */
    private int failoverCount = 1;
    /**
     * Toggled on each unhandled live playback error and passed to loadVideo as its failover flag;
     * load() and a switch to the failover channel set it back to false.
     */
    private boolean isFailover = false;

    /**
     * Create a new <code>JalvilixManager</code>.
     *
     * @param context {@link Context} used by the SDK components.
     * @param adListener listener for media events from the host app.
     * @param listener listener for player events from the host app.
     */
    public JalvilixManager(Context context, PlayerEventListener adListener, SdkEventListener listener) {
        super();

        // The field is static and assigned on every construction, so the value from the most
        // recently built manager is the one left in HttpUtil.userAgent.
        HttpUtil.userAgent = "ANVSDK Android/" + getVersion() + " (Linux; Android " +
                Build.VERSION.RELEASE + "; " +
                Build.MODEL + ") ";

        // the callbacks are created for their constructors' side effects; the instances are not kept here
        new ManagerCallback();
        new ChannelCallback();
        new SdkEventCallback();
        new PlayerEventCallback();
        new ContentHandler();

        metadata = new PlaybackApi();

        executor = Executors.newFixedThreadPool(2);

        // RequestLoop exits at once while ready is false, so the thread is not started here;
        // startIfReady starts it after setting ready.
        requestThread = new Thread(new RequestLoop());
        requestThread.setName("JalvilixSDK Request Handler");
        requestThread.setDaemon(true);

        // The host listeners go in first and later registrations append after them, so the host's
        // listener sees each event before ApiClient, SyvaLor, PAL and analytics; initPlayer later
        // inserts the VideoSession ahead of it in two chains.
        adListeners.add(adListener);
        eventListeners.add(listener);

        // ApiClient joins the ad-event and player-event chains but not the media-event chain.
        final ApiClient apiClient = ApiClient.create(context);
        adobeListeners.add(apiClient);
        eventListeners.add(apiClient);

        // When create returns null nothing is registered; with this flag set, startIfReady keeps
        // waiting for SyvaLorManager.getInstance() to be non-null, and SyvaLorCallback retries the
        // start on init success.
        if(JalvilixConfig.getInstance().flags.isEnabled(JalvilixConfig.ConfigFlag.syvalor)) {
            syvaLorManager = SyvaLorManager.create(context, new SyvaLorCallback());
            if (syvaLorManager != null) {
                adobeListeners.add(syvaLorManager);
                eventListeners.add(syvaLorManager);
            }
        }

        if(JalvilixConfig.getInstance().flags.isEnabled(JalvilixConfig.ConfigFlag.pal)) {
            palManager = new PalManager(context);
            // The PAL manager is a tracker; its three handlers join the listener lists.
            adobeListeners.add(palManager::onEvent);
            eventListeners.add(palManager::onPlayerEvent);
            adListeners.add(palManager::onVideoEvent);
        }

        /* init Analytics Manager */
        analyticsManager = new AnalyticsManager(context);
        // Analytics is appended last to all three chains, so it sees an event only when no earlier
        // listener returns true for it.
        adListeners.add(analyticsManager);
        adobeListeners.add(analyticsManager);
        eventListeners.add(analyticsManager);
        /* end init Analytics Manager */
        startIfReady();
    }

    /**
     * Translates SyvaLor lifecycle and authentication events into SdkEvents on the player-event
     * chain. Only the picker and login-view requests return the chain's result, telling SyvaLor
     * whether some listener handled them; every other branch returns false.
     */
    private class SyvaLorCallback implements AbstractEventHandler.SyvaLorListener {
        @Override
        public boolean onEvent(AbstractEventHandler.SyvaLorEventType action, Bundle extras) {
            // Init success is one of the conditions startIfReady waits for when SyvaLor is
            // enabled, so the start is retried here.
            if (action == AbstractEventHandler.SyvaLorEventType.EVENT_INIT_SUCCESS) {
                dispatchPlayerEvent(SdkEvent.SYVALOR_INIT_SUCCESS, "SyvaLor has been initialized.", new Bundle());
                startIfReady();
            } else if (action == AbstractEventHandler.SyvaLorEventType.EVENT_INIT_FAILED) {
                dispatchPlayerEvent(SdkEvent.SYVALOR_INIT_FAILED, "SyvaLor could not been initialized.", new Bundle());
            } else if (action == AbstractEventHandler.SyvaLorEventType.EVENT_MVPD_ID) {
                // The MVPD ID is stored in the shared auth settings and re-sent under the key
                // mvpdId in a fresh bundle, so listeners do not receive SyvaLor's original extras.
                final String mvpd = extras.getString("mvpd_id");
                JalvilixConfig.getInstance().authSettings.set(JalvilixConfig.AuthSetting.mvpdId, mvpd);
                extras = new Bundle();
                extras.putString("mvpdId", mvpd);
                dispatchPlayerEvent(SdkEvent.SYVALOR_AUTHN_MVPDID, "MVPD ID", extras);
            } else if (action == AbstractEventHandler.SyvaLorEventType.EVENT_AUTHENTICATED) {
                dispatchPlayerEvent(SdkEvent.SYVALOR_USER_AUTHENTICATED, "User is authenticated.", new Bundle());
            } else if(action == AbstractEventHandler.SyvaLorEventType.EVENT_NOT_AUTHENTICATED) {
                // Not-authenticated clears the stored MVPD ID to an empty string and reports
                // authenticated=false with an empty mvpdId.
                JalvilixConfig.getInstance().authSettings.set(JalvilixConfig.AuthSetting.mvpdId, "");
                extras = new Bundle();
                extras.putBoolean("authenticated", false);
                extras.putString("mvpdId", "");
                dispatchPlayerEvent(SdkEvent.SYVALOR_USER_NOT_AUTHENTICATED, "User is not authenticated.", extras);
            } else if (action == AbstractEventHandler.SyvaLorEventType.EVENT_NEED_MVPD_PICKER) {
                return dispatchPlayerEvent(SdkEvent.SYVALOR_MVPD_PICKER_NEEDED, "Adobe needs picker activity.", extras);
            } else if (action == AbstractEventHandler.SyvaLorEventType.EVENT_NEED_LOGIN_ACTIVITY) {
                return dispatchPlayerEvent(SdkEvent.SYVALOR_LOGIN_VIEW_NEEDED, "Adobe needs login activity.", extras);
            } else if (action == AbstractEventHandler.SyvaLorEventType.EVENT_LOGIN_CANCELLED) {
                dispatchPlayerEvent(SdkEvent.SYVALOR_LOGIN_CANCELLED, "Adobe login process has been cancelled by user.", extras);
            } else if (action == AbstractEventHandler.SyvaLorEventType.EVENT_LOGGED_OUT) {
                dispatchPlayerEvent(SdkEvent.SYVALOR_USER_LOGGED_OUT, "User is logged out.", new Bundle());
            }  else if (action == AbstractEventHandler.SyvaLorEventType.EVENT_ERROR) {
                dispatchPlayerEvent(SdkEvent.SYVALOR_ERROR, "SyvaLor has encountered an error.", extras);
            }
            return false;
        }

    }

    /**
     * Body of the request thread. The timed 50 ms wait lets a cleared ready flag end the loop
     * without needing a notify; once requests arrive, all queued ones are drained in order before
     * waiting again. Requests run one at a time on this thread, so a slow playlist fetch delays
     * everything queued after it.
     */
    private class RequestLoop implements Runnable {
        @Override
        public void run() {
            while (ready) {
                synchronized (pendingRequests) {
                    while (pendingRequests.isEmpty() && ready) {
                        try {
                            pendingRequests.wait(50);
                        } catch (InterruptedException e) {
                            // ignore it
                        }
                    }
                }
                {
                    // Each request is taken from the queue under the pendingRequests lock and
                    // handled after the lock is released, so enqueue() on other threads does not
                    // wait for network fetches.
                    while (true) {
                        final PendingRequest request;
                        synchronized (pendingRequests) {
                            if (pendingRequests.isEmpty()) break;
                            request = pendingRequests.removeFirst();
                        }
                        if (request.type == RequestType.PAL_GENERATE_NONCE) {
                            // Only queued when palManager was non-null at load time; close() may
                            // null palManager while the nonce is fetched, so it is read once.
                            final PalManager pal = palManager;
                            if (null != pal) {
                                pal.fetchNonceSynchronous();
                                pal.setAutoRefresh(true);
                            }
                            continue;
                        } else if (request.type == RequestType.PLAY_MCP) {
                            // The nonce is read after any PAL_GENERATE_NONCE queued just ahead by
                            // loadVideo has already run on this same thread, so the fetched nonce
                            // is the one passed to the playlist load; it stays null when PAL is
                            // off or inactive.
                            String nonce = null;
                            final PalManager pal = palManager;
                            if(null != pal && pal.isActive()) {
                                nonce = pal.getNonce();
                            }
                            Tuple<ArrayList<MediaItem>, MediaItem> tuple = PlaylistLoader.loadVideo(
                                    request.extras.getString("mcpId"),
                                    request.extras.getBoolean("isFailover"),
                                    (MetadataPayload) request.payload,
                                    request.extras.getString("videoToken"),
                                    nonce
                            );
                            // A null tuple or an empty playlist skips the request without touching
                            // the player; otherwise both halves of the tuple go to loadPlaylist.
                            if (null == tuple || tuple.first.size() <= 0) {
                                SdkLog.logError(TAG, "Playlist to be played is empty.");
                                continue;
                            }
                            if (null != videoSession) {
                                videoSession.loadPlaylist(tuple.first, tuple.second);
                            } else {
                                SdkLog.logError(TAG, "Player is not initialized");
                            }
                        }
                        else if (request.type == RequestType.PLAY_MCP_DIRECT) {
                            // Same flow as PLAY_MCP, but the playlist is built by loadFromResponse
                            // and no PAL nonce is passed.
                            Tuple<ArrayList<MediaItem>, MediaItem> tuple = PlaylistLoader.loadFromResponse(
                                    request.extras.getString("mcpId"),
                                    request.extras.getBoolean("isFailover"),
                                    (MetadataPayload) request.payload,
                                    request.extras.getString("videoToken")
                            );

                            if (null == tuple || tuple.first.size() <= 0) {
                                SdkLog.logError(TAG, "Playlist to be played is empty.");
                                continue;
                            }
                            if (null != videoSession) {
                                videoSession.loadPlaylist(tuple.first, tuple.second);
                            } else {
                                SdkLog.logError(TAG, "Player is not initialized");
                            }
                        }
                        else if (request.type == RequestType.PLAY_URL) {
                            // Direct URL playback passes only mcpId and the payload; the failover
                            // flag and video token are not used.
                            Tuple<ArrayList<MediaItem>, MediaItem> tuple = PlaylistLoader.loadDirectUrl(
                                    request.extras.getString("mcpId"),
                                    (MetadataPayload) request.payload
                            );
                            if (null == tuple || tuple.first.size() <= 0) {
                                SdkLog.logError(TAG, "Playlist to be played is empty.");
                                continue;
                            }
                            if (null != videoSession) {
                                videoSession.loadPlaylist(tuple.first, tuple.second);
                            } else {
                                SdkLog.logError(TAG, "Player is not initialized");
                            }
                        }
                        else if (request.type == RequestType.HANDLE_NEW_EVENT) {
                            // The last argument is true when the type is missing or equals mcpid
                            // in any letter case: an absent or null type yields the default mcpid,
                            // so "MCPID" and no type give true while "program" gives false.
                            PlaylistLoader.handleLinearMetadata(
                                    request.extras.getString("id"),
                                    request.extras.getString("channelId"),
                                    (request.extras.getString("type", "mcpid")).equalsIgnoreCase("mcpid"));
                        }
                        else if (request.type == RequestType.STOP) {
                            if (null != videoSession)
                                videoSession.stopVideo(true);
                            else {
                                SdkLog.logError(TAG, "Player is not initialized");
                            }
                        }
                        else if (request.type == RequestType.ADOBE_CHECK_AUTHN)
                            // send to Adobe manager
                            sendAdobeCommand("checkAuthN", null);
                        else if (request.type == RequestType.ADOBE_LOGIN)
                            sendAdobeCommand("login", null);
                        else if (request.type == RequestType.ADOBE_LOGOUT) {
                            // metadata.stop() only queues a STOP, so the logout command below is
                            // dispatched first and playback stops when the loop reaches that STOP.
                            metadata.stop();
                            sendAdobeCommand("logout", null);
                        }
                        else if (request.type == RequestType.ADOBE_SET_SELECTED_MVPD)
                            sendAdobeCommand("setSelectedMVPD", request.extras);
                        else if (request.type == RequestType.ADOBE_LOGIN_TEMPPASS)
                            sendAdobeCommand("loginTempPass", request.extras);
                        else if (request.type == RequestType.JALVILIX_GET_MCP_FEED)
                            handleMcpFeed(request.extras);
                    }
                }
            }
        }
    }

    /**
     * Fetches each URL in the urls list on the request thread and posts one MCP_FEED_READY per
     * non-null response, carrying the text and its URL; failed fetches produce no event.
     * Reassigning extras inside the loop does not affect iteration because the list was read once
     * before the loop began.
     */
    private void handleMcpFeed(Bundle extras) {
        for (String url : extras.getStringArrayList("urls")) {
            String response = HttpUtil.fetchText(url, 3);
            if (null == response) continue;
            extras = new Bundle();
            extras.putString("mcpFeed", response);
            extras.putString("url", url.toString());
            dispatchPlayerEvent(SdkEvent.MCP_FEED_READY, "MCP Feed is ready", extras);
        }
    }

    /**
     * Wraps an action name and its optional extras into a HANDLE_ADOBE_COMMAND event and offers it
     * to the ad-event chain; commandExtra is null for commands sent without extras, and the
     * dispatch result is dropped.
     */
    private void sendAdobeCommand(String action, Bundle extras) {
        Bundle bundle = new Bundle();
        bundle.putString("command", action);
        bundle.putBundle("commandExtra", extras);
        dispatchAdEvent(PlayerConstants.EventType.HANDLE_ADOBE_COMMAND, bundle);
    }

    /**
     * The request thread starts at most once: ready is set before start(), and every later call
     * returns early. Called from the constructor, from SyvaLor init success and from
     * initPlayer(), so whichever of these comes last starts the SDK.
     */
    private void startIfReady() {
        if (ready)
            return;

        // With SyvaLor enabled, start waits until an SyvaLorManager instance exists.
        if (JalvilixConfig.getInstance().flags.isEnabled(JalvilixConfig.ConfigFlag.syvalor)
                && SyvaLorManager.getInstance() == null)
            return; // don't init until Adobe is ready

        // initPlayer creates the VideoSession and then calls back here, so this check passes only
        // after a player layout has been attached.
        if (videoSession == null) return; // don't init until the player layout is available; it's set in this level

        // ready must be true before start(), because RequestLoop's outer loop exits as soon as it
        // reads false.
        ready = true;
        requestThread.start();
        PlayerSdk.dispatch(SdkEvent.SDK_READY, "JalvilixSDK is ready.", new Bundle());
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public boolean close() {
        SdkLog.logDebug(TAG, "JalvilixSDK::close:");

        // Clearing ready first makes enqueue refuse new work and lets RequestLoop leave its loop;
        // the queue is then emptied so leftover requests do not run against the session released
        // below.
        ready = false;
        synchronized (pendingRequests) {
            pendingRequests.clear();
        }

        // The join waits at most 500 ms, so a request already in progress, such as a playlist
        // fetch, may still be running when the components below are released.
        try {
            requestThread.join(500);
        } catch (InterruptedException e) {
        } // just ignore

        if(null != videoSession){
            videoSession.close();
            videoSession = null;
        }

        if(null != syvaLorManager){    // stop Adobe listener
            syvaLorManager.reset();
            syvaLorManager = null;
        }

        if(null != analyticsManager) {
            analyticsManager.release();
            analyticsManager = null;
        }
        if(null != palManager) {
            palManager.release();
            palManager = null;
        }

        // Fresh empty lists drop every registered listener, including the host's, so later
        // dispatches reach no one.
        adListeners = new ArrayList<PlayerEventListener>();
        adobeListeners = new ArrayList<PlayerConstants.EventListener>();
        eventListeners = new ArrayList<SdkEventListener>();

        if (null != player) {
            player = null;
        }

        return true;
    }

    /**
     * Returns false and drops the request while the SDK is not ready, so requests made before
     * start or after close are not queued. The lock keeps the add from racing the request thread's
     * removeFirst.
     */
    protected boolean enqueue(RequestType request, Bundle extras, Object payload) {
        if (!ready) {  // requests are accepted only once the SDK is ready
            return false;
        }
        synchronized (pendingRequests) {
            pendingRequests.add(new PendingRequest(request, extras, payload));
        }
        return true;
    }

    /**
     * Handles a few ad-event kinds here, then offers every event, including those, to
     * adobeListeners in order and returns true at the first listener that handles it; once
     * created, the VideoSession is first in that list.
     */
    public boolean dispatchAdEvent(PlayerConstants.EventType action, Bundle extras) {
        if (extras == null)
            extras = new Bundle();

        // A new linear event is resolved on the request thread; the channel ID comes from the
        // initial item's upload_id and the type is passed through as given, possibly null.
        if (action == PlayerConstants.EventType.EVENT_NEW_EVENT) {
            Bundle bundle = new Bundle();
            bundle.putString("id", extras.getString("id"));
            bundle.putString("channelId", videoSession.getInitialItem().getExtras().getString("upload_id"));
            bundle.putString("type", extras.getString("type"));
            enqueue(RequestType.HANDLE_NEW_EVENT, bundle, null);
        }
        else if (action == PlayerConstants.EventType.REQUEST_GO_LIVE || action == PlayerConstants.EventType.REQUEST_RESTART_VIDEO_SESSION) {
            if(null == videoSession) {
                SdkLog.logError(TAG, "Player is not initialized");
                return false;
            }
            final MediaItem item = videoSession.getInitialItem();
            // Only live items are reloaded; a VOD item or a missing initial item returns false
            // before the listener chain sees the event.
            if ((item == null) || item.isVod()) {
                return false;
            }
            MetadataPayload playOpts = item.getAdConfig();
            // Reloads the initial item from its saved seek position, or 0 and "" when none was
            // stored. The saved "seekTo" is in ms and the option in seconds.
            playOpts.videoInfo.startFromInSec = item.getExtras().getLong("seekTo", 0) / 1000;
            playOpts.videoInfo.startFromEventId = item.getExtras().getString("seekToEventId", "");
            // Going through metadata.load clears isFailover and resets lastLoadTime, so a later
            // playback error is judged against this reload.
            metadata.load(item.getExtras().getString("upload_id"), VideoType.VIDEO_TYPE_MCP, playOpts);
        }
        else if (action == PlayerConstants.EventType.REQUEST_VIDEO_FAILOVER) {
            // When tryFailover starts no load, the host is told through a VIDEO_PLAYBACK_ERROR
            // with canRetry=false, and the request event still continues to the listener chain.
            if (!tryFailover()) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("canRetry", false);
                dispatchMediaEvent(VideoEvent.VIDEO_PLAYBACK_ERROR, bundle);
            }
        }
        for (PlayerConstants.EventListener m : adobeListeners) {
            if (m.onEvent(action, extras)) {
                SdkLog.logDebug(TAG, String.valueOf(m.getClass()) + " handled event: " + action);
                return true;
            }
        }
        return false;
    }

    /**
     * Passes a player event to the listeners until one of them handles it.
     *
     * @param action the event
     * @param message description of the event
     * @param extras event data
     */
    public boolean dispatchPlayerEvent(SdkEvent action, String message, Bundle extras) {
        if (extras == null)
            extras = new Bundle();

        // Unlike the other two dispatchers this one has no built-in cases, and the host's listener
        // is first in its chain.
        for (SdkEventListener m : eventListeners) {
            if (m.onSdkEvent(action, message, extras)) {
                SdkLog.logDebug(TAG, String.valueOf(m.getClass()) + " handled event: " + action);
                return true;
            }
        }
        return false;
    }

    /**
     * On VIDEO_PLAYBACK_ERROR the VideoSession gets the first chance; if it does not handle the
     * error and the initial item is live, this may reload the same ID or the failover channel and
     * return true without telling adListeners. Other events, and errors not consumed here, go
     * through adListeners in order.
     */
    public boolean dispatchMediaEvent(VideoEvent action, Bundle extras) {
        if (extras == null)
            extras = new Bundle();

        if (action == VideoEvent.VIDEO_PLAYBACK_ERROR) {
        // Try fail over
            if (null != videoSession) {
                if (videoSession.onPlayerEvent(action, extras)) {
                    SdkLog.logDebug(TAG, String.valueOf(videoSession.getClass()) + " handled event: " + action);
                    return true;
                }
                else {
                    MediaItem item;
                    try {
                        item = videoSession.getInitialItem();
                    } catch (RuntimeException runtimeException) {
                        runtimeException.printStackTrace();
                        SdkLog.logError(TAG, "Error trying to find content playable");
                        return false;
                    }

                    if (item != null && !item.isVod()) {
                        // Flipped on each unhandled live error, so successive errors after the
                        // timeout alternate the failover flag between true and false on reload.
                        isFailover = !isFailover;

                        // Fail over only needed for live stream
                        boolean requestedForAuth = false;
                        // True when more than failover.timeoutMs has passed since the last
                        // loadVideo. Example with a 10000 ms timeout: an error 3000 ms after
                        // loading keeps it false and leads to the failover channel, while an error
                        // 15000 ms after loading sets it and reloads the same mcpId.
                        if (lastLoadTime + JalvilixConfig.getInstance().failover.timeoutMs < System.currentTimeMillis())
                            requestedForAuth = true;

                        String mcpId = item.getExtras().getString("mcpId");
                        if (!requestedForAuth) {
                            if (item.getExtras().getString("mcpFailoverChannel") == null) {
                                // fail to play
                                dispatchPlayerEvent(SdkEvent.VIDEO_FAILOVER_FAILURE, "There is no failover channel", new Bundle());
                                mcpId = null;
                            } else {
                                isFailover = false;
                                mcpId = item.getExtras().getString("mcpFailoverChannel");
                                Bundle bundle = new Bundle();
                                bundle.putString("failoverchannel", String.valueOf(mcpId));
                                // If any player-event listener returns true for
                                // VIDEO_FAILOVER_SUCCESS, the host has taken over and no automatic
                                // load happens; the error then falls through to adListeners.
                                if (dispatchPlayerEvent(SdkEvent.VIDEO_FAILOVER_SUCCESS, "There is failover channel. It's " + mcpId, bundle)) {
                                    mcpId = null;
                                }
                            }
                        }   // !requestedForAuth

                        if (null != mcpId && !mcpId.isEmpty()) {
                            // On this path the flag passed to loadVideo equals isFailover only
                            // when the timeout had passed; a switch to the failover channel always
                            // passes false.
                            MetadataPayload playOpts = item.getAdConfig();
                            playOpts.videoInfo.startFromInSec = item.getExtras().getLong("seekTo", 0) / 1000;
                            playOpts.videoInfo.startFromEventId = item.getExtras().getString("seekToEventId", "");
                            ((PlaybackApi) metadata).loadVideo(mcpId, VideoType.VIDEO_TYPE_MCP, playOpts, (requestedForAuth && isFailover), null);
                            return true;
                        }
                    }
                }
            }
        }   // VIDEO_PLAYBACK_ERROR

        // Reached for non-error events and for errors not consumed above, including when no
        // failover channel exists or a listener took the failover event.
        for (PlayerEventListener m : adListeners) {
            if (m.onPlayerEvent(action, extras)) {
                SdkLog.logDebug(TAG, String.valueOf(m.getClass()) + " handled event: " + action);
                return true;
            }
        }
        return false;
    }

    /**
     * Retries a failing live item: each call bumps failoverCount, and while the count stays within
     * failover.maxRetries the same mcpId is reloaded; once it exceeds the maximum the count resets
     * and mcpFailoverChannel is played instead, or VIDEO_FAILOVER_FAILURE is sent when there is
     * none. Returns true only when a load was started.
     */
    public boolean tryFailover() {

        SdkLog.logDebug(TAG, "Trying fail over flow....");

        MediaItem item;
        // A null videoSession throws NullPointerException here, which this catch turns into a
        // false return.
        try {
            item = videoSession.getInitialItem();
        } catch (RuntimeException runtimeException) {
            runtimeException.printStackTrace();
            SdkLog.logError(TAG, "Error trying to find content playable");
            return false;
        }

        if (item == null || item.isVod()) {
            // fail over only needed for live stream
            SdkLog.logError(TAG, "This fail over flow is for Live stream only. Fail over unsuccessful. . .");
            return false;
        }

        String mcpId = item.getExtras().getString("mcpId");

        isFailover = !isFailover;

        failoverCount++;

        boolean requestedForAuth = false;
        // When the last load is older than failover.timeoutMs the count restarts at 1, so with
        // maxRetries of at least 1 that call reloads the same ID rather than switching channel.
        if (lastLoadTime + JalvilixConfig.getInstance().failover.timeoutMs < System.currentTimeMillis())
            requestedForAuth = true;

        if (requestedForAuth)
            failoverCount = 1;

        boolean bCanPlay = false;
        // Example with maxRetries 2 and errors within the timeout: the first call raises the count
        // from 1 to 2 and reloads the same ID, which resets lastLoadTime; the next call raises it
        // to 3, which exceeds 2, so the count returns to 1 and the failover channel is tried.
        if (failoverCount > JalvilixConfig.getInstance().failover.maxRetries) {
            failoverCount = 1;
            bCanPlay = true;
        }

        if (bCanPlay) {
            // fail over
            if (item.getExtras().getString("mcpFailoverChannel") == null) {
                SdkLog.logDebug(TAG, "There is no failover channel. We have run out of options!");
                dispatchPlayerEvent(SdkEvent.VIDEO_FAILOVER_FAILURE, "There is no failover channel", new Bundle());
                mcpId = null;
            } else {
                // Playing the failover channel clears isFailover, so that load passes false.
                isFailover = false;
                mcpId = item.getExtras().getString("mcpFailoverChannel");
                SdkLog.logDebug(TAG, "Found fail over channel. We will try to play "+mcpId);
                Bundle bundle = new Bundle();
                bundle.putString("failoverchannel", String.valueOf(mcpId));
                dispatchPlayerEvent(SdkEvent.VIDEO_FAILOVER_SUCCESS, "There is failover channel. It's " + mcpId, bundle);
            }
        }

        // This load passes isFailover as it stands, and the result of the VIDEO_FAILOVER_SUCCESS
        // dispatch above is ignored, so listeners cannot cancel the channel switch on this path.
        if (null != mcpId && !mcpId.isEmpty()) {
            MetadataPayload playOpts =  item.getAdConfig();
            playOpts.videoInfo.startFromInSec = item.getExtras().getLong("seekTo", 0) / 1000;
            playOpts.videoInfo.startFromEventId = item.getExtras().getString("seekToEventId", "");
            ((PlaybackApi) metadata).loadVideo(mcpId, VideoType.VIDEO_TYPE_MCP, playOpts, isFailover, null);

            return true;
        }

        SdkLog.logDebug(TAG, "Not successful in failing over. . .");

        return false;
    }
    /**
     * Public control surface stored in metadata. Volume, seek, mute, pause and resume act on the
     * VideoSession directly on the caller's thread, while load and stop go through the request
     * queue; the playback methods log and return false or null while no VideoSession exists.
     */
    public class PlaybackApi extends PluginHandler {
        @Override
        public JSONObject getStatus() {
            SdkLog.logDebug(TAG, "JalvilixSDK::getStatus:");
            if(null != videoSession)
                return videoSession.getVideoStatus();
            else {
                SdkLog.logError(TAG, "Player is not initialized");
                return null;
            }
        }

        @Override
        public boolean setVolume(float volume) {
            SdkLog.logDebug(TAG, "JalvilixSDK::setVolume: " + volume);
            if(null != videoSession)
                return videoSession.setVolume(volume);
            else {
                SdkLog.logError(TAG, "Player is not initialized");
                return false;
            }
        }

        @Override
        public boolean seek(int progress) {
            SdkLog.logDebug(TAG, "JalvilixSDK::seek: " + progress);
            if(null != videoSession) {
                // Values above 100 are clamped to 98, so 150 seeks to 98% while exactly 100 passes
                // through unchanged; values below 0 are not altered.
                if (progress > 100) progress = 98;
                return videoSession.seekVideoPercent(progress);
            }
            else {
                SdkLog.logError(TAG, "Player is not initialized");
                return false;
            }
        }

        /**
         * Initialize the MediaCloud Platform's player for the player host.
         *
         * This function must be called before a video is loaded.
         *
         * @param context the Context that will be the parent of the player
         * @param playerLayout the top-level **ViewGroup** that contains the player controls.
         * @return True if initialization succeeds; otherwise, returns false.
         */
        @Override
        public boolean initPlayer(Context context, PlayerLayout playerLayout) {
            SdkLog.logDebug(TAG, "JalvilixSDK::initPlayer:");
            if(context == null || playerLayout == null) {
                SdkLog.logError(TAG, "Player initialization failed. Do not pass null parameters");
                return false;
            }
            // Only the first call builds the session; later calls log and return false even with a
            // different layout.
            if(null == videoSession){
                videoSession = new VideoSession(context, playerLayout);
                SdkLog.setListener(videoSession);
                // Index 0 gives the VideoSession first pick of media and ad events, ahead of the
                // host's listener and the trackers.
                adListeners.add(0, videoSession);
                adobeListeners.add(0, videoSession);
                JalvilixManager.this.player = playerLayout;

                // The ad view's full-screen button is hidden and disabled, and its play and pause
                // state icons are set to null.
                JalvilixManager.this.player.ads.setFullScreenButtonVisibility(View.GONE);
                JalvilixManager.this.player.ads.setFullScreenButtonEnabled(false);

                JalvilixManager.this.player.ads.setStateIcon(PlayerLayout.PlaybackState.PLAY, null);
                JalvilixManager.this.player.ads.setStateIcon(PlayerLayout.PlaybackState.PAUSE, null);
                JalvilixManager.this.player.controlBar.setButtonIcon(PlayerLayout.ControlBarButton.FULLSCREEN, 0);

                analyticsManager.attach(playerLayout);   // set AnalyticsManager view

                if(null != palManager)
                    palManager.attach(JalvilixManager.this.player);
                // The VideoSession was the last condition startIfReady needs, unless SyvaLor is
                // enabled and no instance exists yet.
                startIfReady();
                return true;
            }else {
                SdkLog.logError(TAG, "Player initialization failed. Player was already initialized");
            }
            return  false;
        }

        /**
         * Forwards customData and chromecastUserData as strings through the ad-event chain, each
         * only when non-null. Returns false for null options or no VideoSession, otherwise true
         * whether or not any listener handled the events.
         */
        public boolean updatePlaybackOptions(MetadataPayload opts) {
            SdkLog.logDebug(TAG, "JalvilixSDK::updatePlaybackOptions: " + opts);
            if (opts == null) {
                SdkLog.logError(TAG, "Please don't set JalvilixPlaybackOptions to null.");
                return false;
            }

            if(null != videoSession) {
                // set userData value.

                if (opts.customData != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("userData", opts.customData.toString());
                    dispatchAdEvent(PlayerConstants.EventType.EVENT_USER_DATA, bundle);
                }

                // set chromecastUserData value.
                if (opts.chromecastUserData != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("chromecastUserData", opts.chromecastUserData.toString());
                    dispatchAdEvent(PlayerConstants.EventType.EVENT_CHROMECAST_USER_DATA, bundle);
                }
            }else {
                SdkLog.logError(TAG, "Player is not initialized");
                return false;
            }
            return true;
        }

        @Override
        public boolean load(String id, VideoType type, MetadataPayload playbackOptions) {
            SdkLog.logDebug(TAG, "JalvilixSDK::load() " + id + " | " + type);
            // A host-initiated load starts a fresh failover cycle by clearing isFailover, and it
            // passes no video token.
            isFailover = false;
            return loadVideo(id, type, playbackOptions, false, null);
        }

        /**
         * Shared by load, live reloads and both failover paths. It records lastLoadTime before
         * validation, then queues STOP followed by the play request so the old video stops first;
         * the request kind is chosen by VideoType, and a type outside the three handled ones
         * queues only the STOP.
         */
        @Override
        protected boolean loadVideo(String id, VideoType type, MetadataPayload playbackOptions, boolean isFailover, String videoToken) {
            SdkLog.logDebug(TAG, "JalvilixSDK::load() " + id + " | " + type +" | failover:"+isFailover+" | token:"+(videoToken == null ? "null" : "***"));
            lastLoadTime = System.currentTimeMillis();
            if(null == id || id.isEmpty()) {
                SdkLog.logError(TAG, "Please don't set video to null.");
                return false;
            }
            if(null == videoSession) {
                SdkLog.logError(TAG, "Player is not initialized");
                return false;
            }
            dispatchPlayerEvent(SdkEvent.VIDEO_LOAD_STARTED, "Video load has started.", null);
            // The options are dispatched synchronously before any play request is queued, so
            // listeners receive the user data ahead of the new playlist.
            updatePlaybackOptions(playbackOptions);
            enqueue(RequestType.STOP, null, null);
            try {
                SdkLog.logDebug(TAG, "JalvilixSDK::load() JalvilixConfig: " + JalvilixConfig.getJson().toString(1));
                SdkLog.logDebug(TAG, "JalvilixSDK::load() JalvilixPlaybackOptions: " + playbackOptions);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            final Bundle extras = new Bundle();
            extras.putString("mcpId", id);
            // A null or empty token is left out of extras, so the request thread's getString
            // returns null for it.
            if(null != videoToken && videoToken.length() >0)
                extras.putString("videoToken", videoToken);
            extras.putBoolean("isFailover", isFailover);
            if (type == VideoType.VIDEO_TYPE_MCP) {
                // The nonce request is queued ahead of PLAY_MCP with the same extras; since one
                // thread drains the queue in order, the nonce fetch finishes before the play
                // request reads the nonce.
                if (null != palManager && palManager.isActive()) {
                    // special case: fetch nonce if necessary
                    enqueue(RequestType.PAL_GENERATE_NONCE, extras, playbackOptions);
                }
                enqueue(RequestType.PLAY_MCP, extras, playbackOptions);
            } else if (type == VideoType.VIDEO_TYPE_MCP_DIRECT) {
                enqueue(RequestType.PLAY_MCP_DIRECT, extras, playbackOptions);
            } else if (type == VideoType.VIDEO_TYPE_URL) {
                enqueue(RequestType.PLAY_URL, extras, playbackOptions);
            }
            // LOAD_REQUESTED goes through PlayerSdk's static dispatch with the same extras, so it
            // carries mcpId, isFailover and any token.
            PlayerSdk.dispatch(PlayerConstants.EventType.LOAD_REQUESTED, extras);

            return true;
        }

        @Override
        public boolean mute() {
            SdkLog.logDebug(TAG, "JalvilixSDK::mute:");
            if(null != videoSession)
                return videoSession.mute();
            else {
                SdkLog.logError(TAG, "Player is not initialized");
                return false;
            }
        }

        @Override
        public boolean pause() {
            SdkLog.logDebug(TAG, "JalvilixSDK::pause:");
            if(null != videoSession)
                return videoSession.pause();
            else {
                SdkLog.logError(TAG, "Player is not initialized");
                return false;
            }
        }

        @Override
        public boolean resume() {
            SdkLog.logDebug(TAG, "JalvilixSDK::resume:");
            if(null != videoSession)
                return videoSession.resumeVideo();
            else {
                SdkLog.logError(TAG, "Player is not initialized");
                return false;
            }
        }

        @Override
        public boolean stop() {
            SdkLog.logDebug(TAG, "JalvilixSDK::stop: ");
            if(null != videoSession) {
                // Stop is queued instead of called directly so it runs after any play request
                // already waiting, in the order the calls were made.
                enqueue(RequestType.STOP, null, null);
                return true;
            }
            else {
                SdkLog.logError(TAG, "Player is not initialized");
                return false;
            }
        }

        @Override
        public boolean unmute() {
            SdkLog.logDebug(TAG, "JalvilixSDK::unmute: ");
            if(null != videoSession)
                return videoSession.unmute();
            else {
                SdkLog.logError(TAG, "Player is not initialized");
                return false;
            }
        }
    }


    /**
     * These inner classes add no members; all their behavior comes from the handler classes they
     * extend.
     */
    public class ManagerCallback extends StateHandler {
    }

    public class ChannelCallback extends VideoHandler {
    }

    public class SdkEventCallback extends SessionHandler {
    }

    public class PlayerEventCallback extends EventHandler {
    }

    public class ContentHandler extends ErrorHandler {
    }
}
