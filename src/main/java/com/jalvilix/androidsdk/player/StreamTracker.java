package com.jalvilix.androidsdk.player;

import com.jalvilix.androidsdk.player.StreamModel.BlockType;
import com.jalvilix.androidsdk.util.SdkLog;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.jalvilix.player.JalvilixConfig;

/**
 * An object to track position within all blocks, chapters, vast offset etc.
 * in a stream
 */
public class StreamTracker {
    private final static String TAG = "StreamTracker";

    private class SeekPosition {
        int chapter;
        int block;
        double time;
        double mediaTime;
        double offset;

        @Override
        public String toString() {
            return String.format(Locale.ENGLISH, "%.2f/%.2f blck:%d disc:%d (%.2f)",time, mediaTime, block, chapter, offset);
        }
    }

    private StreamModel.Timeline timeline;
    private int currentBlock;
    private int currentChapter;
    private double position;
    private double pendingSeekTime;
    private int pendingSeekBlock;
    private PlayerListener listener;
    private double adWatchedTime;
    private boolean seeking;

    public StreamTracker(StreamModel.Timeline timeline, PlayerListener listener) {
        this.timeline = timeline;
        this.listener = listener;
        reset();
    }

    /**
     * Maps a player media time to block, chapter and stream time. With timeUpdate false, AD blocks
     * are stepped over, so the result always lands on a non-ad block unless the loop runs off the
     * end. Returns null only on the border case below.
     */
    private SeekPosition findPosition(double timeExtern, boolean timeUpdate) {
        SeekPosition out = new SeekPosition();
        out.mediaTime = timeExtern;

        int blockIdx = 0;
        int discIdx = 0;

        if (timeUpdate) {
            while (blockIdx < timeline.size() - 1 && timeline.getBlock(blockIdx+1).getTotalStart() < timeExtern) {
                blockIdx++;
            }
        } else {
            // An AD block is skipped as well, but blockIdx never moves past the last block.
            while (blockIdx < timeline.size()-1
                    && (timeline.getBlock(blockIdx+1).getTotalStart() < timeExtern
                    || timeline.getBlock(blockIdx).getType() == BlockType.AD)) {
                blockIdx++;
            }
        }

        /* A zero-length block starting right at this time takes precedence */
        if (timeUpdate && blockIdx > 0) {
            StreamModel.Block block = timeline.getBlock(blockIdx-1);
            // The 0.4 tolerance lets a zero-length block at this time win over the block after it.
            // Otherwise a block with no duration could never be entered.
            if (Math.abs(block.getTotalStart() - timeExtern) < 0.4f &&
                    block.totalDuration() == 0) {
                blockIdx--;
            }
        }

        if (timeUpdate) {
            int nextBlockIdx = blockIdx + 1;
            if (nextBlockIdx < timeline.size()) {
                // Returning null within 0.2 s of the next block start stops the tracker from
                // reporting the old block and then flipping to the new one a moment later.
                if (Math.abs(timeline.getBlock(nextBlockIdx).getTotalStart() - timeExtern) < 0.2) {
                    /* Time is too near the next block, don't compute values yet */
                    return null;
                }
            }
        }

        out.block = blockIdx;
        StreamModel.Block block = timeline.getBlock(blockIdx);

        while (discIdx < block.discCount() - 1 && block.getDisc(discIdx+1).getTotalStart() < timeExtern) {
            discIdx++;
        }

        out.chapter = discIdx;
        StreamModel.Chapter chapter = block.getDisc(discIdx);

        // With no chapter, time stays 0. Inside an AD block, time is pinned to the chapter start
        // so ad playback does not move the stream position.
        if (chapter != null) {
            out.time = chapter.getContentStart();
            if (block.getType() != BlockType.AD) {
                out.time += (timeExtern - chapter.getTotalStart());
            }
        }

        return out;
    }

    private void log(String tag, String data) {
        System.err.println(tag + " " + data);
    }

