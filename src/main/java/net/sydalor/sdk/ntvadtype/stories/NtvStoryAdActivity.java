/*
 * Opens a web view that renders story HTML passed in the launching intent, with explode enter and
 * exit transitions on newer platforms. Before loading, it registers a StoryAdBridge under the name
 * nativoSDK so page script can reach the activity. It also replaces a placeholder in the HTML with
 * the slide number stored in SdkEnvironment for the story key. The progress bar stays visible
 * until the web view reports the page finished.
 */
package net.sydalor.sdk.ntvadtype.stories;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.transition.Explode;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.newssynergy.wearecentralpa.R;
import app.core.SdkEnvironment;
import nativo.logging.LogManager;
import nativo.logging.Logger;

/**
 * Activity that shows a story ad in a web view.
 */
public class NtvStoryAdActivity extends Activity {

    private static final Logger LOG = LogManager.create(NtvStoryAdActivity.class.getName());
    private Integer storyKey;

    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Content transitions must be requested before setContentView adds content, which is why
        // this block comes first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
            getWindow().setAllowEnterTransitionOverlap(true);

            // explode transition when entering this screen
            getWindow().setEnterTransition(new Explode());

            // explode transition when leaving this screen
            getWindow().setExitTransition(new Explode());
        }

        String storyData = getIntent().getStringExtra("ntvStoryData");
        // Defaults to -1 when the intent carries no key, and that value is still used for the
        // bridge and the slide lookup.
        storyKey = getIntent().getIntExtra("ntvStoryKey", -1);

        setContentView(R.layout.ntv_stories_ad_layout);
        WebView storyAdWebView = (WebView) findViewById(R.id.default_stories_webView);
        progressBar = (ProgressBar) findViewById(R.id.storyProgressBar);

        // Script must be enabled for the page to call the bridge registered below.
        storyAdWebView.getSettings().setJavaScriptEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            SdkEnvironment.getInstance().getCookieManager().acceptThirdPartyCookies(storyAdWebView);
            SdkEnvironment.getInstance().getCookieManager().setAcceptThirdPartyCookies(storyAdWebView, true);
        }
        storyAdWebView.addJavascriptInterface(new StoryAdBridge(this, storyKey), "nativoSDK");

        // Replaces the quoted placeholder, quotes included, with the stored number so the page
        // starts from the slide already tracked for this key.
        storyData = storyData.replace("\"@setSlideNumberTracked\"", Integer.toString(SdkEnvironment.getInstance().getSlideNumberTracked(storyKey)));
        LOG.debug("called slide to restart tracking " + SdkEnvironment.getInstance().getSlideNumberTracked(storyKey));

        storyAdWebView.setBackgroundColor(Color.BLACK);
        storyAdWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
            }
        });

        // Loads the HTML as data under a fixed base URL, so relative references resolve against
        // that origin.
        storyAdWebView.loadDataWithBaseURL("https://www.storyads.example", storyData, "text/html; charset=utf-8", "UTF-8", null);
    }


}
