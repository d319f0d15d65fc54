/*
 * Static helpers used while reading VAST XML through an XmlPullParser and writing the model out as
 * JSON. They turn attribute and text values into numbers, booleans, times and percents, read or
 * skip whole elements, and build the typed URL objects that the creatives append to the tracking
 * array. Each value parser takes a required flag. When it is false, a null input returns the
 * default, and for numbers and times an unparsable input is logged and also returns the default.
 * When it is true, bad input throws.
 */
package com.jalvilix.androidsdk.util.vast;

import android.text.Html;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import com.jalvilix.androidsdk.util.SdkLog;

/**
 * VAST helpers
 *
 */


public class Helpers {

    /**
     * Uses NaN as the default so that callers such as Offset can detect absent or bad input with
     * Double.isNaN.
     */
    public static double parsePercent(String percent, boolean required) {
        return Helpers.parsePercent(percent, required, Double.NaN);
    }

    /**
     * Drops the last character, which is expected to be the percent sign, and does not divide by
     * 100: "25%" becomes "25", which gives 25.0. A required null throws on length().
     */
    public static double parsePercent(String percent, boolean required, double def) {
        if (!required && percent == null) {
            return def;
        }
        int end = percent.length() - 1;
        return Helpers.parseDouble(percent.substring(0, end), required, def);
    }

    /**
     * Integer.MIN_VALUE is the default, used to mark a missing or unparsable optional integer.
     */
    public static int parseIntOrMin(String value, boolean required) {
        return Helpers.parseInt(value, required, Integer.MIN_VALUE);
    }

    /**
     * When optional, both null and text that is not a number give def, and the second case is
     * logged. When required, Integer.parseInt throws NumberFormatException for either.
     */
    public static int parseInt(String value, boolean required, int def) {
        if (!required) {
            if (value != null) {
                try {
                    return Integer.parseInt(value);
                } catch (NumberFormatException nfe) {
                    SdkLog.logError("Helpers", "Unable to parse string to int: " + value);
                    return def;
                }
            } else {
                return def;
            }
        } else {
            return Integer.parseInt(value);
        }
    }

    /**
     * Same contract as parseInt, but for long values.
     */
    public static long parseLong(String value, boolean required, long def) {
        if (!required) {
            if (value != null) {
                try {
                    return Long.parseLong(value);
                } catch (NumberFormatException nfe) {
                    SdkLog.logError("Helpers", "Unable to parse string to long: " + value);
                    return def;
                }
            } else {
                return def;
            }
        } else {
            return Long.parseLong(value);
        }
    }

    /**
     * Long.MIN_VALUE marks absent or
     * invalid input, which Offset treats as "no offset".
     */
    public static long parseTimeOrMin(String value, boolean required) {
        return Helpers.parseTime(value, required, Long.MIN_VALUE);
    }

    /**
     * The optional path catches every Exception, so a malformed clock string with too few fields
     * also falls back to def. The required path lets the exception propagate.
     */
    public static long parseTime(String time, boolean required, long def) {
        if(!required) {
            if (time != null) {
                try {
                    return Helpers.parseClockTime(time, required, def);
                } catch (Exception nfe) {
                    SdkLog.logError("Helpers", "Unable to parse time string to long: " + time);
                    return def;
                }
            } else {
                return def;
            }
        } else {
            return Helpers.parseClockTime(time, required, def);
        }
    }

    /**
     * Boolean.parseBoolean gives true only for "true" in any letter case and false for any other
     * text, so def is returned only for a null optional value.
     */
    public static boolean parseBoolean(String value, boolean required, boolean def) {
        if(!required) {
            if (value != null) {
                try {
                    return Boolean.parseBoolean(value);
                } catch (NumberFormatException nfe) {
                    SdkLog.logError("Helpers", "Unable to parse string to boolean: " + value);
                    return def;
                }
            } else {
                return def;
            }
        } else {
            return Boolean.parseBoolean(value);
        }
    }

    /**
     * Uses NaN as the default, in the same way as the two-argument parsePercent.
     */
    public static double parseDouble(String value, boolean required) {
        return Helpers.parseDouble(value, required, Double.NaN);
    }

