/*
 * Turns VAST XML into a VastResponse by walking it with an XmlPullParser. Each element has its own
 * read method, which starts on the element's START_TAG and ends on its matching END_TAG, so the
 * caller's loop picks up at the next sibling. parseVast and parseVastFromUrl are the entry points,
 * and parseVastDocument reads the Ad elements, with readAd choosing between an InLine and a
 * Wrapper. readWrapper fetches the VASTAdTagURI document through parseVastFromUrl, recursing with
 * a wrapperLimit that drops by one per hop, and merges the wrapper's errors, impressions,
 * extensions and creative tracking into each ad it resolved to. Every method is static and keeps
 * its state in the parser and the objects being built.
 */
package com.jalvilix.androidsdk.util.vast;

import android.util.Xml;

import com.jalvilix.androidsdk.util.BackgroundFetcher;
import com.jalvilix.androidsdk.util.HttpUtil;
import com.jalvilix.androidsdk.util.SdkLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import static com.jalvilix.androidsdk.util.vast.Helpers.parseBoolean;
import static com.jalvilix.androidsdk.util.vast.Helpers.parseDouble;
import static com.jalvilix.androidsdk.util.vast.Helpers.parseInt;
import static com.jalvilix.androidsdk.util.vast.Helpers.parseIntOrMin;
import static com.jalvilix.androidsdk.util.vast.Helpers.parseLong;
import static com.jalvilix.androidsdk.util.vast.Helpers.parseTimeOrMin;
import static com.jalvilix.androidsdk.util.vast.Helpers.readText;
import static com.jalvilix.androidsdk.util.vast.Helpers.readXmlElement;
import static com.jalvilix.androidsdk.util.vast.Helpers.requireString;
import static com.jalvilix.androidsdk.util.vast.Helpers.skipElement;

/**
 * Parses VAST documents, following wrapper ad tag URIs.
 */
public class VastParser
{
    /**
     * Tag given to every SdkLog call in this class, including calls made while nested wrapper
     * documents are parsed.
     */
    private static final String LOG_TAG = "VastParser";

    /**
     * Parse VAST from Raw text data.  Can be user passed raw VAST data or fetched from a VAST ad tag Url.
     *
     * @param vastData raw VAST data.
     */
    public static VastResponse parseVast(InputStream vastData, int wrapperLimit, boolean ignoreSequence)
    {
        // Every failure is caught below, logged and turned into a null return, so callers must
        // treat null as "no ad". This includes the VastException that parseVastDocument throws
        // when no usable Ad is found.
        try
        {
            XmlPullParser parser = Xml.newPullParser();
            // With namespace processing off, getName returns each tag name as written, so the
            // plain names compared throughout this class, such as "VAST" and "Ad", match only
            // unprefixed tags.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, /* enabled= */ false);
            // Under the XmlPullParser contract, a null encoding lets the parser work out the
            // encoding from the XML declaration or from the bytes themselves.
            parser.setInput(vastData, /* inputEncoding= */ null);
            // nextTag skips the prolog and any whitespace and stops on the root START_TAG, which
            // parseVastDocument requires to be VAST. Non-whitespace text before the root makes it
            // throw, and that lands in the catch below.
            parser.nextTag();
            return parseVastDocument(parser, wrapperLimit, ignoreSequence);
        }
        catch (Exception ex)
        {
            SdkLog.logError(LOG_TAG, "Unable to parse the VAST document: " + ex);
        }
        return null;
    }



    /**
     * Fetches the text at url and parses it with parseVast. readAdTagUri also calls this method
     * for wrappers, passing a smaller wrapperLimit, which makes it the recursion point. Returns
     * null when nothing could be fetched or parsed.
     */
    public static VastResponse parseVastFromUrl(String url,int wrapperLimit, boolean ignoreSequence)
    {
        // The address goes through HttpUtil.encodeUri before the fetch, and the encoded form is
        // the one logged if the fetch fails.
        url = HttpUtil.encodeUri(url);
        // The fetch uses a fixed user-agent string and passes 2000 as its second argument. A null
        // result, whatever its cause, ends the parse here with null.
        String vastData = BackgroundFetcher.fetchTextWithAgent(url, 2000,
                "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_5) AppleWebKit/600.1.17 (KHTML, like Gecko) Version/7.1 Safari/537.85.10");
        if( vastData == null)
        {
            SdkLog.logError(LOG_TAG,"Unable get vast string from: " + url);
            return null;
        }
        ByteArrayInputStream byteStream = null;
        try
        {
            // The fetched String is turned back into UTF-8 bytes so it can take the same
            // InputStream path as raw data supplied by a caller.
            byteStream = new ByteArrayInputStream((vastData.getBytes("UTF-8")));
        }
        catch (UnsupportedEncodingException  e)
        {
            e.printStackTrace();
        }

        return parseVast(byteStream, wrapperLimit, ignoreSequence);
    }

