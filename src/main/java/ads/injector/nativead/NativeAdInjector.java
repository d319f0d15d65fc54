/*
 * Fills a native ad holder's views from an AdInfo and wires up click handling. injectView attaches
 * the inflated view to the holder and, for each view the holder supplies, sets the title, author
 * line, body, images, date and choices icon. It then registers the view with the section's event
 * handler and sends clicks on the view and on the main image to handleClick. handleClick fires the
 * click trackers and then acts on the ad kind: it passes a URL for click-out ads, records a count
 * for native ads, or opens the story activity for story ads. The holder passed to the constructor
 * is reused, so each injectView call attaches its new view to that same holder.
 */
package ads.injector.nativead;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONArray;

import ads.injector.AdViewBase;
import ad.model.AdEventHandler;
import ad.model.AdInfo;
import ad.model.AdRequester;
import ad.model.AdSection;
import app.core.SdkEnvironment;
import sdk.ads.core.common.CustomTypefaceSpan;
import app.ads.sdk.injection.ViewInjector;
import nativo.logging.LogManager;
import nativo.logging.Logger;

import net.sydalor.sdk.ntvadtype.stories.NtvStoryAdActivity;

/**
 * One injector owns one holder, and getView returns that holder, so callers get the object the
 * views were bound through.
 */
public class NativeAdInjector implements ViewInjector {
    private static final Logger logger = LogManager.create(NativeAdInjector.class.getName());
    protected NativeAdHolder holder;

    public NativeAdInjector(NativeAdHolder holder) {
        this.holder = holder;
    }

