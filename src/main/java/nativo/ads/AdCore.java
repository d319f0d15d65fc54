package nativo.ads;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ScrollView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Map;

import ad.config.AdType;
import app.core.AdvertisingIdProvider;
import app.core.AdvertisingIdProvider.AdvertisingInfo;
import app.core.AppConfig;
import app.core.CrashReporter;
import app.core.SdkEnvironment;
import app.ads.sdk.injection.ViewInjector;
import app.ads.sdk.injection.ViewInjectorFactory;
import ads.injector.AdViewBase;
import ads.injector.banner.BannerAdHolder;
import ads.injector.nativead.NativeAdHolder;
import ads.video.AdSettings;
import ads.video.VideoManager;
import nativo.logging.LogManager;
import nativo.logging.Logger;
import ad.model.AdEventHandler;
import ad.model.AdInfo;
import ad.model.AdLoader;
import ad.model.AdManager;
import ad.model.AdRequester;
import ad.model.AdSection;
import ad.model.SdkConfig;
import app.viewability.ViewabilityTracker;

/**
 * This class contains most of the logic for placing an ad, but can be interacted through the {@link AdApi} interface.
 * The entry point for initializing the SDK is the {@link AdCore#init(Context)} method.
 */
public class AdCore {
    private static final String TAG = "l.a.a.k.c";
    private static final Logger log = LogManager.create(TAG);
    private static AdCore instance;
    private Context context = null;
    private AdEventHandler defaultEventHandler;

    private AdCore() {
    }

    /**
     * Returns a valid implementation of this class used to interact with the platform.
     */
    public static AdCore getInstance() {
        // Created on the first call; later calls return the same instance.
        if (instance == null) {
            instance = new AdCore();
        }
        return instance;
    }

    /**
     * Returns the ad type of an ad placed at that index {@link AdType}
     *
     * @param sectionId Id of the desired ad section to be returned.
     * @param container the container used to place ads returned by this method.
     * @param index     index of the ad in list.
     *
     * @return the ad type at that index.
     */
    public synchronized AdType getAdType(String sectionId, ViewGroup container, int index) {
        // An unknown section or a disallowed index yields AD_TYPE_NONE before any ad is acquired.
        AdSection section = AdManager.getInstance().getSlot(sectionId);
        if (section == null || !section.isAdAllowed(index)) {
            return AdType.AD_TYPE_NONE;
        }

        AdInfo ad = AdManager.getInstance().acquireAd(section, container, index);
        if (ad == null) {
            return AdType.AD_TYPE_NONE;
        }

        // Both in-feed video kinds map to AD_TYPE_VIDEO. Any content kind not listed falls back to
        // AD_TYPE_NATIVE. An acquired ad that is not content reports AD_TYPE_NOFILL, which is
        // distinct from NONE.
        if (ad.isAdContent()) {
            if (ad.getAdKind() == AdInfo.AdSettings.IN_FEED_VIDEO || ad.getAdKind() == AdInfo.AdSettings.IN_FEED_AUTO_PLAY_VIDEO) {
                return AdType.AD_TYPE_VIDEO;
            } else if (ad.getAdKind() == AdInfo.AdSettings.STANDARD_DISPLAY) {
                return AdType.AD_TYPE_STANDARD_DISPLAY;
            } else if (ad.getAdKind() == AdInfo.AdSettings.STORY) {
                return AdType.AD_TYPE_STORY;
            }

            return AdType.AD_TYPE_NATIVE;
        } else {
            return AdType.AD_TYPE_NOFILL;
        }
    }

    /**
     * Enables Developer logs for debugging.
     */
    public void enableDevLogs() {
        // This turns on every Logger wrapper, so the debug line below is the first one that can
        // print.
        AppConfig.getInstance().setEnabled(true);

        log.debug("Developer logs enabled.");
    }