    /**
     * Same optional and required contract as parseInt, for double values.
     */
    public static double parseDouble(String value, boolean required, double def) {
        if(!required) {
            if (value != null) {
                try {
                    return Double.parseDouble(value);
                } catch (NumberFormatException nfe) {
                    SdkLog.logError("Helpers", "Unable to parse string to double: " + value);
                    return def;
                }
            } else {
                return def;
            }
        } else {
            return Double.parseDouble(value);
        }
    }

    /**
     * Turns a missing required string into a checked VastException.
     */
    public static String requireString(String value) throws VastException {
        if (value != null) {
            return value;
        } else {
            throw new VastException("Required string is null");
        }
    }

    /**
     * Uses Android's Html.fromHtml to drop the tags and decode the entities, and returns the plain
     * text.
     */
    public static String stripHtml(String html) {
        return Html.fromHtml(html).toString();
    }

    /**
     * Reads the text of a simple element while positioned on its start tag.
     */
    public static String readText(XmlPullParser xpp) throws IOException, XmlPullParserException {
        String result = "";
        // Moves one event forward from the start tag.
        int nextEvent = xpp.next();

        if (nextEvent == XmlPullParser.TEXT) {
            result = xpp.getText();
            // Moves past the text to the next tag, normally the element's end tag, so the caller
            // continues after this element.
            xpp.nextTag();
        } else {
            SdkLog.logWarning("Helpers", "No text: " + xpp.getName());
        }
        // With no text event the parser is left on whatever event followed, and "" is returned.
        return result.trim();
    }

    /**
     * Rebuilds the inner markup of the current element as a string, without the element's own
     * start and end tags, and leaves the parser on its matching end tag. Rebuilt start tags keep
     * their attributes with a trailing space, so <a href="x"> comes out as <a href="x" >.
     */
    public static String readXmlElement(XmlPullParser p) throws IOException, XmlPullParserException {
        if (p.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        StringBuilder sb = new StringBuilder();
        // Depth counts the open elements, starting with the current one. When it returns to 0 the
        // outer end tag has been consumed.
        int depth = 1;
        while (depth != 0) {
            switch (p.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    // The closing tag is written only for nested elements, and the outer element's
                    // own end tag is left out.
                    if (depth > 0) {
                        sb.append("</" + p.getName() + ">");
                    }
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    String lbl = "";
                    // Each attribute is written as name="value" followed by a space.
                    for (int idx = 0; idx < p.getAttributeCount(); idx++) {
                        lbl += p.getAttributeName(idx) + "=\"" + p.getAttributeValue(idx) + "\" ";
                    }

                    sb.append("<" + p.getName() + " " + lbl + ">");

                    break;
                default:
                    // Text, CDATA and other events are copied through as their raw text.
                    sb.append(p.getText());
                    break;
            }
        }
        return sb.toString();
    }

    /**
     * Consumes the current element and all of its children by depth counting, and leaves the
     * parser on the matching end tag. It must be called on a START_TAG.
     */
    public static void skipElement(XmlPullParser p) throws IOException, XmlPullParserException {
        if (p.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (p.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    /**
     * Builds the {type, url} object that every writeTo method appends to the tracking array.
     */
    public static JSONObject createTypedUrl(String type, String url) throws JSONException {
        JSONObject tu = new JSONObject();
        tu.put("type", type);
        tu.put("url", url);
        return tu;
    }

    /**
     * Parses "HH:MM:SS" or "HH:MM:SS.fff" into milliseconds. The required and def arguments are
     * not used here.
     */
    public static long parseClockTime(String time, boolean required, long def) {
        long t = 0;
        ArrayList<String> toks = new ArrayList<String>(Arrays.asList(time.split(":")));

        // Example: "00:01:30.5" gives 0 + 1·60000 + (long)(30.5·1000) = 90500 ms. If there are
        // fewer than three fields, toks.get throws IndexOutOfBoundsException.
        t = (Integer.parseInt(toks.get(0)) * 3600 * 1000) + Integer.parseInt(toks.get(1)) * 60 * 1000 +
                (long)(Double.parseDouble(toks.get(2)) * 1000);
        return t;
    }
}
