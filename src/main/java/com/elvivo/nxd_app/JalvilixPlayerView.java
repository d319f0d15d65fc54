/*
 * Plays a pre-roll ad through an ExoPlayer with an IMA ads loader, then plays the video itself
 * through the Jalvilix SDK, all inside one Flutter platform view. Dart drives it over the per-view
 * method channel. A "load" call stores the video id, live flag, mute flag and ad tag, then either
 * sends the video straight to the SDK or shows the ad view and waits for "play" to prepare the
 * ExoPlayer. An ad error, a completion or (when skipping is allowed) an ad pause sets adsFinished,
 * hides the ad view and starts the SDK load. From then on, play and pause act on the SDK. IMA, SDK
 * and player events all go back to Dart on the UI thread.
 */
package com.elvivo.nxd_app;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdPodInfo;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.jalvilix.androidsdk.player.PlayerLayout;
import com.newssynergy.wearecentralpa.R;

import app.jalvilix.player.ConfigException;
import app.jalvilix.player.JalvilixConfig;
import app.jalvilix.player.MetadataPayload;
import app.jalvilix.player.PlayerEventListener;
import app.jalvilix.player.PlayerSdk;
import app.jalvilix.player.SdkEvent;
import app.jalvilix.player.SdkEventListener;
import app.jalvilix.player.VideoEvent;
import app.jalvilix.player.VideoType;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Flutter platform view that first plays an IMA ad through an ExoPlayer view, then hands off to
 * the Jalvilix SDK for the content; events go back over a per-view method channel.
 */
public class JalvilixPlayerView implements PlatformView, MethodChannel.MethodCallHandler, PlayerEventListener, SdkEventListener {
    private Activity activity;
    private Context context;
    private String appKey;
    private String secKey;
    /**
     * Set by each "load" call and read again when ads finish, because the IMA callbacks that start
     * content take their arguments from these fields.
     */
    private boolean isLive;
    private String videoId;
    private String adTagUrl;
    private ImaAdsLoader adsLoader;
    private final MethodChannel channel;
    private PlayerSdk sdk;
    /**
     * ExoPlayer volume captured when the player is built; unmute restores it after mute has set
     * the volume to 0.
     */
    private float volume;
    private RelativeLayout layout;
    /**
     * Tracks caption visibility so "turnoncaptions" can toggle it; it changes only while the SDK
     * exists.
     */
    private boolean captionsOn;
    private boolean startMuted;
    /**
     * True once preparePlayer has set the media item, so later play calls resume instead of
     * preparing again; a load with ads resets it.
     */
    private boolean started;
    /**
     * Decides whether play and pause reach the ad player or the SDK. Ad end, ad error and a load
     * without ads set it; a load with ads clears it.
     */
    private boolean adsFinished;
    /**
     * When true, an ad PAUSED event ends the ad phase and starts content. A click sets it false,
     * so the pause that follows leaves the ad in place. Dart can overwrite it on play and pause.
     */
    private boolean skipAds = true;
    private SimpleExoPlayer player;
    private PlayerLayout jalvilixView;
    private PlayerView playerView;
    /**
     * Set once a load's pod info is sent, so it goes only with the first ad event that carries it.
     */
    private boolean adPodStarted;


    /**
     * Builds the view tree and the ad player up front; the SDK is created on the first loadVideo.
     * When a creation map is given, it must hold both appKey and secKey.
     */
    @SuppressWarnings("unchecked")
    JalvilixPlayerView(Context context, BinaryMessenger messenger, int id, Activity activity, Object arguments) {
        this.context = context;
        this.activity = activity;
        // One channel per view id, so several players on screen do not receive each other's calls.
        this.channel = new MethodChannel(messenger, "flanvato" + id);
        this.channel.setMethodCallHandler(this);


        layout = new RelativeLayout(this.activity);
        layout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        layout.setBackgroundColor(Color.BLACK);
        jalvilixView = new PlayerLayout(this.activity);
        jalvilixView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        playerView = new PlayerView(this.activity);
        playerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The controller is hidden at start and again whenever it turns visible, so the ad player
        // never shows its controls.
        playerView.hideController();
        playerView.setControllerVisibilityListener(
                visibility -> {
                    if (visibility == View.VISIBLE) {
                        playerView.hideController();
                    }
                });

        playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS);

        // The ad view is added after the Jalvilix view so it draws on top until it is set to GONE.
        layout.addView(jalvilixView);
        layout.addView(playerView);

