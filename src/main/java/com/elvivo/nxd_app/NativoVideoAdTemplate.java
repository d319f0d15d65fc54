/*
 * Adapts the ad SDK's AdSettings interface to the views of an inflated template, looking each one
 * up by id on the view held by NativoTemplate every time it is asked. Playback callbacks only move
 * the preview image from getImageView: it is hidden when a video starts and shown again when the
 * video ends or reports a playback error. The mute button's selected state follows the mute flag.
 * Pause and resume leave every view as it is.
 */
package com.elvivo.nxd_app;

import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.newssynergy.wearecentralpa.R;

import ads.video.AdSettings;
import ads.video.PlaybackError;

/**
 * The video ad template (layout nativo_video_ad_template). The SDK's session shows and hides the
 * play, close and progress views itself; the template keeps the preview image over the video
 * until it plays.
 */
public final class NativoVideoAdTemplate extends NativoTemplate implements AdSettings {

  @Override
  public ImageView getPlayButton() {
    return view.findViewById(R.id.nativo_play);
  }

  @Override
  public ImageView getCloseButton() {
    return view.findViewById(R.id.nativo_close);
  }

  @Override
  public void hideControls() {
    // Only the three buttons are hidden; the progress bar, texture view and video container keep
    // their visibility.
    getPlayButton().setVisibility(View.GONE);
    getCloseButton().setVisibility(View.GONE);
    getMuteButton().setVisibility(View.GONE);
  }

  @Override
  public View getVideoView() {
    return view.findViewById(R.id.nativo_fullscreen_video_container);
  }

  @Override
  public void onVideoEnded() {
    getImageView().setVisibility(View.VISIBLE);
  }

  @Override
  public void pauseVideo() {
  }

  @Override
  public void resumeVideo() {
  }

  @Override
  public void setPlayer(PlaybackError player) {
    // A video that cannot play leaves its preview image in place.
    getImageView().setVisibility(View.VISIBLE);
  }

  @Override
  public void setMuted(boolean muted) {
    // Selected stands for muted, and the button stays visible either way.
    getMuteButton().setSelected(muted);
  }

  @Override
  public TextureView getTextureView() {
    return view.findViewById(R.id.nativo_texture);
  }

  @Override
  public ProgressBar getProgressBar() {
    return view.findViewById(R.id.nativo_progress);
  }

  @Override
  public void onVideoStarted() {
    getImageView().setVisibility(View.GONE);
  }

  @Override
  public ImageView getMuteButton() {
    return view.findViewById(R.id.nativo_mute);
  }
}
