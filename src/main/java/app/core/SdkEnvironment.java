/*
 * Holds process-wide SDK state in one lazily created instance: the app and current contexts, host
 * app identity, consent strings, tracked story slides and a shared image loader. attach must run
 * first, because image loading and screen size read the application context. After it come
 * register and, optionally, registerActivity, which points getContext at the activity. The
 * remaining methods are stateless helpers for visibility, time and progress arithmetic, query
 * strings and mute-button display.
 */
package app.core;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.widget.ImageView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import ad.model.AdInfo;
import ads.video.AdSession;

/**
 * The SDK's view of the host app and the device: contexts, cookies, app identity, privacy
 * strings, error reporting and the view helpers shared by the injectors and trackers.
 */
public class SdkEnvironment {
    private static final String TAG = "SdkEnvironment";
    private static final String SDK_VERSION = "1.0.0";
    private static SdkEnvironment instance;

    private Context appContext;
    /**
     * Falls back to the application context until an activity is registered; registerActivity
     * replaces it, and a later attach leaves it alone.
     */
    private Context context;
    private String appVersion = "";
    private String bundleId = "";
    private String gdprConsentString = "";
    private String usPrivacyString = "";
    private final Map<String, String> properties = new HashMap<>();
    private final Map<Integer, Integer> slidesTracked = new HashMap<>();
    private ImageLoader imageLoader;

    private SdkEnvironment() {
    }

    public static synchronized SdkEnvironment getInstance() {
        if (instance == null) {
            instance = new SdkEnvironment();
        }
        return instance;
    }

    /**
     * Keeps the application context; until an activity registers, it is also the SDK's context.
     */
    public void attach(Context context) {
        // Uses getApplicationContext so the singleton never holds an activity through appContext.
        this.appContext = context.getApplicationContext();
        if (this.context == null) {
            this.context = this.appContext;
        }
    }

