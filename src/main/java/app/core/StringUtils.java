/*
 * Trims text and, if it is still longer than maxLength, shortens it at a word boundary and appends
 * "...".
 */
package app.core;

public class StringUtils {
    public static String truncate(String text, int maxLength) {
        String res = text.trim();
        if (res.length() <= maxLength) return res;

        if (maxLength <= 3) {
            return "";
        }
        // For example, "hello big world" with 10 keeps "hello b", cuts back to "hello", and
        // returns "hello...".
        res = res.substring(0, maxLength - 3);
        int index = res.lastIndexOf(' ');
        if (index > 0) {
            res = res.substring(0, index);
        }
        return res + "...";
    }
}
