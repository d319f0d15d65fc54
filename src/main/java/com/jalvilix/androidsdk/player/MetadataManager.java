/*
 * Parses raw timed-metadata bytes into player events. onEvent takes EVENT_NEW_METADATA, stores its
 * timestamp and hands the bytes to parseMetadata. parseMetadata splits the bytes into URL-decoded
 * key/value pairs and branches on "type". Caption cues become EVENT_INCOMING_CC_TEXT, and ret, lad
 * and nad cues become EVENT_NEW_BROADCAST_AD. Beacon JSON becomes EVENT_STREAM_BEACON. Ids from
 * cid cues and from beacon event_id values both go through handleEventId. That method shares
 * currentUpid, currentBeaconId, upidChangeTime and changeState, and decides when to dispatch
 * EVENT_NEW_EVENT. Its synchronized modifier serialises updates to that state.
 */
package com.jalvilix.androidsdk.player;

import android.os.Bundle;

import com.jalvilix.androidsdk.util.QueryParser;
import com.jalvilix.androidsdk.util.SdkLog;
import com.jalvilix.androidsdk.util.TimedEvent;

import app.analytics.PlayerConstants.EventType;
import app.analytics.PlayerConstants.EventListener;
import app.jalvilix.player.JalvilixConfig;
import app.jalvilix.player.PlayerSdk;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MetadataManager extends BaseComponent implements EventListener {

    private static String logTag = "MetadataManager";

    /**
     * Holds the timestamp of the most recent metadata event. It is kept only so it can be passed
     * to parseMetadata and cleared by reset.
     */
    private long timestamp;

    // we look for UPID change.
    private String currentUpid = "0";
    /**
     * Holds the last id taken from a cid cue (its upip or dtmf value). It is compared against the
     * next one to detect a change.
     */
    private String currentBeaconId = "0";
    /**
     * Wall-clock time in ms of the last change of the beacon event_id. A repeated id counts as a
     * new event only once the configured timeout has passed since this time.
     */
    private long upidChangeTime = 0L;
    /**
     * WAITING_BEACON_CHANGE means a cid id has changed and no beacon change has followed yet.
     * WAITING_UPID_CHANGE means a beacon event_id has changed but has not been confirmed yet.
     * NO_CHANGE means the two sources agree.
     */
    private enum ChangeState {
        WAITING_BEACON_CHANGE,
        WAITING_UPID_CHANGE,
        NO_CHANGE
    }
    private ChangeState changeState = ChangeState.NO_CHANGE;
    /**
     * Decides whether an id marks a new event. A cid id (isMcpid false) that differs from the last
     * one dispatches at once. A beacon event_id (isMcpid true) that changes only records the time
     * and moves the state. It dispatches when the same id is seen again after the timeout while
     * still WAITING_UPID_CHANGE. A change from one source while the other is pending returns the
     * state to NO_CHANGE. For example, a cid change after a pending upid change dispatches once
     * and cancels the later delayed dispatch.
     */
    private synchronized void handleEventId(String uPid, boolean isMcpid){
        // The setting is converted from seconds to milliseconds. For example, 10 becomes 10000.0,
        // so the repeat must arrive more than 10000 ms after upidChangeTime.
        double timeout = JalvilixConfig.getInstance().streamSettings.eventChangeTimeout * 1000.;
        long currentTime = System.currentTimeMillis();
        boolean signalEventChange = false;
        if( !isMcpid){
            if( !uPid.equals(currentBeaconId)){
                signalEventChange = true;
                if( changeState == ChangeState.NO_CHANGE) {
                    changeState = ChangeState.WAITING_BEACON_CHANGE;
                }else if( changeState == ChangeState.WAITING_UPID_CHANGE) {
                    changeState = ChangeState.NO_CHANGE;
                }else{
                    changeState = ChangeState.WAITING_BEACON_CHANGE;
                }
            }
            currentBeaconId = uPid;
        }else{
            if( !uPid.equals(currentUpid)) {
                upidChangeTime = currentTime;
                if (changeState == ChangeState.NO_CHANGE) {
                    changeState = ChangeState.WAITING_UPID_CHANGE;
                } else if (changeState == ChangeState.WAITING_BEACON_CHANGE) {
                    changeState = ChangeState.NO_CHANGE;
                } else {
                    changeState = ChangeState.WAITING_UPID_CHANGE;
                }
            }else{
                // For example, with a 10000 ms timeout, id "A" first seen at t moves the state to
                // WAITING_UPID_CHANGE. Repeats of "A" before t+10000 do nothing. The first repeat
                // after that dispatches and returns to NO_CHANGE.
                if( currentTime - upidChangeTime > timeout &&  changeState == ChangeState.WAITING_UPID_CHANGE){
                    signalEventChange = true;
                    changeState = ChangeState.NO_CHANGE;
                }
            }
            currentUpid = uPid;
        }
        if( signalEventChange){
            Bundle params = new Bundle();
            params.putString("id", uPid);
            // Cid ids are reported as "upid" and beacon event_ids as "mcpid".
            params.putString("type", isMcpid? "mcpid" : "upid");
            SdkLog.logError(logTag," <<<  <<< <<< NEW EVENT >>> >>> >>>  " +  params.getString("type") + " " + uPid);
            PlayerSdk.dispatch(EventType.EVENT_NEW_EVENT, params);
        }
    }

    private void parseMetadata(byte[] metadata, long timestamp) {
        if (isClosed()) {
            SdkLog.logError(logTag, MetadataManager.class + " is called after being closed.");
            return;
        }

        // Metadata is expected as query-style text, for example "type=cue&payload=...". The
        // decoded payload is itself handed to QueryParser.
        final String meta = new String(metadata);
        try {

            Map<String, String> metaDict = new HashMap<String, String>();
            String[] items = meta.split("&");
            // String.split drops trailing empty strings, so the result has no items only when the
            // text is made entirely of '&' characters.
            if (items.length == 0) {
                SdkLog.logError(logTag, "Unable to parse metadata " + meta);
                return;
            }

            for (String item : items) {
                String[] pair = item.split("=");
                // Items with no '=' or with more than one '=' are skipped. Only the value is
                // URL-decoded, so a value that needs '=' must arrive encoded as %3D.
                if (pair.length == 2) {
                    metaDict.put(pair[0], URLDecoder.decode(pair[1], "UTF-8"));
                }
            }

            String type = metaDict.get("type");
            String payload = metaDict.get("payload");
            String instream = metaDict.get("instream");

            if (type != null && payload != null && type.equalsIgnoreCase("caption")) {
                Map<String, String> captionDict = QueryParser.parseQuery(payload);
                String caption = captionDict.get("text");

                TimedEvent ev = new TimedEvent(timestamp, TimedEvent.EventType.EVENT_CC);
                ev.putString("caption", caption);
                Bundle params = new Bundle();
                params.putLong("ts", ev.getTimestamp());
                params.putBundle("bundle", ev.getData());
                PlayerSdk.dispatch(EventType.EVENT_INCOMING_CC_TEXT, params);

            } else if (type != null && payload != null && type.equalsIgnoreCase("cue")) {
                Map<String, String> cueDict = QueryParser.parseQuery(payload);
                if (cueDict.get("type") == null) {
                    SdkLog.logError(logTag, "Metadata type is not set??? " + payload + " ts:" + timestamp);
                    return;
                }

                // The cid check comes before the instream test, so cid ids are tracked even for
                // in-stream cues. Ret, lad and nad are skipped when instream is "1".
                if (cueDict.get("type").equalsIgnoreCase("cid")) {
                    SdkLog.logDebug(logTag,"CID tag: " + cueDict.toString());
                    String broadCastAdUpid = "";
                    boolean upidFound = true;
                    if (cueDict.containsKey("upip")) {
                        broadCastAdUpid = cueDict.get("upip");
                    } else if (cueDict.containsKey("dtmf")) {
                        broadCastAdUpid = cueDict.get("dtmf");
                    } else {
                        SdkLog.logError(logTag, "Unknown CID tag: " + cueDict.toString());
                        upidFound = false;
                    }
                    if (upidFound) {
                        handleEventId(broadCastAdUpid, false);
                    }
                } else if (instream != null && instream.equalsIgnoreCase("1")) {
                    // this is an in-stream ad, no need to process
                } else if ("ret".equals(cueDict.get("type"))) {
                    Bundle params = new Bundle();
                    params.putString("type", "ret");
                    params.putLong("ts", timestamp);
                    PlayerSdk.dispatch(EventType.EVENT_NEW_BROADCAST_AD, params);
                } else if ("lad".equals(cueDict.get("type"))) {
                    // A lad cue without "dur" makes parseInt throw NumberFormatException. The
                    // outer catch logs it, and no ad event is sent.
                    int duration = Integer.parseInt(cueDict.get("dur"));
                    Bundle params = new Bundle();
                    params.putString("type", "lad");
                    params.putInt("seq", 1);
                    params.putDouble("duration", duration);
                    params.putInt("podDur", duration);
                    params.putInt("numAds", 1);
                    params.putLong("ts", timestamp);
                    params.putInt("dur", duration);
                    PlayerSdk.dispatch(EventType.EVENT_NEW_BROADCAST_AD, params);
                } else if ("nad".equals(cueDict.get("type"))) {
                    int duration = Integer.parseInt(cueDict.get("dur"));
                    Bundle params = new Bundle();
                    params.putString("type", "nad");
                    params.putInt("seq", 1);
                    params.putDouble("duration", duration);
                    params.putInt("podDur", duration);
                    params.putInt("numAds", 1);
                    params.putLong("ts", timestamp);
                    params.putInt("dur", duration);
                    PlayerSdk.dispatch(EventType.EVENT_NEW_BROADCAST_AD, params);
                }
            } else {

                if (type != null && payload != null && type.equalsIgnoreCase("scte")) {
                    return;
                }

                if (type != null && type.equalsIgnoreCase("cue_end")) {
                    return;
                }

                if (type != null && type.equalsIgnoreCase("beacon")) {
                    SdkLog.logDebug(logTag,"Beacon payload: " + payload);
                    JSONObject jsonBeacon = new JSONObject(payload);
                    try {
                        Bundle params = new Bundle();
                        params.putString("json", payload);
                        if (jsonBeacon.has("event_id")) {
                            String uPid = jsonBeacon.getString("event_id");
                            // The comparison must happen before handleEventId, which overwrites
                            // currentUpid. After a reset currentUpid is empty, so the first id
                            // seen gets no "newEvent" key at all.
                            if (!uPid.equals(currentUpid)) {
                                /*
                                 * check if this is change from blank event id
                                 */
                                if (!currentUpid.equals("")) {
                                    params.putBoolean("newEvent", true);
                                    SdkLog.logDebug(logTag, "EVENT HAS CHANGED!!!");
                                }
                            }else{
                                params.putBoolean("newEvent", false);
                            }
                            handleEventId(uPid, true);
                            params.putString("event_id", uPid);
                        } else {
                            // A beacon without event_id is still dispatched, with an empty id. It
                            // does not touch the change tracking.
                            params.putString("event_id", "");
                        }

                        if (jsonBeacon.has("external_id")) {
                            params.putString("external_id", jsonBeacon.getString("external_id"));
                        }

                        if (jsonBeacon.has("title")) {
                            params.putString("title", jsonBeacon.getString("title"));
                        }

                        PlayerSdk.dispatch(EventType.EVENT_STREAM_BEACON, params);
                    } catch (Exception e) {
                        e.printStackTrace();
                        SdkLog.logError(logTag, "Exception while parsing metadata");
                    }
                    return;
                }

                if (type != null && type.equalsIgnoreCase("black_input")) {
                    // nothing to do for black input
                    return;
                }
            }

        } catch (Exception e) {
            // Any parsing or decoding failure is logged here and the metadata is dropped.
            e.printStackTrace();
            String errorMsg = "Metadataexception: " + e.getMessage();
            SdkLog.logError("Exception", errorMsg);
        }
    }


    /**
     * Running reset here makes the tracked ids start as empty strings rather than the "0" field
     * initialisers.
     */
    public MetadataManager() {
        reset();
    }

    @Override
    public void close() {
        // reset runs before super.close, because reset does nothing once isClosed reports true.
        reset();
        super.close();
    }


    @Override
    public boolean onEvent(EventType eventType, Bundle params) {
        String errorMsg;
        if (isClosed()) {
            errorMsg = MetadataManager.class + " is called after being closed.";
            SdkLog.logError(logTag, errorMsg);
            return false;
        }

        switch (eventType) {
            case EVENT_NEW_METADATA: {
                byte[] metadata = params.getByteArray("metadata");
                if (metadata == null) {
                    errorMsg = "Null received in metadata";
                    SdkLog.logError(logTag, errorMsg);
                    return false;
                }

                // Metadata without a "timestamp" key is logged and ignored. Every path through
                // onEvent returns false.
                if (params.containsKey("timestamp")) {
                    timestamp = params.getLong("timestamp");
                    parseMetadata(metadata, this.timestamp);
                    return false;
                }
                errorMsg = "No timestamp in the metadata.";
                SdkLog.logError(logTag, errorMsg);
                return false;
            }
            default:
                break;
        }
        return false;
    }

    @Override
    public void reset() {
        if (isClosed()) {
            String errorMsg = MetadataManager.class + " is called after being closed.";
            SdkLog.logError(logTag, errorMsg);
            return;
        }

        // An empty id means no id has been seen yet. The beacon path relies on this to avoid
        // flagging the first event_id as a change.
        currentUpid = "";
        currentBeaconId = "";
        timestamp = 0;
    }
}
