/*
 * Live heartbeat: it sends the same beats as the parent, but "type=live" leaves out the position
 * parameter.
 */
package app.resource.ids.analytics.trackers;

/**
 * Heartbeat for live streams: the same beats as for video on demand, without a position.
 */
public class HeartbeatTrackerLive extends HeartbeatTrackerVod {

    public HeartbeatTrackerLive() {
    }

    @Override
    protected String getStreamType() {
        return "live";
    }
}
