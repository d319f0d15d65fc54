package nativo.ads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.Map;

import ad.config.AdType;
import ads.injector.banner.BannerAdHolder;
import ads.injector.nativead.NativeAdHolder;
import ads.video.AdSettings;
import ad.model.AdEventHandler;

/**
 * The interface for the SDK.
 * Call the static method {@link AdApiImpl#getInstance()} to get an instance of the API to start placing ads.
 */
public interface AdApi {

    /**
     * Returns the ad type of an ad placed at that index {@link AdType}
     *
     * @param sectionId Id of the desired ad section to be returned.
     * @param container the container used to place ads returned by this method.
     * @param index     index of the ad in list.
     *
     * @return the ad type, or {@link AdType#AD_TYPE_NONE} on error.
     */
    AdType getAdTypeForIndex(String sectionId, ViewGroup container, int index);

    /**
     * Enables Developer logs for debugging.
     */
    void enableDevLogs();

    /**
     * Initializes the SDK.
     *
     * @param context the Context used by your app.
     */
    void init(Context context);

    /**
     * Triggers a load of an ad used by a section.
     *
     * @param sectionId    Id of the section.
     * @param eventHandler Interface hooks for the the lifecycle of an ad. {@link AdEventHandler}
     * @param customParams Map of strings containing your custom match targeting key value pairs.
     */
    void prefetchAdForSection(String sectionId, AdEventHandler eventHandler,
                              Map<String, String> customParams);

    /**
     * Registers a landing page.
     *
     * @param landingPage Landing page to be registered.
     */
    void registerLandingPage(BannerAdHolder landingPage);

    /**
     * Registers a holder for a native ad.
     *
     * @param nativeAd Native ad holder to be registered.
     */
    void registerNativeAd(NativeAdHolder nativeAd);

    /**
     * Registers a holder for a video ad.
     *
     * @param videoAd Video ad holder to be registered.
     */
    void registerVideoAd(AdSettings videoAd);

    /**
     * Registers the handler used when an ad call passes none.
     *
     * @param eventHandler Interface hooks for the lifecycle of an ad. {@link AdEventHandler}
     */
    void registerEventHandler(AdEventHandler eventHandler);

    /**
     * Inserts an ad in the desired ViewGroup.
     *
     * @param adContainerView view that will show the ad.
     * @param viewGroup       the container that will hold the ad.
     * @param sectionId       Id of the section.
     * @param index           index of the ad in the ViewGroup.
     * @param eventHandler    Interface used for callbacks at different stages of an ad lifecycle.
     *                        {@link AdEventHandler}
     * @param customParams    Map of strings containing your custom match targeting key value pairs.
     *
     * @return a boolean with the result of the attempt.
     */
    boolean placeAdInView(View adContainerView, ViewGroup viewGroup, String sectionId, int index,
                          AdEventHandler eventHandler, Map<String, String> customParams);
}
