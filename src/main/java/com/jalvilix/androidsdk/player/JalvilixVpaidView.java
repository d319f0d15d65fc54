/*
 * Plays a VPAID ad inside a WebView. loadAd stores the VastAd, registers a JavascriptBridge under
 * the name "anvvpaidinterface" and loads a player page. The page pulls the ad data through
 * getConfig and reports progress through dispatchEvent, whose JSON eventName is mapped by a
 * reflection table filled in initWebView to the handlers a to f. Those handlers turn page events
 * into PlayerSdk dispatches and hide the view when the ad completes or fails. Bridge methods are
 * called on a WebView background thread, so view changes are posted to the main looper.
 */
package com.jalvilix.androidsdk.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.jalvilix.androidsdk.util.SdkLog;
import com.jalvilix.androidsdk.util.VastAd;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

import app.analytics.PlayerConstants;
import app.jalvilix.player.JalvilixConfig;
import app.jalvilix.player.PlayerSdk;
import app.jalvilix.player.VideoEvent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * VPAIDView is a view for playing vpaid ads in a web view.
 */
public class JalvilixVpaidView extends WebView {
    private static final String LOG_TAG = JalvilixVpaidView.class.getSimpleName();
    private VastAd adDataSource;
    /**
     * Maps event names to handler methods, e.g. "complete" to b; names missing from the map are
     * logged and dropped.
     */
    private HashMap<String, Method> eventHandlers = new HashMap<>();
    /**
     * Set by completion or error so a later "complete" cannot dispatch VIDEO_ENDED again; each
     * loadAd resets it.
     */
    private boolean videoEnded = false;

    /**
     * Constructs a new JalvilixVpaidView object with given context
     *
     * @param context the context to be used
     */
    public JalvilixVpaidView(Context context) {
        super(context);
        this.initWebView();
    }