    /**
     * Expects the parser to be on the VAST start tag and reads its direct children up to the
     * matching END_TAG. Error text is logged, Ad elements go to readAd, and any other child is
     * skipped whole. Throws VastException when no Ad yields a usable VastAd; otherwise the ads
     * found are filed into the response by addAdsToDocument.
     */
    public static VastResponse parseVastDocument(
            XmlPullParser parser,int wrapperLimit, boolean ignoreSequence)
            throws VastException, IOException, XmlPullParserException
    {
        parser.require(XmlPullParser.START_TAG, null, "VAST");

        VastResponse document = new VastResponse();
        document.version = parser.getAttributeValue(null, "version");
        // The version attribute is checked with requireString before any child element is read.
        requireString(document.version);

        List<VastAd> ads = new LinkedList<>();

        // Each handler below consumes its element through its own END_TAG, so the only END_TAG
        // this next() can return is the one that closes VAST. Text and whitespace events fall
        // through to the continue.
        while (parser.next() != XmlPullParser.END_TAG)
        {
            if (parser.getEventType() != XmlPullParser.START_TAG)
            {
                continue;
            }

            String name = parser.getName();
            if (name.equals("Error"))
            {
                readError(parser);
            }
            else if (name.equals("Ad"))
            {
                // The Ad's depth is saved so that, if reading it fails partway, the catch block
                // can advance to this element's END_TAG and the outer loop resumes at the next
                // sibling.
                int adDepth = parser.getDepth();
                try
                {
                    // With ignoreSequence, every VastAd that readAd returns is kept, sequenced or
                    // not, and each later Ad element is read the same way.
                    if(ignoreSequence)
                    {
                        ads.addAll(readAd(parser,wrapperLimit));
                    }
                    else if(ads.isEmpty())
                    {
                        // Without ignoreSequence, readAd runs only while ads is still empty, and
                        // only the first returned VastAd whose sequence is zero or below is kept.
                        // For example, results with sequences 1, 0 and 2 keep just the one with 0.
                        // A null result keeps ads empty.
                        List<VastAd> adsList = readAd(parser,wrapperLimit);
                        if( adsList != null)
                        {
                            //We dont want to add any Sequence VastAds if ignoreSequence == false
                            for(VastAd vastAd : adsList)
                            {
                                if(vastAd.sequence <= 0)
                                {
                                    ads.add(vastAd);
                                    break;
                                }
                            }
                        }
                    }
                } catch (Exception ex)
                {
                    // The failure is logged and this Ad is dropped, while ads collected from
                    // earlier Ad elements stay in the list.
                    SdkLog.logError(LOG_TAG, "Unable to parse Ad element: " + ex);
                    ex.printStackTrace();
                    // Move past the rest of the dropped Ad, up to its closing tag.
                    while (parser.getDepth() > adDepth
                            || parser.getEventType() != XmlPullParser.END_TAG)
                    {
                        // At an END_TAG, getDepth equals the depth of the element being closed, so
                        // the loop stops exactly on the Ad's own END_TAG. For example, with VAST
                        // at depth 1 and Ad at depth 2, a failure inside a Creative at depth 5
                        // steps forward until the END_TAG at depth 2. If the failure came after
                        // readAd had returned, the parser is already there and nothing is
                        // consumed.
                        parser.next();
                    }
                }
            }
            else
            {
                skipElement(parser);
            }
        }

        // removeAll with a singleton null removes every null entry, so the emptiness check below
        // counts only real ads.
        ads.removeAll(Collections.singleton(null));
        if (ads.isEmpty())
        {
            // parseVast catches this, logs it and returns null. A caller that invokes
            // parseVastDocument directly receives the exception.
            throw new VastException("No Ad elements were found in the VAST document");
        }

        addAdsToDocument(ads, document);
        return document;
    }


