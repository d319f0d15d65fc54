/*
 * Holds SDK-wide settings that start from built-in defaults and are replaced by a server response
 * fetched in fetchConfig. fetchConfig builds query parameters from SdkEnvironment and AppConfig,
 * clears cookies and sends a JSON request through AdRequester. Its callback parses the nested JSON
 * strings with jsonToMap and overwrites the fields group by group. After a response is fully
 * applied, it sets configLoaded, hands the privacy flags to SdkEnvironment and calls each
 * registered SdkInitListener. Other classes read the results through getters; for example,
 * AdLoader reads getAdCacheLimit.
 */
package ad.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import ad.config.AdConfig;
import app.core.AppConfig;
import app.core.SdkEnvironment;
import nativo.logging.LogManager;
import nativo.logging.Logger;

public class SdkConfig {
    private static final Logger log = LogManager.create(SdkConfig.class.getName());
    /**
     * Created lazily by getInstance, and every fetchConfig call updates this one object.
     */
    private static SdkConfig instance;
    /**
     * Stays 0 until a response is applied, and AdLoader treats 0 or less as no limit, so nothing
     * is deferred before config arrives.
     */
    private int adCacheLimit;
    /**
     * Group 1 captures the text after "ntv.DFP(" up to the first following ")", across newlines;
     * for example, "ntv.DFP(x,\ny)" gives "x,\ny".
     */
    private String tagRegex = "ntv.DFP\\(((.|\\n)+?)(?=\\))";
    /**
     * These keys are overridden from the dfpParams group, and each falls back to the same literal
     * when its key is missing.
     */
    private String versionPlacement = "a";
    private String integrationMode = "mode";
    private String adUnitSize = "z";
    private String campaignId = "c";
    /**
     * The default is a fixed-size Arrays.asList list; fetchConfig assigns a new list instead of
     * changing this one.
     */
    private List<String> dfpHtmlPaths = Arrays.asList("rootAdView", "ad", "adHTML");
    private boolean configLoaded = false;
    /**
     * Test-mode values, overridden from the dfpTestMode group.
     */
    String testPublisher = "ntv1121306173";
    String kDfpCampaignId = "114306";
    String kDfpAdUnitSize = "3x3;;";
    /**
     * Request paths default to AdRequester constants and are overridden from the url group.
     */
    String sdkRequestPath = AdRequester.placementPath;
    String dfpRequestPath = AdRequester.dfpPath;
    private String dateFormat = "yyyy-MM-dd hh:mm:ss";
    private String imageUploadBase = "//images.adserver.example/image/upload/";
    private String rtbImageUrlBase = "//images.adserver.example/image/fetch/";
    /**
     * These revert to their AdConfig defaults whenever a response omits the key.
     */
    private Integer timeOnContentActionType = AdConfig.DEFAULT_TIME_ON_CONTENT_ACTION_TYPE;
    private Integer userEngagementActionType = AdConfig.DEFAULT_USER_ENGAGEMENT_ACTION_TYPE;
    private Integer userEngagementTimeDelayMs = AdConfig.DEFAULT_USER_ENGAGEMENT_TIME_DELAY_MS;
    /**
     * Unlike the fields above, the timeouts keep their current value when a response omits the
     * key, so an earlier server value survives.
     */
    private Integer adRequestConnectTimeout = AdConfig.SHORT_DELAY_MS;
    private Integer adRequestReadTimeout = AdConfig.MEDIUM_DELAY_MS;
    /**
     * A JavaScript URL that appends an async script tag to the page head; its one %s fills the
     * script's request-URL attribute, and the loadJS key can replace the whole string.
     */
    private String loadJs = "javascript:(function() {var parent = document.getElementsByTagName('head').item(0);var script = document.createElement('script');script.type = 'text/javascript';script.src = 'https://s.adserver.example/serve/load.js';script.setAttribute('ntv-request-url','%s');script.async = true;parent.appendChild(script)})()";
    /**
     * Each boolean flag read from a response goes through
     * Boolean.parseBoolean(String.valueOf(...)), so only a case-insensitive "true" (string or JSON
     * boolean) sets it; a missing key keeps the current value.
     */
    private boolean shouldTrackSdkError = false;
    /**
     * Live list returned by getConfigListeners; callers register by adding to it.
     */
    private List<SdkInitListener> configListeners = new ArrayList<SdkInitListener>();
    private boolean enableOmTracking = false;
    /**
     * Test ad identifiers, overridden from the testAds group.
     */
    String nativeTestAd = "RBIDAAAAAADLMDA";
    String clickOutTestAd = "i0wDAAAAAADLMDA";
    String inFeedVideoTestAd = "fS8DAAAAAADLMDA";
    String inFeedAutoPlayVideoTestAd = "fS8DAAAAAADLMDA";
    String bannerAdType = "banner";
    String standardDisplayTestPlacementId = "1092616";
    String storyTestPlacementId = "242444";
    String storyTestAdId = "350180";

