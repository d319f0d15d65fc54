/*
 * Runs one video session. The constructor builds the UI manager, ad trackers, a media player and
 * optional cast and DFP components. loadPlaylist then walks a list of MediaItem entries one at a
 * time through playNextInPlaylist and playNextBlock. SDK events arrive in onEvent and media events
 * in onPlayerEvent; both stamp the current item's state into the bundle and offer it to the
 * registered listeners in order. The session's own handling runs only when no listener claims the
 * event. Shared state (playlist, playlistIndex, currentItem, paused, dfpHold) is guarded by the
 * session's monitor, and reset() must run before a new playlist starts.
 */
package com.jalvilix.androidsdk.player;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.jalvilix.androidsdk.player.cast.ChromecastManager;
import com.jalvilix.androidsdk.player.cast.ChromecastPlayer;
import com.jalvilix.androidsdk.player.playable.MediaItem;
import com.jalvilix.androidsdk.util.ChromecastPayload;
import com.jalvilix.androidsdk.util.DeviceUtils;
import com.jalvilix.androidsdk.util.SdkLog;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import app.resource.ids.ViewIds;
import app.jalvilix.player.PlayerEventListener;
import app.jalvilix.player.JalvilixConfig;
import app.jalvilix.player.PlayerSdk;
import app.jalvilix.player.VideoEvent;
import app.jalvilix.player.ConfigException;
import app.analytics.PlayerConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plays a playlist of media items and ads, and routes player and media events
 * between the components of the session.
 */
public final class VideoSession extends BaseComponent implements PlayerConstants.EventListener, PlayerEventListener {
    private static final String TAG = "d";
    /**
     * Held weakly so the session does not keep the Context alive; openExternalUrl checks for a
     * released Context before using it.
     */
    private WeakReference<Context> contextRef;
    private WeakReference<PlayerLayout> playerViewRef;

    /**
     * The items played in sequence in this session.
     */
    private ArrayList<MediaItem> playlist;
    /**
     * The index of the currently active item in the playlist
     */
    private int playlistIndex;
    /**
     * Set just before a block loads and subtracted from the clock on VIDEO_PREPARED to give
     * loadingDelay; reset() puts it back to -1.
     */
    private long startTime = -1;
    /**
     * The item loadPlaylist was called for. reset() does not clear it, and it is handed back to
     * loadPlaylist on replay and on playlist looping.
     */
    private MediaItem initialItem;
    private MediaItem currentItem;
    /**
     * Requested pause state, set by pause() and cleared by resumeVideo(). VIDEO_PREPARED and
     * VIDEO_STARTED consult it so an item that loads while paused stays paused instead of
     * auto-starting.
     */
    private boolean paused;
    /**
     * True while a DFP ad owns playback. The media player is then held and is released only by
     * resumeVideo or STREAMINFO_AD_STARTED.
     */
    private boolean dfpHold = false;
    /**
     * Counts for the ad pod in progress, filled on STREAMINFO_AD_STARTED and reported by
     * getVideoStatus while an ad plays; reset() replaces it with zeroed values.
     */
    private class AdPodState {
        int numAds;
        int adIndex;
        long podDuration;
    }
    private AdPodState adInfo;

    /**
     * Taken from the LOAD_REQUESTED extras. When present, it replaces the secret in the cast
     * verification payload and becomes the cast player's media URL.
     */
    private String videoToken;

    /**
     * The player that is responsible for playing all content on this session.
     */
    private BasePlayer mediaPlayerManager;
    /**
     * The video UI manager for this session
     */
    private PlayerUiManager playerUIManager;
    /**
     * Receives the VAST ad of VAST-playable items, which are not loaded into the media player.
     */
    private VpaidEventForwarder contentUI;
    private VastPingTracker adTracker;
    private DfpAdManager dfpAdManager;
    private ChromecastManager chromecastManager;

    /**
     * Every owned component; all are reset before each playlist item and closed when the session
     * closes.
     */
    private ArrayList<BaseComponent> components;
    /**
     * Ordered listener chains: dispatch stops at the first listener that returns true, so earlier
     * entries take precedence over later ones and over the session's own handling.
     */
    private ArrayList<PlayerEventListener> mediaListeners;
    private ArrayList<PlayerConstants.EventListener> playerListeners;