        captionsOn = false;
        if(arguments != null) {
            final HashMap<String, Object> args = (HashMap<String, Object>) arguments;

            appKey = args.get("appKey").toString();
            secKey = args.get("secKey").toString();
        }
        // The ExoPlayer and ads loader exist from construction, so a later play can prepare them
        // without further setup.
        setUpPlayer();
    }

    /**
     * Creates the SDK on first use. If creation fails with a config error, sdk stays null and the
     * load is dropped with no event sent.
     */
    private void loadVideo(String video, boolean isLive, boolean autoplay, boolean startMuted) {
        Log.d("XXX", "LOAD VIDEO : " + video);
        if (sdk == null) {
            initJalvilixSdk();
            if (sdk == null) {
                return;
            }
        }
        MetadataPayload jalvilixParams = MetadataPayload.create();
        jalvilixParams.videoInfo.autoStart = autoplay;
        jalvilixParams.videoInfo.isMute = startMuted;
        // Live loads ask the SDK to start from the event id "now"; other loads leave the start
        // point unset.
        if (isLive) {
            jalvilixParams.videoInfo.startFromEventId = "now";
        }
        sdk.metadata.load(video, VideoType.VIDEO_TYPE_MCP, jalvilixParams);
    }

    /**
     * Connects IMA to ExoPlayer. The ads loader serves every ad tag, the PlayerView hosts the ad
     * UI, and the two listeners here decide when to hand off to the SDK.
     */
    private void setUpPlayer() {
        ImaAdsLoader.Builder adsLoaderBuilder = new ImaAdsLoader.Builder(activity);
        // Allows up to 60 seconds (60000 ms) for the VAST response to load.
        adsLoaderBuilder.setVastLoadTimeoutMs(60000);
        // Any ad error ends the ad phase and starts content with autoplay on, keeping the mute
        // choice from the last load.
        adsLoaderBuilder.setAdErrorListener(adErrorEvent -> {
            sendEvent("AD_ERROR", null);
            adsFinished = true;
            playerView.setVisibility(View.GONE);
            loadVideo(videoId,isLive, true, startMuted);
        });

        adsLoaderBuilder.setAdEventListener(event -> {
            // Every event type except AD_PROGRESS is forwarded as "AD_" plus its type name; for
            // example, STARTED becomes "AD_STARTED".
            if(event.getType() != AdEvent.AdEventType.AD_PROGRESS) {
                Ad ad = event.getAd();
                if (ad != null && ad.getAdPodInfo() != null) {
                    if (!adPodStarted) {
                        AdPodInfo adPodInfo = ad.getAdPodInfo();
                        // Uses the same keys as the SDK's own adPodStarted event in onPlayerEvent.
                        // Both durations and totalDur carry the pod's max duration.
                        HashMap<String, Object> response = new HashMap<String, Object>();
                        response.put("adPodIndex", adPodInfo.getPodIndex());
                        response.put("numOfAds", adPodInfo.getTotalAds());
                        response.put("durations", adPodInfo.getMaxDuration());
                        response.put("totalDur", adPodInfo.getMaxDuration());
                        response.put("type", ad.getContentType());

                        sendEvent("adPodStarted", response);
                        adPodStarted = true;
                    }
                }
                sendEvent("AD_" + event.getType().toString(), null);
            }
            // This switch runs for every event, progress events included; types not listed fall to
            // default.
            switch (event.getType()) {
                case CLICKED:
                    if(player != null){
                        skipAds = false;
                        player.pause();
                    }
                    break;
                case PAUSED:
                // Several of these events can arrive for one pod. The adsFinished check makes only
                // the first one that comes while skipping is allowed hide the ad view and load
                // content.
                case COMPLETED:
                case ALL_ADS_COMPLETED:
                    if (skipAds && !adsFinished) {
                        adsFinished = true;
                        sendEvent("AD_COMPLETED",null);
                        playerView.setVisibility(View.GONE);
                        loadVideo(videoId, isLive, true, startMuted);
                    }
                    break;
                default:
                    break;
            }
        });
        adsLoader = adsLoaderBuilder.build();

        // The user agent for ad and media requests is built from the app name resource.
        final String appName = context.getString(R.string.app_name);
        DefaultDataSourceFactory dataSourceFactory =
                new DefaultDataSourceFactory(context, Util.getUserAgent(context, appName));
        DefaultMediaSourceFactory mediaSourceFactory =
                new DefaultMediaSourceFactory(dataSourceFactory);
        // Every ad tag URI maps to the single loader built above.
        mediaSourceFactory.setAdsLoaderProvider(adTagUri -> adsLoader);
        mediaSourceFactory.setAdViewProvider(playerView);
        SimpleExoPlayer.Builder playerBuilder = new SimpleExoPlayer.Builder(context);
        playerBuilder.setMediaSourceFactory(mediaSourceFactory);
        player = playerBuilder.build();
        volume = player.getVolume();
        playerView.setPlayer(player);

        // The loader gets the player before any media item with an ad tag is prepared.
        adsLoader.setPlayer(player);
    }

    /**
     * Closes any earlier SDK before configuring a new one with the keys from creation. The new SDK
     * uses this view as both player and SDK listener and renders into jalvilixView. It starts at
     * full volume, with its control bar hidden and caption text size 11. A ConfigException is only
     * logged; if it comes before create, sdk stays null, which loadVideo checks.
     */
    private void initJalvilixSdk() {
        Log.d("XXX", "Loading Jalvilix SDK");
        try {

            if (sdk != null) {
                sdk.close();
                sdk = null;
            }
            JalvilixConfig.init(activity, appKey, secKey, new JSONObject());

            sdk = PlayerSdk.create(activity, this, this);

            sdk.metadata.initPlayer(activity, this.jalvilixView);
            sdk.metadata.setVolume(1.0f);
            sdk.player.controlBar.setControlBarVisibility(View.INVISIBLE);
            sdk.player.captions.setCaptionTextSize(11);
        } catch (ConfigException ex) {
            Log.e("XXX", "Unable to initialize JalvilixSDK: " + ex.getLocalizedMessage());
        }
    }


    /**
     * Changes only the SDK volume, never the ad player's; calls made before the SDK exists are
     * dropped.
     */
    public void setVolume(double volume) {
        if (sdk != null) {
            sdk.metadata.setVolume((float) volume);
        }
    }

    /**
     * Posts to the UI thread because Flutter channel calls must run on the platform's main thread,
     * so any callback here can use it.
     */
    public void sendEvent(final String method, final Object arguments) {
        activity.runOnUiThread(() -> {
            channel.invokeMethod(method, arguments);
        });
    }

    /**
     * Only VIDEO_LOAD_SUCCESS is mapped; it sends the bundle's videoJson string. Every other SDK
     * event goes out as "mystery" with no arguments.
     */
    @Override
    public boolean onSdkEvent(SdkEvent event, String text, Bundle bundle) {
        String method = "mystery";
        HashMap<String, Object> additionalOutput = null;

        switch (event) {
            case VIDEO_LOAD_SUCCESS:
                method = "onVideoLoadSuccess";
                additionalOutput = new HashMap<String, Object>();
                additionalOutput.put("videoJson", bundle.getString("videoJson"));
                break;
        }

        sendEvent(method, additionalOutput);
        return false;
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean onPlayerEvent(VideoEvent event, Bundle bundle) {
        String method = "mystery";
        Object additionalOutput = null;

        switch (event) {
            case STREAMINFO_ADPOD_STARTED:
                method = "adPodStarted";

                final HashMap<String, Object> response = new HashMap<String, Object>();
                response.put("adPodIndex", bundle.getInt("adPodIndex"));
                response.put("numOfAds", bundle.getInt("numOfAds"));
                response.put("durations", bundle.getIntegerArrayList("durations"));
                response.put("totalDur", bundle.getInt("totalDur"));
                response.put("type", bundle.getString("type"));
                additionalOutput = response;
                break;
            case VIDEO_PREPARED:
                method = "onPrepared";
                break;
            case VIDEO_STARTED:
                method = "onStart";
                break;
            case VIDEO_ENDED:
                method = "onEnd";
                break;
            case VIDEO_PAUSED:
                method = "onPause";
                break;
            case VIDEO_RESUMED:
                method = "onResume";
                break;
            case VIDEO_MUTED:
                method = "onMute";
                break;
            case VIDEO_UNMUTED:
                method = "onUnmute";
                break;
            // The bundle's duration becomes total and ts becomes elapsed, both read as longs.
            case VIDEO_PLAYHEAD:
                method = "onPlayHead";
                additionalOutput = new HashMap<String, Object>();
                ((HashMap<String, Object>) additionalOutput).put("total", bundle.getLong("duration"));
                ((HashMap<String, Object>) additionalOutput).put("elapsed", bundle.getLong("ts"));
                break;
            case VIDEO_BITRATE_CHANGED:
                method = "onBitrateChange";
                additionalOutput = new HashMap<String, Object>();
                ((HashMap<String, Object>) additionalOutput).put("bitrate", 5);
                break;
            case VIDEO_BUFFERING_STARTED:
                method = "onBufferStart";
                break;
            case VIDEO_BUFFERING_COMPLETED:
                method = "onBufferComplete";
                break;
            case STREAMINFO_CONTENT_STARTED:
                method = "onContentStart";
                break;
            case STREAMINFO_AD_STARTED:
                method = "onAdStart";
                break;
            case STREAMINFO_ADPOD_LIST:
                method = "adPodList";
                break;
            // Error events carry the code from err_what and the text from message.
            case VIDEO_PLAYBACK_ERROR:
                method = "onError";
                additionalOutput = new HashMap<String, Object>();
                ((HashMap<String, Object>) additionalOutput).put("errorCode", bundle.getInt("err_what"));
                ((HashMap<String, Object>) additionalOutput).put("errorText", bundle.getString("message"));
                break;
            case VIDEO_PLAYLIST_COMPLETED:
                method = "onComplete";
                break;
            case VIDEO_CC_AVAILABLE:
                method = "onCCAvailable";
                break;
            case VIDEOVIEW_TABBED:
                method = "onTap";
                break;
            case VIDEOVIEW_SIZE_CHANGED:
                method = "onViewSizeChange";
                break;
            default:
                break;
        }

        sendEvent(method, additionalOutput);
        return false;
    }

    /**
     * Calling it again does nothing, since sdk is null after the first call.
     */
    public void releaseSdk() {
        if (sdk != null) {
            sdk.close();
            sdk = null;
            // The view is dropped with the SDK, so a later initJalvilixSdk has no view to attach to.
            jalvilixView = null;
        }
    }

    /**
     * Takes a whole percent of the duration; the "seek" case in onMethodCall converts seconds to
     * it.
     */
    public void seekToPercent(int percent) {
        if (sdk != null) {
            this.sdk.metadata.seek(percent);
        }
    }

    /**
     * Mutes whichever players exist. onMute is sent here only for the ad player; the SDK's
     * VIDEO_MUTED event is mapped to onMute separately.
     */
    public void mute() {
        if (sdk != null) {
            this.sdk.metadata.mute();
        }

        if(player != null){
            // Sets volume 0 rather than pausing, so the ad keeps playing; unmute restores the
            // stored volume.
            player.setVolume(0.0F);
            sendEvent("onMute", null);
        }
    }

    public void pause() {
        // Before ads end, play and pause drive the ad player; after, the Jalvilix SDK.
        if (adsFinished) {
            if (sdk != null) {
                this.sdk.metadata.pause();
            }
        } else {
            if(player != null) {
                player.pause();
            }
        }
    }

    /**
     * Releases the SDK first, then the ExoPlayer and ads loader.
     */
    @Override
    public void dispose() {
        releaseSdk();
        releasePlayer();
    }

    /**
     * Detaches the loader from the player before releasing either. It then clears the player from
     * the view and nulls both, so later play, pause, mute and unmute calls skip the ad player.
     */
    public void releasePlayer() {
        adsLoader.setPlayer(null);
        adsLoader.release();
        adsLoader = null;
        playerView.setPlayer(null);
        player.release();
        player = null;
    }

    /**
     * Needs a prior load that gave an adTagUrl. Builds a media item carrying that ad tag, while
     * the video itself goes through the SDK after the ads. Mutes first when the load asked for it,
     * and marks started before playback begins.
     */
    public void preparePlayer(){
        if(this.startMuted)
            mute();
        Uri adTagUri = Uri.parse(this.adTagUrl);
        Uri contentUri = Uri.parse("");
        MediaItem.Builder builder = new MediaItem.Builder();
        builder.setUri(contentUri);
        builder.setAdTagUri(adTagUri);
        player.setMediaItem(builder.build());
        player.prepare();
        started = true;
        player.setPlayWhenReady(true);
    }

    /**
     * Goes to the SDK once ads are finished. Before that, the first call prepares the ad player
     * and later calls resume it.
     */
    public void play() {
        if (adsFinished) {
            if (sdk != null) {
                sdk.metadata.resume();
            }
        } else {
            if(player != null) {
                if(started) {player.play();}else{preparePlayer();}
            }
        }
    }

    @Override
    public View getView() {
        return layout;
    }


    /**
     * captionsOn changes only when the SDK exists, so a toggle before loading leaves it false.
     */
    public void hideCaptions() {
        if (sdk != null) {
            sdk.player.captions.setCaptionVisibility(View.INVISIBLE);
            captionsOn = false;
        }
    }

    public void showCaptions() {
        if (sdk != null) {
            sdk.player.captions.setCaptionVisibility(View.VISIBLE);
            captionsOn = true;
        }
    }

    /**
     * Restores the volume captured when the player was built, not a level later given to
     * "setvolume", which reaches only the SDK.
     */
    public void unmute() {
        if (sdk != null) {
            this.sdk.metadata.unmute();
        }

        if(player != null){
            player.setVolume(volume);
            sendEvent("onUnmute", null);
        }
    }

    /**
     * Every known method answers success with null after acting, even when the action was skipped
     * because no SDK or player existed. Unknown methods answer notImplemented.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        switch (methodCall.method) {
            case "load":
                // The boolean values isLive, autoPlay and startMuted must be present, since
                // unboxing a missing value throws; withoutAds is optional and defaults to false.
                HashMap<String, Object> arguments = ((HashMap<String, Object>) methodCall.arguments);
                String videoId = (String) arguments.get("videoId");
                boolean isLive = (boolean) arguments.get("isLive");
                boolean autoPlay = (boolean)arguments.get("autoPlay");
                boolean startMuted = (boolean)arguments.get("startMuted");
                String adTagUrl = (String)arguments.get("adTagUrl");

                this.isLive = isLive;
                this.videoId = videoId;
                this.adTagUrl = adTagUrl;
                this.startMuted = startMuted;
                boolean loadMediaWithoutAds = false;
                if (arguments.containsKey("withoutAds")) {
                    loadMediaWithoutAds = (boolean) arguments.get("withoutAds");
                }

                // Without ads, content loads at once with the caller's autoplay setting. With ads,
                // the ad state is reset and the ad view shown, and nothing plays until "play"
                // prepares the ad player; content then always autoplays.
                if (loadMediaWithoutAds) {
                    adsFinished = true;
                    playerView.setVisibility(View.GONE);
                    loadVideo(videoId, isLive, autoPlay, startMuted);
                } else {
                    adsFinished = false;
                    started = false;
                    adPodStarted = false;
                    playerView.setVisibility(View.VISIBLE);
                }
                break;
            case "play":
                // play and pause may carry skipAds, which replaces the current value before
                // acting; a null argument keeps it.
                HashMap<String, Object> playArguments = ((HashMap<String, Object>) methodCall.arguments);
                if (playArguments != null){
                    skipAds = (boolean)playArguments.get("skipAds");
                }
                play();
                break;
            case "pause":
                HashMap<String, Object> pauseArguments = ((HashMap<String, Object>) methodCall.arguments);
                if (pauseArguments != null){
                    skipAds = (boolean)pauseArguments.get("skipAds");
                }
                pause();
                break;
            case "seek":
                // Seek is ignored until the SDK exists.
                if (sdk == null) {
                    break;
                }
                try {
                    JSONObject videoDetails = sdk.metadata.getStatus();
                    Double newPositionSec = ((Double) methodCall.arguments);
                    // Seconds become a whole percent of the duration in ms, e.g. 30 s of 120000 ms gives 25.
                    seekToPercent((int)((newPositionSec * 1000 / videoDetails.getInt("duration")) * 100));
                    // The reply carries the playhead the SDK reports right after the seek, as a
                    // double.
                    sendEvent("onSeekVideo", Double.valueOf(sdk.metadata.getStatus().getInt("playheadTime")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            // Shows captions when they are off and hides them when they are on.
            case "turnoncaptions":
                if(!captionsOn) {
                    showCaptions();
                } else {
                    hideCaptions();
                }
                break;
            // Answered with success but does nothing.
            case "closeplayer":
                break;
            case "mute":
                mute();
                break;
            case "unmute":
                unmute();
                break;
            case "setvolume":
                // Expects a double and changes only the SDK volume.
                double newVolumeLevel = ((Double)methodCall.arguments);
                setVolume(newVolumeLevel);
                break;
            default:
                result.notImplemented();
                return;
        }
        result.success(null);
    }
}
