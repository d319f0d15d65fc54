/*
 * Renders an HTML display ad in the holder's WebView and routes its navigation and touches.
 * injectView stores the ad and section in fields, sizes the WebView from the ad's width and height
 * in dp, installs the shared client and touch listener, and then loads the ad HTML. The client
 * reports page load and errors to the holder, and it passes each non-null link the page opens to
 * the section's event handler instead of loading it. The fields are written before the listeners
 * are installed, and a later injectView overwrites them, so the callbacks always act on the most
 * recently injected ad.
 */
package ads.injector.web;

import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ads.injector.AdViewBase;
import ad.model.AdInfo;
import ad.model.AdRequester;
import ad.model.AdSection;
import app.ads.sdk.injection.ViewInjector;
import nativo.logging.LogManager;
import nativo.logging.Logger;

/**
 * Class that handles standard display (HTML) ads.
 */
public class WebAdInjector implements ViewInjector {
    private static final Logger logger = LogManager.create(WebAdInjector.class.getName());
    protected WebAdHolder holder;
    /**
     * This starts true and turns false only after a CTA request succeeds; nothing in this class
     * sets it back to true.
     */
    private boolean touchPending = true;
    private AdInfo ad;
    private AdSection adCallback;
    /**
     * This is one instance shared by every WebView this injector loads, and its callbacks read the
     * ad and section fields.
     */
    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            holder.onPageLoaded();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Each non-null URL goes to the handler with the ad template, and returning true stops
            // the WebView from navigating; a null URL falls through to normal loading.
            if (url != null) {
                adCallback.getEventHandler().putParam(WebAdInjector.this.ad.getAdTemplate(), url);
                return true;
            }
            return false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // On a load error the holder shows the description and the ad is marked with
            // setAdContent(false).
            holder.showError(description);
            ad.setAdContent(false);
        }
    };
    // requests the CTA url on touch until one request has succeeded
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (touchPending) {
                // Only ACTION_DOWN sends a request, so one tap sends at most one; until a request
                // succeeds, every later press sends another.
                if (ad != null && event.getAction() == MotionEvent.ACTION_DOWN) {
                    AdRequester.getInstance().fetchUrl(
                            ad.getCtaUrl(),
                            new Runnable() {
                                @Override
                                public void run() {
                                    touchPending = false;
                                }
                            },
                            null
                    );
                }
            }
            // Returning false leaves the event unconsumed, so the WebView still handles the touch.
            return false;
        }
    };

    public WebAdInjector(WebAdHolder holder) {
        this.holder = holder;
    }

    @Override
    public AdViewBase getView() {
        return holder;
    }

    @Override
    public void injectView(View view, AdInfo ad, AdSection adCallback) {
        if (view == null) {
            logger.logError("Error inflating view for NtvStandardDisplayAdInjector!");
            return;
        }
        holder.attachView(view);
        // These fields are set before the listeners are attached below, because the listeners'
        // callbacks read them.
        this.ad = ad;
        this.adCallback = adCallback;

        // Without a WebView in the holder, the view is attached but nothing is sized or loaded.
        if (holder.getWebView() != null) {

            ViewGroup.LayoutParams params = holder.getWebView().getLayoutParams();
            // The ad size is in dp and is converted to pixels; for example, 300 dp at density 2.0
            // gives 600 px, and the int cast drops any fraction.
            params.width = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    ad.getStandardDisplayWidth(),
                    view.getResources().getDisplayMetrics());
            params.height = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    ad.getStandardDisplayHeight(),
                    view.getResources().getDisplayMetrics());
            holder.getWebView().setLayoutParams(params);
            holder.getWebView().getSettings().setJavaScriptEnabled(true);
            holder.getWebView().setOnTouchListener(touchListener);
            holder.getWebView().setWebViewClient(webViewClient);
            holder.getWebView().setWebChromeClient(new WebChromeClient());
            // The HTML string is loaded as UTF-8 text/html with no base URL and no history URL.
            holder.getWebView().loadDataWithBaseURL(null, ad.getStandardDisplayHtml(), "text/html", "UTF-8", null);
        }
    }
}
