/*
 * Shows the provider's login page in a WebView, loaded from the intent's "url" extra. When the
 * WebView is about to load the AccessEnabler redirect URL, login counts as done: the manager is
 * asked for the authentication token and the activity closes. Leaving any other way (the back key,
 * the on-screen back icon, or a pause before that redirect) passes no provider to selectProvider
 * and then requests the token. Only the back paths also dispatch EVENT_LOGIN_CANCELLED.
 * redirectFinished tells onPause which of these cases it is in.
 */
package media.player.sdk.auth.syvalor;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.adobe.adobepass.accessenabler.api.AccessEnabler;
import com.adobe.adobepass.accessenabler.utils.Log;
import com.jalvilix.androidsdk.util.DeviceUtils;
import com.jalvilix.androidsdk.util.SdkLog;

import app.resource.ids.ViewIds;
import com.newssynergy.wearecentralpa.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class MvpdLoginActivity extends Activity {
    private WebView webView;
    /**
     * Set only when the redirect URL is caught. onPause reads it so that the finish() after a
     * successful login does not take the leaving path.
     */
    protected boolean redirectFinished = false;

    @Override
    public void onBackPressed()
    {
        SdkLog.logDebug("MvpdLoginActivity", "android back button is pressed.");
        SyvaLorManager mgr = SyvaLorManager.getInstance();
        // Passes no provider before asking for the token, the same way onPause does when the page
        // is left.
        mgr.selectProvider(null);
        mgr.getAuthenticationToken();
        Bundle b = new Bundle();
        mgr.dispatchEvent(AbstractEventHandler.SyvaLorEventType.EVENT_LOGIN_CANCELLED, b);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean isTablet = DeviceUtils.isTablet(this);
        // Tablets lock to landscape and phones to portrait. Both still follow the sensor to flip
        // within that orientation.
        setRequestedOrientation(isTablet ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        String url = getIntent().getStringExtra("url");

        setContentView(R.layout.mvpd_login);

        // init the web view
        webView = (WebView)findViewById(ViewIds.mvpd_login_webview);
        webView.setWebViewClient(webViewClient);
        WebSettings webSettings = webView.getSettings();
        // The WebView keeps no form data or passwords. JavaScript runs, and scripts may open
        // windows.
        webSettings.setSaveFormData(false);
        webSettings.setSavePassword(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        Log.d("MvpdLoginActivity", "Loading: " + url);
        webView.loadUrl(url);

        findViewById(ViewIds.adobe_pass_frame_back_button).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onBackPressed();
                    }
                }
        );
    }

    private final WebViewClient webViewClient = new WebViewClient() {

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d("MvpdLoginActivity", "Page loaded: " + url);
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.d("MvpdLoginActivity", "Page started: " + url);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.d("MvpdLoginActivity", description);
            Log.d("MvpdLoginActivity", failingUrl);
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            Log.d("MvpdLoginActivity", "Terminating due to SSL error.");
            // Cancelling stops the load on any SSL error. No certificate problem lets the page
            // continue.
            handler.cancel();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d("MvpdLoginActivity", "Loading URL: " + url);
            try {
                // The constant is decoded as UTF-8 before an exact string comparison. A URL that
                // differs in any character, including an extra query string, does not match and
                // loads normally.
                if (url.equals(URLDecoder.decode(AccessEnabler.ADOBEPASS_REDIRECT_URL, "UTF-8"))) {
                    SyvaLorManager mgr = SyvaLorManager.getInstance();
                    mgr.getAuthenticationToken();
                    redirectFinished = true;
                    finish();
                    // Returning true keeps the WebView from loading the redirect URL itself.
                    return true;
                }
            } catch (UnsupportedEncodingException e) {
                // An encoding failure falls through to false, so the WebView loads the URL as
                // usual.
                e.printStackTrace();
            }
            return false;
        }
    };

    @Override
    public void onPause() {
        // Any pause before the redirect, such as pressing the home key, is handled like leaving
        // the login page, and the activity closes.
        if (redirectFinished == false) {
            SdkLog.logDebug("MvpdLoginActivity", "android home button is pressed.");
            SyvaLorManager mgr = SyvaLorManager.getInstance();
            mgr.selectProvider(null);
            mgr.getAuthenticationToken();
            finish();
        }
        super.onPause();
    }
}
