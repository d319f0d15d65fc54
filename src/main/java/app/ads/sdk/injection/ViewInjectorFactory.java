/*
 * Acts as a process-wide registry of ad templates and turns an ad kind into a view type, then into
 * a fresh injector. The app registers templates through the register methods. Ad serving then
 * calls getViewType and one of the getInjector overloads, which either wraps the registered
 * template or checks the class of a template passed with the call. Every call builds a new
 * injector, and a null result means no template fits.
 */
package app.ads.sdk.injection;

import ad.model.AdInfo;
import ad.model.AdSection;
import ads.injector.AdViewBase;
import ads.injector.banner.BannerAdHolder;
import ads.injector.nativead.NativeAdHolder;
import ads.injector.nativead.NativeAdInjector;
import ads.injector.web.WebAdHolder;
import ads.injector.web.WebAdInjector;
import ads.video.AdSettings;
import ads.video.VideoAdInjector;

/**
 * Keeps the templates the app registers, one per view type, and makes the injector that binds an
 * ad of that type onto its template.
 */
public class ViewInjectorFactory {
    private static ViewInjectorFactory instance;

    private BannerAdHolder landingPage;
    private NativeAdHolder nativeAd;
    private AdSettings videoAd;

    private ViewInjectorFactory() {
    }

    /**
     * Lazily creates the single instance; synchronized so concurrent first calls share one object.
     */
    public static synchronized ViewInjectorFactory getInstance() {
        if (instance == null) {
            instance = new ViewInjectorFactory();
        }
        return instance;
    }

    /**
     * Each register call replaces the previous template of its kind; passing null clears it.
     */
    public void registerLandingPage(BannerAdHolder landingPage) {
        this.landingPage = landingPage;
    }

    public void registerNativeAd(NativeAdHolder nativeAd) {
        this.nativeAd = nativeAd;
    }

    public void registerVideoAd(AdSettings videoAd) {
        this.videoAd = videoAd;
    }

    /**
     * The template type that shows an ad of this kind; story ads open from a native template.
     */
    public AdInfo.ViewType getViewType(AdInfo.AdSettings adKind) {
        // For example IN_FEED_AUTO_PLAY_VIDEO maps to VIDEO, while any kind not listed falls
        // through to NATIVE.
        switch (adKind) {
            case IN_FEED_VIDEO:
            case IN_FEED_AUTO_PLAY_VIDEO:
                return AdInfo.ViewType.VIDEO;
            case STANDARD_DISPLAY:
                return AdInfo.ViewType.STANDARD_DISPLAY;
            default:
                return AdInfo.ViewType.NATIVE;
        }
    }

    /**
     * The injector for the registered template of that type, or null when none is registered.
     */
    public ViewInjector getInjector(AdInfo.ViewType viewType, AdSection section, int index) {
        // Only NATIVE and VIDEO are served from registered templates; any other type, or a type
        // whose template was never registered, returns null.
        if (viewType == AdInfo.ViewType.NATIVE && nativeAd != null) {
            return new NativeAdInjector(nativeAd);
        } else if (viewType == AdInfo.ViewType.VIDEO && videoAd != null) {
            return new VideoAdInjector(videoAd);
        }
        return null;
    }

    /**
     * The injector for a template handed in with the ad call, when it fits the view type.
     */
    public ViewInjector getInjector(AdViewBase template, AdInfo.ViewType viewType, AdSection section) {
        // The instanceof checks both pick the injector and guard the cast, so a template of the
        // wrong class yields null rather than an exception.
        if (viewType == AdInfo.ViewType.NATIVE && template instanceof NativeAdHolder) {
            return new NativeAdInjector((NativeAdHolder) template);
        } else if (viewType == AdInfo.ViewType.VIDEO && template instanceof AdSettings) {
            return new VideoAdInjector((AdSettings) template);
        } else if (viewType == AdInfo.ViewType.STANDARD_DISPLAY && template instanceof WebAdHolder) {
            return new WebAdInjector((WebAdHolder) template);
        }
        return null;
    }
}