    /**
     * Constructs a new JalvilixVpaidView with the specified context and set of attributes
     *
     * @param context the context to be used
     * @param attrs   the attribute set to be applied
     */
    public JalvilixVpaidView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initWebView();
    }

    /**
     * Constructs a new JalvilixVpaidView with the specified context, set of attributes and style attribute
     *
     * @param context  the context to be used
     * @param attrs    the attribute set to be applied
     * @param defStyle the style to apply to the attributes.
     */
    public JalvilixVpaidView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.initWebView();
    }

    static String getLogTag() {
        return LOG_TAG;
    }

    /**
     * Turns each raw tracking type into a JSON array of its URLs, e.g. key "start" with two URLs
     * becomes "start": [url1, url2]; a key whose conversion throws is skipped and the rest are
     * kept.
     */
    private JSONObject toJsonTrackingUrls(HashMap<String, ArrayList<String>> trackingUrls) {
        JSONObject jsonTrackingUrls = new JSONObject();
        for (String key : trackingUrls.keySet()) {
            try {
                ArrayList<String> urls = trackingUrls.get(key);
                jsonTrackingUrls.put(key, new JSONArray(urls));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonTrackingUrls;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        WebSettings settings = this.getSettings();
        // The player page needs JavaScript, DOM storage and autoplay without a user gesture to
        // start the ad; caching is off so every load fetches a fresh page.
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            settings.setMediaPlaybackRequiresUserGesture(false);
        }
        this.setWebChromeClient(new WebChromeClient());

        // setup methods for all vpaid events; handlers are looked up by their method names
        try {
            // All lookups share one try block, so a missing method stops registration of every
            // entry after it.
            eventHandlers.put("start", JalvilixVpaidView.class.getDeclaredMethod("f", JSONObject.class));
            eventHandlers.put("durationChange", JalvilixVpaidView.class.getDeclaredMethod("c", JSONObject.class));
            eventHandlers.put("complete", JalvilixVpaidView.class.getDeclaredMethod("b", JSONObject.class));
            eventHandlers.put("error", JalvilixVpaidView.class.getDeclaredMethod("d", JSONObject.class));
            eventHandlers.put("freepod", JalvilixVpaidView.class.getDeclaredMethod("e", JSONObject.class));
            eventHandlers.put("adClick", JalvilixVpaidView.class.getDeclaredMethod("a", JSONObject.class));
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the VPAID player page for the given VAST ad.
     *
     * @param ad the VAST ad.
     */
    public void loadAd(VastAd ad) {
        this.adDataSource = ad;
        String playerUrl = JalvilixConfig.getInstance().vpaidConfig.getValue(JalvilixConfig.SettingKey.player_url.toString());
        // Falls back to a fixed default page when the setting is absent, empty, or still just the
        // key name in square brackets.
        if (playerUrl == null || playerUrl.isEmpty() || playerUrl.equalsIgnoreCase("[" + JalvilixConfig.SettingKey.player_url.toString() + "]")) {
            playerUrl = "https://cdn.vpaid.example/vpaid/player.html";
        }
        this.videoEnded = false;
        final String url = playerUrl;
        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                // The bridge is added in the same main-thread task and before loadUrl, so the new
                // page can reach it; adDataSource is already set at this point, so getConfig has
                // data to return.
                addJavascriptInterface(new JavascriptBridge(), "anvvpaidinterface");
                loadUrl(url + "?device=android");
                setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Triggers when user tapped on AdView
     *
     * @param data objects with incoming data to be used
     */
    protected void a(JSONObject data) {
        PlayerSdk.dispatch(VideoEvent.VIDEOVIEW_TABBED, null);
    }

    /**
     * Fires when AdView Completed event catched
     *
     * @param data object with incoming data to be used
     */
    protected void b(JSONObject data) {
        // Only the first completion or error counts; later "complete" events stop here.
        if (this.videoEnded) return;
        this.videoEnded = true;
        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                setVisibility(View.INVISIBLE);
            }
        });
        PlayerSdk.dispatch(VideoEvent.VIDEO_ENDED, null);
    }

    /**
     * Handles the duration change event of the AdView
     *
     * @param data object with incoming data to be used
     */
    protected void c(JSONObject data) {
        try {
            // A missing params.duration only prints a stack trace; the event is still logged.
            data.getJSONObject("params").getInt("duration");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SdkLog.logDebug(LOG_TAG, "durationChange");
    }

    /**
     * Catches errors associated with AdView playback event
     *
     * @param data object with incoming data to be used
     */
    protected void d(JSONObject data) {
        // Marks the ad as ended so a later "complete" is ignored, then reports the failure with
        // canRetry false.
        this.videoEnded = true;
        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                setVisibility(View.INVISIBLE);
            }
        });
        Bundle bundle = new Bundle();
        bundle.putBoolean("canRetry", false);
        PlayerSdk.dispatch(VideoEvent.VIDEO_PLAYBACK_ERROR, bundle);
    }

    /**
     * Handles the free pod event of the AdView
     *
     * @param data object with incoming data to be used
     */
    protected void e(JSONObject data) {
        SdkLog.logDebug(LOG_TAG, "adFreePod");
        PlayerSdk.dispatch(PlayerConstants.EventType.EVENT_AD_FREE_POD, null);
    }

    /**
     * Fires when given AdView started playback
     *
     * @param data object with incoming data to be used
     */
    protected void f(JSONObject data) {
        PlayerSdk.dispatch(VideoEvent.VIDEO_STARTED, null);
    }

    private class JavascriptBridge {
        @JavascriptInterface
        public void dispatchEvent(String eventInfo) {
            SdkLog.logDebug(JalvilixVpaidView.getLogTag(), "dispatchEvent: eventInfo:" + eventInfo);
            try {
                JSONObject data = new JSONObject(eventInfo);
                // The page sends JSON with an eventName field, e.g. {"eventName":"start"} invokes
                // f and dispatches VIDEO_STARTED; the whole object is handed to the handler.
                Method handler = JalvilixVpaidView.this.eventHandlers.get(data.getString("eventName"));
                if (handler == null) {
                    SdkLog.logDebug(JalvilixVpaidView.getLogTag(), "dispatchEvent: no handler for " + data.getString("eventName"));
                    return;
                }
                handler.invoke(JalvilixVpaidView.this, data);
            } catch (JSONException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public String getConfig() {
            // Builds the ad description the page asks for; a JSONException stops the filling and
            // whatever keys were added so far are returned.
            JSONObject ret = new JSONObject();
            try {
                ret.put("adParams", JalvilixVpaidView.this.adDataSource.getAdParameters());
                ret.put("adUnit", JalvilixVpaidView.this.adDataSource.getMediaUrl());
                ret.put("width", JalvilixVpaidView.this.adDataSource.getMediaWidth());
                ret.put("height", JalvilixVpaidView.this.adDataSource.getMediaHeight());
                ret.put("adDuration", JalvilixVpaidView.this.adDataSource.getDurationMs());
                ret.put("trackingUrls", JalvilixVpaidView.this.toJsonTrackingUrls(JalvilixVpaidView.this.adDataSource.getTrackingByRawType()));
                ret.put("device", "android");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return ret.toString();
        }

        @JavascriptInterface
        public void log(String message) {
            // Forwards the page's own log lines to the SDK debug log under this class's tag.
            SdkLog.logDebug(JalvilixVpaidView.getLogTag(), "Log from VPAID Player: " + message);
        }

    }
}