    /**
     * Sends the click tracking requests and then performs the ad's click action.
     *
     * @param ad - AdInfo instance
     * @param callback - event handler of the ad's section
     */
    private void handleClick(AdInfo ad, AdEventHandler callback) {
        // Every Exception is caught and only logged, including a JSON read error or a failed
        // context cast, so none escapes to the click listener that called this.
        try {
            // Third-party trackers are sent only when the list is non-null and on KitKat or later;
            // each array entry is a URL, and failures are only logged.
            if (ad.getClickThirdPartyTrackingUrls() != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                JSONArray buildArray = ad.getClickThirdPartyTrackingUrls();
                for (int i = 0; i < buildArray.length(); i++) {
                    AdRequester.getInstance().fetchUrl(buildArray.getString(i), null, new Runnable() {
                        @Override
                        public void run() {
                            logger.warning("Failed to complete the third tracking request. Please contact sdksupport@adsdk.example.");

                        }
                    });
                }
            }

            // The extra-info value is used as one more tracking URL, and its failure handler only
            // logs.
            if (ad.getExtraInfo() != null) {
                AdRequester.getInstance().fetchUrl(ad.getExtraInfo(), null, new Runnable() {
                    @Override
                    public void run() {
                        logger.warning("Failed to complete the dfp tracking request. Please contact sdksupport@adsdk.example.");
                    }
                });
            }

            // The action depends on the ad kind; any kind not listed falls to default, and only
            // the trackers above run.
            switch (ad.getAdKind()) {
                case CLICK_OUT:
                    // Click-out ads hand the article URL to the section's event handler, keyed by
                    // the ad template.
                    callback.putParam(ad.getAdTemplate(), ad.getArticleUrl());
                    break;
                case NATIVE:
                    // Native ads record the ad id as an int; a null boxed id throws here and is
                    // caught and logged below.
                    callback.recordCount(ad.getAdTemplate(), ad.getAdId().intValue());
                    break;
                case STORY:
                    // On Lollipop and later this context is cast to Activity for the transition;
                    // if it is not an Activity, a ClassCastException is logged and nothing opens.
                    Context context = SdkEnvironment.getInstance().getContext();
                    Bundle options = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        options = ActivityOptions.makeSceneTransitionAnimation((Activity) context).toBundle();
                    }
                    // The story HTML and the ad's hashCode are passed as extras; on older releases
                    // options stays null and the activity opens without the scene transition.
                    context.startActivity(
                            new Intent(context, NtvStoryAdActivity.class)
                                    .putExtra("ntvStoryData", ad.getGenericHtmlContent())
                                    .putExtra("ntvStoryKey", ad.hashCode()),
                            options
                    );

                    break;
                default:
                    break;

            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    public AdViewBase getView() {
        return holder;
    }

    @Override
    public void injectView(View view, final AdInfo ad, AdSection section) {
        // A null view means inflation failed; the error is logged and nothing is bound or tracked.
        if (view == null) {
            logger.logError("Error inflating view for NtvNativeAdInjector!");
            return;
        }

        // Each view step below is guarded, and it is skipped when the holder returns null for that
        // view.
        holder.attachView(view);
        // The handler is read once and captured, so the click listeners that run later use this
        // section's handler.
        final AdEventHandler callback = section.getEventHandler();


        if (holder.getTitleView() != null) {
            holder.getTitleView().setText(ad.getTitle());
        }

        // Click-out titles are rebuilt with a trailing glyph from a bundled icon font, and this
        // replaces the plain text set just above.
        if (ad.getAdKind().equals(AdInfo.AdSettings.CLICK_OUT) && holder.getTitleView() != null) {
            Typeface tf = Typeface.createFromAsset(holder.getTitleView().getContext().getAssets(), "fonts/click_out_icon.ttf");
            // The text is the title, a space and one icon character; for example, the title "Sale"
            // gives a six-character string.
            SpannableStringBuilder ssb = new SpannableStringBuilder(ad.getTitle() + " " + '\ue900');
            // The span covers only the last character; for "Sale" the start is 5 and the end is 6,
            // so only the icon glyph uses the font.
            ssb.setSpan(new CustomTypefaceSpan("", tf), ad.getTitle().length() + 1, ad.getTitle().length() + 2,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            holder.getTitleView().setText(ssb);
        }

        if (holder.getCtaView() != null) {
            // The call-to-action view shows the author, so author X gives "By X".
            holder.getCtaView().setText(String.format("%s %s", "By", ad.getAuthor()));
        }

        if (holder.getBodyView() != null) {
            holder.getBodyView().setText(ad.getPreviewText());
        }

        if (holder.getImageView() != null) {
            // The preview image loads with fill scaling and a true final flag, while the icon
            // below uses fit scaling and false.
            SdkEnvironment.getInstance().loadImage(ad.getPreviewImage(), holder.getImageView(), AdInfo.ScaleType.ASPECT_FILL, true);
            // The image gets its own click listener in addition to the one on the root view, and
            // both lead to handleClick.
            holder.getImageView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleClick(ad, callback);
                }
            });
        }

        if (holder.getIconView() != null) {
            SdkEnvironment.getInstance().loadImage(ad.getAuthorImage(), holder.getIconView(), AdInfo.ScaleType.ASPECT_FIT, false);
        }

        if (holder.getSponsorView() != null) {
            // The holder may format the date itself; a null result falls back to the yyyy-MM-dd
            // pattern in US locale.
            String text = holder.formatDate(ad.getDateTime());

            if (text == null) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                text = dateFormat.format(ad.getDateTime());

            }
            holder.getSponsorView().setText(text);
        }

        // setChoicesVisible(true) is called for every ad; the check below then hides the choices
        // image itself with GONE when the ad has no choices URL.
        holder.setChoicesVisible(true);

        if (holder.getChoicesView() != null) {
            if (ad.getAdChoicesUrl() != null) {
                // The choices image always loads a fixed icon URL; only the click target comes
                // from the ad.
                SdkEnvironment.getInstance().loadImage(
                        "https://cdn.adsdk.example/adChoices.png", holder.getChoicesView(),
                        AdInfo.ScaleType.ASPECT_FIT, false);
                holder.getChoicesView().setClickable(true);
                holder.getChoicesView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap opens the ad's choices URL with ACTION_VIEW, started from the ad
                        // view's context.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ad.getAdChoicesUrl()));
                        view.getContext().startActivity(intent);
                    }
                });
            } else {
                holder.getChoicesView().setVisibility(View.GONE);
            }
        }

        // Register the view for tracking
        section.getEventHandler().trackView(view, holder, ad);

        // a click anywhere on the view is handled as an ad click
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleClick(ad,callback);
            }
        });
    }
}
