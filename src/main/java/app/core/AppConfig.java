/*
 * Lazily created shared holder for the app id, ad settings and several feature flags; callers
 * reach it through getInstance and read the flags through its getters. CrashReporter consults
 * isTrackingAllowed before installing its crash handler.
 */
package app.core;

import ad.model.AdInfo;

public class AppConfig {

    /**
     * Built on the first getInstance call and returned unchanged by every later call.
     */
    private static AppConfig instance;

    private String appId = null;
    private AdInfo.AdSettings config;
    private boolean enabled;
    private boolean loaded;
    private boolean testMode;
    private boolean initialized;
    /**
     * Starts true, so tracking counts as allowed unless something changes it.
     */
    private boolean trackingAllowed = true;

    public static AppConfig getInstance() {
        if (instance == null) {
            instance = new AppConfig();
        }
        return instance;
    }

    public AdInfo.AdSettings getConfig() {
        return config;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setEnabled(boolean enabled) {
        // Writes through the shared instance rather than this; both are the same object when
        // called on the result of getInstance.
        instance.enabled = enabled;
    }


    public String getAppId() {
        return appId;
    }

    public boolean isLoaded() {
        return loaded;
    }


    public boolean isEnabled() {
        return instance.enabled;
    }

    public boolean isTrackingAllowed() {
        return trackingAllowed;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isTestMode() {
        return instance.testMode;
    }


}