    /**
     * Builds and wires all components from the global JalvilixConfig, throwing ConfigException for
     * a null layout before anything is created. The session starts with no playlist; loadPlaylist
     * begins playback.
     */
    public VideoSession(Context context, PlayerLayout playerLayout) {
        if (playerLayout == null) {
            throw new ConfigException("JalvilixSDK NPE: JalvilixPlayerUI element cannot be null.");
        }
        contextRef = new WeakReference<>(context);
        playerViewRef = new WeakReference<>(playerLayout);
        components = new ArrayList<>();
        mediaListeners = new ArrayList<>();
        playerListeners = new ArrayList<>();

        // Create and connect core components
        playerUIManager = new PlayerUiManager(context, playerLayout);
        components.add(playerUIManager);

        adTracker = new VastPingTracker();
        components.add(adTracker);

        contentUI = new VpaidEventForwarder(playerLayout.vpaidView);
        components.add(contentUI);

        // Build Media Player
        mediaPlayerManager = JalvilixConfig.getInstance().features.vrEnabled ? new VrVideoPlayer(playerLayout.ads.getVrView()) :
                new StreamingVideoPlayer(context, playerLayout.ads.getSurfaceView());
        // The VR feature flag chooses the player type. Registering the player as a component lets
        // resetAll and close reach it, and swapMediaPlayer later replaces this entry.
        components.add(mediaPlayerManager);

        // Create Http Pinger
        HttpPinger httpPinger = new HttpPinger();
        components.add(httpPinger);

        // Metadata Manager
        MetadataManager metadataManager = new MetadataManager();
        components.add(metadataManager);

		// Caption Manager
        CaptionEventHandler captionHandler = new CaptionEventHandler();
        components.add(captionHandler);

        // ChromeCast Support
        if (JalvilixConfig.getInstance().features.chromecastEnabled) {
            // chromecastManager stays null unless the cast feature is on; when created it also
            // joins the player-event chain.
            chromecastManager = new ChromecastManager(context);
            components.add(chromecastManager);
        }

        // DFP needs both the config flag and the player setting. Its manager reports content pause
        // and resume through AdPlaybackListener and joins only the media-event chain.
        if (JalvilixConfig.getInstance().flags.isEnabled(JalvilixConfig.ConfigFlag.dfp) && JalvilixConfig.getInstance().playerSettings.dfpEnabled) {
            dfpAdManager = new DfpAdManager(context, new AdPlaybackListener(), (FrameLayout)playerLayout.findViewById(ViewIds.dfpAdContainer));
            components.add(dfpAdManager);
        }

        // Subscribe listeners based on order
        mediaListeners.add(playerUIManager);
        // playerUIManager is added first to both chains, so it sees every event before the caption
        // handler, metadata manager, pinger and ad tracker.
        playerListeners.add(playerUIManager);
        mediaListeners.add(captionHandler);
        playerListeners.add(captionHandler);
        playerListeners.add(metadataManager);
        playerListeners.add(httpPinger);

        // Client Side Ad Tracker
        mediaListeners.add(adTracker);
        playerListeners.add(adTracker);

        if (dfpAdManager != null) {
            mediaListeners.add(dfpAdManager);
        }

        // ChromeCast Handler
        if (chromecastManager != null) {
            playerListeners.add(chromecastManager);
        }

        // Sets playlistIndex to -1 and clears item state so the first playNextInPlaylist lands on
        // index 0.
        reset();
    }

    /**
     * Replaces the active player, for example with a cast player or back to the streaming player.
     * Decrementing playlistIndex before playNextInPlaylist makes it step back onto the same item,
     * so the current item is reloaded on the new player. A seekTo saved in the item's extras
     * resumes it at the old position. With no playlist loaded, only the swap happens.
     */
    private void swapMediaPlayer(BasePlayer newPlayer) {
        mediaPlayerManager.pause();
        mediaPlayerManager.close();
        components.remove(mediaPlayerManager);
        mediaPlayerManager = newPlayer;
        components.add(mediaPlayerManager);
        playlistIndex--;
        if (playlist != null) {
            playNextInPlaylist();
        }
    }

    /**
     * Loads currentItem's URL into the media player. Returns true when loading started, or when a
     * missing URL was reported as a non-retryable VIDEO_PLAYBACK_ERROR. Returns false when no item
     * is active or the player refused to load. A null extra is replaced by a new Bundle before
     * canRetry is set.
     */
    private boolean playNextBlock(Bundle extra) {
        SdkLog.logDebug(TAG, "playNextBlock()");
        if (currentItem == null) {
            SdkLog.logDebug(TAG, "playNextBlock fails, session closed. Cannot play next segment." +
                    (currentItem == null) + " Thread ID " + Thread.currentThread().getId());
            return false;
        }
        SdkLog.logDebug(TAG, "playNextBlock: Is Ad: " + currentItem.isAd() + " isVOD: " + currentItem.isVod());

        // Refresh the URL of the item.
        currentItem.failover();

        // Read after failover() on every call; a null URL ends this item with a non-retryable
        // error.
        URL videoURL = currentItem.getCurrentUrl();
        if (videoURL == null) {
            if (extra == null) {
                extra = new Bundle();
            }
            extra.putBoolean("canRetry", false);
            PlayerSdk.dispatch(VideoEvent.VIDEO_PLAYBACK_ERROR, extra);
            return true;
        }

        // Start of loading, reported as loadingDelay once the video is prepared.
        startTime = System.currentTimeMillis();
        // startTime is stamped just above, so loadingDelay on VIDEO_PREPARED measures from this
        // point.
        playerUIManager.showSpinningWheel();

        SdkLog.logDebug(TAG, "Playing next video: " + videoURL + " ");
        if (!mediaPlayerManager.load(currentItem)) {
            if (extra == null) {
                extra = new Bundle();
            }
            extra.putBoolean("canRetry", false);
            PlayerSdk.dispatch(VideoEvent.VIDEO_PLAYBACK_ERROR, extra);
            return false;
        }

        // Re-checked after load; if the item is gone, no playback mode is set and false is
        // returned.
        if (currentItem == null) {
            return false;
        }
        playerUIManager.setMode(currentItem.isVod() ?
                JalvilixControlBarUI.PlaybackMode.VOD : JalvilixControlBarUI.PlaybackMode.LIVE);
        return true;
    }

