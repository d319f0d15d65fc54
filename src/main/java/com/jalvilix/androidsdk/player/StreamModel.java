package com.jalvilix.androidsdk.player;

import com.jalvilix.androidsdk.util.MetadataParser;
import com.jalvilix.androidsdk.util.SdkLog;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// StreamModel implements a class that can parse different kinds of metadata sources to generate the ordered stream
// Timeline
public class StreamModel {
    private final static String TAG = "b$r";

    public StreamModel() {}

    // Attributes of a parsed M3U8 Data NOde
    private HashMap<String, String> parseAttributes(String marker, String line) {
        // Returns the key=value pairs found after the marker, or an empty map when the line holds
        // nothing past the marker. Tokens are split on commas only, so a key keeps any space that
        // followed its comma.
        HashMap<String, String> results = new HashMap<>(5);

        // Check for an on line string
        if (marker.length() >= line.length()) {
            // This line cannot be parsed
            SdkLog.logError(TAG, "Unable to parse m3u8 line: " + line);
            return results;
        }

        // Extarct the string on the right side of the colon to extract the key/value pairs
        int offset = marker.length();
        String sub_line = line.substring(offset);

        // split the result by commas (and trim for white spaces)
        String[] tokens = sub_line.trim().split(",");

        for (String key_value : tokens) {
            String[] kv = key_value.split("=");
            // A token with no "=" or with more than one is logged and dropped. The other pairs are
            // still kept.
            if (kv == null || kv.length != 2) {
                SdkLog.logError(TAG, "Unable to extract data from m3u8 line: " + line);
                continue;
            }
            String key = kv[0];
            String value = kv[1];

            // A repeated key overwrites the earlier value.
            results.put(key, value);
        }

        return results;
    }

    /**
     * Gives the highest index the break loop must visit: the largest cue break_idx or the last
     * position in breaks. Cues with break_idx 0 and 3 plus two breaks give 3. Both arrays empty
     * give -1, so no break is visited. A cue without break_idx throws JSONException.
     */
    private int maxBreakIndex(JSONArray cues, JSONArray breaks) throws JSONException {

        // Compute the max index in all braks and cues
        int max_index = -1;

        for (int i = 0; i < cues.length(); i++) {
            int index = ((JSONObject) cues.opt(i)).getInt("break_idx");
            if (index > max_index) max_index = index;
        }

        max_index = Math.max(max_index, breaks.length() - 1);

        return max_index;
    }

    /**
     * Returns the first cue whose break_idx matches, or null when none has it. Cue order in the
     * array does not matter.
     */
    private JSONObject findBreakByIndex(JSONArray cues, int index) throws JSONException {
        for (int i = 0; i < cues.length(); i ++) {
            JSONObject jBreak = (JSONObject) cues.opt(i);
            int break_index = jBreak.getInt("break_idx");
            if (break_index == index) return jBreak;
        }
        return null;
    }

    /**
     * Returns the comma-separated values after the marker, trimmed only at the ends of the whole
     * remainder. Returns an empty array when nothing follows the marker.
     */
    private String[] splitLine(String marker, String line) {
        // Extract the remaining substring of the line
        // Check for an on line string
        if (marker.length() >= line.length()) {
            // This line cannot be parsed
            SdkLog.logError(TAG, "Unable to parse m3u8 line: " + line);
            return new String[]{};
        }
        String sub_line = line.substring(marker.length()).trim();
        // Now split by commas
        return sub_line.split(",");
    }

