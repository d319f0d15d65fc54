/*
 * Callback for user interface actions in the player, each reported as a UiEvent value together
 * with a Bundle of details.
 */
package com.jalvilix.androidsdk.util;

import android.os.Bundle;

public interface UiEventListener {
    enum UiEvent {VIDEO_VIEW_CLICK, VIDEO_VIEW_ENTER_KEY_PRESS, PLAY_BUTTON_CLICK, CC_BUTTON_CLICK, OVERLAY_BUTTON_CLICK, WHY_THIS_AD_CLICK, CC_ACTIVATED, DIALOG_RESPONSE, UI_INTERRACT, SEEK_REQUEST, GO_LIVE_REQUEST, FULLSCREEN_BUTTON_CLICK, DIALOG_DISMISSED, SET_BITRATE_REQUEST, SWIPE, CC_SETTINGS_OPEN, CONTROL_BAR_AUTO_HIDE_CHANGED}

    void onUiEvent(UiEvent event, Bundle context);
}
