package app.jalvilix.player;

import android.os.Bundle;

/**
 * Counterpart of PlayerSdk.dispatch(VideoEvent, Bundle), whose bundle is optional.
 */
public interface PlayerEventListener {

    /**
     * Receive the Player related events
     * @param event Player Event
     * @param bundle Bundled supplementary data
     * @return whether the event has been handled.
     */
    public boolean onPlayerEvent(VideoEvent event, Bundle bundle);
}