    /**
     * The preroll (index 0) never has a grace period. With grace disabled, only a seek still
     * checks watched time. Grace ends once more than graceSeconds of content has been watched.
     */
    private boolean isGraceOver(int blockIndex)
    {
        if (blockIndex == 0)
            return true;

        if (!seeking && !JalvilixConfig.getInstance().streamSettings.graceEnabled)
            return true;

        return adWatchedTime > JalvilixConfig.getInstance().streamSettings.graceSeconds;

    }

    /**
     * -1 marks "nothing tracked yet". onTimeUpdate uses currentBlock and currentChapter both being
     * -1 to report the timeline once, and pendingSeekTime -1 to mean no deferred seek.
     */
    private void reset() {
        currentBlock = -1;
        currentChapter = -1;
        pendingSeekTime = -1.0;
        pendingSeekBlock = -1;
        seeking = false;
        adWatchedTime = 0;
    }

    public double getDuration(){
        return timeline.getDuration();
    }

    /**
     * tracker.findPositionByTime clamps the given time to at most three seconds before
     * the total duration of the video.
     *
     * Following that we loop through the time blocks to find the corresponding block and chapter
     * that the time given corresponds to. Once we've found it, we set a corresponding SeekPosition
     * that denotes the specific block and chapter that the time falls in.
     *
     * @param time the stream time to look up
     * @return location in video that the user wishes to seek to, or null if no chapter was found.
     */
    private SeekPosition findPositionByTime(double time) {

        // Clamped so a seek never lands in the last 3 s. For example, with a duration of 600 a
        // request of 599 becomes 597.
        if(time > timeline.getDuration() - 3.0){
            time = timeline.getDuration() - 3.0;
        }
        SeekPosition out = new SeekPosition();
        out.time = time;

        int blockIdx = 0;
        int discIdx = 0;

        // This matches on the next block's end time rather than its start, and skips AD blocks, so
        // a target inside an ad resolves to later content, never past the last block (as in
        // findPosition).
        while(blockIdx < timeline.size()-1
                && (timeline.getBlock(blockIdx+1).getContentStart() < time
                || timeline.getBlock(blockIdx).getType()== BlockType.AD)) {
            blockIdx++;
        }

        out.block = blockIdx;
        StreamModel.Block block = timeline.getBlock(blockIdx);

        while(discIdx < block.discCount()-1
                && block.getDisc(discIdx+1).getContentStart()< time) {
            discIdx++;
        }

        out.chapter = discIdx;
        StreamModel.Chapter chapter = block.getDisc(discIdx);

        if (chapter != null){
            out.mediaTime = chapter.getTotalStart();
            if(block.getType() != BlockType.AD){
                // Stream time becomes media time through the chapter offset. For example, a
                // chapter at start 100 and mediaStart 130 maps time 110 to media 140.
                out.mediaTime += (time - chapter.getContentStart());
            }
        }else{
            SdkLog.logError(TAG, "Unable to find chapter. ");
            return null;
        }

        return out;

    }

    /**
     * Reports only unplayed AD blocks that have chapters. Offsets are the block end times in
     * stream time, and percents are relative to the total duration. A duration of 0 would make the
     * percents non-finite.
     */
    private void reportAdBreaks(){
        if(listener == null) {
            SdkLog.logError(TAG, "Seek request received but the application is gone.");
            return;
        }
        int blockCount = timeline.size();
        ArrayList<Integer> block_idx_of_ads = new ArrayList<>();
        for (int i = 0; i < blockCount; i ++){
            StreamModel.Block block = timeline.getBlock(i);
            boolean block_has_ads = block.discCount() > 0;
            if(block.getType()==BlockType.AD && block_has_ads && !block.getComplete()){
                block_idx_of_ads.add(i);
            }
        }

        double[] offsets = new double[block_idx_of_ads.size()];
        double[] offsetPercents = new double[block_idx_of_ads.size()];
        int i = 0;
        double duration = timeline.getDuration();
        for(int idx : block_idx_of_ads){
            offsets[i] = timeline.getBlock(idx).getContentStart();
            offsetPercents[i] = (offsets[i]/duration) * 100.0;
            i++;
        }

        listener.onAdList(offsets, offsetPercents);
    }

