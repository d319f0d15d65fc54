/*
 * Reads viewability settings from a JSON object. Only the minimum viewable area and the onVideoEnd
 * code are stored and exposed through getters.
 */
package app.core;

import org.json.JSONObject;

public class ViewabilityConfig {
    private float minViewableArea;
    private int onVideoEnd;

    public enum OutOfScreenAction {
        PAUSE,
        RESTART;
    }

    public enum ClickAction {
        UN_MUTE,
        UN_MUTE_RESTART;
    }

    public ViewabilityConfig(JSONObject jsonObject) {
        // optDouble yields NaN when the key is absent, and that NaN becomes the stored area.
        this.minViewableArea = (float) jsonObject.optDouble("minViewableArea");
        double minViewableAreaTime = jsonObject.optDouble("minViewableAreaTime");
        double outOfScreenViewableArea = jsonObject.optDouble("outOfScreenViewableArea");
        // The codes are 1-based: 1 gives PAUSE, 2 gives RESTART, and a missing key (read as 0) or
        // any out-of-range value gives null.
        int onOutOfScreenIndex = jsonObject.optInt("onOutOfScreen") - 1;
        OutOfScreenAction onOutOfScreen = onOutOfScreenIndex >= 0 && onOutOfScreenIndex < OutOfScreenAction.values().length
                ? OutOfScreenAction.values()[onOutOfScreenIndex] : null;
        int onClickActionIndex = jsonObject.optInt("onClickAction") - 1;
        ClickAction onClickAction = onClickActionIndex >= 0 && onClickActionIndex < ClickAction.values().length
                ? ClickAction.values()[onClickActionIndex] : null;
        boolean isLegacy = jsonObject.optBoolean("isLegacy");
        // A missing key is read as 0.
        this.onVideoEnd = jsonObject.optInt("onVideoEnd");
    }

    public float getMinViewableArea() {
        return minViewableArea;
    }

    public int getOnVideoEnd() {
        return onVideoEnd;
    }
}
