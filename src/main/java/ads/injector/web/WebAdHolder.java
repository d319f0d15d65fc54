/*
 * A holder for HTML ads that exposes its WebView, a page-loaded hook and error display.
 */
package ads.injector.web;

import android.webkit.WebView;

import ads.injector.AdViewBase;

public interface WebAdHolder extends AdViewBase {

	void showError(String description);

	void onPageLoaded();

	WebView getWebView();
}
