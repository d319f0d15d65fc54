// Stand-in for ExoPlayer 2.12's com.google.android.exoplayer2.ui.PlayerView (the media player library is not part of this build): a view showing a player with playback controls; the stand-in draws no video and no controls, it keeps their state
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.ads.AdsLoader;

public class PlayerView extends FrameLayout implements AdsLoader.AdViewProvider {

  /** When the buffering spinner shows. */
  public static final int SHOW_BUFFERING_NEVER = 0;
  public static final int SHOW_BUFFERING_WHEN_PLAYING = 1;
  public static final int SHOW_BUFFERING_ALWAYS = 2;

  /** Hears when the playback controls appear (View.VISIBLE) or go (View.GONE). */
  public interface ControllerVisibilityListener {
    void onVisibilityChange(int visibility);
  }

  private final FrameLayout adOverlayFrameLayout;
  private Player player;
  private ControllerVisibilityListener controllerVisibilityListener;
  private int controllerVisibility = View.GONE;
  private int showBuffering = SHOW_BUFFERING_NEVER;

  public PlayerView(Context context) {
    super(context);
    adOverlayFrameLayout = new FrameLayout(context);
    addView(adOverlayFrameLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
  }

  public void setPlayer(Player player) {
    this.player = player;
  }

  public Player getPlayer() {
    return player;
  }

  public void setShowBuffering(int showBuffering) {
    this.showBuffering = showBuffering;
  }

  public void setControllerVisibilityListener(ControllerVisibilityListener listener) {
    controllerVisibilityListener = listener;
  }

  /** Shows the playback controls; the listener hears of it. */
  public void showController() {
    // The controls stay visible until hideController, where ExoPlayer's controls hide again after
    // a timeout of five seconds by default.
    setControllerVisibility(View.VISIBLE);
  }

  /** Hides the playback controls; the listener hears of it when they were shown. */
  public void hideController() {
    setControllerVisibility(View.GONE);
  }

  public boolean isControllerVisible() {
    return controllerVisibility == View.VISIBLE;
  }

  /** A touch shows the controls when they are hidden. */
  @Override
  public boolean performClick() {
    super.performClick();
    // This only shows and returns true even with no player, where ExoPlayer toggles, hiding
    // visible controls, and returns false without a player.
    if (player != null && !isControllerVisible()) {
      showController();
    }
    return true;
  }

  @Override
  public ViewGroup getAdViewGroup() {
    return adOverlayFrameLayout;
  }

  @Override
  public View[] getAdOverlayViews() {
    return new View[0];
  }

  private void setControllerVisibility(int visibility) {
    if (controllerVisibility == visibility) {
      return;
    }
    controllerVisibility = visibility;
    if (controllerVisibilityListener != null) {
      controllerVisibilityListener.onVisibilityChange(visibility);
    }
  }
}
