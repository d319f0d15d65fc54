/*
 * Binds a video ad to its holder and sets up how playback starts. injectView attaches the view;
 * when the holder has a texture surface, it registers the ad with the section's VideoManager and
 * calls bindVideo. It then fills the text, icon, date, progress bar and choices views and mutes
 * the holder. bindVideo splits on ad kind: auto-play in-feed ads pass an already available surface
 * to the ad's session and check visibility, while other ads show a play button and start on a tap
 * of the preview image. A tap on the whole view also activates the session, hides the play button
 * and preview, and reports a headline click.
 */
package ads.video;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Locale;

import ads.injector.AdViewBase;
import ad.model.AdInfo;
import ad.model.AdSection;
import app.core.SdkEnvironment;
import app.ads.sdk.injection.ViewInjector;
import nativo.logging.LogManager;
import nativo.logging.Logger;

/**
 * Class that handles video ads.
 */
public class VideoAdInjector implements ViewInjector {
    private static final Logger logger = LogManager.create(VideoAdInjector.class.getName());
    /**
     * This is the only state; the same holder is also passed to VideoManager through registerAd,
     * updateSettings and onHeadlineClick.
     */
    private AdSettings holder;

    public VideoAdInjector(AdSettings holder) {
        this.holder = holder;
    }

