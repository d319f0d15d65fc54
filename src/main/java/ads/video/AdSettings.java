/*
 * Contract for a video ad holder. Besides the text, image and choices views it shares with native
 * ads, it exposes the texture surface, progress bar, and play, close and mute buttons. It also
 * provides hooks for start, end, pause, resume and muting, and setPlayer, which takes a
 * PlaybackError.
 */
package ads.video;

import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Date;

import ads.injector.AdViewBase;

public interface AdSettings extends AdViewBase {

	ImageView getPlayButton();

	ImageView getCloseButton();

	void hideControls();

	View getVideoView();

	void onVideoEnded();

	void pauseVideo();

	void resumeVideo();

	String formatDate(Date dateTime);

	void setPlayer(PlaybackError player);

	void setMuted(boolean muted);

	TextView getTitleView();

	TextView getBodyView();

	TextView getSponsorView();

	ImageView getIconView();

	TextView getCtaView();

	ImageView getChoicesView();

    TextureView getTextureView();

    ProgressBar getProgressBar();

	ImageView getImageView();

	void onVideoStarted();

	ImageView getMuteButton();
}