    /**
     * Privacy flags stay false until a response carries them, and all four are passed together to
     * applyPrivacySettings after a load.
     */
    private boolean shouldApplyGdpr = false;
    private boolean hasGdprConsent = false;
    private boolean shouldApplyCcpa = false;
    private boolean hasCcpaConsent = false;

    private SdkConfig() {
    }

    public static SdkConfig getInstance() {
        if (instance == null) {
            instance = new SdkConfig();
        }
        return instance;
    }

    /**
     * Runs on the thread that delivers the AdRequester callback; listeners added after a load are
     * not called for it.
     */
    private void notifyConfigListeners() {
        for (SdkInitListener listener : configListeners) {
            listener.onConfigLoaded();
        }
    }

    public int getAdCacheLimit() {
        return adCacheLimit;
    }

    /**
     * Flattens one level of a JSON object string into a raw HashMap. Null input gives an empty
     * map, while a parse or value-read error is logged and returns null, so callers check for both
     * null and empty.
     */
    public HashMap jsonToMap(String jsonToParse) {
        try {
            HashMap<String, String> output = new HashMap<String, String>();
            if (jsonToParse != null) {
                JSONObject json = new JSONObject(jsonToParse);

                Iterator<String> iter = json.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    output.put(key, json.getString(key));
                }
            }
            return output;
        } catch (Exception e) {
            log.error(" error converting jsonToMap: " + e.getMessage(), e);
            return null;
        }
    }

    public Integer getAdRequestConnectTimeout() {
        return adRequestConnectTimeout;
    }

    public Integer getAdRequestReadTimeout() {
        return adRequestReadTimeout;
    }



    /**
     * Returns at once; the settings change only when the callback runs.
     */
    public void fetchConfig() {
        Map<String, String> requestParams = new HashMap<String, String>();
        // An exception here is logged, and the request is still sent with whatever parameters were
        // added before it.
        try {
            requestParams.put("ntv_sdk", SdkEnvironment.getInstance().getSdkVersion());
            requestParams.put("ntv_appv", SdkEnvironment.getInstance().getAppVersion());
            requestParams.put("ntv_bundleid", SdkEnvironment.getInstance().getBundleId());
            // Privacy strings are sent only when they are non-null and non-empty.
            if (SdkEnvironment.getInstance().getGdprConsentString() != null && !SdkEnvironment.getInstance().getGdprConsentString().isEmpty()) {
                requestParams.put("ntv_gdpr_consent", SdkEnvironment.getInstance().getGdprConsentString());
            }
            if (SdkEnvironment.getInstance().getUsPrivacyString() != null && !SdkEnvironment.getInstance().getUsPrivacyString().isEmpty()) {
                requestParams.put("us_privacy", SdkEnvironment.getInstance().getUsPrivacyString());
            }
            // Without a loaded AppConfig and app ID, the parameter is omitted and logged, but the
            // request still goes out.
            if (AppConfig.getInstance().isLoaded() && AppConfig.getInstance().getAppId() != null) {
                requestParams.put("ntv_dfp", AppConfig.getInstance().getAppId());
            } else {
                log.logError("Error DFP version not set yet.");
            }
        } catch (Exception e) {
            log.error("Error getting config params: " + e.getMessage(), e);
        }

        // Cookies are cleared before every config request, even if gathering the parameters
        // failed.
        SdkEnvironment.getInstance().getCookieManager().removeAllCookie();

        // The system property ads.server overrides the default host; "/sdk/config" is appended to
        // either.
        AdRequester.getInstance().requestJson(System.getProperty("ads.server", "https://jadserve.adserver.example") + "/sdk/config", requestParams, new AdRequester.ResponseCallback() {

            @Override
            public void onResult(HashMap responseMap, Exception err) {
                try {
                    // On an error, only the log changes; configLoaded and listeners are untouched.
                    if (err != null) {
                        log.error("getConfig ERROR: " + err.getMessage(), err);
                    } else {
                        // A null or empty response is ignored without notifying listeners.
                        if (responseMap != null && !responseMap.isEmpty()) {
                            // The list is cleared before dfpParams is read, so if that group is
                            // missing or empty the list stays empty instead of returning to the
                            // three defaults.
                            dfpHtmlPaths = new ArrayList<String>();
                            // Grouped values arrive as JSON strings; a non-string value makes this
                            // cast throw, which jumps to the catch at the end.
                            HashMap<String, String> dfpParams = jsonToMap((String) responseMap.get("dfpParams"));
                            if (dfpParams != null && !dfpParams.isEmpty()) {
                                integrationMode = dfpParams.get("integrationMode") == null ? "mode" : dfpParams.get("integrationMode");
                                log.debug("config integrationMode: " + integrationMode);

                                if (dfpParams.get("dfpHtmlPath") != null) {
                                    // dfpHtmlPath is itself a JSON array string; for example,
                                    // "[\"a\",\"b\"]" yields the list [a, b].
                                    JSONArray jsonArray = new JSONArray(dfpParams.get("dfpHtmlPath"));
                                    for (int i=0;i<jsonArray.length();i++){
                                        String path = jsonArray.optString(i);
                                        dfpHtmlPaths.add(path);
                                    }
                                }else{
                                    dfpHtmlPaths = Arrays.asList("rootAdView", "ad", "adHTML");
                                }
                                log.debug("config dfpHtmlPath: " + dfpHtmlPaths);

                                versionPlacement = dfpParams.get("versionPlacement") == null ? "a" : dfpParams.get("versionPlacement");
                                log.debug("config versionPlacement: " + versionPlacement);

                                tagRegex = dfpParams.get("nativoTagRegex") == null ? "ntv.DFP\\(((.|\\n)+?)(?=\\))" : dfpParams.get("nativoTagRegex");
                                log.debug("config tagRegex: " + tagRegex);

                                campaignId = dfpParams.get("campaignID") == null ? "c" : dfpParams.get("campaignID");
                                log.debug("config campaignID: " + campaignId);

                                adUnitSize = dfpParams.get("adUnitSize") == null ? "z" : dfpParams.get("adUnitSize");
                                log.debug("config adUnitSize: " + adUnitSize);

                            }

                            // This group is applied only when present; otherwise the earlier test
                            // values remain.
                            HashMap<String, String> dfpTestParams = jsonToMap((String) responseMap.get("dfpTestMode"));
                            if (dfpTestParams != null && !dfpTestParams.isEmpty()) {

                                testPublisher = dfpTestParams.get("testPub") == null ? "ntv1121306173" : dfpTestParams.get("testPub");
                                log.debug("config testPub: " + testPublisher);

                                kDfpCampaignId = dfpTestParams.get("kDFPCampaignID") == null ? "114306" : dfpTestParams.get("kDFPCampaignID");
                                log.debug("config kDFPCampaignID: " + kDfpCampaignId);

                                kDfpAdUnitSize = dfpTestParams.get("kDFPAdUnitSize") == null ? "3x3;;" : dfpTestParams.get("kDFPAdUnitSize");
                                log.debug("config kDFPAdUnitSize: " + kDfpAdUnitSize);

                            }

                            // Without this group, the request paths keep their current values.
                            HashMap<String, String> urlParams = jsonToMap((String) responseMap.get("url"));
                            if (urlParams != null && !urlParams.isEmpty()) {
                                sdkRequestPath = urlParams.get("sdkRequestPath") == null ? AdRequester.placementPath : urlParams.get("sdkRequestPath");
                                log.debug("config sdkRequestPath: " + sdkRequestPath);

                                dfpRequestPath = urlParams.get("dfpRequestPath") == null ? AdRequester.dfpPath : urlParams.get("dfpRequestPath");
                                log.debug("config dfpRequestPath: " + dfpRequestPath);
                            }

                            // Top-level keys are read directly from the response, and a missing
                            // key restores the literal default.
                            dateFormat = responseMap.get("dateFormat") == null ? "yyyy-MM-dd hh:mm:ss" : (String) responseMap.get("dateFormat");
                            log.debug("config dateFormat: " + dateFormat);

                            imageUploadBase = responseMap.get("imageUrlBase") == null ? "//images.adserver.example/image/upload/" : (String) responseMap.get("imageUrlBase");
                            log.debug("config imageUrlBase: " + imageUploadBase);

                            rtbImageUrlBase = responseMap.get("rtbImageUrlBase") == null ? "//images.adserver.example/image/fetch/" : (String) responseMap.get("rtbImageUrlBase");
                            log.debug("config rtbImageUrlBase: " + rtbImageUrlBase);

                            // String.valueOf accepts either a JSON number or a numeric string, so
                            // 2 and "2" both give 2; "2.5" throws NumberFormatException, which
                            // skips every later assignment, configLoaded and listener
                            // notification.
                            timeOnContentActionType = responseMap.get("timeOnContentActionType") == null ? AdConfig.DEFAULT_TIME_ON_CONTENT_ACTION_TYPE : Integer.parseInt(String.valueOf(responseMap.get("timeOnContentActionType")));
                            log.debug("config timeOnContentActionType: " + timeOnContentActionType);

                            userEngagementActionType = responseMap.get("userEngagementActionType") == null ? AdConfig.DEFAULT_USER_ENGAGEMENT_ACTION_TYPE : Integer.parseInt(String.valueOf(responseMap.get("userEngagementActionType")));
                            log.debug("config userEngagementActionType: " + userEngagementActionType);

                            userEngagementTimeDelayMs = responseMap.get("userEngagementTimeDelayMS") == null ? AdConfig.DEFAULT_USER_ENGAGEMENT_TIME_DELAY_MS : Integer.parseInt(String.valueOf(responseMap.get("userEngagementTimeDelayMS")));
                            log.debug("config userEngagementTimeDelayMS: " + userEngagementTimeDelayMs);

                            adRequestConnectTimeout = responseMap.get("adRequestConnectTimeout") == null ? adRequestConnectTimeout : Integer.parseInt(String.valueOf(responseMap.get("adRequestConnectTimeout")));
                            adRequestReadTimeout = responseMap.get("adRequestReadTimeout") == null ? adRequestReadTimeout : Integer.parseInt(String.valueOf(responseMap.get("adRequestReadTimeout")));
                            shouldTrackSdkError = responseMap.get("shouldTrackSDKError") == null ? shouldTrackSdkError : Boolean.parseBoolean((String.valueOf(responseMap.get("shouldTrackSDKError"))));
                            loadJs = responseMap.get("loadJS") == null ? loadJs : (String) responseMap.get("loadJS");

                            enableOmTracking = responseMap.get("enableOMTracking") == null ? enableOmTracking : Boolean.parseBoolean((String.valueOf(responseMap.get("enableOMTracking"))));

                            shouldApplyGdpr = responseMap.get("shouldApplyGDPR") == null ? shouldApplyGdpr : Boolean.parseBoolean((String.valueOf(responseMap.get("shouldApplyGDPR"))));
                            hasGdprConsent = responseMap.get("hasGDPRConsentForNativo") == null ? hasGdprConsent : Boolean.parseBoolean((String.valueOf(responseMap.get("hasGDPRConsentForNativo"))));
                            shouldApplyCcpa = responseMap.get("shouldApplyCCPA") == null ? shouldApplyCcpa : Boolean.parseBoolean((String.valueOf(responseMap.get("shouldApplyCCPA"))));
                            hasCcpaConsent = responseMap.get("hasCCPAConsentForNativo") == null ? hasCcpaConsent : Boolean.parseBoolean((String.valueOf(responseMap.get("hasCCPAConsentForNativo"))));

                            // A missing key sets AdConfig.NO_FILTER. A value of "5" makes AdLoader
                            // defer requests once 5 are pending.
                            adCacheLimit = responseMap.get("adCacheLimit") == null ? AdConfig.NO_FILTER : Integer.parseInt(String.valueOf(responseMap.get("adCacheLimit")));

                            HashMap<String, String> adParams = jsonToMap((String) responseMap.get("testAds"));
                            if (adParams != null && !adParams.isEmpty()) {

                                nativeTestAd = adParams.get("NATIVE") == null ? "RBIDAAAAAADLMDA" : adParams.get("NATIVE");
                                log.debug("config nativeAd: " + nativeTestAd);

                                clickOutTestAd = adParams.get("CLICK_OUT") == null ? "i0wDAAAAAADLMDA" : adParams.get("CLICK_OUT");
                                log.debug("config clickOut: " + clickOutTestAd);

                                inFeedVideoTestAd = adParams.get("IN_FEED_VIDEO") == null ? "fS8DAAAAAADLMDA" : adParams.get("IN_FEED_VIDEO");
                                log.debug("config inFeedVideo: " + inFeedVideoTestAd);

                                inFeedAutoPlayVideoTestAd = adParams.get("IN_FEED_AUTO_PLAY_VIDEO") == null ? "SRIDAAAAAADLMDA" : adParams.get("IN_FEED_AUTO_PLAY_VIDEO");
                                log.debug("config inFeedAutoPlayVideo: " + inFeedAutoPlayVideoTestAd);
                            }

                            // Reached only if nothing above threw. The flag is set before privacy
                            // settings and listeners, so listeners already see isConfigLoaded as
                            // true.
                            configLoaded = true;
                            // Argument order is the CCPA flag, CCPA consent, the GDPR flag, then
                            // GDPR consent.
                            SdkEnvironment.getInstance().applyPrivacySettings(shouldApplyCcpa, hasCcpaConsent, shouldApplyGdpr, hasGdprConsent);
                            notifyConfigListeners();
                        }
                    }
                } catch (Exception e) {
                    log.error(" Error getting configs: " + e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Returns the list itself; listeners must be added before a load to be notified of it.
     */
    public List<SdkInitListener> getConfigListeners() {
        return configListeners;
    }

    public Integer getTimeOnContentActionType() {
        return timeOnContentActionType;
    }

    public boolean hasCcpaConsent() {
        return hasCcpaConsent;
    }

    /**
     * Becomes true after the first fully applied response and is never set back to false.
     */
    public boolean isConfigLoaded() {
        return configLoaded;
    }

    public boolean hasGdprConsent() {
        return hasGdprConsent;
    }

    public boolean shouldApplyCcpa() {
        return shouldApplyCcpa;
    }

    public boolean shouldApplyGdpr() {
        return shouldApplyGdpr;
    }

    /**
     * Can be an empty list after a response that had no dfpParams group.
     */
    public List<String> getDfpHtmlPaths() {
        return dfpHtmlPaths;
    }

    public boolean isOmTrackingEnabled() {
        return enableOmTracking;
    }

    public boolean shouldTrackSdkError() {
        return shouldTrackSdkError;
    }

}
