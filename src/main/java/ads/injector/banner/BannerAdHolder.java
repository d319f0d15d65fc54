/*
 * Declares what a banner ad holder exposes: its text, image, web and call-to-action views, date
 * formatting, title and body-with-link setters, a page-loaded hook and an expanded state.
 */
package ads.injector.banner;

import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Date;

import ads.injector.AdViewBase;

public interface BannerAdHolder extends AdViewBase {

	String formatDate(Date dateTime);

	void setTitle(String caption);

	void setTextAndLink(String body, String finalUrl);

	TextView getTitleView();

	TextView getBodyView();

	TextView getSponsorView();

	ImageView getIconView();

	ImageView getImageView();

	void onPageLoaded();

	WebView getWebView();

	TextView getCtaView();

	boolean isExpanded();
}