    /**
     * Initializes the SDK.
     *
     * @param context the Context used by your app.
     */
    public void init(Context context) {
        // The background task below reads this field, so it works with the application context,
        // not the one passed in.
        this.context = context.getApplicationContext();

        SdkEnvironment.getInstance().attach(context);
        SdkEnvironment.getInstance().register(context);
        // Only an Activity context is registered as the activity; other contexts skip this step.
        if (context instanceof Activity) {
            SdkEnvironment.getInstance().registerActivity((Activity)context);
        }

        AdRequester.getInstance().init(context);
        AdRequester.getInstance();

        // The advertising id lookup runs off the calling thread. The id is stored and consent is
        // pushed only when the info exists, tracking is not limited and the id is non-empty.
        // Otherwise nothing is set.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                AdvertisingInfo advertisingInfo = AdvertisingIdProvider.getAdvertisingInfo(AdCore.this.context);

                if (advertisingInfo != null && !advertisingInfo.isLimited()) {
                    if (!TextUtils.isEmpty(advertisingInfo.getId())) {
                        AppConfig.getInstance().setAppId(advertisingInfo.getId());
                        SdkEnvironment.getInstance().setProperty("ntv_idfa", advertisingInfo.getId());
                        SdkEnvironment.getInstance().applyPrivacySettings(SdkConfig.getInstance().shouldApplyCcpa(),
                            SdkConfig.getInstance().hasCcpaConsent(),
                            SdkConfig.getInstance().shouldApplyGdpr(),
                            SdkConfig.getInstance().hasGdprConsent());
                    }
                }
            }
        });

        // The config is fetched only while it is not yet loaded, and the crash reporter listener
        // is added only in that case.
        if (!SdkConfig.getInstance().isConfigLoaded()) {
            SdkConfig.getInstance().fetchConfig();
            SdkConfig.getInstance().getConfigListeners().add(new CrashReporter());
        }
    }

    /**
     * Triggers a load of an ad used by a section.
     *
     * @param sectionId    Id of the section.
     * @param eventHandler Interface hooks for the the lifecycle of an ad. {@link AdEventHandler}
     * @param customParams Map of strings containing your custom match targeting key value pairs.
     */
    public void prefetchAdForSection(String sectionId, AdEventHandler eventHandler, Map<String, String> customParams) {
        // This loads through AdLoader only; nothing is placed in a view.
        AdLoader.getInstance().loadAd(sectionId, eventHandler, customParams, true);
    }

    /**
     * Registers a landing page.
     *
     * @param landingPage Landing page to be registered.
     */
    public synchronized void registerLandingPage(BannerAdHolder landingPage) {
        ViewInjectorFactory.getInstance().registerLandingPage(landingPage);
    }

    /**
     * Registers a holder for a native ad.
     *
     * @param nativeAdHolder Native ad holder to be registered.
     */
    public synchronized void registerNativeAd(NativeAdHolder nativeAdHolder) {
        ViewInjectorFactory.getInstance().registerNativeAd(nativeAdHolder);
    }

    /**
     * Registers a holder for a video ad.
     *
     * @param videoAdHolder Video ad holder to be registered.
     */
    public synchronized void registerVideoAd(AdSettings videoAdHolder) {
        ViewInjectorFactory.getInstance().registerVideoAd(videoAdHolder);
    }

    /**
     * Registers the handler used when placeAdInView is given none.
     */
    public synchronized void registerEventHandler(AdEventHandler eventHandler) {
        this.defaultEventHandler = eventHandler;
    }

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
    public boolean placeAdInView(View adContainerView, ViewGroup viewGroup, String sectionId, int index, AdEventHandler eventHandler, Map<String, String> customParams) {
        // Public callers never pass an AdViewBase, so the injector is always looked up by view
        // type and index.
        return placeAdInViewImpl(adContainerView, null, viewGroup, sectionId, index, eventHandler != null ? eventHandler : defaultEventHandler, customParams);
    }

    private void placeAdWithLayout(View view, ViewGroup viewGroup, AdInfo adInfo, AdSection adSlot, int index) {
        // A null container falls back to the one the section's tracker already holds.
        if (viewGroup == null && adSlot.getSlotConfig() != null && adSlot.getSlotConfig().getContainer() != null) {
            viewGroup = adSlot.getSlotConfig().getContainer();
        }

        // This must run before the insert calls, which dereference the slot config it ensures
        // exists.
        attachSection(viewGroup, adSlot);

        // Scrolling and list containers track each ad by index; any other container gets single-ad
        // tracking.
        if (viewGroup instanceof RecyclerView || viewGroup instanceof AdapterView || viewGroup instanceof AbsListView || viewGroup instanceof ScrollView) {
            insertAdAtIndex(view, adInfo, adSlot, index);
        } else {
            insertAd(view, adInfo, adSlot);
        }
    }

    private void insertAd(View ntvView, AdInfo ad, AdSection section) {
        section.getSlotConfig().startAdTracking(ntvView, ad);
    }

    private void insertAdAtIndex(View ntvView, AdInfo ad, AdSection section, int index) {
        section.getSlotConfig().startMultiAdTracking(ntvView, ad, index);
    }

    private void attachSection(ViewGroup viewGroup, AdSection section) {
        // A tracker is rebuilt only when it is missing or bound to a different container, so
        // repeated placements into the same container reuse it.
        if (section.getSlotConfig() == null || section.getSlotConfig().getContainer() != viewGroup) {
            section.setSlotConfig(new ViewabilityTracker(viewGroup));
            section.getSlotConfig().setConfig(section.getSysInfo());
        }
    }

    /**
     * Involves logic for placing an ad inside the ViewGroup you passed.
     * The logic depends on the nature of the ViewGroup and the core methods used in this operation are
     * {@link AdManager#acquireAd(AdSection, ViewGroup, int, boolean)} and
     * {@link ViewInjector#injectView(View, AdInfo, AdSection)}.
     *
     * @param adView          view that will show the ad.
     * @param adContainerView Layout of the ad. {@link AdViewBase}.
     * @param viewGroup       the container that will hold the ad.
     * @param sectionId       Id of the section.
     * @param index           index of the ad in the ViewGroup.
     * @param eventHandler    Interface hooks for the the lifecycle of an ad. {@link AdEventHandler}
     * @param customParams    Map of strings containing your custom match targeting key value pairs.
     *
     * @return whether ad content was placed
     */
    private boolean placeAdInViewImpl(View adView, AdViewBase adContainerView, ViewGroup viewGroup, String sectionId, int index, AdEventHandler eventHandler, Map<String, String> customParams) {
        // The checks run in order: a handler, then a view from either argument, then a non-null
        // view inside the AdViewBase.
        if (eventHandler == null) {
            log.logError("ERROR - NtvSectionAdapter not set. Could not find ad at index.");
            return false;
        }

        if (adView == null && null == adContainerView) {
            log.logError("ERROR - View is null.");
            return false;
        }
        if (null != adContainerView && adContainerView.getView() == null) {
            log.logError("ERROR - adContainerView is null.");
            return false;
        }

        AdSection slot = AdManager.getInstance().getSlot(sectionId);
        slot.setEventHandler(eventHandler);

        // Once AppConfig reports loaded, the section's index check is skipped.
        if (AppConfig.getInstance().isLoaded() || slot.isAdAllowed(index)) {
            AdInfo adInfo = AdManager.getInstance().acquireAd(slot, viewGroup, index, true);
            if (null != adContainerView && adView == null) {
                adView = adContainerView.getView();
            }
            if (adInfo != null && !adInfo.isPlaceholder()) {
                if (adInfo.isAdContent()) {
                    if ((adInfo.getAdKind() == AdInfo.AdSettings.IN_FEED_VIDEO || adInfo.getAdKind() == AdInfo.AdSettings.IN_FEED_AUTO_PLAY_VIDEO)
                        && (slot.getAdContext() == null || slot.getAdContext().getContainer() != viewGroup)) {
                        slot.setAdContext(new VideoManager(viewGroup));
                    }

                    AdInfo.ViewType viewType = ViewInjectorFactory.getInstance().getViewType(adInfo.getAdKind());
                    ViewInjector injector;
                    if (null != adContainerView) {
                        injector = ViewInjectorFactory.getInstance().getInjector(adContainerView, viewType, slot);
                    }
                    else {
                        injector = ViewInjectorFactory.getInstance().getInjector(viewType, slot, index);
                    }

                    // A missing injector is only logged; the ad still goes on to tracking below.
                    if (injector != null) {
                        injector.injectView(adView, adInfo, slot);
                    } else {
                        log.logError("ERROR in placeAdInView, viewInjector was not found");
                        log.logError("ERROR - Could not find layout for ad type `" + adInfo.getAdKind() + "`. Please make sure you register an ad template layout for each ad type with the NativoSDK");
                    }
                }

                // Ads that are not content are tracked too, but false is returned for them.
                placeAdWithLayout(adView, viewGroup, adInfo, slot, index);
                return adInfo.isAdContent();
            } else {
                // Attempt to fetch an ad for next time
                if (adInfo == null && !AppConfig.getInstance().isLoaded()) {
                    // Placeholders fall through without a prefetch. Only a null ad triggers one,
                    // and only while the config is not loaded.
                    prefetchAdForSection(sectionId, eventHandler, customParams);
                }
            }
        } else {
            log.debug("placeAdInView() called but section adapter method shouldPLaceAdAtIndex() returned false.");
        }

        // Every path that placed no ad content ends here with false.
        return false;
    }
}
