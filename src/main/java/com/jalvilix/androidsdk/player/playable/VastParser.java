/*
 * Downloads VAST XML from a URL, parses it into a VastResponse and turns each entry of its JSON
 * form into a MediaItem via MediaItem.fromJson. An entry with non-empty ad_parameters is itself
 * parsed as nested VAST XML, recursively. Failures at any stage are logged and end in a null
 * result rather than an exception.
 */
package com.jalvilix.androidsdk.player.playable;

import com.jalvilix.androidsdk.util.BackgroundFetcher;
import com.jalvilix.androidsdk.util.SdkLog;
import com.jalvilix.androidsdk.util.vast.VastResponse;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VastParser {
    private static final String TAG = "b";

    /**
     * Returns the fetched text, or null after logging when the fetch yields nothing.
     */
    private static String fetchVastXml(String vastUrl) {
        String vastToParse = BackgroundFetcher.fetchText(vastUrl,
                5000);

        if (vastToParse == null) {
            SdkLog.logError(TAG,
                    "Unable get vast string from: " + vastUrl);
            return null;
        }
        return vastToParse;
    }

    /**
     * Recursive: for each entry, ads from its nested ad_parameters are added first, then the
     * entry's own item. For example, one entry whose ad_parameters hold two ads gives [inner1,
     * inner2, outer]. Returns null for a null vast or a JSON/NullPointer error, so one bad entry
     * discards the whole list.
     */
    private static ArrayList<MediaItem> parseAds(VastResponse vast,
            boolean isLiveStream) throws UnsupportedEncodingException {

        String error;

        try {

            if (vast != null) {
                JSONArray vastArray = vast.toJson();
                ArrayList<MediaItem> parsedVastAdList = new ArrayList<>();
                for (int x = 0; x < vastArray.length(); x++) {
                    JSONObject vastJSON = vastArray.getJSONObject(x);

                    // An entry carrying ad_parameters is parsed as nested VAST XML and its ads
                    // are added; the outer entry is still converted and added below.
                    if (!vastJSON.isNull("ad_parameters") &&
                            vastJSON.getString("ad_parameters").length() > 0) {

                        VastResponse innerVastResponse = parseXml(vastJSON.getString("ad_parameters"));
                        ArrayList<MediaItem> innerAds = parseAds(innerVastResponse, isLiveStream);
                        if (innerAds != null) {
                            parsedVastAdList.addAll(innerAds);
                        }
                    }

                    // fromJson returns null when the entry has no media URL or its JSON is bad;
                    // such entries are skipped without ending the loop.
                    MediaItem vastAdPlayable = MediaItem.fromJson(vastJSON, isLiveStream);

                    if (vastAdPlayable != null) {
                        parsedVastAdList.add(vastAdPlayable);
                        SdkLog.logDebug(TAG, "There are " + parsedVastAdList.size() + " ads in the array");
                    }
                }

                return parsedVastAdList;
            } else {
                error = "Vast is null, unable to create VastAd playable list";
            }
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
            error = "Issue parsing Vast from JSON";
        }

        SdkLog.logError(TAG, error);
        return null;
    }

    /**
     * A null fetch result passes into parseXml, which returns null, so this path logs twice and
     * returns null.
     */
    public static ArrayList<MediaItem> parse(String vastUrl,
                                             boolean isLiveStream) {
        try {
            String vastToParse = fetchVastXml(vastUrl);

            VastResponse vastToParseRoot = parseXml(vastToParse);

            if (vastToParseRoot == null) {
                SdkLog.logError(TAG,
                    "Unable parse vast string from: " + vastToParse);
                return null;
            }

            return parseAds(vastToParseRoot, isLiveStream);
        } catch (UnsupportedEncodingException e) {
            SdkLog.logError(TAG,
                    "Unable get vast stream: " + e.getMessage());
        }
        return null;
    }

    /**
     * The UTF-8 encoding makes getBytes throw UnsupportedEncodingException, which parse catches. A
     * null input returns null instead of throwing.
     */
    private static VastResponse parseXml(String xml)
            throws UnsupportedEncodingException {

        if (xml == null) {
            SdkLog.logError(TAG,
                    "Vast String is null, can't parse content");
            return null;
        }
        InputStream is = new ByteArrayInputStream(xml.getBytes("UTF-8"));
        // The 10 and true are passed through to the XML VastParser unchanged.
        return com.jalvilix.androidsdk.util.vast.VastParser.parseVast(is,
                10,
                true);
    }
}
