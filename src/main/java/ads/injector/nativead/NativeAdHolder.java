/*
 * Declares the views a native ad holder exposes for NativeAdInjector to fill, plus date formatting
 * and a switch for the choices view's visibility.
 */
package ads.injector.nativead;

import android.widget.ImageView;
import android.widget.TextView;

import java.util.Date;

import ads.injector.AdViewBase;

public interface NativeAdHolder extends AdViewBase {

	String formatDate(Date dateTime);
	void setChoicesVisible(boolean visible);

	TextView getTitleView();

	TextView getBodyView();

	TextView getSponsorView();

	ImageView getIconView();

	TextView getCtaView();

	ImageView getImageView();

	ImageView getChoicesView();
}