    // ** PARSING OF M3U8 to TIMELINE *****************
    public Timeline parseCues(String m3u8) {

        // Builds a Timeline from m3u8 text. Tags collect on the current segment until #EXTINF
        // closes it, segments join the current chapter, and a discontinuity closes the chapter.
        // Only a type change or #EXT-X-ENDLIST hands a block to the timeline.
        Scanner reader = new Scanner(m3u8);

        Timeline timeline = new Timeline();

        Segment segment = new Segment();
        Chapter chapter = new Chapter();
        Block block = new Block();

        // Read the file
        while(reader.hasNext()) {
            // A new line in the m3u8 file
            String line = reader.nextLine();

            String json_str = null;
            if (line.startsWith("#JALVILIX-STREAM-CUE:")) {
                // 21 is the length of "#JALVILIX-STREAM-CUE:".
                json_str = line.substring(21).trim();
                json_str = MetadataParser.parseStreamCue(json_str);
                segment.json = json_str;
            } else if (line.startsWith("#JALVILIX-STREAM-CUE-SEC:") && segment.json == null) {
                // A secure cue is read only while the segment has no cue yet, and a plain cue seen
                // later still overwrites it. 25 is the length of "#JALVILIX-STREAM-CUE-SEC:".
                json_str = line.substring(25).trim();
                json_str = MetadataParser.parseSecureStreamCue(json_str);
                segment.json = json_str;
            } else if (line.startsWith("#JALVILIX-SEGMENT-INFO:")) {
                HashMap<String, String> info = parseAttributes("#JALVILIX-SEGMENT-INFO:", line);
                // A type other than ad, master or slate leaves the segment type as it was. A line
                // with no type key resets it to UNKNOWN.
                if (info.containsKey("type")) {
                    String _type = info.get("type");
                    if (_type.equalsIgnoreCase("ad")) {
                        segment.type = BlockType.AD;
                    } else if (_type.equalsIgnoreCase("master")) {
                        segment.type = BlockType.CONTENT;
                    } else if (_type.equalsIgnoreCase("slate")) {
                        segment.type = BlockType.SLATE;
                    } else {
                        continue;
                    }
                } else {
                    segment.type = BlockType.UNKNOWN;
                }
            } else if (line.startsWith("#EXTINF:")) {
                // Segment info. parse the additional Values
                String[] vals = splitLine("#EXTINF:", line);
                // When nothing follows "#EXTINF:", the line is skipped without reading a URL line,
                // and the segment keeps collecting tags.
                if (vals == null || vals.length < 1) {
                    SdkLog.logError(TAG, "Invalid segment line: " + line);
                    continue;
                }

                try {
                    // Only the first value is the duration, e.g. "#EXTINF:9.76,title" gives 9.76.
                    // On failure the segment keeps its default of 0.1.
                    segment.duration = Double.parseDouble(vals[0]);
                } catch (NumberFormatException e) {
                    SdkLog.logError(TAG, "Unable to parse segment duration: " + line);
                }

                // Next line will be the URL
                String url = reader.nextLine();

                // A tag line here is used up as the URL slot and is never parsed as a tag, so url
                // stays null.
                if (url.startsWith("#")) {
                    SdkLog.logError(TAG, "Unable to parse segment url: " + url);
                } else {
                    segment.url = url;
                }

                // Add a segment to Disc
                if (chapter.segmentCount() > 0 && chapter.type != segment.type) {
                    // A type mismatch is only logged; the segment is still added.
                    SdkLog.logError(TAG, "Critical error. Segment type is not equal to disc type!");
                }
                chapter.addSegment(segment);

                // Create a new Segment
                segment = new Segment();
            } else if (line.startsWith("#EXT-X-DISCONTINUITY-SEQUENCE:")) {
                // The discontinuity sequence is ignored
            } else if (line.equalsIgnoreCase("#EXT-X-DISCONTINUITY")) {
                // Ignore it if there are no segments in the current descripts
                if (chapter.segmentCount() == 0) continue;

                // Start a new block when the type changes
                if (block.discCount() > 0 && block.getType() != chapter.type ) {
                    // Chapters of one type build up in the same block. The block goes to the
                    // timeline only when a chapter of another type arrives. A discontinuity before
                    // any segment was already skipped above.
                    timeline.addBlock(block);
                    block = new Block();
                }

                // Push the current chapter to the Block
                block.addDisc(chapter);

                // create a new chapter
                chapter = new Chapter();
            } else if (line.startsWith("#EXT-X-ENDLIST")) {
                if (chapter.segmentCount() == 0) {
                    // Chapters already closed by a discontinuity still wait in the open block
                    if (block.discCount() > 0) {
                        timeline.addBlock(block);
                        block = new Block();
                    }
                    continue;
                }

                if (block.discCount() > 0 && block.getType() != chapter.type) {
                    timeline.addBlock(block);
                    block = new Block();
                }

                // The same type rule as at a discontinuity applies, then the open block is handed
                // to the timeline.
                block.addDisc(chapter);
                timeline.addBlock(block);
            }
        }

        reader.close();

        // addBlock sets only contentStart and the counts. This pass sets the start times of every
        // block and chapter from the final order.
        timeline.computeTimes();

        String str = timeline.describe();
        SdkLog.logDebug(TAG, str);


        return timeline;
    }

