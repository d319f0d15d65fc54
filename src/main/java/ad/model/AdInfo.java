/*
 * Parses one ad response object into an ad model and exposes its fields through getters. The
 * static parser builds a no-content instance when no ad is available. Otherwise it reads the
 * article, tracking, video and layout fields, picks a kind from a numeric type code, and checks
 * the fields that kind needs. A missing required field or any thrown exception makes it return
 * null. The nested enums map filter levels and ad kinds to fixed string names, and the setters let
 * other code record slot, index, hidden state and click data on a parsed instance.
 */
package ad.model;

import app.core.ViewabilityConfig;
import nativo.logging.LogManager;
import nativo.logging.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdInfo {

    private static final Logger LOG = LogManager.create(AdInfo.class.getName());

    protected List<String> impressionUrls = new ArrayList<>();
    protected String adTemplate;
    protected List<String> clickTrackingUrls = new ArrayList<>();
    protected List<String> viewTrackingUrls = new ArrayList<>();
    private String extraInfo;
    private String vastUrl;
    private String slotId;
    private String vastTag;
    private String mediaUrl;
    private String clickThroughUrl;
    private String standardDisplayHtml;
    private Integer standardDisplayWidth;
    private Integer standardDisplayHeight;
    private String genericHtmlContent;
    private String adChoicesUrl;
    private String permanentLink;
    /**
     * Both pixel URLs default to an empty string rather than null when parsed from an available
     * ad.
     */
    private String pixelTrackingUrl;
    private String pixelThirdPartyTrackingUrl;
    // Use this Id to uniquely identify an ad
    private String uuid;
    /**
     * fromJson never sets this; the slot manager sets it when acquiring with releasePrevious.
     */
    private boolean hidden;
    /**
     * These are package-visible, so same-package code reads them directly; each stays null when
     * its key is absent or JSON null.
     */
    Integer adId;
    Integer campaignId;
    Integer advertiserId;
    /**
     * Null unless the response carried a filteringLevel.
     */
    FilterType filterType;
    private boolean adContent;
    private boolean placeholder;
    /**
     * Null for no-content instances; getAdKind reports NATIVE in that case.
     */
    private AdSettings adKind;
    private String title;
    private String articleUrl;
    private String ctaUrl;
    private Date dateTime;
    private String previewText;
    private String previewImage;
    private String author;
    // A url that can be visited with a browser to learn more about the article author on a remote
    // site
    private String authorUrl;
    // A url to the author's thumbnail living on a remote site
    private String authorImage;
    private String trackShareLink;
    private JSONArray omSdkTrackers;
    protected JSONObject rawData;
    protected JSONArray videoSrc;
    protected int adIndex;
    /**
     * Created in fromJson only when not already set.
     */
    protected SimpleDateFormat dateFormat;
    protected JSONObject videoTracking;
    protected ViewabilityConfig autoplaySettings;
    protected String baseTrackingUrl;
    protected JSONArray clickThirdPartyTrackingUrls;

    /**
     * Package-private, so code outside this package obtains instances only through fromJson.
     */
    AdInfo() {}

    /**
     * Returns a no-content instance when the input is null or adAvailable is false, a filled
     * instance when every check passes, and null on any failed check or thrown exception. For a
     * null input the result has adContent false and no uuid or raw data.
     */
    public static AdInfo fromJson(JSONObject adData) {
        try {
            AdInfo adInfo = new AdInfo();
            // getBoolean throws when adAvailable is missing or not a boolean, and the catch below
            // turns that into a null result.
            if (adData == null || !adData.getBoolean("adAvailable")) {
                adInfo.adContent = false;
                if (adData != null) {
                    // A no-ad response must still carry both inventory tracking URLs; getString
                    // throws if either key is absent, which also ends in null.
                    String inventoryTrackingPixel = adData.getString("inventoryTrackingUrl");
                    String viewableTrackingPixel = adData.getString("viewableInventoryTrackingUrl");
                    if (inventoryTrackingPixel == null || viewableTrackingPixel == null) {
                        LOG.warning(
                                "Tracking data not available. Ad will not serve. Please contact an Acme Media representative at support@acmemedia.example.");
                        return null;
                    }
                }
            } else {
                // A fresh random id is made on every parse, so parsing the same JSON twice yields
                // two distinct ids; the slot manager keys its ad map by this value.
                adInfo.uuid = UUID.randomUUID().toString();
                // isNull is true both for an absent key and for an explicit JSON null, so either
                // case stores null here.
                adInfo.author = !adData.isNull("author") ? adData.getString("author") : null;
                adInfo.title = !adData.isNull("title") ? adData.getString("title") : null;
                adInfo.authorUrl = !adData.isNull("authorUrl") ? adData.getString("authorUrl") : null;
                adInfo.authorImage = !adData.isNull("authorImg") ? adData.getString("authorImg") : null;
                adInfo.previewText = !adData.isNull("previewText") ? adData.getString("previewText") : null;
                adInfo.previewImage = !adData.isNull("previewImage") ? adData.getString("previewImage") : null;
                // The opt getters return null instead of throwing when the key is missing or holds
                // another type.
                JSONObject adcustomData = adData.optJSONObject("customData");
                adInfo.clickThirdPartyTrackingUrls = adData.optJSONArray("clickThirdPartyTrackingUrls");
                Integer placementID = (!adData.isNull("placementID")) ? adData.getInt("placementID") : null;
                // placementID is required; a missing value fails parsing
                placementID.intValue();
                adInfo.adId = (!adData.isNull("adID")) ? adData.getInt("adID") : null;
                adInfo.campaignId = (!adData.isNull("adCampaignID")) ? adData.getInt("adCampaignID") : null;
                adInfo.advertiserId = (!adData.isNull("advertiserID")) ? adData.getInt("advertiserID") : null;
                adInfo.trackShareLink = !adData.isNull("trackShareLink") ?  adData.getString("trackShareLink") : null;
                adInfo.adChoicesUrl = !adData.isNull("adChoicesUrl") ?  adData.getString("adChoicesUrl") : null;
                adInfo.omSdkTrackers = adData.optJSONArray("omSDKTrackers");
                // Defaulting to empty strings here means isPixelTracked reports false when no
                // pixel URL was sent.
                adInfo.pixelTrackingUrl = !adData.isNull("pixelTrackingUrl") ? adData.getString("pixelTrackingUrl") : "";
                adInfo.pixelThirdPartyTrackingUrl = !adData.isNull("pixelThirdPartyTrackingUrl") ? adData.getString("pixelThirdPartyTrackingUrl") : "";
                adInfo.permanentLink = !adData.isNull("permanentLink") ? adData.getString("permanentLink") : null;
                adInfo.articleUrl = !adData.isNull("articleUrl") ? adData.getString("articleUrl") : null;
                adInfo.ctaUrl = !adData.isNull("ctaURL") ? adData.getString("ctaURL") : null;
                Integer filteringLevel = (!adData.isNull("filteringLevel")) ? adData.getInt("filteringLevel") : null;
                if (filteringLevel == null) {
                    LOG.debug("Could not get ad's filter type");
                } else {
                    // The number is used as an index into the declared order, so 0 gives
                    // ADVERTISER, 1 gives CAMPAIGN and 2 gives AD; a value of 3 or a negative one
                    // throws, and the whole parse returns null.
                    adInfo.filterType = FilterType.values()[filteringLevel];
                    LOG.debug("initWithAdContent adData.filteringLevel: " + adInfo.filterType);
                }

                // Video fields are read only when a video object is present; otherwise they all
                // stay null.
                JSONObject videoData = adData.optJSONObject("video");
                if (videoData != null) {
                    adInfo.videoSrc = videoData.optJSONArray("src");
                    adInfo.videoTracking = videoData.optJSONObject("videoTracking");
                    // optString yields an empty string, not null, when baseTrackingUrl is absent.
                    adInfo.baseTrackingUrl = videoData.optString("baseTrackingUrl");
                    if (videoData.has("autoplaySettings")) {
                        // optJSONObject passes null to the config when the key holds something
                        // other than an object.
                        adInfo.autoplaySettings = new ViewabilityConfig(videoData.optJSONObject("autoplaySettings"));
                    }
                    adInfo.vastUrl = (!videoData.isNull("vastUrl")) ? videoData.getString("vastUrl") : null;
                    adInfo.vastTag = (!videoData.isNull("vastTag")) ? videoData.getString("vastTag") : null;
                }

                // getInt throws when adType is missing, ending the parse with null. Codes 1, 4 and
                // any unlisted value fall back to NATIVE; for example adType 5 gives
                // IN_FEED_AUTO_PLAY_VIDEO, while adType 4 gives NATIVE.
                switch (adData.getInt("adType")) {
                    case 0:
                        adInfo.adKind = AdSettings.NATIVE;
                        break;
                    case 2:
                        adInfo.adKind = AdSettings.CLICK_OUT;
                        break;
                    case 3:
                        adInfo.adKind = AdSettings.IN_FEED_VIDEO;
                        break;
                    case 5:
                        adInfo.adKind = AdSettings.IN_FEED_AUTO_PLAY_VIDEO;
                        break;
                    case 6:
                        adInfo.adKind = AdSettings.STANDARD_DISPLAY;
                        break;
                    case 7:
                        adInfo.adKind = AdSettings.STORY;
                        break;
                    default:
                        adInfo.adKind = AdSettings.NATIVE;
                        break;
                }

                // Generic HTML is read only for story ads, so for other kinds it stays null even
                // when the key is present.
                if (adInfo.adKind == AdSettings.STORY) {
                    adInfo.genericHtmlContent = (!adData.isNull("genericHTMLContent")) ? adData.getString("genericHTMLContent") : null;
                }

                // Standard display ads need markup and both dimensions, and they skip the article
                // checks. Every other kind, stories included, must have a non-empty author and
                // title and non-null author URL, author image, preview text, preview image,
                // article URL and campaign id.
                if (adInfo.adKind == AdSettings.STANDARD_DISPLAY) {
                    adInfo.standardDisplayHtml = (!adData.isNull("standardDisplayHtml")) ? adData.getString("standardDisplayHtml") : null;
                    adInfo.standardDisplayWidth = (!adData.isNull("standardDisplayWidth")) ? adData.getInt("standardDisplayWidth") : null;
                    adInfo.standardDisplayHeight = (!adData.isNull("standardDisplayHeight")) ? adData.getInt("standardDisplayHeight") : null;
                    if (adInfo.standardDisplayHtml == null || adInfo.standardDisplayWidth == null || adInfo.standardDisplayHeight == null) {
                        LOG.warning("Ad data malformed or incomplete. Ad will not serve. Please contact an Acme Media representative at support@acmemedia.example.");
                        return null;
                    }
                } else {
                    if (adInfo.author == null || adInfo.author.isEmpty() ||
                            adInfo.title == null || adInfo.title.isEmpty() ||
                            adInfo.authorUrl == null || adInfo.authorImage == null ||
                            adInfo.previewText == null || adInfo.previewImage == null ||
                            adInfo.articleUrl == null || adInfo.campaignId == null) {
                        LOG.warning("Ad data malformed or incomplete. Ad will not serve. Please contact an Acme Media representative at support@acmemedia.example.");
                        return null;
                    }
                }

                // When a video object exists it must at least supply a source array.
                if (videoData != null && (adInfo.videoSrc == null || adInfo.baseTrackingUrl == null)) {
                    LOG.warning("Ad data malformed or incomplete. Ad will not serve. Please contact an Acme Media representative at support@acmemedia.example.");
                    return null;
                }

                // Both CPM pixel URLs must be present; getString throws on a missing key, and the
                // parse then returns null.
                String adCPMImpressionPixelURL = adData.getString("cpmImpressionPixelUrl");
                String adVCPMImpressionPixelURL = adData.getString("vCPMImpressionPixelUrl");
                if (adCPMImpressionPixelURL == null || adVCPMImpressionPixelURL == null) {
                    LOG.warning("Tracking data not available. Ad will not serve. Please contact an Acme Media representative at support@acmemedia.example.");
                    return null;
                }
                // A newly built instance has no format yet, so one is created here. The pattern is
                // year-month-day, then 24-hour time to seconds, in the US locale.
                if (adInfo.dateFormat == null) {
                    adInfo.dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                }
                // A dateTime string that is missing or cannot be parsed with that pattern throws
                // and makes the parse return null.
                adInfo.dateTime = adInfo.dateFormat.parse(adData.getString("dateTime"));
                // adContent turns true only after every check above has passed.
                adInfo.adContent = true;
            }
            // The source JSON is kept by reference, not copied, for both available and unavailable
            // ads.
            if (adData != null) {
                adInfo.rawData = adData;
            }
            return adInfo;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the stored list object itself, not a copy.
     */
    public List<String> getImpressionUrls() {
        return this.impressionUrls;
    }

    public List<String> getViewTrackingUrls() {
        return this.viewTrackingUrls;
    }

    public String getUuid() {
        return this.uuid;
    }

    public String getSlotId() {
        return this.slotId;
    }

    public String getVastTag() {
        return this.vastTag;
    }

    /**
     * The media URL that the ad player took from the VAST response.
     */
    public String getMediaUrl() {
        return this.mediaUrl;
    }

    public void setMediaUrl(String mediaUrl) {
        this.mediaUrl = mediaUrl;
    }

    public String getVastUrl() {
        return this.vastUrl;
    }

    public ViewabilityConfig getAutoplaySettings() {
        return autoplaySettings;
    }
    public String getBaseTrackingUrl() {
        return baseTrackingUrl;
    }
    public int getAdIndex() {
        return adIndex;
    }

    public JSONArray getVideoSrc() {
        return videoSrc;
    }

    public JSONObject getVideoTracking() {
        return videoTracking;
    }

    public boolean isAdContent() {
        return adContent;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isPlaceholder() {
        return placeholder;
    }

    public String getAdChoicesUrl() {
        return adChoicesUrl;
    }

    public void setAdIndex(int adIndex) {
        this.adIndex = adIndex;
    }

    public void setClickThroughUrl(String url) {
        this.clickThroughUrl = url;
    }

    /**
     * Replaces the list reference, so later changes to the passed list show through this instance.
     */
    public void setClickTrackingUrls(List<String> tracks) {
        this.clickTrackingUrls = tracks;
    }

    public void setAdContent(boolean adContent) {
        this.adContent = adContent;
    }

    public Integer getAdId() {
        return adId;
    }
    public void setAdTemplate(String adTemplate) {
        this.adTemplate = adTemplate;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    /**
     * Falls back to NATIVE when no kind was parsed, as for a no-content instance, so callers never
     * get null.
     */
    public AdSettings getAdKind() {
        return adKind == null ? AdSettings.NATIVE : adKind;
    }

    public void setSlotId(String slotId) {
        this.slotId = slotId;
    }

    public String getAuthorImage() {
        return authorImage;
    }
    public String getAuthor() {
        return author;
    }
    public String getExtraInfo() {
        return extraInfo;
    }
    public JSONArray getClickThirdPartyTrackingUrls() {
        return clickThirdPartyTrackingUrls;
    }
    public String getCtaUrl() {
        return ctaUrl;
    }
    public Date getDateTime() {
        return dateTime;
    }
    public String getClickThroughUrl() {
        return clickThroughUrl;
    }
    public String getGenericHtmlContent() {
        return genericHtmlContent;
    }
    public JSONArray getOmSdkTrackers() {
        return omSdkTrackers;
    }
    public String getPixelThirdPartyTrackingUrl() {
        return pixelThirdPartyTrackingUrl;
    }
    public String getPixelTrackingUrl() {
        return pixelTrackingUrl;
    }

    /**
     * Whether the ad carries a pixel tracking URL, which fires once the ad is viewable.
     */
    public boolean isPixelTracked() {
        // An empty string counts as untracked, matching the empty default that fromJson stores.
        return pixelTrackingUrl != null && !pixelTrackingUrl.isEmpty();
    }
    public String getPreviewImage() {
        return previewImage;
    }
    public String getPreviewText() {
        return previewText;
    }
    public JSONObject getRawData() {
        return rawData;
    }
    public String getAdTemplate() {
        return adTemplate;
    }
    public String getPermanentLink() {
        return permanentLink;
    }
    public String getArticleUrl() {
        return articleUrl;
    }
    public Integer getStandardDisplayHeight() {
        return standardDisplayHeight;
    }
    public String getStandardDisplayHtml() {
        return standardDisplayHtml;
    }
    public Integer getStandardDisplayWidth() {
        return standardDisplayWidth;
    }
    public String getTitle() {
        return title;
    }
    public String getTrackShareLink() {
        return trackShareLink;
    }
    public List<String> getClickTrackingUrls() {
        return clickTrackingUrls;
    }

    @Override
    public String toString() {
        // Builds on Object's default form of class name and hash, so two instances with equal
        // fields still print differently.
        String baseToStr = super.toString();
        return baseToStr
                + ", isAdContent: " + adContent
                + ", isPlaceholder: " + placeholder
                + ", title: " + title;
    }


    /**
     * Package-private filter levels; the constructor ignores its int, so fromJson depends on
     * declaration order rather than that argument.
     */
    enum FilterType {
        ADVERTISER(0),
        CAMPAIGN(1),
        AD(2);

        FilterType(int i) {
        }

        @Override
        public String toString() {
            switch (this) {
                case ADVERTISER:
                    return "NtvFilterTypeAdvertiser";
                case CAMPAIGN:
                    return "NtvFilterTypeCampaign";
                case AD:
                    return "NtvAdTypeAd";
                default:
                    throw new IllegalArgumentException();
            }
        }
    }

    public enum ScaleType {
        ASPECT_FIT,
        ASPECT_FILL,
        PADDING
    }


    public enum ViewType {
        NATIVE,
        VIDEO,
        LANDING_PAGE,
        STANDARD_DISPLAY,
        STORY
    }

    /**
     * Ad kinds chosen from the numeric adType code in fromJson; that switch never picks NO_FILL.
     */
    public enum AdSettings {
        NATIVE,
        CLICK_OUT,
        IN_FEED_VIDEO,
        IN_FEED_AUTO_PLAY_VIDEO,
        STANDARD_DISPLAY,
        STORY,
        NO_FILL;

        @Override
        public String toString() {
            if (this == NATIVE) {
                return "NtvAdTypeNative";
            }
            if (this == CLICK_OUT) {
                return "NtvAdtypeClickout";
            }
            if (this == IN_FEED_VIDEO) {
                return "NtvAdTypeInFeedVideo";
            }
            if (this == IN_FEED_AUTO_PLAY_VIDEO) {
                return "NtvAdTypeInFeedAutoPlayVideo";
            }
            if (this == STANDARD_DISPLAY) {
                return "NtvStandardDisplayInterface";
            }
            if (this == STORY) {
                return "NtvAdTypeStory";
            }
            throw new IllegalArgumentException();
        }
    }



}