    /**
     * This is called only from injectView, and only after registerAd for the same ad and holder.
     */
    private void bindVideo(final AdSection adCallback, AdInfo ad) {
        final VideoManager videoManager = adCallback.getAdContext();
        // The close button is hidden on every bind.
        if (holder.getCloseButton() != null) {
            holder.getCloseButton().setVisibility(View.GONE);
        }
        // The manager receives the holder before any of the playback steps below.
        adCallback.getAdContext().updateSettings(holder);
        if (holder.getImageView() != null) {
            SdkEnvironment.getInstance().loadImage(ad.getPreviewImage(), holder.getImageView(), AdInfo.ScaleType.ASPECT_FIT, false);
        }
        // Auto-play in-feed ads need no tap, so the play button is hidden and the surface is shown
        // at once.
        if (ad.getAdKind() == AdInfo.AdSettings.IN_FEED_AUTO_PLAY_VIDEO) {
            if (holder.getPlayButton() != null) {
                holder.getPlayButton().setVisibility(View.GONE);
            }
            if (holder.getTextureView() != null) {
                holder.getTextureView().setVisibility(View.VISIBLE);
            }
            // If the surface already exists, the TextureView will not report it as available
            // again, so it is forwarded by hand to the session's listener with the current width
            // and height.
            if (holder.getTextureView().isAvailable()) {
                videoManager.getSession(ad).getSurfaceListener().onSurfaceTextureAvailable(holder.getTextureView().getSurfaceTexture(), holder.getTextureView().getWidth(), holder.getTextureView().getHeight());
            }
            // When the session is not already playing, visibility is checked with false, whereas
            // both tap paths pass true.
            if (!videoManager.getSession(ad).isPlayingNow()) {
                videoManager.checkVisibility(ad, false);
            }
        } else {
            // For click-to-play ads the preview is loaded and the play button is shown, and
            // playback waits for a tap.
            SdkEnvironment.getInstance().loadImage(ad.getPreviewImage(), holder.getImageView(), AdInfo.ScaleType.ASPECT_FIT, false);
            if (holder.getPlayButton() != null) {
                holder.getPlayButton().setVisibility(View.VISIBLE);
            }
            if (holder.getImageView() != null) {
                holder.getImageView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tap activates the session before checking visibility, then swaps the
                        // preview for the surface; INVISIBLE keeps the preview's space in the
                        // layout, unlike GONE.
                        videoManager.activateSession(ad);
                        videoManager.checkVisibility(ad, true);
                        if (holder.getPlayButton() != null) {
                            holder.getPlayButton().setVisibility(View.GONE);
                        }
                        if (holder.getTextureView() != null) {
                            holder.getTextureView().setVisibility(View.VISIBLE);
                        }
                        holder.getImageView().setVisibility(View.INVISIBLE);
                    }
                });
            }

        }
    }

    @Override
    public AdViewBase getView() {
        return holder;
    }

    @Override
    public void injectView(final View view, final AdInfo ad, AdSection adCallback) {
        if (view == null) {
            logger.logError("Error inflating view for NtvVideoAdInjector!");
            return;
        }

        try {
            // All the steps below run in one try block, so a failure in any step is logged and the
            // remaining steps are skipped.
            holder.attachView(view);
            final VideoManager videoManager = adCallback.getAdContext();
            // Video binding happens only when the holder has a texture surface; without one the ad
            // still gets its text and images, but registerAd is not called.
            if (holder.getTextureView() != null) {
                videoManager.registerAd(ad, holder, false, view);
                bindVideo(adCallback, ad);
            }

            if (holder.getTitleView() != null) {
                holder.getTitleView().setText(ad.getTitle());
            }

            if (holder.getCtaView() != null) {
                // This is the same "By <author>" line that native ads use.
                holder.getCtaView().setText(String.format("%s %s", "By", ad.getAuthor()));
            }

            if (holder.getBodyView() != null) {
                holder.getBodyView().setText(ad.getPreviewText());
            }

            if (holder.getIconView() != null) {
                SdkEnvironment.getInstance().loadImage(ad.getAuthorImage(), holder.getIconView(), AdInfo.ScaleType.ASPECT_FIT, false);
            }

            if (holder.getSponsorView() != null) {
                // A null from the holder's formatter falls back to the yyyy-MM-dd pattern in US
                // locale.
                String text = holder.formatDate(ad.getDateTime());

                if (text == null) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                    text = dateFormat.format(ad.getDateTime());
                }
                holder.getSponsorView().setText(text);
            }

            if (holder.getProgressBar() != null) {
                // The progress bar shows only for auto-play ads; click-to-play ads hide it with
                // GONE.
                if (ad.getAdKind() == AdInfo.AdSettings.IN_FEED_AUTO_PLAY_VIDEO) {
                    holder.getProgressBar().setVisibility(View.VISIBLE);
                } else {
                    holder.getProgressBar().setVisibility(View.GONE);
                }
            }

            // Every ad starts muted, whatever its kind.
            holder.setMuted(true);

            if (holder.getChoicesView() != null) {
                // Without a choices URL the icon is removed with GONE; with one, a fixed icon is
                // loaded and a tap opens the URL with ACTION_VIEW from the ad view's context.
                if (ad.getAdChoicesUrl() != null) {
                    SdkEnvironment.getInstance().loadImage(
                            "https://cdn.adsdk.example/adChoices.png", holder.getChoicesView(),
                            AdInfo.ScaleType.ASPECT_FIT, false);
                    holder.getChoicesView().setClickable(true);
                    holder.getChoicesView().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ad.getAdChoicesUrl()));
                            view.getContext().startActivity(intent);
                        }
                    });
                } else {
                    holder.getChoicesView().setVisibility(View.GONE);
                }
            }

            // a click anywhere on the view starts the video
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unlike the preview-image listener, this path also calls onHeadlineClick with
                    // the holder, between hiding the play button and showing the surface.
                    videoManager.activateSession(ad);
                    videoManager.checkVisibility(ad, true);
                    if (holder.getPlayButton() != null) {
                        holder.getPlayButton().setVisibility(View.GONE);
                    }
                    videoManager.onHeadlineClick(ad, holder);

                    if (holder.getTextureView() != null) {
                        holder.getTextureView().setVisibility(View.VISIBLE);
                    }

                    holder.getImageView().setVisibility(View.INVISIBLE);
                }
            });

        } catch (Exception e) {
            // Views bound before the failure keep the values they were given.
            logger.error("ERROR in NtvAdInjector injectView: " + e.getMessage(), e);
        }
    }
}
