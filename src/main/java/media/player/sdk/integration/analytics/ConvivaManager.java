/*
 * Feeds player, playback and ad events into the Conviva client SDK and keeps one Conviva session
 * per video load. Events arrive through onEvent, onPlayerEvent and onVideoEvent. These update
 * local flags for seek, ad pod and playhead, then translate the events into ConvivaEvent values
 * passed to trackEvent, which drives the Conviva Client and PlayerStateManager. A session is
 * created on load start or on a playback error with no session, and is torn down on video end or
 * release; sessionId -2 means no session. Content metadata is derived from the Conviva settings
 * through ParamEncoder and is rebuilt when program metadata, the CDN provider or a formerly
 * unknown duration changes.
 */
package media.player.sdk.integration.analytics;

import android.content.Context;
import android.os.Bundle;

import com.jalvilix.androidsdk.util.SdkLog;
import com.conviva.api.AndroidSystemInterfaceFactory;
import com.conviva.api.Client;
import com.conviva.api.ClientSettings;
import com.conviva.api.ContentMetadata;
import com.conviva.api.ConvivaException;
import com.conviva.api.SystemFactory;
import com.conviva.api.SystemSettings;
import com.conviva.api.player.IClientMeasureInterface;
import com.conviva.api.player.PlayerStateManager;
import com.conviva.api.system.SystemInterface;

import app.analytics.ParamEncoder;
import app.analytics.PlayerConstants;
import app.jalvilix.player.JalvilixConfig;
import app.jalvilix.player.JalvilixConfig.ConvivaSettings;
import app.jalvilix.player.PlayerSdk;
import app.jalvilix.player.SdkEvent;
import app.jalvilix.player.VideoEvent;
import app.video.sdk.analytics.conviva.PlaybackState;
import app.video.sdk.analytics.tracker.AnalyticsPlayerListener;
import media.player.sdk.analytics.conviva.ConvivaEvent;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Conviva implementation of the analytics manager
 */
public class ConvivaManager extends AnalyticsPlayerListener implements IClientMeasureInterface {

    private static String TAG = "ConvivaManager";

    /**
     * Stays null when the Android system interface reports itself uninitialized, so every Conviva
     * call below checks it first and is otherwise skipped.
     */
    private Client client;
    /**
     * Local mirror of the reported player state; the playhead, buffering and bitrate logic read it
     * to decide what to forward.
     */
    private PlaybackState playbackState;
    /**
     * Obtained per session in createPlayerState and nulled in endSession, so state, bitrate and
     * seek updates before a session exists are dropped by the null checks.
     */
    private PlayerStateManager playerStateManager;

    private ContentMetadata contentMetadata;

    /**
     * Set when a seek starts and cleared by the first playhead move away from the landing point or
     * by a resume, whichever comes first.
     */
    private boolean seekPending;
    private boolean adPodActive;
    /**
     * Playhead in seconds where a seek landed; -1 means not yet captured for the current seek.
     */
    private float seekTarget;
    /**
     * Running count of ad pods in the session, reset to 0 with the session so the first pod
     * reports podIndex 1.
     */
    private int podCount;
    /**
     * Conviva session key, or -2 when no session is open; endSession and updateContentMetadata do
     * nothing while it is -2.
     */
    private int sessionId;
    /**
     * Last bitrate in Kbps, kept across ad pods and session start so it can be replayed; -1 after
     * resetState means nothing to replay.
     */
    private int bitrateKbps;
    /**
     * Playhead of the last accepted VIDEO_PLAYHEAD tick in seconds; 0 means playback has not yet
     * been seen to advance.
     */
    private float playheadSeconds;
    /**
     * True while a VOD stream's duration could not be resolved, so metadata omits it until
     * VIDEO_STARTED triggers a rebuild.
     */
    private boolean durationUnknown;
    /**
     * Ensures the duration is marked unknown at most once per session, so the rebuild after
     * VIDEO_STARTED keeps whatever value it parses.
     */
    private boolean durationChecked;
    private boolean sessionStartPending;
    /**
     * Bundle of the last ad pod start, replayed by session start when a pre-roll began before a
     * session existed.
     */
    private Bundle adPodBundle;