    /**
     * An ordered list of content and ad blocks. info holds the stream's "info" object when the
     * timeline is built by parseBreaks.
     */
    public static final class Timeline {
        private ArrayList<Block> blocks;
        public JSONObject info;

        /**
         * Sum of the lengths of all non-ad blocks added so far.
         */
        public double getDuration() {
            return duration;
        }
        private int adCount, contentCount;
        private double duration;

        public Timeline() {
            blocks = new ArrayList<>();
            adCount = contentCount = 0;
            duration = 0;
        }

        /**
         * Logs and returns null for any index outside 0..size()-1.
         */
        public Block getBlock(int i) {
            try {
                return blocks.get(i);
            } catch (IndexOutOfBoundsException e) {
                SdkLog.logError(getTag(), "Invalid block requested: size: " + blocks.size() + " req: " + i);
            }
            return null;
        }

        /**
         * Numbers the block within its kind and within the whole list. Every non-AD block, slate
         * and unknown included, counts as content and extends duration. Example: content 30 s,
         * then an ad, then content gives typeIndex 0, 0, 1 and contentStart 0, 30, 30.
         */
        public void addBlock(Block block_to_add) {
            int tIndex = 0;

            block_to_add.contentStart = duration;

            if (block_to_add.type == BlockType.AD ) {
                tIndex = adCount;
                adCount++;
            } else {
                tIndex = contentCount;
                contentCount++;
                duration += block_to_add.totalDuration();
            }
            block_to_add.typeIndex = tIndex;
            block_to_add.index = blocks.size();

            blocks.add(block_to_add);
        }

        public int size() {
            return blocks.size();
        }

        // Builds a readable dump of all blocks and their discs
        public String describe() {
            // "%.2f" uses the default locale, so the decimal separator can be a comma.
            StringBuffer str = new StringBuffer();
            for (Block block : blocks) {
                String szContent = String.format("%.2f", block.getContentStart());
                String szTotal = String.format("%.2f", block.getTotalStart());
                String blockStr = "=== New Block " + block.index + " t:" + block.type + " " + szContent + "/" + szTotal + " ===\n";
                str.append(blockStr);

                String values = block.describe();
                str.append(values);
            }

            return str.toString();
        }

        // Assign start times to all blocks and their discs
        protected void computeTimes() {
            // The total clock runs over every block; the content clock advances only after CONTENT
            // blocks. Content 30 s, ad 15 s, content 20 s give total starts 0, 30, 45 and content
            // starts 0, 30, 30. This overwrites the starts set in addBlock.
            double totalStart = 0.0f;
            double contentStart = 0.0f;
            for (Block block : blocks) {
                block.assignTimes(totalStart, contentStart);
                totalStart += block.totalDuration();
                if (block.getType() == BlockType.CONTENT) {
                    contentStart += block.totalDuration();
                }
            }
        }

        /**
         * Returns the first vast_meta_url in block order, or null.
         */
        public String findVastUrl() {
            for (Block block : blocks) {
                String vast_url = block.getVastMetaUrl();
                if (vast_url != null) return vast_url;
            }
            return null;
        }
    }

    /**
     * A run of same-type chapters. It is an inner, non-static class, so it needs a StreamModel
     * instance; parseBreaks also fills its fields directly.
     */
    class Block {
        private ArrayList<Chapter> discs;
        private BlockType type;
        private double totalStart, contentStart, duration;
        private int typeIndex;
        private int index;
        private boolean complete;
        private JSONArray tracking;

        public Block() {
            discs = new ArrayList<>();
            type = BlockType.UNKNOWN;
            // totalStart stays -1 until assignTimes or parseBreaks sets it.
            totalStart = -1.0f;
            contentStart = 0.0f;
        }