    /**
     * Reads the host app's identity, which goes with every request.
     */
    public void register(Context context) {
        bundleId = context.getPackageName();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(bundleId, 0);
            // A null versionName becomes an empty string; if the lookup throws, the error is
            // logged and appVersion keeps its earlier value.
            appVersion = info.versionName == null ? "" : info.versionName;
        } catch (Exception e) {
            reportException(e);
        }
    }

    /**
     * The activity that ads are shown in; story ads and click-outs start from it.
     */
    public void registerActivity(Activity activity) {
        this.context = activity;
    }

    public Context getContext() {
        return context;
    }

    public Context getAppContext() {
        return appContext;
    }

    public CookieManager getCookieManager() {
        return CookieManager.getInstance();
    }

    public void setCookie(String domain, String cookie) {
        getCookieManager().setCookie(domain, cookie);
    }

    public String getSdkVersion() {
        return SDK_VERSION;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getBundleId() {
        return bundleId;
    }

    /**
     * Keeps the consent strings that requests carry: "1YN-" style US privacy string when CCPA
     * applies, "1" or "0" for GDPR consent when GDPR applies, and "" otherwise.
     */
    public void applyPrivacySettings(boolean shouldApplyCcpa, boolean hasCcpaConsent, boolean shouldApplyGdpr, boolean hasGdprConsent) {
        // For example CCPA applying without consent gives 1YY-, with consent 1YN-; when CCPA does
        // not apply the string is empty.
        usPrivacyString = shouldApplyCcpa ? "1Y" + (hasCcpaConsent ? "N" : "Y") + "-" : "";
        // GDPR applying with consent gives 1, without gives 0, and not applying gives an empty
        // string.
        gdprConsentString = shouldApplyGdpr ? (hasGdprConsent ? "1" : "0") : "";
    }

    public String getGdprConsentString() {
        return gdprConsentString;
    }

    public String getUsPrivacyString() {
        return usPrivacyString;
    }

    public void setProperty(String key, String value) {
        properties.put(key, value);
    }

    public void reportException(Throwable e) {
        Log.e(TAG, "SDK error", e);
    }

    /**
     * Loads the image into the view; a preview image keeps its aspect ratio across the view's
     * width.
     */
    public void loadImage(String url, ImageView imageView, AdInfo.ScaleType scaleType, boolean preview) {
        // A missing view or a null or empty URL makes the call a no-op, leaving the view
        // unchanged.
        if (imageView == null || url == null || url.isEmpty()) {
            return;
        }
        // Adjusting view bounds lets a preview image size the view to its own aspect ratio.
        imageView.setAdjustViewBounds(preview);
        // ASPECT_FILL crops to fill the view; every other scale type fits the whole image inside
        // it.
        imageView.setScaleType(scaleType == AdInfo.ScaleType.ASPECT_FILL ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);
        if (imageLoader == null) {
            // Built with the application context, so attach must have run before the first image
            // load.
            imageLoader = new ImageLoader(appContext);
        }
        imageLoader.display(url, imageView);
    }

    public Point getScreenSize() {
        Point size = new Point();
        WindowManager windowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getSize(size);
        return size;
    }

    public int min(int[] values) {
        // An empty array returns Integer.MAX_VALUE, and max likewise returns Integer.MIN_VALUE.
        int min = Integer.MAX_VALUE;
        for (int value : values) {
            min = Math.min(min, value);
        }
        return min;
    }

    public int max(int[] values) {
        int max = Integer.MIN_VALUE;
        for (int value : values) {
            max = Math.max(max, value);
        }
        return max;
    }

    public int getVisiblePercent(View view) {
        return getVisiblePercent(view, new Rect());
    }

    /**
     * The share of the view's area that is on screen, 0 to 100; visibleRect receives the visible
     * part.
     */
    public int getVisiblePercent(View view, Rect visibleRect) {
        // A hidden view, a detached one or one fully off screen counts as zero.
        if (view == null || !view.isShown() || !view.getGlobalVisibleRect(visibleRect)) {
            return 0;
        }
        // Products are taken in long so large views cannot overflow int; a view with zero width or
        // height reports zero.
        long area = (long) view.getWidth() * view.getHeight();
        if (area <= 0) {
            return 0;
        }
        // For example a 200 by 100 view with a 200 by 50 visible part gives 10000 times 100 over
        // 20000, which is 50.
        return (int) ((long) visibleRect.width() * visibleRect.height() * 100 / area);
    }

    /**
     * Marks an ad view as active or not; nothing in the SDK reads the mark but the view itself.
     */
    public void updateAdViewState(ViewGroup adView, boolean active) {
        if (adView != null) {
            adView.setActivated(active);
        }
    }

    public int getSlideNumberTracked(Integer storyKey) {
        Integer slide = slidesTracked.get(storyKey);
        // A story with no recorded slide reads as 0.
        return slide == null ? 0 : slide;
    }

    public void setSlideNumberTracked(Integer storyKey, int slide) {
        slidesTracked.put(storyKey, slide);
    }

    /**
     * Milliseconds as m:ss, or h:mm:ss from an hour on.
     */
    public String formatTime(int millis) {
        // Negative input is clamped to zero and milliseconds are truncated to whole seconds; the
        // US locale keeps the digits ASCII.
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            // For example 3725000 ms is 3725 s, which gives 1:02:05; 75000 ms takes the shorter
            // branch and gives 1:15.
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    public int getProgressPercent(long position, long duration) {
        if (duration <= 0) {
            return 0;
        }
        // Position 30000 of duration 120000 gives 25; a zero or negative duration returns 0
        // instead of dividing by it.
        return (int) (position * 100 / duration);
    }

    public int getPositionFromPercent(int percent, int length) {
        // Multiplies in long before dividing, so 25 percent of length 1000 gives 250 without
        // overflow on large lengths.
        return (int) ((long) length * percent / 100);
    }

    /**
     * The map as "&key=value" pairs, URL-encoded, to append to a URL that has a query already.
     */
    public String toQueryString(Map<String, String> params) {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            try {
                // Each key and value is form-encoded as UTF-8, so a space becomes a plus sign; an
                // empty map gives an empty string, and pairs follow the map's iteration order.
                query.append('&').append(URLEncoder.encode(param.getKey(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                reportException(e);
            }
        }
        return query.toString();
    }

    /**
     * Shows the holder's mute button over the playing video, selected while the sound is off.
     */
    public void showMuteButton(ViewGroup videoView, ImageView muteButton, AdSession session) {
        if (muteButton == null) {
            return;
        }
        // Selected means muted; session must be non-null because its mute state is read.
        muteButton.setSelected(session.isMuted());
        muteButton.setVisibility(View.VISIBLE);
        muteButton.bringToFront();
    }
}