    /**
     * The "conviva" object from user data, merged into custom metadata; it can become null if that
     * key is absent.
     */
    private JSONObject userData;
    /**
     * CDN provider from stream metadata, used as defaultResource when the mapping supplies none.
     */
    private String cdnProvider;
    //params from media config
    private final ParamEncoder paramEncoder;
    /**
     * Encoded values from the settings' metadata mapping, read by key (streamUrl, assetName,
     * duration and others) in buildContentMetadata.
     */
    private HashMap<String,String> derivedMetadata;
    /**
     * Encoded values from the settings' metadata context, looked up per context key in
     * buildCustomMetadata.
     */
    private HashMap<String,String> derivedContext;
    /**
     * Metadata of the open ad pod; the same map is sent with both PodStart and PodEnd so the two
     * events match.
     */
    private HashMap<String, Object> adPodMetadata;
    private ConvivaSettings settings;

    public ConvivaManager(Context context) {
        // Both resets run first so sessionId starts at -2 and bitrate at -1 before any event can
        // arrive.
        super();
        //initialize local defaults
        resetSessionState();
        resetState();

        userData = new JSONObject();
        paramEncoder = ParamEncoder.getInstance();
        settings = JalvilixConfig.getInstance().convivaSettings;
        //prepare derived metadata parameters
        derivedMetadata = new HashMap();
        derivedContext = new HashMap<>();

        try {
            // If the system interface is not initialized, client stays null and the manager still
            // constructs, but all Conviva reporting is skipped.
            SystemInterface systemInterface = AndroidSystemInterfaceFactory.buildSecure(context);
            if(systemInterface.isInitialized()) {
                SystemSettings systemSettings = new SystemSettings();
                if (settings.logLevel != null)
                    systemSettings.logLevel = SystemSettings.LogLevel.values()[Integer.parseInt(settings.logLevel)];

                systemSettings.allowUncaughtExceptions = true;
                SystemFactory systemFactory = new SystemFactory(systemInterface, systemSettings);
                ClientSettings clientSettings = new ClientSettings(settings.customerKey);
                clientSettings.gatewayUrl = settings.gatewayUrl;
                // Initialize Conviva
                client = new Client(clientSettings, systemFactory);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            SdkLog.logError(TAG, "Conviva Analytics Manager couldn't be initialized.");
            // The failure is logged and rethrown, so a construction error reaches the caller
            // instead of leaving a half-built manager.
            throw ex;
        }

        SdkLog.logDebug(TAG, "Conviva Analytics Manager is initialized with config.");
    }

    /**
     * Map ad pod type to index dictionary
     * @param bundle ad pod event bundle including 'type', 'duration', and adPodIndex
     * @param type ad pod type of pre-roll, mid-roll, post-roll
     */
    private HashMap<String, Object> buildAdPodMetadata(Bundle bundle, String type) {
        // Any type other than midroll or postroll, including null, is reported as Pre-roll.
        String podPosition;
        if (type != null) {
            if (type.equalsIgnoreCase("midroll"))
                podPosition = "Mid-roll";
            else if (type.equalsIgnoreCase("postroll"))
                podPosition = "Post-roll";
            else
                podPosition = "Pre-roll";
        } else {
            podPosition = "Pre-roll";
        }
        // The count is incremented before it is stored, so the first pod of a session gets
        // podIndex "1", the second "2", and so on.
        this.podCount++;
        // The duration is truncated to whole seconds, so 0.4 becomes 0 and is then raised to 1
        // below, while 30.9 becomes 30.
        int podDuration = (int)bundle.getDouble("duration", 0);
        // guard against 0 pod duration
        if (podDuration == 0)
            podDuration+=1;
        // RULE: pod index has to start with 1.
        HashMap<String, Object> map = new HashMap<>();
        map.put("podDuration", String.valueOf(podDuration));
        map.put("podPosition" , podPosition);
        //NOTE: podIndex is a running count  ordered by position
        //while absoluteIndex is a position in the server defined set of all ads for the content
        map.put("podIndex", String.valueOf(podCount));
        // adPodIndex is zero-based in the bundle, so index 0 is reported as absoluteIndex "1"; a
        // missing index also yields "1".
        map.put("absoluteIndex", String.valueOf(bundle.getInt("adPodIndex", 0) + 1));
        return map;
    }

    /**
     * Set bitrate in Kbps
     * @param bitrate int value of bitrate in Kbps
     */
    private void setBitrate(int bitrate) {
        try {
            // The value is stored even when no player state manager exists, so it can be replayed
            // once a session starts or playing resumes.
            this.bitrateKbps = bitrate;
            if (playerStateManager != null)
                playerStateManager.setBitrateKbps(bitrate);
        } catch (ConvivaException e) {
            SdkLog.logDebug(TAG, "Cannot update bitrate, exception thrown.");
            e.printStackTrace();
        }
    }

    /**
     * Set new PlayerState to Conviva
     * @param state PlayerStateManager.PlayerState
     */
    private void setPlayerState(PlayerStateManager.PlayerState state){
        try {
            // Without a session there is no manager and the state change is silently dropped;
            // playbackState is tracked separately by the callers.
            if (playerStateManager != null)
                playerStateManager.setPlayerState(state);
        } catch (ConvivaException e) {
            SdkLog.logDebug(TAG, "Cannot update player state.");
            e.printStackTrace();
        }
    }

    /**
     * Create Conviva PlayerState instance
     */
    private void createPlayerState() {

        // With no client there is nothing to attach, so playerStateManager stays null and the
        // guarded setters become no-ops.
        if (client == null) {
            SdkLog.logDebug(TAG, "Cannot create player state instance. Client doesn't exist.");
            return;
        }

        try {
            // Registers this object as the measure interface and attaches the manager to the
            // current sessionId, so createSession must run first or the attach uses -2.
            playerStateManager = client.getPlayerStateManager();
            playerStateManager.setClientMeasureInterface(this);
            if (playerStateManager != null)
                client.attachPlayer(sessionId, playerStateManager);
            playerStateManager.setPlayerType(PlayerSdk.getSdkName());
            playerStateManager.setPlayerVersion(PlayerSdk.getVersion());
        } catch (ConvivaException e) {
            SdkLog.logDebug(TAG, "Cannot create player state instance:");
            e.printStackTrace();
        }
    }

    /**
     * End current session and reset state
     */
    private void endSession() {
        // Only an open session is torn down; the manager is released and nulled, then all
        // per-session flags return to defaults, including sessionId -2.
        if ((client != null) && (sessionId != -2)) {
            try {
                client.cleanupSession(sessionId);
                client.releasePlayerStateManager(playerStateManager);
            } catch (ConvivaException e) {
                e.printStackTrace();
            }
            playerStateManager = null;
            resetSessionState();
        }
    }
    /**
     * Reflect settings and update derived metadata values
     */
    private void prepareDerivedMetadata() {
        // Both maps are cleared first, so a settings change that removes the mapping leaves them
        // empty instead of stale.
        derivedMetadata.clear();
        derivedContext.clear();
        // Context values are built only when a mapping is also present; a context without a
        // mapping yields empty derived maps.
        if (settings.metadataMapping != null) {
            if (settings.metadataContext != null)
                derivedContext.putAll(paramEncoder.buildParams(settings.metadataContext));
            derivedMetadata.putAll(paramEncoder.buildParams(settings.metadataMapping));
            SdkLog.logDebug(TAG, "Conviva prepared derived metadata mapping:" + derivedMetadata);
            SdkLog.logDebug(TAG, "Conviva prepared derived metadata context:" + derivedContext);
        }
    }

    /**
     * Format and prepare custom metadata
     */
    private HashMap<String, String>buildCustomMetadata() {

        // Returns an empty map when no metadata context is configured, in which case user data is
        // ignored too.
        HashMap<String, String>customMetadata = new HashMap<>();
        if ((settings.metadataContext != null ) && (derivedContext != null)) {
            // Each configured context key is looked up in derivedContext; a key with no derived
            // value is passed to encode as null.
            Iterator<?> keys = settings.metadataContext.keys();
            while( keys.hasNext() ){
                String key = (String) keys.next();
                customMetadata.put(key, paramEncoder.encode(derivedContext.get(key)));
            }
            //append any additional values from user metadata
            if (userData!=null) {
                // User keys are written after the context keys, so a user key with the same name
                // replaces the context value.
                keys = userData.keys();
                while( keys.hasNext() ){
                    String key = (String) keys.next();
                    customMetadata.put(key, paramEncoder.encode(userData.optString(key)));
                }
            }
        }
        return customMetadata;
    }

    @Override
    public void release() {
        // Ends the open session, if any; the ad pod bundle and bitrate kept by resetState are left
        // as they are.
        endSession();
    }

    @Override
    public boolean onEvent(PlayerConstants.EventType event, Bundle bundle) {
        switch (event) {
            // User metadata wrapping
            case EVENT_USER_DATA:
                // A parse failure keeps the previous userData; valid JSON without a "conviva"
                // object sets userData to null.
                String userMetadata = bundle.getString("userData");
                if (userMetadata != null) {
                    try {
                        userData = new JSONObject(userMetadata).optJSONObject("conviva");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;

            case EVENT_SEEK_STARTED:
                // The flag lets VIDEO_PLAYHEAD and VIDEO_RESUMED detect where the seek lands and
                // send the matching seek end.
                seekPending = true;
                trackEvent(ConvivaEvent.CONVIVA_PLAYER_SEEK_START, bundle);
                break;

            case EVENT_JALVILIX_STREAM_METADATA_CHANGED:
                if (bundle!=null) {
                    // A new CDN provider only reaches Conviva when a session is open, because
                    // updateContentMetadata does nothing otherwise.
                    this.cdnProvider = bundle.getString("jalvilixCDNProvider");
                    if (this.cdnProvider!=null) {
                        //update stream url metadata for fastest CDN if necessary
                        updateContentMetadata();
                    }
                }
                break;
        }
        // Every event type is also passed to the base listener, and its result is returned.
        return super.onEvent(event, bundle);
    }

    @Override
    public boolean onPlayerEvent(SdkEvent playerEvent, String playerInfo, Bundle bundle) {
        ConvivaEvent convivaEvent;
        switch (playerEvent) {
            case VIDEO_LOAD_STARTED:
                //create session
                if (this.sessionId == -2) {
                    //prepare media metadata
                    prepareDerivedMetadata();
                    // Create play/pause event, to prompt Conviva to create new session
                    convivaEvent = ConvivaEvent.CONVIVA_SESSION_START;
                }
                else
                    return false;
                break;
            case NEW_PROGRAM_METADATA:
                // Rebuilds the derived maps from current settings, then pushes new content
                // metadata to the open session, if any.
                prepareDerivedMetadata();
                updateContentMetadata();
                return false;
            case VIDEO_LOAD_FAILURE:
                // Report error to Conviva
                bundle.putString("reason", playerEvent.toString());
                convivaEvent = ConvivaEvent.CONVIVA_SESSION_ERROR;
                break;
            default:
                return false;
        }
        trackEvent(convivaEvent, bundle);
        // Always returns false, whether or not the event was tracked.
        return false;
    }

    @Override
    public boolean onVideoEvent(VideoEvent playbackEvent, Bundle bundle) {
        ConvivaEvent convivaEvent;
        switch (playbackEvent) {

            case VIDEO_PLAYBACK_ERROR:
                // Create play/pause event, to prompt Conviva to create new session
                if (this.sessionId == -2) {
                    trackEvent(ConvivaEvent.CONVIVA_SESSION_START, bundle);
                }
                // Report error to Conviva
                bundle.putString("reason", playbackEvent.toString());
                convivaEvent = ConvivaEvent.CONVIVA_SESSION_ERROR;
                break;

            case VIDEO_RESUMED:
                // Start pending session and finish seek event
                if (this.sessionStartPending) {
                    //prepare media metadata
                    prepareDerivedMetadata();
                    trackEvent(ConvivaEvent.CONVIVA_SESSION_START, new Bundle());
                    this.sessionStartPending = false;
                }
                // A resume also completes a pending seek, covering seeks where no playhead move
                // has been seen yet.
                if (seekPending) {
                    seekPending = false;
                    trackEvent(ConvivaEvent.CONVIVA_PLAYER_SEEK_END, bundle);
                }
                convivaEvent = ConvivaEvent.CONVIVA_PLAYER_PLAYING;
                break;

            case VIDEO_BUFFERING_STARTED:
                // Only buffering after playback has advanced counts; buffering before the first
                // playhead move, while paused or during an ad is not reported.
                if (this.playbackState == PlaybackState.PLAYBACK_STATE_PLAYING && playheadSeconds > 0)
                    convivaEvent = ConvivaEvent.CONVIVA_BUFFERING_START;
                else
                    return false;
                break;

            case VIDEO_PAUSED:
                convivaEvent = ConvivaEvent.CONVIVA_PLAYER_PAUSED;
                break;

            case VIDEO_BITRATE_CHANGED:
                convivaEvent = ConvivaEvent.CONVIVA_BITRATE_UPDATE;
                break;

            case STREAMINFO_ADPOD_STARTED:
                // The bundle is kept so a pre-roll that starts before the session can be replayed
                // by CONVIVA_SESSION_START.
                adPodActive = true;
                adPodBundle = bundle;
                convivaEvent = ConvivaEvent.CONVIVA_AD_POD_START;
                break;

            case STREAMINFO_CONTENT_STARTED:
                // Content start closes a pod only if one is open, so content starts outside ads
                // produce no event.
                if (adPodActive) {
                    adPodActive = false;
                    convivaEvent = ConvivaEvent.CONVIVA_AD_POD_END;
                }
                else
                    return false;
                break;

            case VIDEO_STARTED:
                //updated stream metadata once duration known
                if (this.durationUnknown) {
                    this.durationUnknown=false;
                    updateContentMetadata();
                }
                return false;

            case VIDEO_ENDED:
                // An open pod is closed before the session ends so PodEnd and adEnd go to the
                // still-open session.
                if (adPodActive) {
                    adPodActive = false;
                    trackEvent(ConvivaEvent.CONVIVA_AD_POD_END, bundle);
                }
                trackEvent(ConvivaEvent.CONVIVA_SESSION_END, bundle);
                // After endSession has reset the session flags, this also clears the saved pod
                // bundle and bitrate so nothing is replayed into the next session.
                resetState();
                return false;

            case VIDEO_PLAYHEAD:
                //process seek progress events
                float videoTime = bundle.getLong("ts", 0) / 1000f;
                //report playing event when video started , and after buffering now playing
                boolean playbackProgress = Math.abs(playheadSeconds - videoTime) > 0.5f;
                if (seekPending) {
                    // The first tick after a seek records the landing point; a later tick ends the
                    // seek once the previous playhead differs from it by more than 0.1 s.
                    if (seekTarget ==-1) {
                        seekTarget = videoTime;
                        playheadSeconds = seekTarget;
                    }
                    else if (Math.abs(playheadSeconds - seekTarget) > 0.1f) {
                        seekPending = false;
                        seekTarget = -1;
                        trackEvent(ConvivaEvent.CONVIVA_PLAYER_SEEK_END, bundle);
                    }
                }
                // The first advance from 0 marks playback as started, even if the state was stop
                // or buffering.
                if ((playheadSeconds == 0) && (videoTime> 0)) {
                    playbackState = PlaybackState.PLAYBACK_STATE_PLAYING;
                    trackEvent(ConvivaEvent.CONVIVA_PLAYER_PLAYING, bundle);
                }
                if (playbackState != PlaybackState.PLAYBACK_STATE_PLAYING) {
                    // Paused or ad states, or less than 0.5 s of movement, leave the state alone
                    // and return early without updating playheadSeconds, so later ticks are
                    // measured against the older value.
                    if (!playbackProgress || (playbackState != PlaybackState.PLAYBACK_STATE_STOP && playbackState != PlaybackState.PLAYBACK_STATE_BUFFERING))
                        return false;
                    playbackState = PlaybackState.PLAYBACK_STATE_PLAYING;
                    trackEvent(ConvivaEvent.CONVIVA_PLAYER_PLAYING, bundle);
                }

                // Reached only when the tick was not filtered out, then falls into default, which
                // returns without reaching the trailing trackEvent.
                playheadSeconds = videoTime;
            default:
                return false;
        }
        // Only the cases that end with break reach this call; every other case has already
        // returned.
        trackEvent(convivaEvent, bundle);
        return false;
    }

    /**
     * Main track  function. Track/map Conviva player events to Conviva for provided ConvivaEvent AnalyticsPlayerEvent
     * @param event Conviva event to track
     * @param bundle event bundle
     */
    public void trackEvent(ConvivaEvent event, Bundle bundle) {
        // Central dispatcher: every path that changes Conviva state, session, seek or ad pods goes
        // through this switch.
        SdkLog.logDebug(TAG, "trackConvivaEvent: " + event.name());
        switch (event) {

            case CONVIVA_SESSION_START:
                //reset session flag for new session
                this.sessionStartPending = false;
                // Create session
                createSession();
                createPlayerState();
                // Send BUFFERING state feedback to Conviva updates
                setPlayerState(PlayerStateManager.PlayerState.BUFFERING);
                // A bitrate received before the session existed is replayed now that the player
                // state manager exists.
                if (bitrateKbps > 0)
                    setBitrate(bitrateKbps);
                //in case of pre-roll wait until session is reported as active to report pod event
                if (playbackState == PlaybackState.PLAYBACK_STATE_AD_IN_PROGRESS) {
                    trackEvent(ConvivaEvent.CONVIVA_AD_POD_START, adPodBundle);
                    return;
                }

                playbackState = PlaybackState.PLAYBACK_STATE_STOP;
                break;

            case CONVIVA_SESSION_END:
                //flush session metadata
                endSession();
                break;

            case CONVIVA_BUFFERING_START:
                // Send BUFFERING state feedback to Conviva
                setPlayerState(PlayerStateManager.PlayerState.BUFFERING);
                // The local state change here also stops the playhead logic from reporting PLAYING
                // until the playhead advances more than 0.5 s.
                playbackState = PlaybackState.PLAYBACK_STATE_BUFFERING;
                break;

            case CONVIVA_PLAYER_PAUSED:
                // Send PAUSED state feedback to Conviva
                setPlayerState(PlayerStateManager.PlayerState.PAUSED);
                playbackState = PlaybackState.PLAYBACK_STATE_PAUSED;
                break;
            case CONVIVA_PLAYER_PLAYING:
                // Send PLAYING state feedback to Conviva
                setPlayerState(PlayerStateManager.PlayerState.PLAYING);
                playbackState = PlaybackState.PLAYBACK_STATE_PLAYING;

                // Restores the stored bitrate after buffering or an ad pod, where bitrate updates
                // were held back.
                if (bitrateKbps > 0)
                    setBitrate(bitrateKbps);
                break;

            case CONVIVA_PLAYER_SEEK_START:
                // Initiate Conviva's SeekStart Event
                int seekPosition = (int)bundle.getDouble("seekPos", 0);
                try {
                    if (playerStateManager != null)
                        playerStateManager.setPlayerSeekStart(seekPosition);
                } catch (ConvivaException e) {
                    e.printStackTrace();
                }
                break;

            case CONVIVA_PLAYER_SEEK_END:
                // Finish seek event
                try {
                    if (playerStateManager != null)
                        playerStateManager.setPlayerSeekEnd();
                } catch (ConvivaException e) {
                    e.printStackTrace();
                }
                break;

            case CONVIVA_AD_POD_START:
                // Initiate Conviva's AdStart Event
                String adType = bundle.getString("type");
                String adManager = bundle.getString("adStitcherType", "");
                // Defaults describe a pre-roll stitched into the content stream; an "ima" stitcher
                // type, in any case, switches player and stream to SEPARATE.
                Client.AdPlayer adPlayer = Client.AdPlayer.CONTENT;
                Client.AdStream streamType = Client.AdStream.CONTENT;
                Client.AdPosition adPosition = Client.AdPosition.PREROLL;
                if (adManager.toLowerCase().equals("ima")) {
                    adPlayer = Client.AdPlayer.SEPARATE;
                    streamType = Client.AdStream.SEPARATE;
                }
                if (adType!=null) {
                    if (adType.equalsIgnoreCase("midroll"))
                        adPosition = Client.AdPosition.MIDROLL;
                    else if (adType.equalsIgnoreCase("postroll"))
                        adPosition = Client.AdPosition.POSTROLL;
                }
                // The state is set before the client check so a session created later can see that
                // a pre-roll is under way and replay it.
                playbackState = PlaybackState.PLAYBACK_STATE_AD_IN_PROGRESS;
                if (client == null)
                    break;
                try {
                    client.adStart(sessionId, streamType, adPlayer, adPosition);
                    // detach player for the duration of the ad pod
                    client.detachPlayer(sessionId);
                    adPodMetadata = buildAdPodMetadata(bundle, adType);
                    client.sendCustomEvent(sessionId, "Conviva.PodStart", adPodMetadata);
                } catch (ConvivaException e) {
                    e.printStackTrace();
                }
                break;

            case CONVIVA_AD_POD_END:
                if (client == null) {
                    // Without a client only the local state is restored so playhead logic can
                    // report playing again.
                    playbackState = PlaybackState.PLAYBACK_STATE_STOP;
                    break;
                }
                try {
                    client.sendCustomEvent(sessionId, "Conviva.PodEnd", adPodMetadata);
                    playbackState = PlaybackState.PLAYBACK_STATE_STOP;
                    // Attach comes before adEnd so the player is reporting again when the pod is
                    // closed.
                    client.attachPlayer(sessionId, playerStateManager);
                    // Finish Ad Pod in Conviva...
                    client.adEnd(sessionId);
                } catch (ConvivaException e) {
                    e.printStackTrace();
                }
                break;

            case CONVIVA_BITRATE_UPDATE:
                // Report bitrate change
                bitrateKbps = bundle.getInt("bitrate", 0)/1000;
                // During an ad pod the new value is only stored; CONVIVA_PLAYER_PLAYING sends it
                // after the pod ends.
                if (playbackState == PlaybackState.PLAYBACK_STATE_AD_IN_PROGRESS) return;
                if (bitrateKbps > 0)
                    setBitrate(bitrateKbps);
                break;

            case CONVIVA_SESSION_ERROR:
                if (client == null)
                    break;
                try {
                    // Falls back to "VIDEO_ERROR" when the bundle has no reason set by the caller.
                    String playerError = "VIDEO_ERROR";
                    if (bundle.getString("reason") != null)
                        playerError = bundle.getString("reason");
                    //TODO severity should be set by the server
                    client.reportError(sessionId, playerError, Client.ErrorSeverity.FATAL);
                } catch (ConvivaException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Reset ad pod bundle and bitrate
     */
    public void resetState() {
        adPodBundle = null;
        // -1 fails every bitrateKbps > 0 check, so nothing is replayed until a new bitrate
        // arrives.
        bitrateKbps = -1;
    }

    /**
     * Reset session state
     */
    public void resetSessionState() {
        podCount =0;
        // -2 is the no-session value checked in endSession, updateContentMetadata, onPlayerEvent
        // and onVideoEvent.
        sessionId = -2;
        playheadSeconds = 0;
        playbackState = PlaybackState.PLAYBACK_STATE_STOP;
        seekPending= false;
        adPodActive = false;
        durationUnknown = false;
        durationChecked = false;
        sessionStartPending = false;
        // -1 tells VIDEO_PLAYHEAD that the next seek's landing point has not been captured.
        seekTarget = -1;
        // A fresh map replaces the derived metadata, so prepareDerivedMetadata must run again
        // before the next session start.
        derivedMetadata =  new HashMap<>();
    }

    public void createSession() {
        // On failure sessionId keeps its previous value, normally -2, and the log line reports
        // that no session key was created.
        if (client != null) {
            contentMetadata = buildContentMetadata();
            try {
                sessionId = client.createSession(contentMetadata);
            } catch (ConvivaException e) {
                e.printStackTrace();
            }
            SdkLog.logDebug(TAG, (sessionId != -2 ? "Session ID created :: " + sessionId : "Session key NOT created."));
        }
    }

    /**
     * Method to build Conviva's ContentMetadata object.
     * @return new metadata object
     */
    public ContentMetadata buildContentMetadata() {
        ContentMetadata metadata = new ContentMetadata();
        try {
            // Every field goes through paramEncoder; the broad catch below returns a partly filled
            // object if any step throws.
            metadata.streamUrl = paramEncoder.encode(derivedMetadata.get("streamUrl"));
            //requires valid config downloaded before settings detected to reflect any dynamic update of isLive status
            boolean isLive = JalvilixConfig.getInstance().convivaSettings.isLive;
            metadata.streamType = (isLive) ? ContentMetadata.StreamType.LIVE : ContentMetadata.StreamType.VOD;
            metadata.assetName = paramEncoder.encode(derivedMetadata.get("assetName"));
            metadata.custom = buildCustomMetadata();
            metadata.applicationName = paramEncoder.encode(derivedMetadata.get("applicationName"));
            metadata.viewerId = paramEncoder.encode(derivedMetadata.get("viewerId"));
            // fall back to the stream's CDN provider when no default resource is mapped
            String defaultResource = paramEncoder.encode(derivedMetadata.get("defaultResource"));
            metadata.defaultResource = defaultResource == null || defaultResource.isEmpty() ? cdnProvider : defaultResource;
            // Uses the mapped duration unless it is missing or the duration was already marked
            // unknown, in which case the placeholder string is encoded instead.
            String durationStr = !this.durationUnknown && derivedMetadata.get("duration")!= null  ? paramEncoder.encode(derivedMetadata.get("duration")) : paramEncoder.encode("{{VIDEO_LENGTH}}");
            int duration = 0;
            try {
                // Truncates, so "5400.7" gives 5400; a VOD duration of 0 or an unparsable value
                // marks the duration unknown, but only on the first build.
                duration = (int) Double.parseDouble(durationStr);
                if (!isLive && (duration == 0) && !durationChecked){
                     this.durationUnknown  = true;
                     this.durationChecked = true;
                }
            } catch (NumberFormatException ex) {
                if (!isLive && !durationChecked) {
                    this.durationUnknown = true;
                    this.durationChecked = true;
                }
            }
            // When unknown, duration is left unset; after VIDEO_STARTED clears the flag, the
            // rebuild keeps the parsed value, 0 if it still fails, because durationChecked blocks
            // re-marking.
            if (!this.durationUnknown)
                metadata.duration = duration;
            metadata.encodedFrameRate = 30;   // Encoded frame rate, we don't have it
        }catch (Exception ex) {
            SdkLog.logDebug(TAG, "Error creating Conviva content metadata:"+ex.getLocalizedMessage());
        }
        return metadata;
    }


    /**
     * Method to update existing ContentMetadata for Conviva.
     * @return current ContentMetadata object, null if none has been built yet
     */
    public ContentMetadata updateContentMetadata() {

        // Only an open session is updated; without one, the last built metadata is returned
        // unchanged.
        if ((client != null) && (sessionId != -2)) {
            try {
                // Rebuilding can also change the duration flags as a side effect of
                // buildContentMetadata.
                contentMetadata = buildContentMetadata();
                client.updateContentMetadata(sessionId, contentMetadata);
            } catch (ConvivaException ex) {
                SdkLog.logDebug(TAG,"Error updating Conviva content metadata:"+ex.getLocalizedMessage());
            }
        }
        return contentMetadata;
    }

}
