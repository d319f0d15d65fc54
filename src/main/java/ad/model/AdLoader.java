/*
 * Loads ads for a named section through a shared AdRequester and reports each outcome to the
 * section's event handler, deferring requests when too many are pending. loadAd looks up the
 * AdSection from AdManager and does one of two things: it queues a PendingAdRequest on the
 * section, or it calls fetchAndCacheAd with a success task (CacheRunnable) and a failure task
 * (FailureRunnable). fetchAndCacheAd stores whatever the placement callback returns, checks the
 * sysInfo viewability fields and then runs the success or failure task. The shared state is
 * pendingCount: public requests raise it before fetching, and the two tasks lower it when they
 * run.
 */
package ad.model;

import java.util.Map;

import org.json.JSONObject;

import nativo.logging.LogManager;
import nativo.logging.Logger;

public class AdLoader {

    private static final String className = "l.a.a.g.f";
    private static final Logger log = LogManager.create(className);
    /**
     * Shared AdRequester, fetched once in the constructor and used for every placement request.
     */
    AdRequester requestClient;
    /**
     * Number of public requests still in flight, compared against the cache limit in loadAd; it
     * has no lower bound and other classes can change it through the public increment and
     * decrement methods.
     */
    private Integer pendingCount = 0;
    private static AdLoader instance;

    private AdLoader() {
        requestClient = AdRequester.getInstance();
    }

    /**
     * Created lazily on the first call; later calls return the same loader, so pendingCount is
     * shared by all callers.
     */
    public static AdLoader getInstance() {
        if (instance == null) {
            instance = new AdLoader();
        }
        return instance;
    }

    /**
     * Called by CacheRunnable and FailureRunnable when a request finishes, to balance the
     * increment made before the fetch.
     */
    public void decrementPendingCount() {
        this.pendingCount--;
    }

    /**
     * Requests ad information for a section and stores it in the ad pool
     *
     * @param section A base url
     */
    public void loadAd(String section, final AdEventHandler listener, Map<String, String> optionalParameters, boolean isPublicAdRequest) {
        final AdSection adSection = AdManager.getInstance().getSlot(section);
        // The listener is set before the limit check, so a deferred request also leaves it on the
        // section.
        adSection.setEventHandler(listener);
        int adCacheLimit = SdkConfig.getInstance().getAdCacheLimit();
        // A limit of 0 or less turns deferral off. Otherwise the request is deferred when either
        // the section's pending ads or the loader-wide pendingCount has reached the limit; for
        // example, a limit of 3 with pendingCount at 3 defers the request even if the section has
        // nothing pending.
        if (adCacheLimit > 0 && (adSection.countPendingAds() >= adCacheLimit || pendingCount >= adCacheLimit)) {
            // The deferred request keeps the section, listener and parameters but not
            // isPublicAdRequest, and pendingCount is left unchanged.
            PendingAdRequest pendingEvent = new PendingAdRequest(section,listener,optionalParameters);
            adSection.getPendingEvents().add(pendingEvent);
            return;
        }
        // Only public requests are counted, and the count rises before the fetch starts so that
        // later loadAd calls already see it.
        if (isPublicAdRequest)
            incrementPendingCount();
        final Runnable cacheAdSuccess = new CacheRunnable(this, adSection, listener);
        final Runnable cacheAdFailure = new FailureRunnable(this, listener, adSection);
        // For non-public requests, both tasks are wrapped so that the decrement each task performs
        // is cancelled out and pendingCount ends where it started.
        fetchAndCacheAd(adSection, optionalParameters,
                isPublicAdRequest ? cacheAdSuccess : withoutDecrement(cacheAdSuccess),
                isPublicAdRequest ? cacheAdFailure : withoutDecrement(cacheAdFailure));
    }

    /**
     * Runs an increment just before the task's own decrement; for example, a count of 2 goes to 3
     * and back to 2.
     */
    private Runnable withoutDecrement(final Runnable task) {
        return new Runnable() {
            @Override
            public void run() {
                incrementPendingCount();
                task.run();
            }
        };
    }

    /**
     * Callers supply the success and failure tasks, which do any counting and notifying.
     * Exceptions thrown by the request call or inside its callback are logged and turned into a
     * failure run.
     */
    public void fetchAndCacheAd(final AdSection section, Map<String, String> optionalParameters, final Runnable success, final Runnable failure) {

        try {
            this.requestClient.requestPlacement(section,optionalParameters , new AdRequester.PlacementCallback() {
                @Override
                public void onPlacementResult(AdInfo placementAd, JSONObject sysInfo, Exception err) {
                    try {

                        // The sysInfo and the ad are stored before any check, so a response that
                        // is later rejected or carries an error has still been passed to storeAd.
                        section.setSysInfo(sysInfo);
                        AdManager.getInstance().storeAd(section, placementAd);

                        //Sometimes sysInfo may not be as expected from server -> unable to proceed
                        int viewableDelay = 0;
                        int viewableRatio = 0;
                        // A null sysInfo, or a missing or non-integer key, throws here. The ad is
                        // then marked as having no content, failure runs, and err is never
                        // examined.
                        try {
                            viewableDelay = sysInfo.getInt("viewableDelay");
                            viewableRatio = sysInfo.getInt("viewableRatio");

                        } catch (Exception e) {
                            log.logError("Error - Invalid sysInfo from server with section: " + section.getSectionUrl() + ". Please contact a representative at sdksupport@adserver.example.");
                            if (placementAd != null) {
                                placementAd.setAdContent(false);
                            }
                            failure.run();
                            return;
                        }
                        // The error argument is checked only after sysInfo has parsed.
                        if (err != null) {
                            log.logError("fetchAndCacheAdForSection ERROR: " + err.getMessage());
                            failure.run();
                        } else {
                            // At least one viewability value must be nonzero and within its cap.
                            // For example, a delay of 0 with a ratio of 50 passes, while 0 and 0
                            // go to failure.
                            if ((viewableDelay != 0 && viewableDelay <= 100000) || (viewableRatio != 0 && viewableRatio <= 100)) {
                                if (placementAd != null) {
                                    // A campaign ID is recorded only when the raw data has the
                                    // adCampaignID key.
                                    if (placementAd.getRawData().has("adCampaignID")) {
                                        section.getCampaignIds().add(placementAd.getRawData().getInt("adCampaignID"));
                                    }
                                    // Ad IDs are recorded only for ads that carry content.
                                    if (placementAd.isAdContent()) {
                                        section.recordAdIds(placementAd);
                                    }
                                    // The template is set to the section URL before success runs,
                                    // so the completion callback sees it.
                                    placementAd.setAdTemplate(section.getSectionUrl());
                                    success.run();
                                } else {
                                    log.logError("Ad request was successful but no placements exist in section: " + section.getSectionUrl() + ". Please contact a representative at sdksupport@adserver.example.");
                                    failure.run();
                                }
                            } else {
                                failure.run();
                            }

                        }

                    } catch (Exception e) {
                        log.logError("fetchAndCacheAdForSection: " + e.getMessage());
                        failure.run();
                    }
                }
            });
        }catch (Exception e){
            log.logError("fetchAndCacheAdForSection: " + e.getMessage());
            failure.run();
        }
    }

    public void incrementPendingCount() {
        this.pendingCount++;
    }
}