        /**
         * Sums chapter lengths; the duration field set by parseBreaks is not read here.
         */
        public double totalDuration() {
            double len = 0.0f;
            for (Chapter chapter : discs) {
                len += chapter.totalDuration();
            }
            return len;
        }

        public Chapter getDisc(int index) {
            // An index at or past the end returns null. A negative index throws
            // IndexOutOfBoundsException.
            if (index >= discs.size()) return null;
            return discs.get(index);
        }

        /**
         * Lays chapters end to end from the given starts. The content start moves only past
         * CONTENT chapters.
         */
        protected void assignTimes(double totmarkedHere, double markedHere) {
            contentStart = markedHere;
            totalStart = totmarkedHere;
            for (Chapter chapter : discs) {
                chapter.setTimes(totmarkedHere, markedHere);
                double len = chapter.totalDuration();
                if (chapter.type == BlockType.CONTENT) {
                    markedHere += len;
                }
                totmarkedHere += len;
            }
        }

        public void addDisc(Chapter chapter) {
            // The chapter index is reset to its position here. The back link is weak, so on its
            // own it does not keep the block reachable. The first non-UNKNOWN chapter fixes the
            // block type; later mismatches are logged but still added.
            chapter.index = discs.size();
            chapter.block = new WeakReference<Block>(this);
            discs.add(chapter);
            if (this.type == BlockType.UNKNOWN) {
                this.type = chapter.type;
            } else if (this.type != chapter.type) {
                SdkLog.logError(getTag(), "Adding segment of type " + chapter.type + " to a disc. of type " + this.type);
            }
        }

        public void setComplete(boolean complete) {
            this.complete = complete;
        }

        public JSONArray getTracking() {
            return tracking;
        }

        public double getTotalStart() {
            return totalStart;
        }

        public double getContentStart() {
            return contentStart;
        }

        public boolean getComplete() {
            return complete;
        }

        public ArrayList<Double> getDiscDurations() {
            ArrayList<Double> amounts = new ArrayList<>();
            for (Chapter chapter : discs) {
                amounts.add(chapter.totalDuration());
            }
            return amounts;
        }

        public BlockType getType() {
            return type;
        }

        public int getTypeIndex() {
            return typeIndex;
        }

        public int discCount() {
            return discs.size();
        }

        public String describe() {
            StringBuffer str = new StringBuffer();
            for (Chapter chapter : this.discs) {
                String szContent = String.format("%.2f", chapter.contentStart);
                String szTotal = String.format("%.2f", chapter.totalStart);
                String szDur = String.format("%.2f", chapter.totalDuration());
                String segStr = "\t Disc: " + chapter.index + " t:" + chapter.type + " n:" + chapter.segmentCount() +
                        "\t" + szContent + "/" + szTotal + "(" + szDur + ") ===\n";

                str.append(segStr);
            }

            return str.toString();
        }

        /**
         * Returns the vast_meta_url of the first chapter whose ad JSON has one.
         */
        public String getVastMetaUrl() {
            for (Chapter chapter : discs) {
                JSONObject jAd = chapter.parseAdJson();
                String vast_url = jAd != null ? jAd.optString("vast_meta_url", null) : null;
                if (vast_url != null) return vast_url;
            }
            return null;
        }
    }

    /**
     * A run of segments between discontinuities, or one ad when built by parseBreaks.
     */
    class Chapter {
        private ArrayList<Segment> segments;
        private BlockType type;
        private double totalStart, contentStart;
        private int index;
        private WeakReference<Block> block;
        public boolean flagged;

        private JSONArray tracking;
        private String adId;

