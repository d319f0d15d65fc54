/*
 * Declares what a video ad layout must provide on top of AdViewBase: default width and height
 * taken from a Context, and accessors for each widget a player drives, such as the TextureView
 * video surface, loading and seek bars, countdown and time labels, and the play, mute, fullscreen,
 * call-to-action and close controls.
 */
package app.ads.sdk.display.video.view;

import android.content.Context;
import android.view.TextureView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import ads.injector.AdViewBase;

public interface VideoPlayerView extends AdViewBase {
  int getDefaultWidth(Context context);

  int getDefaultHeight(Context context);

  TextView getTitleView();

  TextView getBodyView();

  TextView getCountdownView();

  TextureView getVideoSurface();

  ProgressBar getLoadingBar();

  FrameLayout getContainerLayout();

  ImageButton getPlayButton();

  ImageButton getMuteButton();

  TextView getTimeView();

  Button getCtaButton();

  Button getCloseButton();

  SeekBar getSeekBar();

  TextView getDurationView();

  ImageButton getFullscreenButton();
}