    /**
     * Update the current time while seeking, before user releases his finger from seeker.
     * We find the from and to positions using tracker.findPosition and use them to
     * pass in values for the player.seekTo function. If we encounter an unplayed ad block in
     * between, we seek to that ad first and remember the target for after the ad.
     *
     * @param currentTime The time user wishes to seek to
     * @return true if the seek was redirected to an ad block
     */
    public boolean seek(double currentTime) {

        double seekFromPosition;

        double seekToTime, seekToPosition;
        int startBlock, endBlock;
        int firstAdBlock = -1;

        // This is set before the listener check, so it stays true until the next time update that
        // passes the border check.
        seeking = true;

        if(listener == null) {
            SdkLog.logError(TAG, "Seek request received but the application is gone.");
            return false;
        }

        //Convert currentTime to pos (src and target) before releasing seek bar
        SeekPosition targetPosition = findPositionByTime(currentTime);
        // The source position uses the last media position from onTimeUpdate, which is stream time
        // only after the first update.
        SeekPosition srcPosition = findPosition(position, false);

        if (targetPosition == null || srcPosition == null)
            return false;

        SdkLog.logDebug(TAG, "Seek from " + srcPosition);
        SdkLog.logDebug(TAG, "Seek to " + targetPosition);

        seekFromPosition = srcPosition.time;
        startBlock = srcPosition.block;

        seekToTime = targetPosition.mediaTime;
        seekToPosition = targetPosition.time;
        endBlock = targetPosition.block;

        //Check-1 from position stuff
        StreamModel.Block block = timeline.getBlock(startBlock);

        if(block == null) {
            SdkLog.logError(TAG, "Unable to determine current block: "+startBlock);
            return false;
        }
        if(block.getType() == BlockType.AD){
            SdkLog.logError(TAG, "Unable to seek during ad block");
            return false;
        }

        //Check-2 from position stuff
        boolean graceOver = isGraceOver(startBlock);

        if(!graceOver) {
            SdkLog.logInfo(TAG, "Seeking during grace period.");
        }

        // Seeking backwards or during grace never forces an ad. The comparison is in stream time,
        // while seekTo is given media time.
        if(seekToPosition < seekFromPosition || !graceOver){
            // Seeking backwards or within the grace period, no ad redirection.
            listener.onSeek(seekToTime, startBlock, endBlock);
            return false;
        }

        //Default way of seeking forward

        //Look for the upcoming ad nearest to the target
        for(int idx=endBlock;idx>startBlock;idx--) {
            StreamModel.Block lookaheadBlock = timeline.getBlock(idx);

            if(lookaheadBlock == null || lookaheadBlock.getComplete())
                continue;

            boolean block_has_ads = lookaheadBlock.discCount() > 0;
            if( lookaheadBlock.getType()== BlockType.AD && block_has_ads){
                firstAdBlock = idx;
                break;
            }
        }

        //Ad found
        if(firstAdBlock != -1) {
            SdkLog.logInfo(TAG, "Ad found. Seeking to ad");

            // The real target is kept here and replayed by onTimeUpdate once the ad block ends.
            pendingSeekTime = seekToTime;
            pendingSeekBlock = endBlock;

            listener.onSeek(timeline.getBlock(firstAdBlock).getTotalStart(), startBlock, endBlock);
            return true;
        }

        listener.onSeek(seekToTime, startBlock, endBlock);

        return false;
    }