        /**
         * Reads only the first segment's JSON. Returns null when there are no segments, no JSON,
         * or the JSON does not parse.
         */
        public JSONObject parseAdJson() {
            if (segments.size() == 0) return null;
            String json = segments.get(0).json;
            if (json == null) return null;
            try {
                return new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        public void setTimes(double totmarkedHere, double markedHere) {
            contentStart = markedHere;
            totalStart = totmarkedHere;
        }

        public void addSegment(Segment segment) {
            // Uses the same index, weak back link and type rule as Block.addDisc.
            segment.index = this.segments.size();
            segment.disc = new WeakReference<Chapter>(this);
            this.segments.add(segment);
            if (this.type == BlockType.UNKNOWN) {
                this.type = segment.type;
            } else if (this.type != segment.type) {
                SdkLog.logError(getTag(), "Adding segment of type " + segment.type + " to a disc. of type " + this.type);
            }
        }

        public Chapter() {
            this.segments = new ArrayList<>();
            this.type = BlockType.UNKNOWN;
            // index stays 0 until addDisc assigns it.
            index = 0;
        }

        public double totalDuration() {
            double len = 0.0f;
            for (Segment segment : segments) {
                len += segment.getDuration();
            }
            return len;
        }

        public BlockType getType() { return type; }

        /**
         * Requires at least one segment; otherwise segments.get(0) throws
         * IndexOutOfBoundsException. A null tracking or adId leaves that key out of the object.
         */
        public JSONObject toAdInfoJson() {
            JSONObject jAdInfo;
            try {
                jAdInfo = new JSONObject();
                jAdInfo.put("tracking", tracking);
                jAdInfo.put("adID", adId);
                jAdInfo.put("adJson", segments.get(0).json);
            } catch (JSONException e) {
                SdkLog.logError(getTag(), "Error creating adInfo json object");
                e .printStackTrace();
                jAdInfo = new JSONObject();
            }
            return jAdInfo;
        }

        public int segmentCount() {
            return segments.size();
        }

        public double getTotalStart() {
            return totalStart;
        }

        public double getContentStart() {
            return contentStart;
        }
    }

    class Segment {
        private BlockType type;
        private double duration;
        private String url;
        private String json;
        private WeakReference<Chapter> disc;
        private int index;

        public Segment() {
            type = BlockType.UNKNOWN;
            // An #EXTINF duration that fails to parse leaves this value at 0.1.
            duration = 0.1;
        }

        public double getDuration() { return duration; }

        @Override
        public String toString() {
            return "Seg: " + duration + " " + type;
        }
    }


    public enum BlockType {
        CONTENT, SLATE, AD, UNKNOWN
    }

    /**
     * Lets the inner classes log under the same tag.
     */
    static String getTag() { return TAG; }


    //** NEW PARSER ***********************************
    public Timeline parseBreaks(JSONObject jStream) throws JSONException {

        // Builds the timeline from break JSON. Content blocks fill the gaps before each break, ad
        // blocks hold one chapter per ad, and a final content block runs to mainDuration. Returns
        // null when interstitials or cues are missing or the content duration is zero.
        Timeline timeline = new Timeline();

        double markedHere = 0.0f;
        double totalMarkedHere = 0.0f;

        JSONObject jInterstitials = jStream.optJSONObject("interstitials");
        JSONArray jBreaks = jStream.optJSONArray("breaks");

        // Save the JSON data information for other uses
        timeline.info = jStream.optJSONObject("info");

        // When interstitials exist, content.output_duration is required. A missing content object
        // throws NullPointerException; a missing output_duration throws JSONException.
        double mainDuration = jInterstitials == null ? 0.0f : jInterstitials.optJSONObject("content").getDouble("output_duration");

        // Etire parser relies on interstitials -- if its not there or main duration is 0 then --
        if (jInterstitials == null || mainDuration == 0.0f) {
            SdkLog.logError(TAG, "Unable to parse ad information");
            return null;
        }

        // Get the cues and breaks
        JSONArray jCues = jInterstitials.optJSONArray("cues");

        // Make sure we have a valid array to continue
        if (jCues == null) {
            SdkLog.logError(TAG, "Unable to parse ad information");
            return null;
        }

        // Sometimes there is no break data. In that case lets just use an empty array
        // so that the default start/end data can be generated
        if (jBreaks == null) jBreaks = new JSONArray();

        // Compute the loop end index -- this is the index of the last break or ad cue break
        int maxIndex = maxBreakIndex(jCues, jBreaks);

        // Now cycle through clues
        for (int cue_index = 0; cue_index <= maxIndex; cue_index ++) {
            // Extract the break information. Does the break cue exist at this break, or just its start/end data
            JSONObject jCue = findBreakByIndex(jCues, cue_index);
            // Cues are matched by break_idx, breaks by array position. With no cue at this index,
            // breaks must hold an entry here, or optString below throws NullPointerException.
            JSONObject jBreak = jBreaks.optJSONObject(cue_index);

            // Defaults
            JSONArray jChapters = null;
            double ad_start_sec = 0.0f;
            double ad_end_sec = 0.0f;
            boolean cue_exists = jCue != null;

            if (cue_exists) {
                // using start/end data within the cue itself
                jChapters = jCue.optJSONArray("ads");
                // Cue start and end are compared with totalMarkedHere, which counts ads as well as
                // content.
                ad_start_sec = jCue.getDouble("start");
                ad_end_sec = jCue.getDouble("end");
            } else {
                // Figure out where to use the string offset textually
                String offset = jBreak.optString("offset");
                // Accepted offsets are "start", "end", HH:mm:ss or plain seconds. A missing offset
                // reads as "", fails parseDouble and skips the break with no ad block.
                if (offset.equalsIgnoreCase("start")) {
                    // At the beginning
                    ad_start_sec = 0.0f;
                } else if (offset.equalsIgnoreCase("end")) {
                    // At the end
                    ad_start_sec = mainDuration;
                } else if  (offset.contains(":")) {
                    try {
                        // This is is in 00:00:00 format so lets trying parsing it into total seconds.
                        SimpleDateFormat dt = new SimpleDateFormat("HH:mm:ss");
                        Date date = dt.parse(offset);
                        // "01:02:03" gives 3723. The lenient parser rolls large fields over, so
                        // "00:90:00" gives 5400. Parsing and getHours both use the default time
                        // zone, which keeps the fields as written.
                        ad_start_sec = date.getHours() * 3600 + date.getMinutes() * 60 + date.getSeconds();
                    } catch (ParseException e) {
                        SdkLog.logError(TAG, "Unable to parse break offset." + e.getLocalizedMessage());
                        // Ignore it. Not valid
                        continue;
                    }
                } else {
                    // Parse "in seconds"
                    try {
                        // For example, "90.5" gives 90.5.
                        ad_start_sec = Double.parseDouble(offset);
                    } catch (NumberFormatException e) {
                        SdkLog.logError(TAG, "Unable to parse break offset." + e.getLocalizedMessage());
                        // Ignore it. Not valid
                        continue;
                    }
                }
                // A break without a cue gets a zero-length ad block.
                ad_end_sec = ad_start_sec;
            }
            // Does the amount of content we need to add until this point more than 0, if so then the next "area" is AD!
            if (ad_start_sec > totalMarkedHere) {
                // Adds the content before this break. A marker at 0 and a break at 120 give a 120
                // s content block, and both markers move to 120. A break starting before the
                // marker adds no content, and its ad starts at the marker.
                double kept_len = ad_start_sec - totalMarkedHere;

                // Add a Content block
                Segment seg = new Segment();
                seg.type = BlockType.CONTENT;
                seg.duration = kept_len;

                Chapter chapter = new Chapter();
                // The lists are filled directly, not through addSegment or addDisc, so back links
                // stay null and the indexes stay 0.
                chapter.segments.add(seg);
                chapter.type = BlockType.CONTENT;
                chapter.totalStart = totalMarkedHere;
                chapter.contentStart = markedHere;

                Block block = new Block();
                block.discs.add(chapter);
                block.type = BlockType.CONTENT;
                block.totalStart = totalMarkedHere;
                // addBlock later replaces this with the timeline's running content total.
                block.contentStart = markedHere;
                block.duration = seg.duration;

                // markedHere counts content only; totalMarkedHere counts content and ads.
                markedHere += kept_len;


                // add this new content block
                timeline.addBlock(block);

                totalMarkedHere = ad_start_sec;
            }

            // OK, Now lets add an AD block
            Block adBlock = new Block();
            adBlock.type = BlockType.AD;
            adBlock.contentStart = markedHere;
            adBlock.totalStart = totalMarkedHere;
            // This is zero for breaks built from offsets only.
            double ad_length = ad_end_sec - ad_start_sec;
            adBlock.duration = ad_length;

            // Extract the tracking information array
            JSONArray jTracking = null;
            // A break entry without "tracking" throws JSONException.
            if (jBreak == null) jTracking = new JSONArray();
            else jTracking = jBreak.getJSONArray("tracking");

            adBlock .tracking = jTracking;

            // Does the cue exist? If so then it includes an in depth list of all the ads within and links for quartile tracking
            if (cue_exists == false || jChapters == null  || jChapters.length() == 0) {
                // If there is no ad Data then just add it and dont post ad requests
                totalMarkedHere += ad_length;
            } else {

                // There may be multiple ads within the block determined above. Step through them in order of the ad "sequence"
                for (int adIdx = 0; adIdx < jChapters.length(); adIdx ++) {
                    // Ok, this is the detailed Ad information!
                    JSONObject jAd = (JSONObject)jChapters.get(adIdx);
                    // Each ad moves the marker by its own duration, so the break ends at the sum
                    // of ad durations, not at the cue end. The block duration keeps end minus
                    // start.
                    double adDuration = jAd.getDouble("duration");

                    // sequence is 1-based: sequence 1 reads ads[0] of the breaks entry.
                    int sequence_index = jAd.getInt("sequence") - 1;

                    // The index must fall inside the breaks entry's ads array, which is read below.
                    JSONArray breakAds = jBreak == null ? null : jBreak.optJSONArray("ads");
                    if (breakAds == null || sequence_index < 0 || sequence_index >= breakAds.length()) {
                        SdkLog.logDebug(TAG, "Invalid adIdx");
                        continue;
                    }

                    String adId = jAd.optString("ad_id");

                    // Segment and disk are in a one to many relationship
                    // They are needed as separate entities for other uses.
                    Segment segment = new Segment();
                    segment.duration = adDuration;
                    segment.type = BlockType.AD;

                    // Attach the parsed chapter JSON
                    // Ad JSON comes from the breaks entry by sequence, not from the cue's ad list.
                    segment.json = breakAds.get(sequence_index).toString();

                    // Chapter is a group of chapters that are the edges of an ad transition. For ad blocks
                    // there may only be one chapter per ad. There may be more for content types.
                    Chapter chapter = new Chapter();
                    chapter.segments.add(segment);
                    chapter.type = BlockType.AD;
                    chapter.totalStart = totalMarkedHere;
                    chapter.contentStart = markedHere;

                    // Add the tracking urls
                    if (jBreak != null) {
                        // Extract the ad tracking from the current break
                        jTracking = jBreak.getJSONArray("ads").getJSONObject(sequence_index).getJSONArray("tracking");
                        chapter.tracking = jTracking;
                    }

                    // index is the ad's sequence position, not its place in the block.
                    chapter.index = sequence_index;
                    chapter.adId = adId;

                    // Create a group of chapters that are part of the same ad block
                    adBlock.discs.add(chapter);

                    // Update the marker
                    totalMarkedHere += adDuration;
                }
            }

            // Add the entire ad block
            timeline.addBlock(adBlock);
        }

        // Add everything left over at the end of the current
        if (totalMarkedHere < mainDuration) {
            // Adds the remaining content up to mainDuration: a marker at 480 with 600 gives a 120
            // s block. Nothing is added once the marker has reached it.
            Segment segment = new Segment();
            segment.type = BlockType.CONTENT;
            segment.duration = mainDuration - totalMarkedHere;

            Chapter chapter = new Chapter();
            chapter.segments.add(segment);
            chapter.type = BlockType.CONTENT;
            chapter.totalStart = totalMarkedHere;
            chapter.contentStart = markedHere;

            Block block = new Block();
            block.discs.add(chapter);
            block.type = BlockType.CONTENT;
            block.totalStart = totalMarkedHere;
            block.contentStart = markedHere;
            block.duration = segment.duration;

            timeline.addBlock(block);
        }

        // Print out the data
        String str = timeline.describe();
        SdkLog.logDebug(TAG, str);


        return timeline;
    }
}
