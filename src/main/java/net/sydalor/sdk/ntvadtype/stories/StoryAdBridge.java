/*
 * Keeps the activity and story key so methods called from page script can finish the activity,
 * store a slide number under the key in SdkEnvironment, or open a link with a view intent.
 */
package net.sydalor.sdk.ntvadtype.stories;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import app.core.SdkEnvironment;

/**
 * Exposes story controls to the JavaScript of the story page.
 */
class StoryAdBridge {

    private Activity activity;
    private Integer storyKey;

    public StoryAdBridge(Activity activity, Integer storyKey) {
        this.activity = activity;
        this.storyKey = storyKey;
    }

    /**
     * Closes the Story
     */
    @JavascriptInterface
    public void close() {
        activity.finish();
    }

    @JavascriptInterface
    public void setSlideNumberTracked(String slideNumber) {
        // Integer.parseInt throws NumberFormatException if the page passes a non-numeric string.
        SdkEnvironment.getInstance().setSlideNumberTracked(storyKey, Integer.parseInt(slideNumber));
    }

    @JavascriptInterface
    public void learnMore(String linkToOpen) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(linkToOpen));
        activity.startActivity(i);
    }
}