    public void onTimeUpdate(double externalTime){

        // Only content playback counts toward grace. Jumps of 1 s or more, such as seeks, are
        // ignored so they don't count as watched time.
        if(!seeking && currentBlock != -1 && timeline.getBlock(currentBlock).getType()==BlockType.CONTENT) {
            if (Math.abs(externalTime - position) < 1.0) {
                adWatchedTime += Math.abs(externalTime - position);
            }
        }

        this.position = externalTime;

        if(this.listener == null) {
            log(TAG, "Player is not set!");
            return;
        }

        // This happens only before the first block is tracked, so ad breaks and timeline-ready go
        // out once per reset.
        if(currentBlock == -1 && currentChapter == -1) {
            //Report ad breaks
            reportAdBreaks();

            JSONObject metadata = new JSONObject();

            if(timeline != null && timeline.info != null){
                metadata = timeline.info;
            }

            this.listener.onStreamStarted(timeline.getDuration(), metadata);
        }

        /* We need to take a slightly later time, because we want the next block, if it's the next one */
        double tempTime = externalTime + 0.1;
        SeekPosition pos = findPosition(tempTime, true);

        if (pos == null) {
            SdkLog.logDebug(TAG, "border, don't compute.");
            return;
        }

        int newBlock = pos.block;
        int newDisc = pos.chapter;

        /* Check for current block start/end */
        if(newBlock != currentBlock){
            if(currentBlock != -1) {
                StreamModel.Block prev_block = timeline.getBlock(currentBlock);
                if (prev_block.getType() == BlockType.AD){
                    // Watched time always resets after the preroll. After a midroll it resets only
                    // when resetAdWatched is set.
                    if(currentBlock == 0){
                        adWatchedTime = 0.0;
                    } else {
                        if(JalvilixConfig.getInstance().streamSettings.resetAdWatched){
                            adWatchedTime = 0.0;
                        }
                    }
                    listener.onAdEnded(currentChapter);

                    JSONArray adJson = prev_block.getTracking();
                    listener.onAdPodEnded(adJson);
                    prev_block.setComplete(true);
                    reportAdBreaks();
                    // A seek deferred by seek() resumes here, after the ad is marked played and
                    // the breaks are re-reported.
                    if (pendingSeekTime != -1) {
                        double seekTime = pendingSeekTime;
                        int endBlockId = pendingSeekBlock;

                        pendingSeekTime = -1;
                        pendingSeekBlock = -1;

                        listener.onSeek(seekTime, currentBlock, endBlockId);
                    }
                } else {
                    // A second argument of false means the block ended because of a seek rather
                    // than natural playback.
                    listener.onChapterEnded(prev_block.getTypeIndex(), !seeking);
                }
            }

            StreamModel.Block block = timeline.getBlock(newBlock);

            if (block.getType() == BlockType.AD) {
                boolean graceOver = isGraceOver(newBlock);
                SdkLog.logDebug(TAG, "Next block is ad:" + graceOver);

                // An ad that was already played, or that is still within grace, is skipped by
                // seeking to the next block's start.
                if (!block.getComplete() && graceOver) {

                    int blockId = block.getTypeIndex();
                    int adCount = block.discCount();
                    double duration = block.totalDuration();
                    ArrayList<Double> cuePoints = block.getDiscDurations();
                    double[] cues = new double[cuePoints.size()];
                    for (int i = 0 ; i < cues.length; i ++){
                        cues[i] = cuePoints.get(i);
                    }
                    String type  = newBlock == 0 ? "preroll" : (newBlock == timeline.size() -1 ? "postroll" : "midroll");
                    double startTime = block.getContentStart();
                    JSONArray adJson = block.getTracking();
                    listener.onAdPodStarted(blockId, adCount, duration, cues, type, startTime, adJson);
                } else {
                    newBlock = newBlock + 1;

                    // newBlock can go past the count only if findPosition returned an out-of-range
                    // index. In that case nothing is reported.
                    if(newBlock > timeline.size()){
                        return;
                    }

                    // Skipping the final ad ends playback. The player seeks to that block's end,
                    // and the block is still recorded as current.
                    if(newBlock == timeline.size()){
                        // The skipped ad block was the last one, playback has ended
                        newBlock--;
                        block = timeline.getBlock(newBlock);

                        double endTime = block.getTotalStart() + block.totalDuration();
                        listener.onSeek(endTime, newBlock, newBlock);

                        listener.onPosition(timeline.getDuration(), timeline.getDuration(), externalTime, newBlock, newDisc);
                        return;
                    }

                    double startTime = timeline.getBlock(newBlock).getTotalStart();
                    listener.onSeek(startTime, newBlock, newBlock);
                }

            } else {
                int blockId = block.getTypeIndex();
                double duration = block.totalDuration();
                listener.onChapterStarted(blockId, duration, block.getContentStart());
            }
            // Resetting the chapter makes the new block's first chapter fire its start events.
            currentBlock = newBlock;
            currentChapter = -1;
        }
        // The first update after a seek clears the seeking flag. This happens only on non-border
        // updates.
        seeking = false;
        //Check for current disc start/end
        StreamModel.Block block = timeline.getBlock(newBlock);
        if(currentChapter != newDisc){
            if(currentChapter != -1){
                StreamModel.Chapter c_chapter = block.getDisc(currentChapter);

                if (c_chapter != null) {
                    // notified keeps an ad chapter end from firing twice, whether it was already
                    // reported or a seek moved past it.
                    if(c_chapter.getType() == StreamModel.BlockType.AD && !c_chapter.flagged) {
                        listener.onAdEnded(currentChapter);
                    }

                    c_chapter.flagged = true;
                }
            }
            currentChapter = newDisc;
            StreamModel.Chapter n_chapter = block.getDisc(newDisc);

            if (n_chapter == null) {
                return;
            }

            JSONObject md = n_chapter.parseAdJson();

            /* If this chapter has no ads, don't call onAdChapterStart */
            if (md != null) {
                // Chapter metadata counts as an ad start only when ad_count is positive. A missing
                // key counts as 0.
                if (md.optInt("ad_count", 0) <= 0) {
                    md = null;
                }
            }

            if (md != null) {
                int blockId = block.getTypeIndex();
                int discCount = block.discCount();
                double duration = block.totalDuration();
                double endTime = block.getContentStart();
                ArrayList<Double> cuePoints = block.getDiscDurations();
                String type  = newBlock == 0 ? "preroll" : (newBlock == timeline.size() -1 ? "postroll" : "midroll");

                double[] cues = new double[cuePoints.size()];
                for (int i = 0 ; i < cues.length; i ++){
                    cues[i] = cuePoints.get(i);
                }

                // A chapter already notified, for example on a revisit, does not fire
                // onAdChapterStart again.
                if (!n_chapter.flagged) {
                    SdkLog.logDebug("ANVHLS", "onVastAdStarted time:" + externalTime);
                    listener.onVastAdStarted(n_chapter.parseAdJson(), blockId, discCount, endTime, duration, type, cues, newDisc, n_chapter.totalDuration());
                }
            }

            md = n_chapter.toAdInfoJson();
            if (md != null && block.getType() == BlockType.AD) {
                //Inside an ad block, report the chapter's ad info with its roll type
                double offset = n_chapter.totalDuration();
                try {
                    // This writes the roll type into the chapter's own ad info object, and the
                    // write is repeated on each entry.
                    md.put("type", newBlock == 0 ? "preroll" : (newBlock == timeline.size() -1 ? "postroll" : "midroll"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                listener.onAdStarted(newDisc, offset, md);
            }
        }

        // Sent on every non-border update. pos.time is stream time and externalTime is player
        // media time.
        listener.onPosition(pos.time, timeline.getDuration(), externalTime, newBlock, newDisc);
    }
}