    /**
     * Returns true as soon as the first delegate indicates that the event has been handled.
     */
    private synchronized boolean dispatchPlayerEvent(PlayerConstants.EventType event, Bundle extra) {
        // Iterates in insertion order, so the constructor's add order decides precedence; later
        // listeners never see an event an earlier one claimed.
        for (PlayerConstants.EventListener listener : playerListeners){
            if (listener.onEvent(event, extra)) {
                SdkLog.logDebug(TAG,  listener.getClass() + " handled event: " + event);
                return true;
            }
        }
        return false;
    }

    /**
     * Same first-claim rule as dispatchPlayerEvent, over the media-event chain.
     */
    private synchronized boolean dispatchMediaEvent(VideoEvent event, Bundle extra) {
        for (PlayerEventListener listener : mediaListeners){
            if (listener.onPlayerEvent(event, extra)) {
                SdkLog.logDebug(TAG,  listener.getClass() + " handled event: " + event);
                return true;
            }
        }
        return false;
    }

    /**
     * Opens url in an external viewer. FLAG_ACTIVITY_NEW_TASK is set because the stored Context
     * need not be an Activity; returns false if the Context has been garbage collected.
     */
    private boolean openExternalUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse(url));

        Context context = contextRef.get();
        if (context == null) {
            SdkLog.logError(TAG,  "EVENT_DIALOG_DISMISSED ignored. Context is released.");
            return false;
        }

        context.startActivity(intent);
        return true;
    }

    /**
     * Resets every component; playNextInPlaylist calls this first so no component carries state
     * from the previous item.
     */
    private synchronized void resetAll() {
        for(BaseComponent reporter : components) {
            reporter.reset();
        }
    }

    /**
     * Advances playlistIndex and starts that item. Past the end, or with no playlist, it
     * dispatches VIDEO_PLAYLIST_COMPLETED and returns false. Null entries are skipped by
     * recursing, so a run of nulls moves on to the next real item. Returns true once an item is
     * handed to the VAST view, to a seek, or to playNextBlock.
     */
    private boolean playNextInPlaylist() {
        SdkLog.logDebug(TAG, "playNextItemInPlaylist()");
        resetAll();
        playlistIndex++;
        if (playlist == null || playlistIndex >= playlist.size()) {
            Bundle extra = new Bundle();
            extra.putString("message", "Playlist is completed.");
            PlayerSdk.dispatch(VideoEvent.VIDEO_PLAYLIST_COMPLETED, extra);

            SdkLog.logDebug(TAG,  "Playlist finished.");
            return false;
        }

        synchronized (playlist) {
            currentItem = playlist.get(playlistIndex);
        }
        if ( currentItem == null ) {
            return playNextInPlaylist();
        }

        // A single URL is duplicated so the VOD failover path gets one more attempt on the same
        // address; for example [u1] becomes [u1, u1].
        if (currentItem.getUrlCount() == 1) {
            currentItem.addUrl(currentItem.getCurrentUrl());
            SdkLog.logDebug(TAG, "No backup URL. Adding primary URL as backup.");
        }

        URL videoURL = currentItem.getCurrentUrl();
        // A null current URL ends the item with a non-retryable error, and the playlist stops here
        // without advancing.
        if (videoURL == null) {
            Bundle extra = new Bundle();
            extra.putString("message", "Failover: All backup URLs has failed.");
            extra.putBoolean("canRetry", false);
            PlayerSdk.dispatch(VideoEvent.VIDEO_PLAYBACK_ERROR, extra);
            return false;
        }
        currentItem.setCurrentUrl(videoURL);

        playerUIManager.startPlaying();

        // Only VOD content, never ads, is reported to VodTracker, and only when vodTrackingEnabled
        // is set.
        if (this.currentItem.isVod() && !this.currentItem.isAd() && JalvilixConfig.getInstance().features.vodTrackingEnabled) {
            VodTracker.track(this.currentItem.getMediaId());
        }

        // VAST-playable items are played by contentUI rather than the media player, so
        // playNextBlock is skipped.
        if (currentItem.isVastPlayable()) {
            contentUI.forwardVast(currentItem.getVastAd());
            return true;
        }

        // Resume a VOD from its saved position.
        if (currentItem.isVod() && currentItem.getExtras().getLong("seekTo", 0) > 0) {
            playerUIManager.showSpinningWheel();
            // A successful seek resumes from the saved position without playNextBlock; if seekTo
            // returns false, the item falls through and loads from the start.
            if (mediaPlayerManager.seekTo(currentItem.getExtras().getLong("seekTo", 0))) {
                return true;
            }
        }
        // The result of playNextBlock is not checked; the item counts as started either way.
        playNextBlock(null);
        return true;
    }

    /**
     * Called on VIDEO_PREPARED to announce client-side ads. Only items with a VAST ad qualify, and
     * the type is preroll at index 0 and postroll at any other index. Non-playable VAST ads are
     * handed to adTracker here for ping tracking.
     */
    private void sendAdStartedEvents(){
        if (currentItem == null || !currentItem.hasVastAd()) {
            return;
        }

        if (!currentItem.isVastPlayable()) {
            adTracker.setVast(currentItem.getVastAd());
        }

        String adID = currentItem.getVastAd().getAdId();
        String adType = ((playlistIndex == 0) ? "preroll" : "postroll");
        JSONArray companions = currentItem.getVastAd().getCompanions();
        JSONArray verifications = currentItem.getVastAd().getVerifications();

        Bundle ad = new Bundle();
        if (adID != null) {
            ad.putString("adID", adID);
        }

        // Pod extra and ad started
        if (!(playlistIndex != 0 && playlist.get(playlistIndex - 1).isAd())) {
            Bundle podExtra = new Bundle();
            ArrayList<Integer> durations = new ArrayList<>();
            int loop = playlistIndex;
            int totalDur = 0;
            while (loop < playlist.size() && playlist.get(loop).isAd()) {
                durations.add(playlist.get(loop).getDurationSeconds());
                playlist.get(loop).getExtras().putInt("adseq", (loop - playlistIndex +1));
                totalDur += playlist.get(loop).getDurationSeconds();
                loop++;
            }
            podExtra.putString("type", adType);
            podExtra.putInt("numOfAds", durations.size());
            podExtra.putDouble("duration", totalDur);
            podExtra.putBoolean("clientside", true);
            podExtra.putIntegerArrayList("durations", durations);
            podExtra.putInt("totalDur", totalDur);
            SdkLog.logDebug(TAG, "Pod extra is " + podExtra);
            PlayerSdk.dispatch(VideoEvent.STREAMINFO_ADPOD_STARTED, podExtra);
        }

        ad.putString("type", adType);
        ad.putString("companions", (companions != null) ? companions.toString() : "[]");
        ad.putString("verifications", (verifications != null) ? verifications.toString() : "[]");
        ad.putBoolean("clientside", true);
        // adseq was written by the pod scan when the first ad of this run started.
        ad.putInt("seq", currentItem.getExtras().getInt("adseq"));
        ad.putDouble("duration", currentItem.getDurationSeconds());

        HashMap<String, ArrayList<String>> eventsMap = currentItem.getVastAd().getTrackingByType();

        // Only the first click-through URL is published, while every click-tracking URL is passed
        // on.
        ArrayList<String> clickThroughURLs = eventsMap.get("clickthrough");
        if (clickThroughURLs != null && clickThroughURLs.size() > 0) {
            ad.putString("clickThroughURL", clickThroughURLs.get(0));
        }
        ArrayList<String> clickTrackingURLs = eventsMap.get("clicktracking");
        if (clickTrackingURLs != null && clickTrackingURLs.size() > 0) {
            ad.putStringArrayList("clickTrackingURL", clickTrackingURLs);
        }
        ad.putInt("dur", currentItem.getDurationSeconds());

        PlayerSdk.dispatch(VideoEvent.STREAMINFO_AD_STARTED, ad);
    }

    @Override
    public synchronized void close() {
        // Closes every component, empties the chains, then clears state. The nulled fields make
        // the public controls log and return false afterwards, and the event handlers return false
        // once isClosed() reports true.
        SdkLog.logDebug(TAG, "Starting to close session. ThreadID: " + Thread.currentThread().getId());
        if (components != null) {
            for (BaseComponent reporter : components) {
                reporter.close();
            }
        }
        mediaListeners.clear();
        playerListeners.clear();

        components.clear();
        super.close();
        reset();
        playerUIManager = null;
        mediaPlayerManager = null;
        contentUI = null;
        adTracker = null;
        dfpAdManager = null;
    }

    public synchronized void printDebug(String message) {
        if (playerUIManager == null) {
            SdkLog.logError(TAG,  "JalvilixVideoSession::printDebug has failed. playerUIManager not created");
            return;
        }
        playerUIManager.addDebugMessage(message);
    }

    public synchronized boolean setVolume(final float volume) {
        if (mediaPlayerManager == null) {
            SdkLog.logError(TAG,  "JalvilixVideoSession::setVolume has failed. mediaPlayerManager not created");
            return false;
        }
        return mediaPlayerManager.setVolume(volume);
    }

    /**
     * Converts a percentage into a position in the player's duration units and dispatches
     * REQUEST_SEEK instead of seeking directly; e.g. duration 200000 at 25 percent gives 50000.
     * Only VOD content can seek; ads and live items are refused.
     */
    public synchronized boolean seekVideoPercent(int percent) {
        if (mediaPlayerManager == null) {
            SdkLog.logError(TAG,  "JalvilixVideoSession::seekVideoPercent has failed. Media Player is not created");
            return false;
        }
        if ( currentItem == null || !currentItem.isVod() || currentItem.isAd() ) {
            SdkLog.logError(TAG,  "Invalid playable for seek operation.");
            return false;
        }
        Bundle seekEvent = new Bundle();
        seekEvent.putLong("seekPosition", (long)(mediaPlayerManager.getDuration() * ((float)percent/100f)));
        PlayerSdk.dispatch(PlayerConstants.EventType.REQUEST_SEEK, seekEvent);
        return true;
    }

    @Override
    public synchronized boolean onEvent(PlayerConstants.EventType event, Bundle extra) {
        // Handles SDK events. When an item is active, the bundle is first stamped with its flags,
        // extras, uuid and ad identity so every listener sees them, which requires extra to be
        // non-null.
        if (isClosed()) {
            SdkLog.logError(TAG, getClass() + " is called after being closed. " + event);
            return false;
        }

        if ( currentItem != null ) {
            extra.putBoolean("curIsAd", currentItem.isAd());
            extra.putBoolean("curIsVod", currentItem.isVod());
            extra.putBundle("extra", currentItem.getExtras());
            extra.putSerializable("uuid", currentItem.getUuid());
            if (currentItem.getVastAd() != null) {
                extra.putString("adID", currentItem.getVastAd().getAdId());
                extra.putString("adTitle", currentItem.getVastAd().getTitle());
            }
        }

        // The branches before the listener dispatch run on every matching event, even if a
        // listener later claims it.
        if (event == PlayerConstants.EventType.LOAD_REQUESTED) {
            videoToken = extra.getString("videoToken");
        } else if (event == PlayerConstants.EventType.EVENT_STREAM_BEACON) {
            // Beacons are swallowed unless the player is Playing, so no listener receives them.
            if (mediaPlayerManager.getState() != BasePlayer.PlaybackState.Playing) {
                return true;
            }
        } else if (event == PlayerConstants.EventType.EVENT_AD_FREE_POD) {
            // Drop the ads at the head of the playlist.
            for (int loop = 0; loop < playlist.size(); loop++) {
                if (playlist.get(loop).isAd()) {
                    playlist.remove(loop);
                    loop--;
                } else {
                    break;
                }
            }
        } else if (event == PlayerConstants.EventType.EVENT_DIALOG_DISMISSED) {
            // Handles the confirmation dialog opened on ad taps. Only a positive answer with a
            // url, and only when openClickUrlEnabled is set, dispatches the click event and opens
            // the url; other answers fall through to the listeners.
            String name = extra.getString("id");
            if (name != null && name.equalsIgnoreCase("YesNo")) {
                String type = extra.getString("type");
                if (type != null) {
                    if (extra.getBoolean("isPositive")) {
                        String dstURL = extra.getString("url");
                        if (dstURL == null || !JalvilixConfig.getInstance().features.openClickUrlEnabled) {
                            return false;
                        }
                        PlayerConstants.EventType clickEvent;
                        if (type.equalsIgnoreCase("AdClick")) {
                            clickEvent = PlayerConstants.EventType.EVENT_VAST_CLICKED;
                            PlayerSdk.dispatch(clickEvent, extra);
                        } else if (type.equalsIgnoreCase("AdIconClick")) {
                            clickEvent = PlayerConstants.EventType.EVENT_VAST_ICON_CLICKED;
                            PlayerSdk.dispatch(clickEvent, extra);
                        }

                        openExternalUrl(dstURL);
                    }
                }
            }
        } else if (event == PlayerConstants.EventType.UPDATE_PLAY_PAUSE_ICON) {
            playerUIManager.updatePlayIcon(mediaPlayerManager.getState() == BasePlayer.PlaybackState.Playing);
        } else if (event == PlayerConstants.EventType.REQUEST_TOGGLE_PP) {
            // Toggle is ignored during ads and without an item. After the player has ended, the
            // current item is replayed as a one-item playlist with its failures reset. Otherwise
            // the player is paused or resumed according to its current state.
            if ( currentItem == null ) {
                return false;
            }
            if ( currentItem.isAd() ) {
                return false;
            }
            if ( mediaPlayerManager.ended ) {
                ArrayList<MediaItem> items = new ArrayList<>();
                currentItem.resetFailures();
                items.add(currentItem);
                loadPlaylist(items, initialItem);
            } else if (mediaPlayerManager.getState() == BasePlayer.PlaybackState.Playing) {
                mediaPlayerManager.pause();
            } else {
                mediaPlayerManager.resume();
            }
        } else if (event == PlayerConstants.EventType.EVENT_JALVILIX_STREAM_METADATA_CHANGED) {
            extra.getString("jalvilixSessionID", null);
        }

        // Let the listeners handle the event first.
        if (dispatchPlayerEvent(event, extra)) {
            // A claimed event skips the REQUEST_SEEK fallback below.
            return true;
        }

        // Handle components events
        if (event == PlayerConstants.EventType.REQUEST_SEEK) {
            // Seeking is not allowed during ads.
            long seekPosition = extra.getLong("seekPosition");
            // A seek at or beyond the duration ends the item by moving to the next playlist entry,
            // and negative positions are ignored. Example: with duration 60000, position 60000
            // advances and 59999 seeks.
            long duration = mediaPlayerManager.getDuration();
            if ( currentItem == null || duration < 1 || currentItem.isAd() ) {
                return false;
            }

            if (duration > 0 && seekPosition >= 0) {
                if (seekPosition < duration) {
                    mediaPlayerManager.seekTo(seekPosition);
                } else {
                    playNextInPlaylist();
                }
            }
        }

        return false;
    }

    @Override
    public synchronized boolean onPlayerEvent(VideoEvent event, Bundle extra){
        // Handles media-player events with the same stamping and first-claim dispatch as onEvent,
        // without adTitle. The session's own branches run only when no media listener returned
        // true.
        if (isClosed()) {
            SdkLog.logError(VideoSession.TAG, getClass() + " is called after being closed. " + event);
            return false;
        }

        if ( currentItem != null ) {
            extra.putBoolean("curIsAd", currentItem.isAd());
            extra.putBoolean("curIsVod", currentItem.isVod());
            extra.putBundle("extra", currentItem.getExtras());
            extra.putSerializable("uuid", currentItem.getUuid());
            if (currentItem.getVastAd() != null) {
                extra.putString("adID", currentItem.getVastAd().getAdId());
            }
        }

        // Let the listeners handle the event first.
        if (dispatchMediaEvent(event, extra)) {
            return true;
        }

        if (event == VideoEvent.VIDEO_PREPARED) {
            extra.putLong("duration", mediaPlayerManager.getDuration());
            // loadingDelay measures from the startTime stamped in playNextBlock; e.g. stamped at
            // 1000 and prepared at 1850 gives 850.
            long delay = System.currentTimeMillis() - startTime;
            extra.putLong("loadingDelay", delay);
            // Mute and autostart come from the item's ad config. A paused session, or autoStart
            // off, leaves the player prepared but not started and marks the UI paused.
            if(currentItem != null && currentItem.getAdConfig().videoInfo.isMute) {
                mediaPlayerManager.mute();
            } else {
                mediaPlayerManager.unmute();
            }
            if (paused || (currentItem == null || !currentItem.getAdConfig().videoInfo.autoStart)) {
                if (currentItem != null)
                    SdkLog.logError(TAG, "AutoPlay: " + currentItem.getAdConfig().videoInfo.autoStart);
                SdkLog.logError(TAG, "Pause state:" + paused);
                playerUIManager.setIsPaused(true);
            } else {
                mediaPlayerManager.start();
            }

            // Ad start events are sent once the item is prepared, after the start decision.
            sendAdStartedEvents();
        } else if (event == VideoEvent.VIDEO_PAUSED) {
            SdkLog.logDebug(TAG, "Video paused");
        } else if (event == VideoEvent.VIDEO_STARTED) {
            // A start that arrives while paused is reversed at once; otherwise the failed mark on
            // the current URL is cleared.
            if (paused) {
                pause();
            } else {
                if ( currentItem != null ) {
                    currentItem.setCurrentUrlFailed(false);
                }
                SdkLog.logDebug(TAG, "Video started");
            }
        } else if (event == VideoEvent.VIDEO_RESUMED) {
            SdkLog.logDebug(TAG, "Video resumed");
        } else if (event == VideoEvent.VIDEO_PLAYHEAD) {

            // Save the playhead reported for another item as its resume position.
            if ( currentItem != null && currentItem.isVod()) {
                if (extra.getSerializable("uuid") != null && currentItem.getUuid().compareTo((UUID) extra.getSerializable("uuid")) != 0 ) {
                    currentItem.getExtras().putLong("seekTo", extra.getLong("ts"));
                }
            }
        } else if (event == VideoEvent.VIDEO_PLAYBACK_ERROR){

            if (currentItem == null) {
                return false;
            }

            String errorMessage = extra.getString("message");
            SdkLog.logError(TAG, "Media player error has occurred: " + errorMessage);
            SdkLog.logInfo(TAG, "Media player error has occurred: " + errorMessage);

            // Non-retryable errors stop live items and VOD content with the error UI; only VOD ads
            // continue to the steps below.
            if (!extra.getBoolean("canRetry")) {
                if (!currentItem.isVod()) {
                    playerUIManager.setIsOnError(true);
                    return false;
                } else if (!currentItem.isAd()) {
                    playerUIManager.setIsOnError(true);
                    return false;
                }
            }

            // The URL is marked failed, and the call waits 750 ms inside this synchronized method,
            // so other session calls wait too. Live items then request REQUEST_VIDEO_FAILOVER, VOD
            // ads skip to the next playlist entry, and VOD content reloads through playNextBlock,
            // which calls failover() before reading the URL again.
            currentItem.setCurrentUrlFailed(true);
            DeviceUtils.sleepQuietly(750);
            SdkLog.logDebug(TAG, "Invoking failover scenario!!!");
            if (!currentItem.isVod()) {
                SdkLog.logDebug(TAG, "Invoking failover scenario for Live.");
                PlayerSdk.dispatch(PlayerConstants.EventType.REQUEST_VIDEO_FAILOVER, extra);
                return true;
            }
            if (currentItem.isAd() && currentItem.isVod()) {
                return playNextInPlaylist();
            }
            return playNextBlock(extra);

        } else if (event == VideoEvent.CHROMECAST_CONNECTED) {
            // With a videoToken, the verification payload is built from the access key and the
            // token; otherwise it uses the access key and secret.
            if (videoToken != null && videoToken.length() > 0) {
                chromecastManager.sendCustomMessage(ChromecastPayload.buildVerificationPayload(JalvilixConfig.getInstance().accessKey, videoToken, true));
            } else {
                chromecastManager.sendCustomMessage(ChromecastPayload.createVerificationPayload(JalvilixConfig.getInstance().accessKey, JalvilixConfig.getInstance().secret));
            }
        } else if (event == VideoEvent.CHROMECAST_DEVICE_SESSION_ESTABLISHED) {
            // Saving the local player's position as seekTo before swapMediaPlayer makes the
            // reloaded item resume at the same point on the cast player.
            ChromecastPlayer player = new ChromecastPlayer(contextRef.get());
            player.setCustomData(chromecastManager.getCustomData());

            // Preset media url and seek point if it happened before session established.
            if (videoToken != null && videoToken.length() > 0) {
                player.setMediaUrl(videoToken);
            }

            if (currentItem != null && mediaPlayerManager != null) {
                currentItem.getExtras().putLong("seekTo", mediaPlayerManager.getPosition());
            }
            swapMediaPlayer(player);
        } else if (event == VideoEvent.CHROMECAST_DISCONNECTED) {
            // The swap back is posted to the main looper and takes the session lock there; a
            // session closed in the meantime has no mediaPlayerManager and is skipped.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (VideoSession.this) {
                        if (mediaPlayerManager == null) {
                            return;
                        }
                        swapMediaPlayer(new StreamingVideoPlayer(contextRef.get(), playerViewRef.get().ads.getSurfaceView()));
                    }
                }
            });
        } else if (event == VideoEvent.STREAMINFO_AD_STARTED) {
            // Pod numbers feed getVideoStatus, and keys missing from the bundle read as 0. A DFP
            // hold on the player is released when an ad starts.
            adInfo.numAds = extra.getInt("numAds");
            adInfo.adIndex = extra.getInt("seq");
            adInfo.podDuration = extra.getInt("podDur");
            if (dfpHold && mediaPlayerManager.isHeld()) {
                mediaPlayerManager.setHeld(false);
            }
        } else if (event == VideoEvent.VIDEO_ENDED) {
            // An end flagged isStopped does nothing. With loopPlaylist set, a content end restarts
            // the whole playlist from its first entry; ads, and content without looping, advance
            // to the next entry.
            if (extra.getBoolean("isStopped", false)) {
                // Do nothing
            } else if (JalvilixConfig.getInstance().playerSettings.loopPlaylist && !currentItem.isAd()) {
                    loadPlaylist(playlist, initialItem);
                    return true;
            } else {
                return playNextInPlaylist();
            }
        } else if (event == VideoEvent.VIDEOVIEW_TABBED) {
            // A tap on an ad offers the tracker's click-through URL, first to
            // SHOW_CLICKTHROUGH_DIALOG listeners and else through the built-in yes/no dialog. It
            // uses the type and url keys that the EVENT_DIALOG_DISMISSED branch reads back. A tap
            // on content only auto-hides the control bar.
            if (currentItem != null) {
                if (currentItem.isAd() && adTracker != null) {
                    String url = adTracker.getClickThroughUrl();
                    if (url == null) {
                        SdkLog.logError(TAG, "Vast click through URL is null");
                        return true;
                    }
                    Bundle bundle = new Bundle();
                    bundle.putString("type", "AdClick");
                    bundle.putString("url", url);
                    if (JalvilixConfig.getInstance().features.clickThroughDialogEnabled) {
                        if (!dispatchPlayerEvent(PlayerConstants.EventType.SHOW_CLICKTHROUGH_DIALOG, bundle)) {
                            playerUIManager.showYesNoDialog("Would you like to get more information?", bundle);
                        }
                    }
                } else {
                    playerUIManager.autoHideControlBar();
                }
            }
        } else if (event == VideoEvent.VIDEOVIEW_AD_ICON_DISAPLAYED) {
            SdkLog.logDebug(TAG, "VAST Icon displayed. Tracking view...");
            PlayerSdk.dispatch(PlayerConstants.EventType.EVENT_VAST_ICON_DISPLAYED, null);
        }

        // The icon click is offered the same way as an ad tap, with type AdIconClick, so a
        // positive answer dispatches EVENT_VAST_ICON_CLICKED.
        if (event == VideoEvent.VIDEOVIEW_WHY_THIS_AD_CLICKED) {
            SdkLog.logDebug(TAG, "VAST Icon click URL: " + adTracker.getVastId());
            Bundle bundle = new Bundle();
            bundle.putString("type", "AdIconClick");
            bundle.putString("url", adTracker.getVastId());

            if (JalvilixConfig.getInstance().features.clickThroughDialogEnabled) {
                if (!dispatchPlayerEvent(
                        PlayerConstants.EventType.SHOW_CLICKTHROUGH_DIALOG, bundle)) {
                    playerUIManager.showYesNoDialog(
                            "Would you like to get more information about why you're seeing this ad?",
                            bundle);
                }
            }
        } else if (event == VideoEvent.STREAMINFO_CONTENT_STARTED) {
            // Clearing the ad flag makes later seeks, toggles and status reports treat the item as
            // content.
            if ( currentItem != null ) {
                currentItem.setAd(false);
            }
        }

        return false;
    }

    /**
     * Loads the playlist that will play in sequence and starts playing it.
     *
     * @param playlist    Playlist array
     * @param initialItem the item this playlist was loaded for
     * @return true if the next item of the playlist was started
     */
    public synchronized  boolean loadPlaylist(ArrayList<MediaItem> playlist, MediaItem initialItem) {
        // reset() also nulls the playlist, so the fields are assigned afterwards. Passing the
        // session's own playlist, as the loop case does, still works because the argument keeps
        // the reference. If a DFP ad is already playing, the session starts paused with the player
        // held until onContentResume, resumeVideo or STREAMINFO_AD_STARTED.
        reset();
        this.playlist = playlist;
        this.initialItem = initialItem;
        if (JalvilixConfig.getInstance().flags.isEnabled(JalvilixConfig.ConfigFlag.dfp) && JalvilixConfig.getInstance().playerSettings.dfpEnabled && dfpAdManager != null) {
            dfpHold = dfpAdManager.isAdPlaying();
            paused = dfpHold;
            mediaPlayerManager.setHeld(dfpHold);
        }
        return playNextInPlaylist();
    }

    /**
     * Stop all media playback.
     *
     * @param clearPlaylist if true, the playlist is replaced by an empty one.
     * @return true on success.
     */
    public synchronized  boolean stopVideo(boolean clearPlaylist) {
        // A failed stop leaves the playlist untouched. Clearing swaps in an empty list without
        // moving playlistIndex, so the next advance finds the end and reports
        // VIDEO_PLAYLIST_COMPLETED.
        if (mediaPlayerManager != null && !mediaPlayerManager.stop()) {
            SdkLog.logError(TAG,  "Stop video has failed");
            return false;
        }
        if (clearPlaylist) {
            this.playlist = new ArrayList<>();
        }
        return true;
    }

    @Override
    public synchronized  void reset() {
        // Leaves initialItem, paused and dfpHold unchanged; only item position, timing and pod
        // counts are cleared.
        currentItem = null;
        startTime = -1;
        playlistIndex = -1; // incremented before the first item is played
        playlist = null;
        adInfo = new AdPodState();
    }

    public synchronized  boolean mute() {
        if (mediaPlayerManager == null) {
            SdkLog.logError(TAG,  "JalvilixVideoSession::mute has failed. mediaPlayerManager not created");
            return false;
        }
        return mediaPlayerManager.mute();
    }

    public synchronized  boolean pause() {
        if (mediaPlayerManager == null) {
            SdkLog.logError(TAG,  "JalvilixVideoSession::pause has failed. Media Player is not created");
            return false;
        }

        // paused follows only successful pauses, so a failed call leaves the session state
        // unchanged.
        boolean success = mediaPlayerManager.pause();
        if (success) {
            paused = true;
        }

        return success;
    }

    public synchronized  boolean resumeVideo() {
        if (mediaPlayerManager == null) {
            SdkLog.logError(TAG,  "JalvilixVideoSession::resumeVideo has failed. Media Player is not created");
            return false;
        }

        // A DFP hold is lifted before resuming so the held player can play.
        if (dfpHold && mediaPlayerManager.isHeld()) {
            mediaPlayerManager.setHeld(false);
        }

        boolean success = mediaPlayerManager.resume();
        if (success) {
            paused = false;
        }

        return success;
    }

    /**
     * Restores the volume to the level it was at prior to the call to {@link #mute()}.
     *
     */
    public synchronized  boolean unmute() {
        if (mediaPlayerManager == null) {
            SdkLog.logError(TAG,  "JalvilixVideoSession::unmute has failed. mediaPlayerManager not created");
            return false;
        }

        return mediaPlayerManager.unmute();
    }

    public synchronized MediaItem getInitialItem() {
        return initialItem;
    }

    /**
     * Obtain the details of the currently running player and item
     *
     * @return A json object with the player state, or null if it could not be built
     */
    public synchronized JSONObject getVideoStatus() {
        // Playhead and duration are reported only for VOD items, and pod counts only while an ad
        // plays. Any JSONException yields null rather than a partial object.
        JSONObject status;
        try {
            status = new JSONObject();
            status.put("playerType", "nativePlayer");
            status.put("playerName", PlayerSdk.getSdkName());
            status.put("state", mediaPlayerManager.getState());
            status.put("videoSize", mediaPlayerManager.getMetadata());

            if (currentItem != null) {
                status.put("videoType", currentItem.isVod() ? "vod" : "live");
                status.put("isAd", currentItem.isAd());
                if (currentItem.isVod()) {
                    status.put("playheadTime", mediaPlayerManager.getPosition());
                    status.put("duration", mediaPlayerManager.getDuration());
                }

                if (currentItem.isAd()) {
                    JSONObject ads = new JSONObject();
                    ads.put("numAds", adInfo.numAds);
                    ads.put("adIndex", adInfo.adIndex);
                    ads.put("adPodDur", adInfo.podDuration);
                    status.put("adInfo", ads);
                }
            }
        } catch (JSONException e) {
            SdkLog.logError(TAG, "getVideoStatus() has failed due to " + e.getMessage());
            return null;
        }
        return status;
    }

    /**
     * Bridges DfpAdManager callbacks onto the session's pause and resume.
     */
    private class AdPlaybackListener implements DfpAdManager.DfpAdListener {

        @Override
        public void onContentPause() {
            // pause() sets paused, so an item that prepares during the DFP ad is not started.
            pause();
            dfpHold = true;
        }

        @Override
        public void onContentResume() {
            // paused is cleared and resumeVideo runs while dfpHold is still true, so resumeVideo
            // releases the held player; dfpHold is cleared only afterwards.
            paused = false;
            resumeVideo();
            dfpHold = false;
        }
    }
}
