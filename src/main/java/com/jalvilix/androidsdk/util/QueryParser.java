/*
 * Splits the query part of a URL into a map of keys to decoded values.
 */
package com.jalvilix.androidsdk.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class QueryParser {
    /**
     * Null gives null and empty gives an empty map; text after the first ? is split on &, and
     * pairs without exactly one = (flag, a=b=c, a=) are skipped. Values are URL-decoded but keys
     * are not, and a repeated key keeps its last value, e.g. p?a=1&b=x%20y&a=2 gives {a=2, b=x y}.
     */
    public static Map<String, String> parseQuery(String url) {
        if (url == null) return null;
        Map<String, String> query = new HashMap<>();
        if (url.length() == 0) return query;
        int index = url.indexOf("?");
        if (index >= 0) url = url.substring(index + 1);
        String[] pairs = url.split("&");
        if (pairs.length == 0) return query;
        for (String pair : pairs) {
            String[] parts = pair.split("=");
            if (parts.length == 2) {
                try {
                    String value = URLDecoder.decode(parts[1], "UTF-8");
                    query.put(parts[0], value);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
        return query;
    }
}