    /**
     * Reads one Ad element and returns the VastAds it stands for. An InLine gives a one-element
     * list and a Wrapper gives its resolved list. The result is null when the Ad has neither child
     * or when its Wrapper resolved to nothing. If an Ad holds several InLine or Wrapper children,
     * the last one read decides the result.
     */
    private static List<VastAd> readAd(XmlPullParser parser,int wrapperLimit)
        throws VastException, IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "Ad");

        String id = parser.getAttributeValue(null, "id");
        String sequence = parser.getAttributeValue(null, "sequence");
        // A missing sequence attribute goes to parseInt as not required with default 0. Later code
        // treats only values above 0 as sequenced.
        int sequenceInt = parseInt(sequence, /* required= */ false, /* defaultValue= */ 0);

        // This will hold either an InLine or a Wrapper
        List<VastAd> adList = null;

        while (parser.next() != XmlPullParser.END_TAG)
        {
            if (parser.getEventType() != XmlPullParser.START_TAG)
            {
                continue;
            }

            String name = parser.getName();
            if (name.equals("InLine"))
            {
                adList = new LinkedList<>();
                adList.add(readInLine(parser));
            }
            else if (name.equals("Wrapper"))
            {
                adList = readWrapper(parser, wrapperLimit);
            }
            else
            {
                skipElement(parser);
            }
        }

        // The Ad's id and sequence are applied only to a single result. When a wrapper resolves
        // to, say, three ads, each keeps the id and sequence from the document it was read from.
        if (adList != null && adList.size() == 1)
        {
            VastAd ad = adList.get(0);
            ad.adId = id;
            ad.sequence = sequenceInt;
        }

        return adList;
    }

    /**
     * Reads the tag URI text and parses the document it points to. The caller has already
     * decremented wrapperLimit, and the wrapper's allowMultipleAds is passed as that document's
     * ignoreSequence flag. Returns null when the fetch or parse fails; otherwise returns the
     * referenced response's unsequenced ads followed by its sequenced ones.
     */
    private static List<VastAd> readAdTagUri(XmlPullParser parser, int wrapperLimit, boolean multiAds)
            throws IOException, XmlPullParserException
    {

        parser.require(XmlPullParser.START_TAG, null, "VASTAdTagURI");
        String uriText = readText(parser);
        // The END_TAG check confirms that readText left the parser on this element's closing tag,
        // which the caller's loop depends on.
        parser.require(XmlPullParser.END_TAG, null, "VASTAdTagURI");
        VastResponse response = null;

        try
        {
            response = parseVastFromUrl(uriText,wrapperLimit,multiAds);
        }
        catch (Exception ex)
        {
            // Any exception from the nested parse is logged with its message and turned into null,
            // so a bad referenced document costs only the Ad that wrapped it.
            SdkLog.logError(LOG_TAG, "Unable to parse the VAST document: " + ex.getMessage());
            return null;
        }
        if (response == null)
        {
            return null;
        }

        List<VastAd> inlineAds = response.inlineAds;

        // Append the sequenced ads to the unsequenced ones
        if( inlineAds != null)
        {
            // The sequenced list, already sorted by addAdsToDocument, is appended to the
            // response's own wrapperAds list, and that same list object is returned. For example,
            // unsequenced [A] and sequenced [B(1), C(2)] come back as [A, B, C].
            response.wrapperAds.addAll(inlineAds);
        }

        return response.wrapperAds;
    }

    /**
     * Collects the non-null results of readCreative for each Creative child, so creatives that
     * readCreative rejects are dropped quietly. With errorIfEmpty, which InLine ads use, ending
     * with no creative at all is a VastException. Wrappers pass false and may end with an empty
     * list.
     */
    private static List<Creative> readCreatives(XmlPullParser parser,boolean errorIfEmpty)
            throws VastException, IOException, XmlPullParserException
    {
        parser.require(XmlPullParser.START_TAG, null, "Creatives");

        List<Creative> creatives = new LinkedList<>();
        while (parser.next() != XmlPullParser.END_TAG)
        {
            if (parser.getEventType() != XmlPullParser.START_TAG)
            {
                continue;
            }

            String name = parser.getName();
            if (name.equals("Creative"))
            {
                Creative creative = readCreative(parser,errorIfEmpty);
                if (creative != null)
                {
                    creatives.add(creative);
                }
            }
            else
            {
                skipElement(parser);
            }
        }

        if (creatives.isEmpty() && errorIfEmpty)
        {
            throw new VastException("The Creatives element has no child Creative elements");
        }
        return creatives;
    }

    /**
     * Copies what a wrapper contributes into one resolved ad. The wrapper's errors, impressions
     * and extensions are appended after the ad's own entries, and then each of the ad's creatives
     * is matched with a wrapper creative and merged. sourceAd is the wrapper and destinationAd the
     * resolved ad; only destinationAd's lists and creatives are changed.
     */
    private static void mergeAd(VastAd sourceAd,VastAd destinationAd)
    {
        destinationAd.errors.addAll(sourceAd.errors);
        destinationAd.impressions.addAll(sourceAd.impressions);
        destinationAd.extensions.addAll(sourceAd.extensions);
        mergeCreativesFromAd(sourceAd,destinationAd);
    }


    /**
     * In a chain of wrappers this runs once per level as the recursion unwinds, innermost wrapper
     * first. An ad's lists therefore end with its own entries, then the inner wrapper's, then the
     * outer wrapper's.
     */
    private static void mergeAds(VastAd sourceAd,List<VastAd> destinationAds)
    {
        for( VastAd vastAd : destinationAds)
        {
            mergeAd(sourceAd,vastAd);
        }
    }

    private static void mergeCreativesFromAd(VastAd sourceAd, VastAd destinationAd)
    {
        // The loop walks the resolved ad's creatives, not the wrapper's, so a wrapper creative
        // with no counterpart in the ad is never added to it.
        for (Creative destCreative : destinationAd.creatives)
        {
            // destinationAd is passed as the ad that holds destCreative, and sourceAd as the ad to
            // pick the matching creative from.
            Creative srcCreative = findMatchingCreative(destinationAd, destCreative, sourceAd);
            if (srcCreative != null)
            {
                mergeCreative(srcCreative, destCreative);
            }
        }
    }

    /**
     * Files each ad by sequence: ads above 0 go into document.inlineAds, which is created here on
     * first use, and ads at 0 or below go into document.wrapperAds. inlineAds stays null when no
     * ad is sequenced.
     */
    private static void addAdsToDocument(List<VastAd> ads, VastResponse document)
    {
        for (VastAd ad : ads)
        {
            List<VastAd> target;
            // Sequenced ads are kept apart from the others
            if (ad.sequence > 0)
            {
                if (document.inlineAds == null)
                {
                    document.inlineAds = new LinkedList<>();
                }
                target = document.inlineAds;
            }
            else
            {
                target = document.wrapperAds;
            }
            target.add(ad);
        }
        List<VastAd> sequencedAds = document.inlineAds;
        if (sequencedAds != null)
        {
            // Collections.sort needs VastAd to be Comparable and orders by its compareTo. The sort
            // is stable, so sequenced ads that compare equal keep their document order.
            Collections.sort(sequencedAds);
        }
    }

    /**
     * Merges data from companions between creative inside base and companions inside ad.
     */
    private static void mergeCompanions(CompanionCreative source, CompanionCreative destination)
    {
        // Iterates over a copy, because matched companions are added to destination.companions
        for (Companion destCompanion : new LinkedList<>(destination.companions))
        {
            // Try to match the the companions by ID
            Companion srcCompanion = findMatchingCompanion(destCompanion, source);

            // A wrapper companion with the same id that carries a resource is itself appended to
            // destination.companions, next to the ad's own. For example, ad companion "a" plus
            // wrapper companion "a" with a StaticResource leaves two companions with id "a".
            if (srcCompanion != null && srcCompanion.resource != null)
            {
                // If we have a match that has a resource, store it
                destination.companions.add(srcCompanion);
                continue;
            }

            // If we didn't find a companion by an exact match, we try to find one with matching dimensions
            if (srcCompanion == null)
            {
                // The dimension fallback runs only when no id match exists. For example, an ad
                // companion of 300x250 with no id takes the first wrapper companion that is also
                // 300x250. An id match without a resource skips this step and lends only its
                // tracking.
                srcCompanion = findCompanionByDimensions(destCompanion, source);
            }

            // If we have a matching dimension companion, we add all its tracking
            if (srcCompanion != null)
            {
                // Tracking lists are appended, never replaced. A dimension match adds its tracking
                // even though its resource is ignored.
                destCompanion.viewTrackings.addAll(srcCompanion.viewTrackings);
                destCompanion.clickTrackings.addAll(srcCompanion.clickTrackings);
            }
        }
    }

    /**
     * Dispatches on the destination's class. The casts on sourceCreative hold because
     * findMatchingCreative pairs only creatives of exactly the same class. Any other Creative
     * subclass falls through and nothing is merged.
     */
    private static void mergeCreative(Creative sourceCreative, Creative destCreative)
    {

        if (destCreative instanceof LinearCreative)
        {
            LinearCreative srcLinear = (LinearCreative)sourceCreative;
            LinearCreative destLinear = (LinearCreative)destCreative;

            // The wrapper's tracking, click and view lists are appended to the ad's, so the ad
            // ends up holding both sets.
            destLinear.trackingEvents.addAll(srcLinear.trackingEvents);
            destLinear.clickTrackings.addAll(srcLinear.clickTrackings);
            destLinear.viewTrackings.addAll(srcLinear.viewTrackings);
            // A non-null creative id or ad slot id from the wrapper replaces the ad's own. A
            // wrapper creative without one leaves the ad's value as it was.
            if( srcLinear.creativeId != null)
            {
                destLinear.creativeId = srcLinear.creativeId;
            }
            if(srcLinear.adSlotId != null)
            {
                destLinear.adSlotId = srcLinear.adSlotId;
            }

            mergeLinear(srcLinear, destLinear);
        }
        else if (destCreative instanceof NonLinearCreative)
        {
            NonLinearCreative srcNonLinear = (NonLinearCreative)sourceCreative;
            NonLinearCreative destNonLinear = (NonLinearCreative)destCreative;

            destNonLinear.trackingEvents.addAll(srcNonLinear.trackingEvents);
            mergeNonLinear(srcNonLinear, destNonLinear);
        }
        else if (destCreative instanceof CompanionCreative)
        {
            CompanionCreative srcCompanion = (CompanionCreative)sourceCreative;
            CompanionCreative destCompanion = (CompanionCreative)destCreative;

            mergeCompanions(srcCompanion, destCompanion);
        }
    }

    /**
     * Appends the wrapper's verifications, which readLinear fills from Icons, skipping any whose
     * verificationUrl equals one the ad already holds. The check runs against the list as it
     * grows, so repeats within the wrapper's own list are skipped as well.
     */
    private static void mergeLinear(LinearCreative source, LinearCreative dest)
    {
        for (Verification trackingEvent : source.verifications)
        {
            // Only add icons that the destination doesn't already have
            boolean add = true;
            for (Verification curVal : dest.verifications)
            {

                if (curVal.verificationUrl.equals(trackingEvent.verificationUrl))
                {
                    add = false;
                    break;
                }
            }
            if( add)
            {
                dest.verifications.add(trackingEvent);
            }
        }
    }

    /**
     * For each of the ad's click events, a wrapper click event is found by id, or else the
     * wrapper's first one is used. Its click trackings are appended, and its offset replaces the
     * ad's only when it is greater than 0.
     */
    private static void mergeNonLinear(NonLinearCreative source, NonLinearCreative dest)
    {
        for (ClickEvents destNonLinear : dest.clickEvents)
        {
            ClickEvents srcNonLinear = findMatchingNonLinear(destNonLinear, source);
            if (srcNonLinear != null)
            {
                destNonLinear.clickTrackings.addAll(srcNonLinear.clickTrackings);
                if( srcNonLinear.offset > 0)
                {
                    destNonLinear.offset = srcNonLinear.offset;
                }
            }
        }
    }

    /**
     * Reads an InLine into a new VastAd. Error and Impression children can repeat and are
     * accumulated; for every other child the last occurrence wins. The Pricing result is stored in
     * adSystem and the Survey text in adVersion.
     */
    private static VastAd readInLine(XmlPullParser parser) throws VastException, IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "InLine");

        VastAd ad = new VastAd();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            if (name.equals("AdSystem")) {
                ad.source = readAdSystem(parser);
            } else if (name.equals("AdTitle")) {
                ad.title = readAdTitle(parser);
            } else if (name.equals("Description")) {
                ad.description = readDescription(parser);
            } else if (name.equals("Advertiser")) {
                ad.advertiser = readAdvertiser(parser);
            } else if (name.equals("Pricing")) {
                ad.adSystem = readPricing(parser);
            } else if (name.equals("Survey")) {
                ad.adVersion = readSurvey(parser);
            } else if (name.equals("Error")) {
                ad.errors.add(readError(parser));
            } else if (name.equals(
                    "Impression")) {
                ad.impressions.add(readImpression(parser));
            } else if (name.equals("Creatives")) {
                // InLine creatives are strict: passing true here also makes readCreative,
                // readLinear, readMediaFiles and readIcons strict.
                ad.creatives = readCreatives(parser,true);
            } else if (name.equals("Extensions")) {
                ad.extensions = readExtensions(parser);
            } else {
                skipElement(parser);
            }
        }
        // readCreatives already throws on a Creatives element that yields nothing. This check
        // therefore mainly stops an InLine with no Creatives child, whose creatives list is
        // whatever the new VastAd started with.
        if (ad.creatives.isEmpty())
        {
            throw new VastException("An InLine element is missing a required child element");
        }
        return ad;
    }


    /**
     * Reads a Wrapper and resolves it into the ads of the document its VASTAdTagURI points to,
     * then merges this wrapper's own data into each of them. Returns null when the URI was not
     * followed or its document yielded nothing.
     */
    private static List<VastAd> readWrapper(XmlPullParser parser, int wrapperLimit)
            throws VastException, IOException, XmlPullParserException
    {
        parser.require(XmlPullParser.START_TAG, null, "Wrapper");
        String followAdditional = parser.getAttributeValue(null, "followAdditionalWrappers");
        String multiAds = parser.getAttributeValue(null, "allowMultipleAds");
        String fallbackAds = parser.getAttributeValue(null, "fallbackOnNoAd");

        // followAdditionalWrappers and allowMultipleAds both default to true when their attribute
        // is absent.
        boolean followAdditionalWrappers = parseBoolean(followAdditional, /* required= */ false, /* defaultValue= */ true);
        boolean allowMultipleAds = parseBoolean(multiAds, /* required= */ false, /* defaultValue= */ true);
        parseBoolean(fallbackAds, /* required= */ false, /* defaultValue= */ true);

        int nextWrapperLimit;
        // Worked example: called with wrapperLimit 2, the referenced document is parsed with 1, a
        // wrapper there fetches with 0, and a wrapper in that third document skips its URI and
        // returns null. With followAdditionalWrappers false, the referenced document gets 0
        // straight away, so only an InLine there can produce an ad.
        if (followAdditionalWrappers)
        {
            nextWrapperLimit = wrapperLimit - 1;
        }
        else
        {
            // Wrappers of the referenced document are not followed.
            nextWrapperLimit = 0;
        }

        VastAd wrapper = new VastAd();
        List<VastAd> ads = null;
        while (parser.next() != XmlPullParser.END_TAG)
        {
            if (parser.getEventType() != XmlPullParser.START_TAG)
            {
                continue;
            }

            String name = parser.getName();
            if (name.equals("AdSystem"))
            {
                wrapper.source = readAdSystem(parser);
            }
            else if (name.equals("VASTAdTagURI")) {
                // The current level's wrapperLimit decides whether this URI is fetched at all,
                // while nextWrapperLimit only travels to the next document. At 0 or below the
                // element is skipped and ads stays null.
                if (wrapperLimit > 0)
                {
                    // When several VASTAdTagURI elements appear, each is fetched in turn and only
                    // the last result is kept.
                    ads =  readAdTagUri(parser,nextWrapperLimit, allowMultipleAds);
                }
                else
                {
                    skipElement(parser);
                }
            }
            else if (name.equals("Error"))
            {
                wrapper.errors.add(readError(parser));
            }
            else if (name.equals("Impression"))
            {
                wrapper.impressions.add(readImpression(parser));
            }
            else if (name.equals(
                    "Creatives"))
            {
                // A wrapper may have no Creative elements.
                wrapper.creatives = readCreatives(parser,false);
            } else if (name.equals("Extensions"))
            {
                wrapper.extensions = readExtensions(parser);
            }
            else
            {
                skipElement(parser);
            }
        }

        if (ads == null)
        {
            return null;
        }
        mergeAds(wrapper,ads);

        return ads;
    }

    /**
     * Consumes AdSystem through its END_TAG, as every reader here must, and returns a new
     * AdSource.
     */
    private static AdSource readAdSystem(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "AdSystem");
        AdSource source = new AdSource();
        parser.getAttributeValue(null, "version");
        readText(parser);
        parser.require(XmlPullParser.END_TAG, null, "AdSystem");
        return source;
    }

    /**
     * This reader and the similar ones below share one shape: require the start tag, take the
     * text, then require the end tag so the caller's loop stays in step.
     */
    private static String readAdTitle(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "AdTitle");
        String title = Helpers.readText(parser);
        parser.require(XmlPullParser.END_TAG, null, "AdTitle");
        return title;
    }
    private static String readDescription(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "Description");
        String description = Helpers.readText(parser);
        parser.require(XmlPullParser.END_TAG, null, "Description");
        return description;
    }
    private static String readAdvertiser(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "Advertiser");
        String advertiser = Helpers.readText(parser);
        parser.require(XmlPullParser.END_TAG, null, "Advertiser");
        return advertiser;
    }
    /**
     * The currency attribute becomes pricing.name. It is checked with requireString only after the
     * element's text has been read.
     */
    private static AdSystem readPricing(XmlPullParser parser) throws VastException, IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "Pricing");
        AdSystem pricing = new AdSystem();
        String model = parser.getAttributeValue(null, "model");
        PricingModel.parse(model,/* required= */ false);
        pricing.name = parser.getAttributeValue(null, "currency");

        String doubleValue = Helpers.readText(parser);
        parseDouble(doubleValue,/* required= */ false);
        Helpers.requireString(pricing.name);
        parser.require(XmlPullParser.END_TAG, null, "Pricing");
        return pricing;
    }
    private static String readSurvey(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "Survey");
        String survey = Helpers.readText(parser);
        parser.require(XmlPullParser.END_TAG, null, "Survey");
        return survey;
    }
    /**
     * Every Error text is logged at error level as it is read, whether it sits under VAST, an
     * InLine or a Wrapper. Callers inside an ad also keep it in the ad's errors list.
     */
    private static String readError(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "Error");
        String error = Helpers.readText(parser);
        SdkLog.logError(LOG_TAG, "Error: " + error);
        parser.require(XmlPullParser.END_TAG, null, "Error");
        return error;
    }
    /**
     * Impression text is returned as read; readInLine and readWrapper append each one, so repeated
     * Impression elements all survive.
     */
    private static String readImpression(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "Impression");
        String impression = Helpers.readText(parser);
        parser.require(XmlPullParser.END_TAG, null, "Impression");
        return impression;
    }
    /**
     * Collects one AdExtension per Extension child and skips any other child. An empty Extensions
     * element gives an empty list, not null.
     */
    private static List<AdExtension> readExtensions(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "Extensions");
        List<AdExtension> extensions = new LinkedList<>();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            if (name.equals("Extension")) {
                extensions.add(readExtension(parser));
            } else {
                skipElement(parser);
            }
        }

        return extensions;
    }
    private static AdExtension readExtension(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "Extension");
        AdExtension ext = new AdExtension();
        parser.getAttributeValue(null, "type");
        // readXmlElement consumes the extension's whole content, which leaves the parser on the
        // Extension END_TAG that the next line requires.
        readXmlElement(parser);
        parser.require(XmlPullParser.END_TAG, null, "Extension");
        return ext;
    }

    /**
     * Reads one Creative. Its adID, id, sequence and apiFramework attributes become adSlotId,
     * creativeId, sequenceNumber and creativeType. Its Linear, CompanionAds or NonLinearAds child
     * becomes the creative itself, and if several appear the last one replaces the earlier.
     * Returns null when none of them produced a creative.
     */
    private static Creative readCreative(XmlPullParser parser,boolean requireOneCreative)
            throws VastException, IOException, XmlPullParserException
    {
        parser.require(XmlPullParser.START_TAG, null, "Creative");

        String adId = parser.getAttributeValue(null, "adID");
        String creativeId = parser.getAttributeValue(null, "id");
        String sequence = parser.getAttributeValue(null, "sequence");
        String creativeType = parser.getAttributeValue(null, "apiFramework");

        int sequenceInt = parseInt(sequence, /* required= */ false, /* defaultValue= */ 0);

        Creative creative = null;
        List<Object> extensions = null;

        while (parser.next() != XmlPullParser.END_TAG)
        {
            if (parser.getEventType() != XmlPullParser.START_TAG)
            {
                continue;
            }

            String name = parser.getName();
            if (name.equals("CreativeExtensions"))
            {
                extensions = readCreativeExtensions(parser);
            }
            else if (name.equals("Linear"))
            {
                creative = readLinear(parser,requireOneCreative);
            }
            else if (name.equals("CompanionAds"))
            {
                creative = readCompanionAds(parser, requireOneCreative);
            }
            else if (name.equals("NonLinearAds"))
            {
                creative = readNonLinearAds(parser, requireOneCreative);
            }
            else {
                skipElement(parser);
            }
        }

        if( (creative == null) && (requireOneCreative) )
        {
            return null;
        }
        // CreativeExtensions are kept only on a linear creative, as extras. For any other creative
        // type they are read and dropped.
        if (extensions != null && creative instanceof LinearCreative)
        {
            ((LinearCreative)creative).extras = extensions;
        }

        if( creative != null)
        {
            creative.creativeId = creativeId;
            creative.sequenceNumber = sequenceInt;
            creative.adSlotId = adId;
            creative.creativeType = creativeType;
        }

        return creative;
    }

    /**
     * Reads Icon children as Verification objects. When errorIfEmpty is set, an empty Icons
     * element is only logged, not rejected.
     */
    private static List<Verification> readIcons(XmlPullParser parser, boolean errorIfEmpty)
            throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "Icons");

        List<Verification> icons = new LinkedList<>();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            if (name.equals("Icon")) {
                Verification icon = readIcon(parser);
                icons.add(icon);
            } else {
                skipElement(parser);
            }
        }

        if (icons.isEmpty() && errorIfEmpty) {
            SdkLog.logError(LOG_TAG, "An Icons element has no Icon child element");
        }

        return icons;
    }

    /**
     * Collects every Companion child into one CompanionCreative. An empty CompanionAds still
     * yields a creative, with no companions.
     */
    private static CompanionCreative readCompanionAds(XmlPullParser parser, boolean errorIfEmpty)
            throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "CompanionAds");

        CompanionCreative creative = new CompanionCreative();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            if (name.equals("Companion")) {
                Companion companion = readCompanion(parser);
                creative.companions.add(companion);
            } else {
                skipElement(parser);
            }
        }

        return creative;
    }
    private static Companion readCompanion(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "Companion");

        Companion companion = new Companion();
        companion.id = parser.getAttributeValue(null, "id");
        // Integer.parseInt throws NumberFormatException when width or height is missing or not a
        // whole number. The Ad-level catch in parseVastDocument handles it and drops the enclosing
        // Ad.
        companion.width = Integer.parseInt(parser.getAttributeValue(null, "width"));
        companion.height = Integer.parseInt(parser.getAttributeValue(null, "height"));

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            // Of StaticResource, IFrameResource and HTMLResource, the last one read is kept.
            // mergeCompanions treats a companion with a null resource as a source of tracking
            // only.
            if (name.equals("StaticResource")) {
                companion.resource = readStaticResource(parser);
            } else if (name.equals("IFrameResource")) {
                companion.resource = readIFrameResource(parser);
            } else if (name.equals("HTMLResource")) {
                companion.resource = readHtmlResource(parser);
            } else if (name.equals("CompanionClickThrough")) {
                String url = readCompanionClickThrough(parser);
                companion.clickThrough = url;
            } else {
                skipElement(parser);
            }
        }

        return companion;
    }
    private static NonLinearCreative readNonLinearAds(XmlPullParser parser, boolean errorIfEmpty)
            throws IOException, XmlPullParserException
    {
        SdkLog.logWarning(LOG_TAG,"This function is not yet implemented!!");
        parser.require(XmlPullParser.START_TAG, null, "NonLinearAds");

        NonLinearCreative creative = new NonLinearCreative();
        while (parser.next() != XmlPullParser.END_TAG)
        {
            if (parser.getEventType() != XmlPullParser.START_TAG)
            {
                continue;
            }
            skipElement(parser);
        }

        return creative;
    }


    /**
     * Returns one entry per CreativeExtension child, each the String that readXmlElement builds.
     * readCreative attaches the list to linear creatives as extras.
     */
    private static List<Object> readCreativeExtensions(XmlPullParser parser)
            throws IOException, XmlPullParserException
    {
        parser.require(XmlPullParser.START_TAG, null, "CreativeExtensions");

        List<Object> extensions = new LinkedList<>();
        while (parser.next() != XmlPullParser.END_TAG)
        {
            if (parser.getEventType() != XmlPullParser.START_TAG)
            {
                continue;
            }

            String name = parser.getName();
            if (name.equals("CreativeExtension"))
            {
                Object extension = readCreativeExtension(parser);
                extensions.add(extension);
            }
            else
            {
                skipElement(parser);
            }
        }
        return extensions;
    }

    private static Object readCreativeExtension(XmlPullParser parser)
            throws IOException, XmlPullParserException
    {
        parser.require(XmlPullParser.START_TAG, null, "CreativeExtension");
        String data = readXmlElement(parser);
        parser.require(XmlPullParser.END_TAG, null, "CreativeExtension");
        return data;
    }

    /**
     * Reads a Linear into a LinearCreative. When requireOneMediaFile is true, as for InLine ads, a
     * creative with a negative duration or no media files comes back as null and readCreatives
     * leaves it out. Wrappers keep a Linear that carries only tracking.
     */
    private static LinearCreative readLinear(XmlPullParser parser,boolean requireOneMediaFile)
            throws VastException, IOException, XmlPullParserException
    {
        parser.require(XmlPullParser.START_TAG, null, "Linear");
        LinearCreative creative = new LinearCreative();
        String skipOffset = parser.getAttributeValue(null, "skipoffset");
        Offset.parse(skipOffset, /* required= */ false);
        while (parser.next() != XmlPullParser.END_TAG)
        {
            if (parser.getEventType() != XmlPullParser.START_TAG)
            {
                continue;
            }

            String name = parser.getName();
            if (name.equals("AdParameters"))
            {
                creative.adParameters = readAdParameters(parser);
            }
            else if (name.equals("Duration"))
            {
                creative.durationMillis = readDuration(parser);
            }
            else if (name.equals("MediaFiles"))
            {
                creative.mediaFiles = readMediaFiles(parser,requireOneMediaFile);
            }
            else if (name.equals("TrackingEvents"))
            {
                creative.trackingEvents = readTrackingEvents(parser);
            }
            else if (name.equals("VideoClicks"))
            {
                // VideoClicks writes straight into the creative instead of returning a value,
                // because it fills three separate fields.
                readVideoClicks(parser, creative);
            }
            else if (name.equals("Icons"))
            {
                // Icons become verifications. The same strictness flag decides whether an empty
                // Icons element is logged.
                creative.verifications = readIcons(parser, requireOneMediaFile);
            }
            else
            {
                skipElement(parser);
            }
        }

        // In strict mode an empty MediaFiles element never reaches this check, because
        // readMediaFiles throws first. If no MediaFiles element was read, mediaFiles is whatever
        // the new LinearCreative started with.
        if (requireOneMediaFile && (creative.durationMillis < 0 || creative.mediaFiles.isEmpty()))
        {
            return null;
        }

        return creative;
    }

    /**
     * ClickThrough sets clickThrough, with the last one winning. Each ClickTracking is appended to
     * clickTrackings and each CustomClick to viewTrackings.
     */
    private static void readVideoClicks(XmlPullParser parser, LinearCreative creative)
            throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "VideoClicks");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            if (name.equals("ClickThrough")) {
                creative.clickThrough =  readClickThrough(parser);

            } else if (name.equals("ClickTracking")) {
                creative.clickTrackings.add(readClickTracking(parser));
            } else if (name.equals("CustomClick")) {
                creative.viewTrackings.add(readCustomClick(parser));
            } else {
                skipElement(parser);
            }
        }
    }

    /**
     * Pairs creatives by class and position: reference's index among source's creatives of its
     * exact class selects the creative at the same index among base's creatives of that class.
     * Example: source has Linear L1, Companion C1 and Linear L2, while base has Linear W1 and
     * Companion W2. L1 gets W1 and C1 gets W2, but L2, the second linear, gets null because base
     * has only one.
     */
    private static Creative findMatchingCreative(VastAd source, Creative reference, VastAd base) {
        Class<?> type = reference.getClass();
        List<Creative> sourceList = new LinkedList<>();
        for (Creative curVal :source.creatives) {
            // getClass is compared with equals, so a subclass never matches its parent class here.
            if (curVal.getClass().equals(type)) {
                sourceList.add(curVal);
            }
        }

        List<Creative> baseList = new LinkedList<>();

        for (Creative curVal :base.creatives) {
            if (curVal.getClass().equals(type)) {
                baseList.add(curVal);
            }
        }
        // Match by position among the creatives of the same type
        int index = sourceList.indexOf(reference);
        if (baseList.size() > index) {
            return baseList.get(index);
        }
        return null;
    }

    /**
     * Returns the first companion in creative whose id equals reference's id, or null when none
     * does.
     */
    private static Companion findMatchingCompanion(Companion reference,CompanionCreative creative)
    {
        for (Companion curVal :creative.companions) {
            // The id attribute is optional, so a companion without one matches nothing here
            if (reference.id != null && reference.id.equals(curVal.id)) {
                return curVal;
            }
        }
        return null;

    }

    /**
     * Returns the first companion whose width and height both equal the reference's, or null. Ids
     * are not compared, so a companion with a different id can still match.
     */
    private static Companion findCompanionByDimensions( Companion reference,CompanionCreative creative) {

        for (Companion curVal :creative.companions) {
            if ((reference.width == curVal.width) && ((reference.height == curVal.height))) {
                return curVal;
            }
        }
        return null;
    }

    /**
     * Looks for a click event with the same id as reference. Failing that, it returns the
     * creative's first click event, and null only when the creative has none.
     */
    private static ClickEvents findMatchingNonLinear(ClickEvents reference, NonLinearCreative creative)
    {
        ClickEvents result = null;
        for (ClickEvents clickEvent : creative.clickEvents)
        {
            if (reference.id.equals(clickEvent.id))
            {
                result = clickEvent;
                break;
            }
        }

        if ( (result == null) && (creative.clickEvents.size() > 0) )
        {
            // Fall back to the first click event.
            result = creative.clickEvents.get(0);
        }
        return result;
    }

    private static String readAdParameters(XmlPullParser parser)
            throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "AdParameters");
        String xmlEncoded = parser.getAttributeValue(null, "xmlEncoded");
        String parameters = readText(parser);
        parser.require(XmlPullParser.END_TAG, null, "AdParameters");
        // With xmlEncoded true, five entity references are decoded, &amp; last so that doubly
        // encoded text is decoded only once. For example, "&amp;lt;" becomes "&lt;", whereas
        // decoding &amp; first would turn it into "<". When the attribute is absent it counts as
        // false and the text is returned as read.
        return parseBoolean(xmlEncoded, /* required= */ false, /* defaultValue= */ false)
                ? parameters.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                        .replace("&apos;", "'").replace("&amp;", "&") : parameters;
    }

    private static long readDuration(XmlPullParser parser)
            throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "Duration");
        String durationTime = Helpers.readText(parser);
        parser.require(XmlPullParser.END_TAG, null, "Duration");
        // The duration is parsed as required. In strict mode, readLinear rejects a negative
        // result.
        return parseTimeOrMin(durationTime, /* required= */ true);
    }

    private static List<MediaFile> readMediaFiles(XmlPullParser parser,boolean requireOneMediaFile)
            throws VastException, IOException, XmlPullParserException
    {
        parser.require(XmlPullParser.START_TAG, null, "MediaFiles");
        // Only MediaFile children are collected; any other child is skipped whole.
        List<MediaFile> mediaFiles = new LinkedList<>();
        while (parser.next() != XmlPullParser.END_TAG)
        {
            if (parser.getEventType() != XmlPullParser.START_TAG)
            {
                continue;
            }
            String name = parser.getName();
            if (name.equals("MediaFile")) {
                MediaFile mediaFile = readMediaFile(parser);
                mediaFiles.add(mediaFile);
            } else {
                skipElement(parser);
            }
        }
        if (requireOneMediaFile && mediaFiles.isEmpty())
        {
            // Neither readLinear nor readCreative catches this, so in an InLine an empty
            // MediaFiles element drops the whole Ad at parseVastDocument, not just this creative.
            throw new VastException("A MediaFiles element has no MediaFile child element");
        }

        return mediaFiles;
    }

    /**
     * All attributes are read before readText moves the parser off the start tag, because the
     * XmlPullParser contract gives attribute values only on a START_TAG. The MediaFile keeps type,
     * bitrate, width, height, apiFramework and the element text as url, with bitrate defaulting to
     * 0.
     */
    private static MediaFile readMediaFile(XmlPullParser parser)
            throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "MediaFile");

        parser.getAttributeValue(null, "id");
        String delivery = parser.getAttributeValue(null, "delivery");
        String type = parser.getAttributeValue(null, "type");
        String bitrate = parser.getAttributeValue(null, "bitrate");
        String minBitrate = parser.getAttributeValue(null, "minBitrate");
        String maxBitrate = parser.getAttributeValue(null, "maxBitrate");
        String width = parser.getAttributeValue(null, "width");
        String height = parser.getAttributeValue(null, "height");
        String scalable = parser.getAttributeValue(null, "scalable");
        String maintainAspectRatio = parser.getAttributeValue(null, "maintainAspectRatio");
        parser.getAttributeValue(null, "codec");
        String apiFramework = parser.getAttributeValue(null, "apiFramework");
        String url = Helpers.readText(parser);
        parser.require(XmlPullParser.END_TAG, null, "MediaFile");

        DeliveryType.parse(delivery,/* required= */ false);

        long bl = parseLong(bitrate,/* required= */ false,/* defaultValue= */ 0L);
        parseLong(minBitrate, /* required= */ false, /* defaultValue= */ 0L);
        parseLong(maxBitrate,/* required= */ false,/* defaultValue= */ 0L);
        int w = parseIntOrMin(width,/* required= */ false);
        int h = parseIntOrMin(height,/* required= */ false);
        parseBoolean(scalable, /* required= */ false,/* defaultValue= */ false);
        parseBoolean(maintainAspectRatio,/* required= */ false,/* defaultValue= */ true);

        MediaFile mediaFile= new MediaFile();
        mediaFile.type = type;
        mediaFile.bitrate = bl;
        mediaFile.width = w;
        mediaFile.height = h;
        mediaFile.apiFramework = apiFramework;
        mediaFile.url = url;

        return mediaFile;
    }

    private static List<TrackingEvent> readTrackingEvents(XmlPullParser parser)
            throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "TrackingEvents");

        List<TrackingEvent> events = new LinkedList<>();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("Tracking")) {
                TrackingEvent event = readTracking(parser);
                events.add(event);
            } else {
                skipElement(parser);
            }
        }

        return events;
    }

    /**
     * Each Tracking becomes a TrackingEvent, with the event attribute as its name and the element
     * text as its url.
     */
    private static TrackingEvent readTracking(XmlPullParser parser)
            throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "Tracking");

        String name = parser.getAttributeValue(null, "event");
        String url = Helpers.readText(parser);
        parser.require(XmlPullParser.END_TAG, null, "Tracking");
        TrackingEvent event = new TrackingEvent();
        event.event = name;
        event.url = url;

        if (event.event.equalsIgnoreCase("progress"))
        {
            String offset = parser.getAttributeValue(null, "offset");
            Offset.parse(offset, /* required= */ false);
        }
        return event;
    }

    /**
     * Each of the click readers below returns its element's text unchanged; the caller decides
     * which field or list it goes into.
     */
    private static String readClickThrough(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "ClickThrough");
        String url = Helpers.readText(parser);
        parser.require(XmlPullParser.END_TAG, null, "ClickThrough");
        return url;
    }

    private static String readCompanionClickThrough(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "CompanionClickThrough");
        String url = Helpers.readText(parser);
        parser.require(XmlPullParser.END_TAG, null, "CompanionClickThrough");
        return url;
    }

    private static String readClickTracking(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "ClickTracking");
        String url = Helpers.readText(parser);
        parser.require(XmlPullParser.END_TAG, null, "ClickTracking");
        return url;

    }
    private static String readCustomClick(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "CustomClick");
        String url = Helpers.readText(parser);
        parser.require(XmlPullParser.END_TAG, null, "CustomClick");
        return url;
    }

    /**
     * The program attribute becomes verificationUrl, which mergeLinear uses to detect duplicates.
     * Resource children are consumed so the loop stays in step, and the click and view tracking
     * children fill vendor, viewableUrls and notViewableUrls.
     */
    private static Verification readIcon(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "Icon");
        String program = parser.getAttributeValue(null, "program");
        String width = parser.getAttributeValue(null, "width");
        String height = parser.getAttributeValue(null, "height");
        parser.getAttributeValue(null, "xPosition");
        parser.getAttributeValue(null, "yPosition");
        String duration = parser.getAttributeValue(null, "duration");
        String offset = parser.getAttributeValue(null, "offset");
        parser.getAttributeValue(null, "apiFramework");

        Verification icon = new Verification();
        icon.verificationUrl = program;
        Helpers.parseIntOrMin(width, false);
        Helpers.parseIntOrMin(height, false);
        Helpers.parseTime(duration,false,0L);
        Helpers.parseTime(offset,false,0L);

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("StaticResource")) {
                readStaticResource(parser);
            }
            else if (name.equals("IFrameResource")) {
                readIFrameResource(parser);
            }
            else if (name.equals("HTMLResource")) {
                readHtmlResource(parser);
            }
            else if (name.equals("IconClicks")) {
                readIconClicks(parser, icon);
            }
            else if (name.equals("IconViewTracking")) {
                String tracking = readIconViewTracking(parser);
                // Each IconViewTracking text is appended to notViewableUrls, so repeated elements
                // all survive.
                icon.notViewableUrls.add(tracking);
            } else {
                skipElement(parser);
            }
        }

        return icon;
    }

    /**
     * IconClickThrough sets vendor, with the last one winning, and each IconClickTracking is
     * appended to viewableUrls.
     */
    private static void readIconClicks(XmlPullParser parser, Verification icon)
            throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "IconClicks");

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("IconClickThrough")) {
                String text = readIconClickThrough(parser);
                icon.vendor = text;
            } else if (name.equals("IconClickTracking")) {
                String tracking = readIconClickTracking(parser);
                icon.viewableUrls.add(tracking);
            } else {
                skipElement(parser);
            }
        }
    }

    private static String readIconClickThrough(XmlPullParser parser)
            throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "IconClickThrough");
        String url = Helpers.readText(parser);
        parser.require(XmlPullParser.END_TAG, null, "IconClickThrough");
        return url;
    }

    private static String readIconClickTracking(XmlPullParser parser)
            throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "IconClickTracking");
        String url = Helpers.readText(parser);
        parser.require(XmlPullParser.END_TAG, null, "IconClickTracking");
        return url;
    }

    private static String readIconViewTracking(XmlPullParser parser)
            throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "IconViewTracking");
        String url = Helpers.readText(parser);
        parser.require(XmlPullParser.END_TAG, null, "IconViewTracking");
        return url;
    }

    /**
     * StaticResource and IFrameResource store their element text as url, while HTMLResource stores
     * it as content.
     */
    private static StaticResource readStaticResource(XmlPullParser parser)
            throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "StaticResource");

        StaticResource resource = new StaticResource();
        parser.getAttributeValue(null, "creativeType");
        resource.url = Helpers.readText(parser);
        parser.require(XmlPullParser.END_TAG, null, "StaticResource");

        return resource;
    }

    private static IframeResource readIFrameResource(XmlPullParser parser)
            throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "IFrameResource");
        IframeResource resource = new IframeResource();
        resource.url = Helpers.readText(parser);
        parser.require(XmlPullParser.END_TAG, null, "IFrameResource");
        return resource;
    }

    private static HtmlResource readHtmlResource(XmlPullParser parser)
            throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "HTMLResource");
        HtmlResource resource = new HtmlResource();
        resource.content = Helpers.readText(parser);
        parser.require(XmlPullParser.END_TAG, null, "HTMLResource");
        return resource;
    }
}
