package com.jalvilix.androidsdk.player;

import com.jalvilix.androidsdk.util.SdkLog;
import com.google.android.exoplayer2.util.UriUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Scanner;

/**
 * Collects stream variants from a master m3u8 and picks the one nearest the target bandwidth.
 * Variants build up across parseMaster calls.
 */
public class MasterPlaylist {

    public class Variant implements Comparable {
        private int bandwidth;
        private String url;

        Variant(int bandwidth, String url) {
            this.bandwidth = bandwidth;
            this.url = url;
        }

        // Returns a value that can be used in a comparison for a sort. Basically
        // compares against a target of 1.24 Mbps. Lowest absolute distance from that is considered a "better bandwidth"
        public int compareBandwidth(Variant other) {

            // A smaller distance sorts first: 800000 and 1500000 give 440000 and 260000, so
            // 1500000 wins. Ties keep list order, as Collections.sort is stable.
            final int max = 1240000;
            int diff_a = Math.abs(max - this.bandwidth);
            int diff_b = Math.abs(max - other.bandwidth);

            return diff_a - diff_b;
        }

        public String getUrl() { return url; }

        @Override
        public int compareTo(Object o) {
            return compareBandwidth((Variant)o);
        }
    }

    private ArrayList<Variant> variants;

    public MasterPlaylist() {
        variants = new ArrayList<Variant>();
    }

    // Parses the #EXT-X-STREAM-X line into a Variant
    private Variant parseVariant(String base_url, String m3u8_line, String m3u8_playlist_uri) {
        try {

            // Only the text between the first and second colon is read. A line with no colon
            // throws and is dropped.
            m3u8_line = m3u8_line.split(":")[1];
            String[] contents = m3u8_line.split(",");

            // Trim each line
            if (contents.length > 0) {
                int bwIdx = -1;

                for (int i=0; i < contents.length; i++) {

                    contents[i] = contents[i].trim();

                    // AVERAGE-BANDWIDTH does not match this prefix; the first BANDWIDTH token
                    // wins.
                    if (contents[i].startsWith("BANDWIDTH")) {
                        bwIdx = i;
                        break;
                    }
                }

                if (bwIdx >= 0) {
                    // A value beyond int range throws NumberFormatException, which is caught
                    // below, and the variant is dropped.
                    int bandwidth = Integer.parseInt(contents[bwIdx].split("=")[1]);

                    // Absolute http and https URIs are kept as they are; anything else is passed
                    // to UriUtil.resolve with base_url.
                    if (!m3u8_playlist_uri.startsWith("http://") && !m3u8_playlist_uri.startsWith("https://") ){
                        m3u8_playlist_uri = UriUtil.resolve(base_url, m3u8_playlist_uri);
                    }
                    return new Variant(bandwidth, m3u8_playlist_uri);
                }
            }
        } catch (Exception e) {
            SdkLog.logError("MasterM3U8", "Unable to parse master m3u8 line: " + m3u8_line + " | " + e.getLocalizedMessage());
        }
        return null;
    }

    public String getBestUrl() {

        // Sorts the list in place.
        if (variants.size() == 0) return null;

        // Sort it. Comparison is done within the Variant class above
        Collections.sort(variants);

        // Return the URL closest to the target bandwidth
        return variants.get(0).getUrl();
    }

    public boolean parseMaster(String base_url, String m3u8) {
        Scanner reader = null;
        boolean result = false;

        if (m3u8 == null) {
            return false;
        }

        // Read the file
        reader = new Scanner(m3u8);
        while(reader.hasNext()) {
            // A new line in the m3u8 file
            String line = reader.nextLine();

            // The next line is always taken as the variant URI.
            if (line.startsWith("#EXT-X-STREAM-") && reader.hasNext()) {

                String m3u8_playlist_uri = reader.nextLine();
                // Parse the content of the entire line. It is a "comma separated KEY=Value pair"
                Variant variant = parseVariant(base_url, line, m3u8_playlist_uri);
                if (variant != null) variants.add(variant);

            } else if (line.startsWith("#JALVILIX-PREREQ:URI=\"")) {

                // Extract the quoted URI from the line and log it
                int begin_index = 22;
                int end_index = line.length() - 1;
                String ad_tag = line.substring(begin_index, end_index);
                SdkLog.logDebug("MasterM3U8", ad_tag);

            } else if (line.startsWith("#JALVILIX-DEBUG ")) {

                // 16 is the length of "#JALVILIX-DEBUG ".
                String tag = line.substring(16).trim();
                if (tag.startsWith("vmap-url:")) {
                    SdkLog.logInfo("MasterM3U8", tag);

                }
            }
        }

        // Close the stream
        reader.close();

        // Parsing succeeded if at least one variant was found
        if (variants.size() > 0) result = true;

        // True when any variant is held, including ones from earlier calls.
        return result;
    }
}
