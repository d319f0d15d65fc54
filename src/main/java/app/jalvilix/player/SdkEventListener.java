package app.jalvilix.player;

import android.os.Bundle;

/**
 * Counterpart of PlayerSdk.dispatch(SdkEvent, String, Bundle), which queues the same three values.
 */
public interface SdkEventListener {

    /**
     * Receives the SDK related events
     * @param event SDK Event
     * @return whether the event has been handled.
     */
    boolean onSdkEvent(SdkEvent event, String text, Bundle bundle);
}
