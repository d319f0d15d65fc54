/*
 * Buffers timed metadata, broadcast-ad markers and caption cues that arrive through onEvent, and
 * releases them when a VIDEO_PLAYHEAD player event reports a playhead at or past their timestamps.
 * Metadata and ad markers share one queue, which dispatchMetadata drains from the front. 608 and
 * TTML cues share a second buffer, which dispatchCaptions reads. Each list is locked on itself, so
 * adding and draining can run on different threads. Which caption kind is accepted depends on
 * captionConfig.enabled and on cc608Active, which the first accepted 608 cue sets and reset
 * clears.
 */
package com.jalvilix.androidsdk.player;

import android.os.Bundle;

import java.util.ArrayList;

import com.jalvilix.androidsdk.util.SdkLog;
import com.jalvilix.androidsdk.util.TimedEvent;

import app.analytics.PlayerConstants;
import app.analytics.PlayerConstants.EventType;
import app.jalvilix.player.PlayerEventListener;
import app.jalvilix.player.JalvilixConfig;
import app.jalvilix.player.PlayerSdk;
import app.jalvilix.player.VideoEvent;

public class CaptionEventHandler extends BaseComponent
        implements PlayerConstants.EventListener,
                   PlayerEventListener {
    private static final String TAG = "p";

    // Local representation of 608 caption state
    private boolean cc608Active = false;

    /**
     * Last TTML text sent to the textbox; the same text, ignoring case, is not sent again on later
     * playheads.
     */
    private String lastCaption = null;

    // Metadata/ad events and caption events are queued as they arrive and dispatched
    // once the playhead reaches their timestamps.
    private final ArrayList<TimedEvent> metadataQueue = new ArrayList<>();
    /**
     * captionBuffer holds both 608 and TTML cues. 608 cues are removed once dispatched, while TTML
     * cues stay so they can be shown again until their endTime passes.
     */
    private final ArrayList<TimedEvent> captionBuffer = new ArrayList<>();

    protected CaptionEventHandler() {
    }

    /**
     * Stops at the first entry not yet due: a playhead of 5000 releases entries stamped 4000 and
     * 5000, and one stamped 6000 waits for a later call.
     */
    private void dispatchMetadata(long playhead) {
        while(true) {
            TimedEvent event; //dont use peek since we need thread safety
            // so we know that if we didnt take it,someone else did.;
            synchronized (metadataQueue) {
                if (metadataQueue.size() <= 0) {
                    event = null;
                } else {
                    event = metadataQueue.get(0);
                }

                if(event == null || playhead < event.getTimestamp()) {
                    break;
                }

                // The check and the removal happen under one lock, so each event is taken and
                // dispatched by exactly one caller.
                event = metadataQueue.remove(0);
            }

            VideoEvent evt = null;
            Bundle evtData = new Bundle();

            TimedEvent.EventType type = event.getType();
            if(type == TimedEvent.EventType.EVENT_METADATA) {
                // No VideoEvent follows plain metadata, so the loop moves on.
                PlayerSdk.dispatch(EventType.EVENT_NEW_METADATA, event.getData());

                continue;
            } else if(type == TimedEvent.EventType.EVENT_AD) {
                // An ad marker becomes a single-ad pod: the pod start is sent here and the ad
                // start at the end of the loop, both carrying the marker's "dur", so dur 30 gives
                // podDur 30 and duration 30.0.
                evt = VideoEvent.STREAMINFO_ADPOD_STARTED;

                evtData.putInt("podDur", event.getInt("dur"));
                evtData.putInt("numAds", 1);
                evtData.putBoolean("isInStream", true);

                PlayerSdk.dispatch(evt, evtData);

                evt = VideoEvent.STREAMINFO_AD_STARTED;
                evtData = new Bundle();

                evtData.putInt("seq", 1);
                evtData.putDouble("duration", event.getInt("dur"));
                evtData.putInt("podDur", event.getInt("dur"));
                evtData.putInt("numAds", 1);
                evtData.putBoolean("isInStream", true);
                evtData.putInt("dur", event.getInt("dur"));
            } else if(type == TimedEvent.EventType.EVENT_AD_FINISHED) {
                evt = VideoEvent.STREAMINFO_CONTENT_STARTED;
            } else {
                // Other types are already out of the queue and are dropped.
                continue;
            }


            PlayerSdk.dispatch(evt, evtData);
        }
    }

    // This function is called for both 608 and ttml captions.
    // There are certain differences between the two which is how they get treated.
    private void dispatchCaptions(long playhead, boolean isVOD, boolean inAd) {
        // The offset is captionConfig.offset times 1000 and applies only while captionConfig is
        // enabled; with an offset of 1.5, a cue stamped 11500 is due at playhead 10000.
        long captionOffset = 0;
        // index moves only past TTML cues, which are kept; a 608 cue is removed in place, so the
        // same index then points at the next cue.
        int index = 0;
        String toDisplay = "";
        while(true) {
            TimedEvent event;
            synchronized(captionBuffer) {
                if(captionBuffer.size() <= index) {
                    event = null;
                } else {
                    event = captionBuffer.get(index);
                }

                if(JalvilixConfig.getInstance().captionConfig.enabled)
                    captionOffset = (long) (JalvilixConfig.getInstance().captionConfig.offset * 1000);

                if(event == null || (playhead+captionOffset) < event.getTimestamp()) {
                    break;
                }
            }

            TimedEvent.EventType type = event.getType();
            if(type == TimedEvent.EventType.EVENT_608) {
                Bundle data = new Bundle();

                // Each due 608 cue is forwarded as raw bytes with is608 set.
                data.putByteArray("caption", event.getData().getByteArray("metadata"));
                data.putLong("time", event.getTimestamp());
                data.putBoolean("is608", true);

                PlayerSdk.dispatch(EventType.REQUEST_CC_PRINT_TO_TEXTBOX, data);

                // Remove event.
                synchronized(captionBuffer) {
                    // Size is checked again because the lock was released during dispatch and the
                    // buffer may have been cleared meanwhile.
                    if(captionBuffer.size() > index) {
                        captionBuffer.remove(index);
                    }
                }
                continue; // Event is already removed, no need for extra integer gynmanastics.
            } else if(type == TimedEvent.EventType.EVENT_TTML) {
                // TTML is rendered only for VOD outside ads; otherwise the loop stops and the cues
                // stay buffered. A due cue adds a line only while its endTime is ahead of the
                // offset playhead, and an expired cue is skipped but not removed.
                if(isVOD && !inAd) {
                    if(event.getData().getLong("endTime") > playhead + captionOffset) {
                        toDisplay += event.getData().getString("text") + "\n";
                    }
                    index++;
                    continue;
                }
                break;
            }
        }

        // Active TTML lines form one caption: cues "Hi" and "there" build "Hi\nthere\n", the last
        // newline is cut, and "Hi\nthere" is sent only if it differs from lastCaption.
        if(toDisplay.length() > 0) {
            Bundle data = new Bundle();
            toDisplay = toDisplay.substring(0, toDisplay.length() - 1);

            if(lastCaption != null && lastCaption.equalsIgnoreCase(toDisplay))
                return;

            lastCaption = toDisplay;
            data.putString("caption", toDisplay);
            data.putBoolean("is608", false);
            PlayerSdk.dispatch(EventType.REQUEST_CC_PRINT_TO_TEXTBOX, data);
        }
    }

    // Tracks timestamps and handles adding CC 608 data.
    private void addCC608Data(TimedEvent data) {
        if(JalvilixConfig.getInstance().captionConfig.enabled)
            return;
        // The first 608 cue since a reset empties the buffer of TTML cues; after that, addTtmlData
        // drops TTML while captionConfig is disabled.
        if(!cc608Active) {
            synchronized (captionBuffer) {
                // Any cached TTML captions should be cleared.
                clearCaptionBuffer();
            }
            cc608Active = true;
        }

        synchronized (captionBuffer) {
            try {
                // A cue stamped earlier than the buffer head discards everything buffered before
                // it is added.
                if (captionBuffer.size() > 0 &&
                        captionBuffer.get(0).getTimestamp() > data.getTimestamp()) {
                    clearCaptionBuffer();
                }
            } catch(NullPointerException e) {
                SdkLog.logDebug(TAG, "addCC608Data: buffer" + captionBuffer.get(0) + " timedEvent" + data);
            }

            captionBuffer.add(data);
        }
    }

    // Tracks timestamps and handles adding TTML data.
    private void addTtmlData(TimedEvent data) {
        if(!JalvilixConfig.getInstance().captionConfig.enabled && cc608Active) {
            return;
        }

        synchronized (captionBuffer) {
            captionBuffer.add(data);
        }
    }


    // Tracks timestamps and handles adding metadata.
    private void addMetadata(TimedEvent data) {
        synchronized (metadataQueue) {
            // An event older than the queue head clears the queue first: with a head at 9000, a
            // new event at 2000 leaves only the new event.
            if(metadataQueue.size() > 0 && metadataQueue.get(0).getTimestamp() > data.getTimestamp()) {
                clearMetadataQueue();
            }

            metadataQueue.add(data);
        }
    }

    private void clearMetadataQueue() {
        synchronized (metadataQueue) {
            metadataQueue.clear();
        }
    }

    /**
     * The textbox is also told to clear, so any text already shown goes too.
     */
    private void clearCaptionBuffer() {
        synchronized (captionBuffer) {
            captionBuffer.clear();
        }

        PlayerSdk.dispatch(EventType.REQUEST_CC_CLEAR_FROM_TEXTBOX, null);
    }

    @Override
    protected synchronized void close() {
        reset();
        super.close();
    }

    @Override
    public boolean onEvent(EventType type, Bundle eventData) {
        if (isClosed()) {
            SdkLog.logError(TAG, CaptionEventHandler.class + " is called after being closed.");
            return false;
        }

        // Every branch returns false; this handler only queues data.
        if (type == EventType.EVENT_NEW_TIMED_METADATA) {
            addMetadata(new TimedEvent(eventData.getLong("timestamp"),
                    TimedEvent.EventType.EVENT_METADATA,
                    eventData));
        } else if (type == EventType.EVENT_NEW_METADATA_608) {
            addCC608Data(new TimedEvent(eventData.getLong("timestamp"),
                            TimedEvent.EventType.EVENT_608,
                            eventData));
        } else if (type == EventType.EVENT_NEW_BROADCAST_AD) {
            // Broadcast ads are stamped with "ts": "nad" and "lad" mark an ad start, "ret" its
            // end, and any other type is ignored.
            if(eventData.getString("type").equalsIgnoreCase("nad") ||
                    eventData.getString("type").equalsIgnoreCase("lad")) {
                addMetadata(new TimedEvent(eventData.getLong("ts"),
                                TimedEvent.EventType.EVENT_AD,
                                eventData));
            } else if(eventData.getString("type").equalsIgnoreCase("ret")) {
                addMetadata(new TimedEvent(eventData.getLong("ts"),
                                TimedEvent.EventType.EVENT_AD_FINISHED,
                                eventData));
            }
        } else if(type == EventType.EVENT_NEW_METADATA_TTML) {
            // TTML cues are stamped with beginTime; endTime is checked at dispatch.
            addTtmlData(new TimedEvent(eventData.getLong("beginTime"),
                            TimedEvent.EventType.EVENT_TTML,
                            eventData));
        }

        return false;
    }

    @Override
    public boolean onPlayerEvent(VideoEvent e, Bundle eventData) {
        if (isClosed()) {
            SdkLog.logError(TAG, CaptionEventHandler.class + " is called after being closed.");
            return false;
        }
        // The end of a video drops pending metadata only; captions are kept until the playlist
        // completes.
        if (e == VideoEvent.VIDEO_ENDED) {
            clearMetadataQueue();
        } else if (e == VideoEvent.VIDEO_PLAYLIST_COMPLETED) {
            clearCaptionBuffer();
        } else if (e == VideoEvent.VIDEO_PLAYHEAD) {
            boolean isVOD = eventData.getBoolean("curIsVod");
            boolean inAd = eventData.getBoolean("curIsAd");

            String lookup = "ts";

            // VOD prefers "ots" and falls back to "ts" when the bundle lacks it; live streams use
            // "ts". Both dispatchers get the same playhead.
            if(isVOD) {
                lookup = "ots";
                if(!eventData.containsKey("ots")) {
                    lookup = "ts";
                }
            }

            dispatchMetadata(eventData.getLong(lookup));
            dispatchCaptions(eventData.getLong(lookup), isVOD, inAd);
        }

        return false;
    }

    /**
     * Does nothing once closed. close() therefore calls it before super.close().
     */
    @Override
    protected void reset() {
        if (isClosed()) {
            SdkLog.logError(TAG, CaptionEventHandler.class + " is called after being closed.");
            return;
        }
        // Clearing the flag lets TTML cues be accepted again.
        cc608Active = false;

        clearMetadataQueue();
        clearCaptionBuffer();
    }

}
