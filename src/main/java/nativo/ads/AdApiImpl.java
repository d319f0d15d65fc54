/*
 * Forwards each public SDK call to the single AdCore and turns its failures into reports plus log
 * lines. Methods with a result fall back to AD_TYPE_NONE or false when AdCore throws, and void
 * methods just return. Each caught exception goes first to SdkEnvironment.reportException and then
 * to the error log, which Logger writes only after developer logs are enabled.
 */
package nativo.ads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.Map;

import ad.config.AdType;
import app.core.SdkEnvironment;
import app.ads.sdk.exception.AdException;
import ads.injector.banner.BannerAdHolder;
import ads.injector.nativead.NativeAdHolder;
import ads.video.AdSettings;
import nativo.logging.LogManager;
import nativo.logging.Logger;
import ad.model.AdEventHandler;

/**
 * Public API class which wraps the entire interface of the SDK.
 */
public class AdApiImpl implements AdApi {
    /**
     * Shared instance handed out by getInstance; it stays null until the first call creates it.
     */
    private static AdApi instance = null;

    private static final Logger log = LogManager.create(AdApiImpl.class.getName());

    /**
     * Returns a valid implementation of the API used to interact with the platform.
     */
    public static AdApi getInstance() {
        // Created lazily without locking; every later call returns the same object.
        if (instance == null) {
            instance = new AdApiImpl();
        }

        return instance;
    }

    @Override
    public AdType getAdTypeForIndex(String sectionId, ViewGroup viewGroup, int index) {
        AdType adType;
        String exception = "Nativo SDK: getAdTypeForIndex exception";
        try {
            adType = AdCore.getInstance().getAdType(sectionId, viewGroup, index);
            return adType;
        } catch (AdException e) {
            // An AdException replaces the whole message with "While using getAdTypeForIndex " plus
            // its text, while any other exception appends its text to the prefix instead.
            SdkEnvironment.getInstance().reportException(e);
            exception = "While using getAdTypeForIndex " + e.getMessage();
        } catch (Exception e) {
            SdkEnvironment.getInstance().reportException(e);
            exception += e.getMessage();
        }

        log.logError(exception);
        // Reached only after a catch, so AD_TYPE_NONE here also covers a failed lookup, not just a
        // section with no ad.
        return AdType.AD_TYPE_NONE;
    }

    @Override
    public void enableDevLogs() {
        try {
            AdCore.getInstance().enableDevLogs();
        }
        catch (Exception e) {
            SdkEnvironment.getInstance().reportException(e);
            log.logError("Nativo SDK: enableDevLogs exception");
        }
    }

    @Override
    public void init(Context context) {
        try {
            // Failures from AdCore.init are reported here and logged without their message.
            AdCore.getInstance().init(context);
        }
        catch (Exception e) {
            SdkEnvironment.getInstance().reportException(e);
            log.logError("Nativo SDK: init exception");
        }
    }

    @Override
    public void prefetchAdForSection(String sectionId, AdEventHandler eventHandler, Map<String, String> customParams) {
        String exception = "Nativo SDK: prefetchAdForSection exception ";
        try {
            AdCore.getInstance().prefetchAdForSection(sectionId, eventHandler, customParams);
            // Returning here skips the error log below, which runs only after one of the catches.
            return;
        } catch (AdException e) {
            SdkEnvironment.getInstance().reportException(e);
            exception = "While using prefetchAdForSection " + e.getMessage();
        } catch (Exception e) {
            SdkEnvironment.getInstance().reportException(e);
            // For a message "timeout" the logged line becomes "Nativo SDK: prefetchAdForSection
            // exception timeout".
            exception += e.getMessage();
        }

        log.logError(exception);
    }

    @Override
    public void registerLandingPage(BannerAdHolder landingPage) {
        try {
            AdCore.getInstance().registerLandingPage(landingPage);
        }
        catch (Exception e) {
            SdkEnvironment.getInstance().reportException(e);
            log.logError("Nativo SDK: registerLandingPage exception");
        }
    }

    @Override
    public void registerNativeAd(NativeAdHolder nativeAd) {
        try {
            AdCore.getInstance().registerNativeAd(nativeAd);
        }
        catch (Exception e) {
            SdkEnvironment.getInstance().reportException(e);
            log.logError("Nativo SDK: registerNativeAd exception");
        }
    }

    @Override
    public void registerVideoAd(AdSettings videoAd) {
        try {
            AdCore.getInstance().registerVideoAd(videoAd);
        }
        catch (Exception e) {
            SdkEnvironment.getInstance().reportException(e);
            log.logError("SDK: registerVideoAd exception");
        }
    }

    @Override
    public void registerEventHandler(AdEventHandler eventHandler) {
        // This call has no try/catch, unlike the others, so anything AdCore throws here reaches
        // the caller.
        AdCore.getInstance().registerEventHandler(eventHandler);
    }

    @Override
    public boolean placeAdInView(View adContainerView, ViewGroup viewGroup, String sectionId, int index, AdEventHandler eventHandler, Map<String, String> customParams) {
        boolean adPlaced;
        String exception = "Nativo SDK: placeAdInView exception ";
        try {
            adPlaced = AdCore.getInstance().placeAdInView(adContainerView, viewGroup, sectionId, index, eventHandler, customParams);
            // The boolean is AdCore's answer on whether ad content was placed.
            return adPlaced;
        } catch (AdException e) {
            SdkEnvironment.getInstance().reportException(e);
            exception = "While using placeAdInView " + e.getMessage();
        } catch (Exception e) {
            SdkEnvironment.getInstance().reportException(e);
            exception += e.getMessage();
        }

        log.logError(exception);
        // A false here means the call threw, but callers cannot tell it apart from AdCore
        // reporting that no ad content was placed.
        return false;
    }
}
