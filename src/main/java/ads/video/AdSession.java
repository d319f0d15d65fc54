/*
 * Plays one video ad with ExoPlayer, drawing either onto the inline TextureView of an AdSettings
 * view or onto the TextureView of a full-screen Dialog whose widgets are reached through
 * PlayerViews.current. Each time a surface becomes available, a new player is built on it, and the
 * first rendered frame marks the session prepared, records the duration and may start playback.
 * resumePlayback and pausePlayback switch the player and the visible controls. Two main-thread
 * runnables poll the position: one every 100 ms for the seek bar and time labels, and one every
 * 500 ms for firing progress, continuous and cumulative tracking events through
 * VideoProgressTracker. The flags prepared, paused, completed, dialogShowing and videoStarted are
 * shared by all these callbacks and gate their steps.
 */
package ads.video;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.video.VideoListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import ad.model.AdInfo;
import ad.model.AdRequester;
import nativo.logging.LogManager;
import nativo.logging.Logger;
import app.viewability.VideoProgressTracker;
import app.core.SdkEnvironment;

public class AdSession {

  private static final Logger LOG = LogManager.create(AdSession.class.getName());
  private MediaSource mediaSource;
  private VideoProgressTracker eventTracker;
  private SimpleExoPlayer mediaPlayer;
  /**
   * Position in milliseconds where playback resumes. Pausing, seeking and each tracking tick store
   * it, the end of the video resets it to 0, and resumePlayback and the first-frame callback seek
   * the player to it.
   */
  private long playbackPosition = 0;
  /**
   * A no-argument Handler binds to the looper of the thread that constructs the session;
   * progressTask is posted and removed only through this handler.
   */
  private final Handler handler = new Handler();
  /**
   * prepared turns true on the first rendered frame and false when a surface is destroyed.
   * soundEnabled starts false and turns true only in onShow, so inline playback before the first
   * full-screen view runs at volume 0.
   */
  private boolean prepared, paused, soundEnabled, dialogShowing;
  /**
   * Set the first time the player reports playing and cleared when the video ends, so "videoStart"
   * fires once per playthrough and "resume" fires only after a start.
   */
  private boolean videoStarted;
  /**
   * Set by the first-frame callback from visibility and the paused flag; cleared when the video
   * ends.
   */
  private boolean shouldPlay;
  private boolean unmuteSent;
  private Dialog dialog = null;
  /**
   * True from the ended state until resumePlayback or reset clears it; it selects the restart
   * icon, the end card and a saved position of 0.
   */
  private boolean completed;
  /**
   * Milliseconds of playback added by each tracking tick. pausePlayback zeroes it, so it measures
   * uninterrupted viewing and is compared with continuous event keys.
   */
  private int trackedStart;
  private AdInfo adData;
  /**
   * Visible percentage the ad's texture must exceed to count as on screen, fixed in the
   * constructor.
   */
  private int visibilityThreshold;
  /**
   * Added to in step with trackedStart but not zeroed by pausePlayback, so it sums viewing across
   * pauses and is compared with cumulative event keys.
   */
  private int trackedEnd;
  private AdSettings adView;
  private boolean fullscreenRequested = false;
  /**
   * Video length in milliseconds, read from the player at the first rendered frame; it is 0 until
   * then.
   */
  private long videoDuration = 0;
  private AudioManager audioManager;
  /**
   * Chosen once in the constructor by whether the ad carries a VAST tag or URL; its onReady is
   * called after each new player is built.
   */
  private AdPlayback playbackController;
  private SeekBar seekBar;
  private boolean playable;
  private ImageButton playButton;
  /**
   * Set by taps on the inline views; canAutoStart requires it for in-feed click-to-play videos.
   */
  private boolean adClicked;
  /**
   * tracking is true while a tracking tick finds the video playing; lastPosition keeps that tick's
   * position.
   */
  private boolean tracking = false;
  private int lastPosition = 0;
  /**
   * Bound to the main looper, so tracking ticks run on the UI thread whichever thread constructed
   * the session.
   */
  private Handler trackingHandler = new Handler(Looper.getMainLooper());

  /**
   * Reacts to system audio focus changes. Both gain cases restore full volume, but only for a
   * prepared player that is set to play. Both loss cases pause by clearing playWhenReady and set
   * paused, so later code treats the loss like a user pause. The ducking cases only log.
   */
  private AudioManager.OnAudioFocusChangeListener audioFocusListener =
      new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
          switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
              LOG.debug("AUDIOFOCUS_GAIN");
              if (prepared && mediaPlayer.getPlayWhenReady()) {
                mediaPlayer.setVolume(1.0f);
              }
              break;

            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
              LOG.debug("AUDIOFOCUS_GAIN_TRANSIENT");
              if (prepared && mediaPlayer.getPlayWhenReady()) {
                mediaPlayer.setVolume(1.0f);
              }
              break;
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
              LOG.debug("AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK");
              break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
              LOG.debug("AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
              break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
              LOG.debug("AUDIOFOCUS_LOSS_TRANSIENT");
              if (prepared && mediaPlayer.getPlayWhenReady()) {
                paused = true;
                mediaPlayer.setPlayWhenReady(false);
              }

              break;
            case AudioManager.AUDIOFOCUS_LOSS:
              LOG.debug("AUDIOFOCUS_LOSS");
              if (prepared && mediaPlayer.getPlayWhenReady()) {
                paused = true;
                mediaPlayer.setPlayWhenReady(false);
              }
              break;
          }
        }
      };

  /**
   * Listener for the inline TextureView, installed by bindView. A new surface builds a new player
   * on it.
   */
  private final TextureView.SurfaceTextureListener surfaceListener =
      new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(
            final SurfaceTexture surface, final int width, final int height) {
          prepareMediaPlayer(surface);
        }

        @Override
        public void onSurfaceTextureSizeChanged(
            final SurfaceTexture surface, final int width, final int height) {}

        @Override
        public boolean onSurfaceTextureDestroyed(final SurfaceTexture surface) {
          // Stops code that checks prepared from driving a player whose surface is gone; returning
          // true lets the TextureView release the SurfaceTexture itself.
          prepared = false;
          return true;
        }

        @Override
        public void onSurfaceTextureUpdated(final SurfaceTexture surface) {}
      };

  /**
   * Refreshes the seek bar and time labels. The finally block reposts the task every 100 ms even
   * after the early returns, so once started it keeps running until cancelProgressUpdates removes
   * it.
   */
  Runnable progressTask =
      new Runnable() {
        public void run() {
          try {
            // get ref to videos seekbar
            seekBar = PlayerViews.current.getSeekBar();

            // Removes any pending copy first, so a direct call through updateProgressNow replaces
            // the scheduled chain instead of adding a second one.
            handler.removeCallbacks(progressTask);

            if (seekBar == null) return;
            // By operator precedence this reads !prepared || (!isPlayingNow() && completed): a
            // paused but unfinished video still gets its labels refreshed, while an unprepared or
            // finished, stopped one does not.
            if (!prepared || !isPlayingNow() && completed) {
              return;
            }
            // Both values are milliseconds truncated to int, and the percent helper maps the
            // position onto the bar's progress range.
            int currentPos = (int) getCurrentPosition();
            int total = (int) videoDuration;

            // show total duration on time label
            TextView durationView = PlayerViews.current.getDurationView();
            if (durationView != null) {
              durationView.setText(SdkEnvironment.getInstance().formatTime(total));
            }

            // show current position on time label
            TextView currentTimeView = PlayerViews.current.getCurrentTimeView();
            if (currentTimeView != null) {
              currentTimeView.setText(SdkEnvironment.getInstance().formatTime(currentPos));
            }

            // set seek bar progress
            int progressValue = SdkEnvironment.getInstance().getProgressPercent(currentPos, videoDuration);
            seekBar.setProgress(progressValue);

            // The buffered position is shown as secondary progress, using the same percent mapping
            // as the play position.
            long mBufferPosition =
                mediaPlayer == null
                    ? 0
                    : mediaPlayer.getBufferedPosition(); // returns the buffered position from
            // the media player
            seekBar.setSecondaryProgress(
                SdkEnvironment.getInstance().getProgressPercent(mBufferPosition, videoDuration));
          } catch (Exception e) {
            LOG.error(e.getMessage(), e);
          } finally {
            handler.postDelayed(this, 100);
          }
        }
      };

  /**
   * Runs when the full-screen dialog is shown, and openFullscreen calls it directly when the
   * dialog is already up. It binds PlayerViews.current to the dialog's views, registers them for
   * viewability, wires every control, and attaches the full-screen texture listener so that a
   * player gets built on that surface.
   */
  DialogInterface.OnShowListener onShowListener =
      new DialogInterface.OnShowListener() {

        @Override
        public void onShow(DialogInterface dialogInterface) {
          dialogShowing = true;
          // The only place sound is switched on; from here resumePlayback requests audio focus and
          // plays at full volume.
          soundEnabled = true;

          // Must run before any PlayerViews.current getter below, since those return widgets from
          // whichever view was bound last.
          PlayerViews.current.bindViews(dialog.getWindow().getDecorView());

          eventTracker.notifyViewRegistered(dialog.getWindow().getDecorView(), adData);

          setupControls();

          // show loading indicator
          PlayerViews.current.getProgressBar().setVisibility(View.VISIBLE);

          // set close button click listener
          PlayerViews.current.getCloseButton().setOnClickListener(
                  new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                      // Closing returns the video to the inline view. onDialogCanceled rebuilds
                      // the player there and already clears dialogShowing.
                      if (dialog != null) {
                        dialog.dismiss();
                        eventTracker.fireContentEvent("exitFullscreen");
                        adView.hideControls();
                        onDialogCanceled();
                        dialogShowing = false;
                      }
                    }
                  });
          // for landscape mode, handle touch on video.  toggle play/pause button
          if (getContext().getResources().getConfiguration().orientation
                  == Configuration.ORIENTATION_LANDSCAPE) {

            if (PlayerViews.current.getOverlayView() != null) {
              PlayerViews.current
                      .getOverlayView()
                      .setOnClickListener(
                              new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                  toggleVideoPlayback();
                                }
                              });
            }
          }
          if (PlayerViews.current.getAuthorView() != null) PlayerViews.current.getAuthorView().setText(adData.getAuthor());
          if (PlayerViews.current.getTitleView() != null) PlayerViews.current.getTitleView().setText(adData.getTitle());
          if (PlayerViews.current.getPreviewTextView() != null) PlayerViews.current.getPreviewTextView().setText(adData.getPreviewText());

          // set click on view for full screen layout click
          if (PlayerViews.current.getCtaView() != null) {
            PlayerViews.current
                    .getCtaView()
                    .setOnClickListener(
                            new View.OnClickListener() {
                              @Override
                              public void onClick(View v) {
                                // The CTA leaves full screen, pauses, and opens the CTA URL in a
                                // viewer. VAST ads also hit the CTA URL through loadHtmlData and,
                                // when a slot id exists, get it appended as an ntv_r query
                                // parameter.
                                if (dialog != null) {
                                  dialog.dismiss();
                                }
                                onDialogCanceled();
                                paused = true;
                                pausePlayback();
                                String url = adData.getCtaUrl();
                                if (adData.getVastTag() != null || adData.getVastUrl() != null) {
                                  AdRequester.getInstance().loadHtmlData(adData.getCtaUrl(), "");
                                  if (adData.getSlotId() != null) {
                                    Map<String, String> queryMap = new HashMap<String, String>();
                                    queryMap.put("ntv_r", adData.getSlotId());
                                    url += SdkEnvironment.getInstance().toQueryString(queryMap);
                                  }
                                }
                                getContext()
                                        .startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                              }
                            });
          }
          if (PlayerViews.current.getShareView() != null) {
            PlayerViews.current
                    .getShareView()
                    .setOnClickListener(
                            new View.OnClickListener() {
                              @Override
                              public void onClick(View v) {
                                if (dialog != null) {
                                  dialog.dismiss();
                                }
                                onDialogCanceled();

                                paused = true;
                                pausePlayback();

                                // Sharing needs a non-empty permanentLink in the raw ad JSON.
                                // Without one the tap only closes full screen and pauses; with one
                                // it opens a chooser and hits the share tracking link.
                                String permanentLink = adData.getRawData().optString("permanentLink");
                                if (!TextUtils.isEmpty(permanentLink)) {
                                  Intent shareIntent =
                                          new Intent()
                                                  .setAction(Intent.ACTION_SEND)
                                                  .setType("text/plain")
                                                  .putExtra(Intent.EXTRA_TEXT, permanentLink);
                                  getContext()
                                          .startActivity(Intent.createChooser(shareIntent, "Share to..."));
                                  AdRequester.getInstance().loadHtmlData(adData.getTrackShareLink(), "");
                                }
                              }
                            });
          }
          if (PlayerViews.current.getTextureView() != null) {

            PlayerViews.current.getTextureView().setSurfaceTextureListener(textureListener);
            PlayerViews.current.getTextureView().setVisibility(View.VISIBLE);

            // A surface that already exists when the listener is attached gets no available
            // callback, so the callback is invoked by hand to build the player on it.
            if (PlayerViews.current.getTextureView().isAvailable()) {
              textureListener.onSurfaceTextureAvailable(
                      PlayerViews.current.getTextureView().getSurfaceTexture(), 0, 0);
            }

            PlayerViews.current
                    .getTextureView()
                    .setOnClickListener(
                            new View.OnClickListener() {
                              @Override
                              public void onClick(View view) {
                                // A tap on the full-screen video acts like the play/pause button.
                                if (playButton != null) {
                                  playButton.performClick();
                                }
                              }
                            });
          }
        }
      };

  /**
   * Listener for the full-screen TextureView. A new surface clears completed so a finished video
   * can play again full screen, and a size change also builds a fresh player on the same surface.
   */
  TextureView.SurfaceTextureListener textureListener =
      new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
          completed = false;
          prepareMediaPlayer(surface);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
          prepareMediaPlayer(surface);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
          prepared = false;
          // Returning false leaves the SurfaceTexture unreleased by the TextureView.
          return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {}
      };

  DialogInterface.OnDismissListener onDismissListener =
      new DialogInterface.OnDismissListener() {
        // Empty by design; cleanup after dismissal happens in the close, back, CTA and share
        // handlers that call dismiss.
        @Override
        public void onDismiss(DialogInterface dialogInterface) {}
      };

  DialogInterface.OnKeyListener onKeyListener =
      new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
          // Only key-up events are acted on. Returning true consumes every key, including back on
          // key-down, so the dialog's default back handling never runs and handleKeyCode does the
          // work.
          if (event.getAction() == KeyEvent.ACTION_UP) {
            handleKeyCode(keyCode);
          }
          return true;
        }
      };
  /**
   * Seeking from the bar. Touching it stops the 100 ms refresh so it does not fight the thumb.
   * User changes seek live. Releasing seeks to the final spot and restarts the refresh through
   * updateProgressNow.
   */
  SeekBar.OnSeekBarChangeListener seekListener =
      new SeekBar.OnSeekBarChangeListener() {

        TextView mPlayTime;

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
          try {
            int newPos = 0;
            if (mediaPlayer != null) {
              int length = (int) videoDuration;
              int reportedPos = seekBar.getProgress();
              // Converts the bar value back to milliseconds against the int-truncated duration;
              // with no player, newPos stays 0.
              newPos = SdkEnvironment.getInstance().getPositionFromPercent(reportedPos, length);
              mediaPlayer.seekTo((long) newPos);
            }

            mPlayTime = PlayerViews.current.getCurrentTimeView();
            if (mPlayTime != null) {
              mPlayTime.setText(SdkEnvironment.getInstance().formatTime(newPos));
              // The saved resume position is updated only inside this branch.
              setPlaybackPosition(newPos);
            }
            updateProgressNow();

          } catch (Exception e) {
            LOG.error(e.getMessage(), e);
          }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
          cancelProgressUpdates();
        }

        @Override
        public void onProgressChanged(final SeekBar seekBar, final int progress, boolean fromUser) {
          if (mediaPlayer == null) {

            return;
          }
          if (fromUser) {
            mediaPlayer.seekTo((long) SdkEnvironment.getInstance().getPositionFromPercent(progress, (int) videoDuration));
          }
        }
      };
  /**
   * Tracking tick every 500 ms while the video is playing and not paused. It converts the position
   * change into watched milliseconds and fires each event whose key has been reached, removing it
   * from its map through the iterator so it fires once.
   */
  Runnable trackingTask =
      new Runnable() {
        // Belongs to the runnable, not the session, so it survives pauses and is only ever set to
        // the last playing position.
        int previousPosition = 0;
        int currentPosition = 0;

        public void run() {

          try {
            // Clears any pending tick so a direct call through runPositionTracker does not double
            // the chain; tracking drops to false until this tick sees playback.
            stopPositionTracking();
            if (!isPaused() && isPlayingNow()) {
              currentPosition = (int) getCurrentPosition();

              lastPosition = (int) getCurrentPosition();
              tracking = true;
              setPlaybackPosition((int) currentPosition); // update player position
              int newRate = 0;
              // With previousPosition at 0 both branches yield currentPosition, so the first tick
              // adds 0. Afterwards rate is the elapsed time, e.g. previous 1000 and current 1500
              // add 500 to both counters; a backward seek makes rate negative.
              if (previousPosition == 0) {
                newRate =
                    (currentPosition - previousPosition > 600)
                        ? currentPosition
                        : currentPosition - previousPosition;
              } else {
                newRate = previousPosition;
              }
              int rate = currentPosition - newRate;
              setTrackedStart(getTrackedStart() + rate);
              setTrackedEnd(getTrackedEnd() + rate);
              // Progress callbacks
              Iterator i = getEventTracker().getProgressEvents().keySet().iterator();
              while (i.hasNext()) {
                int key = (Integer) i.next();
                // A key fires only when strictly between the two ticks' positions, e.g. 1200
                // between 1000 and 1500. On the first tick after a jump of 600 ms or more from 0,
                // keys are skipped but stay in the map.
                if (key > previousPosition && key < currentPosition) {
                  if (previousPosition == 0 && (currentPosition - previousPosition >= 600)) {
                    continue;
                  }
                  getEventTracker()
                      .fireVideoTracking(getEventTracker().getProgressEvents().get(key));
                  i.remove();
                }
              }

              // Continuous callbacks
              Iterator j = getEventTracker().getContinuousEvents().keySet().iterator();
              while (j.hasNext()) {
                int key = (Integer) j.next();
                // Continuous keys compare with trackedStart, which pausePlayback zeroes, so they
                // need that much unbroken viewing.
                if (getTrackedStart() > key) {
                  getEventTracker()
                      .fireVideoTracking(getEventTracker().getContinuousEvents().get(key));
                  j.remove();
                }
              }

              // Cumulative callbacks
              Iterator k = getEventTracker().getCumulativeEvents().keySet().iterator();
              while (k.hasNext()) {
                int key = (Integer) k.next();
                // Cumulative keys compare with trackedEnd, which keeps growing across pauses.
                if (getTrackedEnd() > key) {
                  getEventTracker()
                      .fireVideoTracking(getEventTracker().getCumulativeEvents().get(key));
                  k.remove();
                }
              }
              previousPosition = currentPosition;
            }
          } catch (Exception e) {
            // tracking errors are ignored
          } finally {
            // Reposted even while paused, so the loop runs until stopPositionTracking is called
            // from outside.
            trackingHandler.postDelayed(this, 500);
          }
        }
      };

  /**
   * The ad data and view are stored before anything else because getContext reads adView. The
   * dialog is created before bindView, and the controller is picked last.
   */
  public AdSession(AdInfo adData, final AdSettings adView) {
    this.adData = adData;
    this.adView = adView;

    // Resets the ad's source index and scans for a playable format; the returned URL is not kept
    // here.
    nextVideoSource(adData);
    eventTracker = new VideoProgressTracker(adData, this);

    if (adData.getAdKind().equals(AdInfo.AdSettings.IN_FEED_AUTO_PLAY_VIDEO)
        && adData.getAutoplaySettings() != null) {
      // The minimum viewable area is a fraction, e.g. 0.5 becomes a threshold of 50 percent; other
      // ads use 50.
      this.visibilityThreshold = (int) (adData.getAutoplaySettings().getMinViewableArea() * 100);
    } else {
      this.visibilityThreshold = 50;
    }
    createDialog();
    bindView(adView);
    audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);

    if (adData.getVastTag() == null && adData.getVastUrl() == null) {
      playbackController = new VideoPlayerController(this);
    } else {
      playbackController = new ImaAdsPlayer(this);
    }
  }

  /**
   * Moves playback from the dialog back to the inline view. The dialogShowing guard makes a second
   * call a no-op. A paused video gets its play button and a new player seeked to the saved
   * position. A finished video whose settings say 1 on end gets the close button and image
   * instead. Otherwise a new inline player is built, and its first frame decides whether to
   * resume.
   */
  private void onDialogCanceled() {
    try {

      if (!dialogShowing) return;

      dialogShowing = false;

      LOG.debug("Setting surface to main TextureView on dialog cancel");

      if (adView != null && adView.getTextureView() != null) {
        if (adView.getCloseButton() != null) adView.getCloseButton().setVisibility(View.GONE);

        if (this.paused) {
          if (adView.getPlayButton() != null) adView.getPlayButton().setVisibility(View.VISIBLE);
          prepareMediaPlayer(adView.getTextureView().getSurfaceTexture());
          mediaPlayer.seekTo((long) getPlaybackPosition());
        } else {
          if (adView.getPlayButton() != null) adView.getPlayButton().setVisibility(View.GONE);

          if (adData != null
              && completed
              && adData.getAutoplaySettings() != null
              && adData.getAutoplaySettings().getOnVideoEnd() == 1) {
            if (adView.getCloseButton() != null)
              adView.getCloseButton().setVisibility(View.VISIBLE);
            if (adView.getImageView() != null) adView.getImageView().setVisibility(View.VISIBLE);
            // Returning here also skips cancelProgressUpdates below.
            return;
          }

          prepareMediaPlayer(adView.getTextureView().getSurfaceTexture());

          // re-register the inline view for viewability tracking
          eventTracker.notifyViewRegistered(adView.getTextureView(), adData);
        }

      } else {
        LOG.warning("dialogCanceled: ERROR please handle NativoSDK.onConfigurationChanged ");
      }

      cancelProgressUpdates();
    } catch (Exception e) {
      LOG.error("Error dialogCanceled: " + e.getMessage(), e);
    }
  }

  private boolean requestAudioFocus() {
    // True only when focus is granted; a refused request leaves volume as it was.
    return audioManager.requestAudioFocus(
            audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
        == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
  }

  private int getPlaybackPosition() {
    return (int) playbackPosition;
  }

  private void toggleVideoPlayback() {
    // A visible share view means the paused landscape controls are up, so a tap resumes; otherwise
    // it pauses.
    if (PlayerViews.current.getShareView() != null && (PlayerViews.current.getShareView().isShown())) {
      this.paused = false;
      resumePlayback();
    } else {
      this.paused = true;
      pausePlayback();
    }
  }

  private void hideSkipButton() {
    // Works on the mute button: clears its image and hides it.
    if (adView.getMuteButton() == null) return;
    adView.getMuteButton().setImageResource(0);
    adView.getMuteButton().setVisibility(View.GONE);
  }

  private void showControls() {
    showTextViews();
    if (PlayerViews.current.getShareView() != null) PlayerViews.current.getShareView().setVisibility(View.VISIBLE);
    if (PlayerViews.current.getPreviewTextView() != null) PlayerViews.current.getPreviewTextView().setVisibility(View.VISIBLE);
    if (PlayerViews.current.getOverlayView() != null) {
      PlayerViews.current.getOverlayView().setVisibility(View.VISIBLE);
    }
  }

  private void setGradientBackground() {
    if (PlayerViews.current.getAuthorView() != null) {
      View parent = (View) PlayerViews.current.getAuthorView().getParent();

      // The drawable is looked up by name; the background goes on the author view's parent behind
      // the text.
      Drawable drawable = ContextCompat.getDrawable(getContext(), getResourceId("gradient", "drawable"));
      if (parent != null) {
        parent.setBackground(drawable);
      }
    }
  }

  private void showTextViews() {

    if (PlayerViews.current.getAuthorView() != null) PlayerViews.current.getAuthorView().setVisibility(View.VISIBLE);
    if (PlayerViews.current.getCtaView() != null) PlayerViews.current.getCtaView().setVisibility(View.VISIBLE);
    if (PlayerViews.current.getTitleView() != null) PlayerViews.current.getTitleView().setVisibility(View.VISIBLE);
  }

  private void createDialog() {
    // Built once per session with the layout for the orientation at construction; openFullscreen
    // swaps the layout later.
    dialog = new Dialog(getContext(), android.R.style.Theme_Black_NoTitleBar);
    dialog.getWindow().getAttributes().windowAnimations = android.R.style.Animation_Dialog;
    int orientation;

    if (getContext() != null) {
      orientation = getContext().getResources().getConfiguration().orientation;
    } else {
      orientation = Configuration.ORIENTATION_PORTRAIT;
    }

    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {

      dialog.setContentView(PlayerViews.current.getLandscapeLayout(getContext()));

    } else {

      dialog.setContentView(PlayerViews.current.getPortraitLayout(getContext()));
    }

    dialog.setOnShowListener(onShowListener);
    dialog.setOnDismissListener(onDismissListener);
    dialog.setOnKeyListener(onKeyListener);
  }

  private void setupControls() {
    SeekBar seek = PlayerViews.current.getSeekBar();
    if (seek != null) {
      // Below API 23 the thumb is replaced with a drawable resource found by name.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
        seek.setThumb(ContextCompat.getDrawable(getContext(), getResourceId("lower_api_thumb_image", "drawable")));
      }

      seek.setOnSeekBarChangeListener(seekListener);
    }

    playButton = PlayerViews.current.getPlayButton();
    if (playButton != null) {
      playButton.setBackgroundResource(0);
      // The button shows restart for a finished video, with the bar filled, play when paused, and
      // pause otherwise.
      if (completed) {
        playButton.setImageResource(getResourceId("restart", "drawable"));
        if (seek != null) {
          seek.setProgress(100);
        }
      } else if (isPaused()) {
        playButton.setImageResource(getResourceId("play", "drawable"));
      } else {
        playButton.setImageResource(getResourceId("pause", "drawable"));
      }

      // set pause/play button functionality
      playButton.setOnClickListener(
          new View.OnClickListener() {
            @Override
            public void onClick(View view) {

              // If nothing is playing, the tap re-sets the media source, which re-prepares the
              // player after a stop, then resumes. "resume" fires here only when the close button
              // is hidden and playback has not started.
              if (isPlayingNow()) {
                paused = true;
                pausePlayback();
              } else {
                if (adView.getCloseButton() != null) {
                  if (!adView.getCloseButton().isShown() && !videoStarted) {
                    eventTracker.fireContentEvent("resume");
                  }
                }

                paused = false;
                setMediaSource(mediaSource);
                resumePlayback();
              }
            }
          });
    }
  }

  /**
   * Autoplay ads may always start; click-to-play in-feed videos only after a tap; any other kind
   * never starts through resumePlayback.
   */
  private boolean canAutoStart() {

    if (adData.getAdKind() == AdInfo.AdSettings.IN_FEED_AUTO_PLAY_VIDEO) {
      return true;
    }

    if (adData.getAdKind() == AdInfo.AdSettings.IN_FEED_VIDEO) {
      return isAdClicked();
    }

    return false;
  }

  private void scheduleControlsHide() {
    // A fresh Handler per call means each call schedules its own independent hide. The hide is
    // skipped if the video is paused or finished when it runs.
    Handler handler = new Handler();
    handler.postDelayed(
        new Runnable() {

          public void run() {
            int orientation;

            try {

              if (getContext() != null) {
                orientation = getContext().getResources().getConfiguration().orientation;
                /* controls stay visible while paused or completed */
                if (paused || completed) {
                  return;
                }

                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {

                  // Landscape hides the controls and all overlay text only if the controls are
                  // still shown; portrait hides just the controls.
                  if (PlayerViews.current.getControlsView() != null && PlayerViews.current.getControlsView().isShown()) {
                    if (PlayerViews.current.getControlsView() != null)
                      PlayerViews.current.getControlsView().setVisibility(View.INVISIBLE);
                    if (PlayerViews.current.getShareView() != null) PlayerViews.current.getShareView().setVisibility(View.INVISIBLE);
                    if (PlayerViews.current.getAuthorView() != null) PlayerViews.current.getAuthorView().setVisibility(View.INVISIBLE);
                    if (PlayerViews.current.getTitleView() != null) PlayerViews.current.getTitleView().setVisibility(View.INVISIBLE);
                    if (PlayerViews.current.getPreviewTextView() != null) PlayerViews.current.getPreviewTextView().setVisibility(View.INVISIBLE);
                    if (PlayerViews.current.getCtaView() != null) PlayerViews.current.getCtaView().setVisibility(View.INVISIBLE);
                    if (PlayerViews.current.getOverlayView() != null) PlayerViews.current.getOverlayView().setVisibility(View.INVISIBLE);
                  }
                } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {

                  if (PlayerViews.current.getControlsView() != null && PlayerViews.current.getControlsView().isShown()) {
                    PlayerViews.current.getControlsView().setVisibility(View.INVISIBLE);
                  }
                }
              }
            } catch (Exception e) {
              LOG.error(e.getMessage(), e);
            }
          }
        },
        5000);
  }

  private void updateProgressNow() {
    // Runs one refresh synchronously, and since the task reposts itself, this also restarts the
    // 100 ms loop.
    progressTask.run();
  }

  void pausePlayback() {
    try {
      int orientation;

      // "pause" is reported even when the player is not prepared and nothing else happens.
      eventTracker.fireContentEvent("pause");

      if (!prepared) {
        return;
      }

      if (adView != null) {
        if (!completed) adView.getPlayButton().setVisibility(View.VISIBLE);

        if (adView.getImageView() != null) adView.getImageView().setVisibility(View.VISIBLE);
      }

      // A finished video restarts from 0. Otherwise the current position is saved only when above
      // 0, so a player reporting 0 does not wipe an earlier saved position.
      if (completed) {
        setPlaybackPosition(0);
      } else {
        int pos = (int) mediaPlayer.getCurrentPosition();
        if (pos > 0) {
          setPlaybackPosition(pos);
        }
      }
      if (playButton != null) {
        playButton.setBackgroundResource(0);
        playButton.setImageResource(getResourceId("play", "drawable"));
      }
      // Zeroing trackedStart resets continuous viewing; time on content is reported as an
      // increment up to the current position.
      trackedStart = 0;
      eventTracker.trackTimeOnContent(
          getCurrentPosition(), VideoProgressTracker.TimeOnContentMode.NtvTimeOnContentValueIncrement);
      LOG.debug("Pausing");
      if (mediaPlayer != null) {
        mediaPlayer.setPlayWhenReady(false);
        adView.pauseVideo();
        abandonAudioFocus();
      }
      cancelProgressUpdates();

      if (getContext() != null) {
        orientation = getContext().getResources().getConfiguration().orientation;

        // In landscape the paused layout centers the title above the preview text with up to four
        // lines over the gradient, and shows the share and overlay views.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE && PlayerViews.current.getAuthorView() != null) {
          setGradientBackground();
          if (PlayerViews.current.getControlsView() != null) PlayerViews.current.getControlsView().setVisibility(View.VISIBLE);
          if (PlayerViews.current.getAuthorView() != null) PlayerViews.current.getAuthorView().setVisibility(View.VISIBLE);

          if (PlayerViews.current.getOverlayView() != null) PlayerViews.current.getOverlayView().setVisibility(View.VISIBLE);

          // make sure the text fields are adjust for full screen
          RelativeLayout.LayoutParams params =
              (RelativeLayout.LayoutParams) (PlayerViews.current.getTitleView().getLayoutParams());
          params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
          params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
          params.addRule(RelativeLayout.ALIGN_PARENT_START, 0);
          params.addRule(RelativeLayout.LEFT_OF, 0);
          params.addRule(RelativeLayout.ABOVE, PlayerViews.current.getPreviewTextView().getId());
          params.addRule(RelativeLayout.CENTER_HORIZONTAL);
          params.setMargins(10, 50, 10, 10);
          if (PlayerViews.current.getTitleView() != null) {
            PlayerViews.current.getTitleView().setEllipsize(null);
            PlayerViews.current.getTitleView().setMaxLines(4);
            PlayerViews.current.getTitleView().setLayoutParams(params);
          }
          showControls();
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
          if (PlayerViews.current.getControlsView() != null) PlayerViews.current.getControlsView().setVisibility(View.VISIBLE);
        }
      }
    } catch (Exception e) {
      LOG.error(e.getMessage(), e);
    }
  }

  /**
   * Starts or resumes playback after a chain of gates. A finished video, with no autoplay settings
   * or set to 1 on end, shows its end card inline instead. Then the ad kind must allow starting,
   * the player must be prepared and must not already be set to play. Then volume, position, UI,
   * and both polling loops are set up.
   */
  public void resumePlayback() {

    try {
      if (completed
          && (adData.getAutoplaySettings() == null || adData.getAutoplaySettings().getOnVideoEnd() == 1)
          && !dialogShowing) {
        adView.getPlayButton().setVisibility(View.GONE);
        adView.getCloseButton().setVisibility(View.VISIBLE);
        if (adView.getImageView() != null) adView.getImageView().setVisibility(View.VISIBLE);
        return;
      }

      if (!canAutoStart()) return;

      // hide image view
      if (adView != null && adView.getImageView() != null)
        adView.getImageView().setVisibility(View.GONE);

      if (!prepared) {
        LOG.warning("mediaplayer is not prepared.");
        return;
      }

      if (mediaPlayer.getPlayWhenReady()) {
        LOG.warning("mediaplayer is playing error.");
        return;
      }

      if (completed
          && (adData.getAutoplaySettings() == null || adData.getAutoplaySettings().getOnVideoEnd() == 1)
          && !dialogShowing) {
        adView.getPlayButton().setVisibility(View.GONE);
        adView.getCloseButton().setVisibility(View.VISIBLE);
        if (adView.getImageView() != null) adView.getImageView().setVisibility(View.VISIBLE);
        return;
      }

      // Without sound the player is muted; with sound, full volume is set only if audio focus is
      // granted.
      if (!soundEnabled) {
        mediaPlayer.setVolume(0.0f);
      } else {
        if (requestAudioFocus()) {
          mediaPlayer.setVolume(1.0f);
        }
      }

      if (videoStarted) {
        eventTracker.fireContentEvent("resume");
      }
      if (playButton != null) {
        playButton.setBackgroundResource(0);
        playButton.setImageResource(getResourceId("pause", "drawable"));
      }

      adView.getCloseButton().setVisibility(View.GONE);
      adView.getPlayButton().setVisibility(View.GONE);
      adView.getProgressBar().setVisibility(View.GONE);
      LOG.debug("Seeking to position: " + getPlaybackPosition());

      // Seeks to the saved position before playing, so pauses and surface changes resume where
      // they left off.
      mediaPlayer.seekTo((long) getPlaybackPosition());

      LOG.debug("Starting");
      mediaPlayer.setPlayWhenReady(true);
      adView.resumeVideo();
      // Cleared after play starts; the end handler sets it again.
      completed = false;

      // Cancelling before the synchronous run leaves exactly one refresh chain.
      cancelProgressUpdates();
      updateProgressNow();

      // The tracker gets the current position and loads its events for the duration before the
      // first tracking tick runs.
      eventTracker.setPosition((float) getCurrentPosition());
      eventTracker.loadEvents(getVideoDuration());
      runPositionTracker();

      refreshInlinePlayer();

      if (getContext() != null) {
        int orientation = getContext().getResources().getConfiguration().orientation;

        // In landscape the gradient is removed and the title moves to a single ellipsized line at
        // the top, left of the author, while share and preview text are hidden.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE
            && PlayerViews.current.getTitleView() != null) { // landscape (full
          // screen)
          // clear the gradient background behind the text
          View p = (View) PlayerViews.current.getTitleView().getParent();
          if (p != null) {
            p.setBackground(null);
          }

          // show the fullscreen textureView
          PlayerViews.current.getTextureView().setVisibility(View.VISIBLE);

          // make sure the text fields are adjust for full screen
          RelativeLayout.LayoutParams params =
              (RelativeLayout.LayoutParams) (PlayerViews.current.getTitleView().getLayoutParams());
          params.addRule(RelativeLayout.ABOVE, 0);
          params.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
          params.addRule(RelativeLayout.ALIGN_PARENT_TOP);

          params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
          params.addRule(RelativeLayout.ALIGN_PARENT_START);
          params.setMargins(12, 0, 12, 0);
          params.addRule(RelativeLayout.LEFT_OF, PlayerViews.current.getAuthorView().getId());

          if (PlayerViews.current.getTitleView() != null) {
            PlayerViews.current.getTitleView().setEllipsize(TextUtils.TruncateAt.END);
            PlayerViews.current.getTitleView().setMaxLines(1);
            PlayerViews.current.getTitleView().setLayoutParams(params);
          }

          // make sure the controls are visible
          if (PlayerViews.current.getControlsView() != null) PlayerViews.current.getControlsView().setVisibility(View.VISIBLE);

          showTextViews();

          // hide the share button and preview text
          if (PlayerViews.current.getShareView() != null) PlayerViews.current.getShareView().setVisibility(View.INVISIBLE);
          if (PlayerViews.current.getPreviewTextView() != null) PlayerViews.current.getPreviewTextView().setVisibility(View.INVISIBLE);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) { // portrait

          // make sure the controls are visible
          if (PlayerViews.current.getControlsView() != null && !PlayerViews.current.getControlsView().isShown())
            PlayerViews.current.getControlsView().setVisibility(View.VISIBLE);
        }
      }
      // Controls hide again after 5 seconds unless paused or finished by then.
      scheduleControlsHide();

    } catch (Exception e) {
      LOG.error(e.getMessage(), e);
    }
  }

  public synchronized void runPositionTracker() {
    // Runs a tick immediately; the tick then reposts itself every 500 ms.
    trackingTask.run();
  }

  public void stopPlayer() {
    if (this.mediaPlayer != null) mediaPlayer.stop();
  }

  void cancelProgressUpdates() {
    handler.removeCallbacks(progressTask);
  }

  /**
   * Starts from index 0 and advances the ad's index past each entry tried, so afterwards it points
   * one past the chosen source. For ["a.m3u8","b.mp4"] it returns "b.mp4" with index 2. An empty
   * array or no match returns null. The suffix check is case-sensitive.
   */
  public String nextVideoSource(AdInfo ad) {
    // scan the video sources from the start for a supported format; null if none
    ad.setAdIndex(0);
    String videoUrl;
    while (true) {
      if (ad.getAdIndex() >= ad.getVideoSrc().length()) {
        LOG.warning(
            "No valid video sources found in Adverto in-feed video ad data. Please contact support@adverto.example.");
        return null;
      }
      videoUrl = ad.getVideoSrc().optString(ad.getAdIndex());
      ad.setAdIndex(ad.getAdIndex() + 1);
      LOG.debug("Attempting to load video source: " + videoUrl);
      if (videoUrl.endsWith("3gp")
          || videoUrl.endsWith("mp4")
          || videoUrl.endsWith("webm")
          || videoUrl.endsWith("mkv")) {
        break;
      }
    }
    return videoUrl;
  }

  public void abandonAudioFocus() {
    // Logs only; a refused abandon changes no state.
    int result = audioManager.abandonAudioFocus(audioFocusListener);
    if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
      LOG.debug("Audio focus abandoned");
    } else {
      LOG.debug("Audio focus failed to abandon");
    }
  }

  public void handleKeyCode(int keyCode) {
    switch (keyCode) {

      // Back leaves full screen the same way the close button does, reporting "exitFullscreen" and
      // moving playback inline.
      case KeyEvent.KEYCODE_BACK:
        if (dialog != null) {

          dialog.dismiss();
          eventTracker.fireContentEvent("exitFullscreen");
          onDialogCanceled();
          dialogShowing = false;
        }
        break;
      case KeyEvent.KEYCODE_VOLUME_DOWN:
        LOG.debug("volume down from video state ");
        // The volume is lowered before the mute check, so "mute" fires when this press takes the
        // music stream to 0 and the impression URLs include "click".
        audioManager.adjustVolume(AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
        if (eventTracker != null && isMuted() && adData.getImpressionUrls().contains("click")) {
          eventTracker.fireContentEvent("mute");
          mediaPlayer.setVolume(0.0f);
          refreshInlinePlayer();
          adData.getViewTrackingUrls().remove("unmute");
        }
        break;
      case KeyEvent.KEYCODE_VOLUME_UP:
        LOG.debug("volume up from video state ");
        // The check runs before raising the volume, so "unmute" fires only when the stream was at
        // 0 before this press.
        if (eventTracker != null && isMuted() && adData.getImpressionUrls().contains("click")) {
          eventTracker.fireContentEvent("unmute");
          mediaPlayer.setVolume(1.0f);
          adData.getViewTrackingUrls().remove("mute");
        }
        audioManager.adjustVolume(AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
        break;
    }
  }

  /**
   * A null source leaves the player untouched. Otherwise the source is set and prepared again,
   * which is what makes a stopped player playable.
   */
  public void setMediaSource(MediaSource mediaSource) {
    this.mediaSource = mediaSource;
    if (this.mediaSource != null) {
      mediaPlayer.setMediaSource(this.mediaSource);
      mediaPlayer.prepare();
    }
  }

  public void trackEvent(String type) {}

  public void bindView(final AdSettings view) {
    // The inline surface gets surfaceListener, so a player is built on it when it becomes
    // available.
    view.getTextureView().setSurfaceTextureListener(surfaceListener);
    view.getCloseButton().setVisibility(View.GONE);

    if (!completed) view.getProgressBar().setVisibility(View.VISIBLE);

    adView = view;

    // Both inline taps mark the ad clicked and open full screen; the video view reports
    // "adHeadlineClick" and the texture reports "click".
    view.getVideoView()
        .setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                eventTracker.fireContentEvent("adHeadlineClick");
                adClicked = true;
                openFullscreen();
              }
            });

    view.getTextureView()
        .setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                eventTracker.fireContentEvent("click");
                adClicked = true;
                openFullscreen();
                if (view.getPlayButton() != null) {
                  view.getPlayButton().setVisibility(View.GONE);
                }
                if (view.getCloseButton() != null) {
                  view.getCloseButton().setVisibility(View.GONE);
                }
              }
            });
  }

  public void setAdClicked(boolean b) {
    adClicked = b;
  }

  /**
   * Readies a finished video for a replay from the start: clears completed and puts the media
   * source back on the player, which the end stopped. A player that was given nothing to play
   * (a tap-to-play VAST ad requests its ad only once clicked) is readied again. Any other
   * session is left as it is.
   */
  public void reset() {
    if (completed) {
      completed = false;
      setPlaybackPosition(0);
      setMediaSource(mediaSource);
    } else if (mediaSource == null && mediaPlayer != null) {
      playbackController.onReady();
    }
  }

  /**
   * Takes the ad data of another session for the same ad.
   */
  public void update(AdSession other) {
    adData = other.getAdData();
  }

  public void stopPositionTracking() {
    // Removes the pending tick and clears tracking; a tick already running still reposts itself
    // from its finally block.
    if (trackingHandler != null) {
      trackingHandler.removeCallbacks(trackingTask);
      tracking = false;
    }
  }

  public void setTrackedStart(int position) {
    trackedStart = position;
  }

  public void setPaused(boolean paused) {
    this.paused = paused;
  }

  public AdInfo getAdData() {
    return adData;
  }

  public void setTrackedEnd(int position) {
    trackedEnd = position;
  }

  public void setShouldPlay(boolean b) {
    shouldPlay = b;
  }

  public AdSettings getAdView() {
    return adView;
  }

  public void setPlaybackPosition(int position) {
    playbackPosition = position;
  }

  public Context getContext() {
    // Null when no view or texture is bound, so callers that dereference it directly need a bound
    // view.
    if (adView == null) return null;
    if (adView.getTextureView() == null) return null;
    return adView.getTextureView().getContext();
  }

  public int getTrackedStart() {
    return trackedStart;
  }

  public int getTrackedEnd() {
    return trackedEnd;
  }

  public int getCurrentPosition() {
    int position = 0;
    try {
      // A missing player throws, which is caught and logged, so the result is 0; positions are
      // truncated to int milliseconds.
      position = (int) mediaPlayer.getCurrentPosition();
    } catch (Exception e) {
      LOG.error(e.getMessage(), e);
    }
    return position;
  }

  public int getLastPosition() {
    return this.lastPosition;
  }

  public int getVideoDuration() {
    return (int) videoDuration;
  }

  public View getFullscreenView() {
    // Finds the root of the full-screen layout in the dialog by resource name, using the id for
    // the current orientation.
    if (getContext().getResources().getConfiguration().orientation
        == Configuration.ORIENTATION_LANDSCAPE) {
      return dialog
          .getWindow()
          .getDecorView()
          .findViewById(getResourceId("default_full_screen_landscape", "id"));
    } else {
      return dialog
          .getWindow()
          .getDecorView()
          .findViewById(getResourceId("default_full_screen_portrait", "id"));
    }
  }

  public SimpleExoPlayer getMediaPlayer() {
    return mediaPlayer;
  }

  public TextureView.SurfaceTextureListener getSurfaceListener() {
    return surfaceListener;
  }

  public VideoProgressTracker getEventTracker() {
    return eventTracker;
  }

  public int getVisibilityThreshold() {
    return visibilityThreshold;
  }

  public void openFullscreen() {
    try {
      // For autoplay ads going full screen reports "unmute"; otherwise the flag is cleared.
      if (adData.getAdKind().equals(AdInfo.AdSettings.IN_FEED_AUTO_PLAY_VIDEO) && !unmuteSent) {
        eventTracker.fireContentEvent("unmute");
      } else {
        unmuteSent = false;
      }
      if (!paused) {
        requestAudioFocus();
      }
      // change to full screen dialog
      if (getContext().getResources().getConfiguration().orientation
          == Configuration.ORIENTATION_LANDSCAPE) {
        // The layout is swapped before showing, so a rotation since creation gets the matching
        // layout.
        dialog.setContentView(PlayerViews.current.getLandscapeLayout(getContext()));
      } else {

        dialog.setContentView(PlayerViews.current.getPortraitLayout(getContext()));
      }

      // Pausing saves the position and releases focus before the dialog's surface builds a new
      // player.
      pausePlayback();

      // When the dialog is already up, onShow is invoked directly so the new layout is bound and
      // wired.
      if (!dialog.isShowing()) {
        dialog.show();
      } else {
        onShowListener.onShow(dialog);
      }
      makeDialogFullScreen(dialog);

      // onShow, invoked directly just above, sets dialogShowing, so re-entering an open dialog
      // does not report "fullscreen" again.
      if (!dialogShowing && !fullscreenRequested) {
        eventTracker.fireContentEvent("fullscreen");
        adView.onVideoStarted();
      }

      scheduleControlsHide();
    } catch (Exception e) {
      LOG.error(e.getMessage(), e);
    }
  }

  public boolean isTracking() {
    return tracking;
  }

  public boolean isAdClicked() {
    return adClicked;
  }

  public boolean isDialogShowing() {
    return dialogShowing;
  }

  public boolean isMuted() {
    // Muted means the device's music stream volume is 0, not the player's own volume.
    return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0;
  }

  public boolean isPaused() {
    return paused;
  }

  boolean isPlayingNow() {
    try {
      // False when no player exists yet.
      return mediaPlayer != null ? mediaPlayer.isPlaying() : false;
    } catch (Exception e) {
      LOG.error(e.getMessage(), e);
    }
    return false;
  }

  public boolean isPrepared() {
    return prepared;
  }

  public boolean isShouldPlay() {
    return shouldPlay;
  }

  public boolean isCompleted() {
    return completed;
  }

  /**
   * True from the first time playback runs until the video ends.
   */
  public boolean hasStarted() {
    return videoStarted;
  }

  public boolean isPlayable() {
    return playable;
  }

  /**
   * Measures the full-screen texture while the dialog shows and the inline one otherwise. The test
   * is strict, so with a threshold of 50, exactly 50 percent visible counts as not visible.
   */
  boolean isVisibleOnScreen() {
    if (adView == null || adView.getTextureView() == null) {
      return false;
    } else if (dialog != null && dialog.isShowing()) {

      return SdkEnvironment.getInstance().getVisiblePercent(PlayerViews.current.getTextureView()) > visibilityThreshold;
    } else {
      return SdkEnvironment.getInstance().getVisiblePercent(adView.getTextureView()) > visibilityThreshold;
    }
  }

  public void refreshInlinePlayer() {
    // muted autoplay: show the mute control on the inline player
    if (isMuted()
        && !completed
        && adData.getAdKind() == AdInfo.AdSettings.IN_FEED_AUTO_PLAY_VIDEO) {
      ViewGroup videoView = (ViewGroup) adView.getVideoView();
      SdkEnvironment.getInstance().showMuteButton(videoView, adView.getMuteButton(), AdSession.this);
    } else {
      hideSkipButton();
    }
  }

  private int getResourceId(String name, String resourceType) {
    Context appContext = SdkEnvironment.getInstance().getAppContext();
    // Looks the resource up by name in the app package; Resources.getIdentifier returns 0 when no
    // such name exists.
    return appContext.getResources().getIdentifier(name, resourceType, appContext.getPackageName());
  }

  private static void makeDialogFullScreen(Dialog dialog) {
    WindowManager.LayoutParams params =
        new WindowManager.LayoutParams();

    if (dialog.getWindow() != null) {
      // Copies the window's current attributes and widens only the size to fill the screen.
      params.copyFrom(dialog.getWindow().getAttributes());

      params.width = WindowManager.LayoutParams.MATCH_PARENT;
      params.height = WindowManager.LayoutParams.MATCH_PARENT;

      dialog.getWindow().setAttributes(params);
    }
  }

  /**
   * Each call leaves exactly one player referenced: any previous instance is released and
   * dropped before a new one is built on the main looper. That looper is the same thread the
   * Handlers here use.
   */
  private void prepareMediaPlayer(final SurfaceTexture surface) {
    try {
      if (mediaPlayer != null) {
        mediaPlayer.release();
        mediaPlayer = null;
      }

      SimpleExoPlayer.Builder builder = new SimpleExoPlayer.Builder(getContext());
      builder.setLooper(Looper.getMainLooper());
      mediaPlayer = builder.build();
      // Wraps the texture in a Surface that the new player renders into.
      final Surface surfaceObj = new Surface(surface);

      mediaPlayer.setVideoSurface(surfaceObj);

      mediaPlayer.addVideoListener(
          new VideoListener() {

            @Override
            public void onRenderedFirstFrame() {

              LOG.debug("Media player prepared" + adData.hashCode());
              // Only a rendered frame marks the session prepared, so resume and pause do nothing
              // with a player that has not drawn yet.
              prepared = true;

              videoDuration = mediaPlayer.getDuration();

              // Visible and not paused means play. Paused means no play, with the inline play
              // button shown. Not visible and not paused leaves shouldPlay unchanged.
              if (!isVisibleOnScreen() || paused) {
                if (paused) {
                  shouldPlay = false;
                  // show play button
                  adView.getPlayButton().setVisibility(View.VISIBLE);
                }
              } else {
                shouldPlay = true;
              }
              LOG.debug("Visible? " + isVisibleOnScreen() + " Should play? " + shouldPlay);
              int outWidth = mediaPlayer.getVideoFormat().width;
              int outHeight = mediaPlayer.getVideoFormat().height;

              final ProgressBar progressBar;
              TextureView player;
              // Scaling and the loading spinner apply to whichever surface is showing: full screen
              // while the dialog is up, inline otherwise.
              if (dialog.isShowing()) {
                player = PlayerViews.current.getTextureView();
                progressBar = PlayerViews.current.getProgressBar();
              } else {
                player = adView.getTextureView();
                progressBar = adView.getProgressBar();
              }

              scaleVideoView(player, outWidth, outHeight);
              progressBar.setVisibility(View.GONE);

              // Seeking to the saved position here makes a new player continue where the previous
              // one stopped.
              mediaPlayer.seekTo((long) getPlaybackPosition());

              // now start
              if (shouldPlay) {
                paused = false;
                resumePlayback();
              }
            }
          });

      mediaPlayer.addListener(
          new Player.EventListener() {
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {

              // buffering
              if (playbackState == 2) {

                SeekBar seekBar = PlayerViews.current.getSeekBar();

                if (seekBar != null) {
                  seekBar.setSecondaryProgress(mediaPlayer.getBufferedPercentage());
                  LOG.debug("onBufferingUpdate percent from video state:" + mediaPlayer.getBufferedPercentage());
                }
              }

              // ended
              if (playbackState == 4) {

                LOG.debug("Completed");
                adView.onVideoEnded();
                completed = true;
                videoStarted = false;
                shouldPlay = false;
                setPlaybackPosition(0);
                eventTracker.fireContentEvent("videoEnd");
                eventTracker.trackTimeOnContent(
                    mediaPlayer.getCurrentPosition(),
                    VideoProgressTracker.TimeOnContentMode.NtvTimeOnContentValueTotal);
                eventTracker.position = 0.0f;
                eventTracker.setTimeOnContent(0.0f);
                mediaPlayer.stop();
                mediaPlayer.setPlayWhenReady(false);
                mediaPlayer.seekTo(0L);

                // Replaces the click tracking URLs with an empty list once the video has ended.
                adData.setClickTrackingUrls(new ArrayList<String>());

                // setup replay
                if (playButton != null) {
                  playButton.setBackgroundResource(0);
                  playButton.setImageResource(getResourceId("restart", "drawable"));
                }

                // show the controls
                if (PlayerViews.current.getControlsView() != null) PlayerViews.current.getControlsView().setVisibility(View.VISIBLE);
                if (getContext() != null) {
                  int orientation = getContext().getResources().getConfiguration().orientation;

                  if (orientation == Configuration.ORIENTATION_LANDSCAPE
                      && PlayerViews.current != null
                      && dialog.isShowing()) {
                    setGradientBackground();
                    showControls();
                  }
                }

                // The inline view shows its end card: play button hidden, close button and image
                // shown, mute control removed.
                if (adData != null && completed) {
                  if (adView.getPlayButton() != null) adView.getPlayButton().setVisibility(View.GONE);
                  if (adView.getCloseButton() != null) {
                    adView.getCloseButton().setVisibility(View.VISIBLE);
                    hideSkipButton();
                  }
                  if (adView.getImageView() != null)
                    adView.getImageView().setVisibility(View.VISIBLE);
                }
                abandonAudioFocus();
              }
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
              // Fires "videoStart" only on the first transition to playing in each playthrough.
              if (isPlaying && !videoStarted) {
                videoStarted = true;
                eventTracker.fireContentEvent("videoStart");
              }
            }
          });

      // A second listener is registered only to react to errors.
      mediaPlayer.addListener(
          new Player.EventListener() {
            @Override
            public void onPlayerError(ExoPlaybackException error) {
              // source error
              if (error.type == 0) {
                adView.setPlayer(PlaybackError.VIDEO_SOURCE_ERROR);
                adData.setAdContent(false);
              }
            }
          });
      // Called after all listeners are attached, so the controller works with a fully wired
      // player.
      playbackController.onReady();

    } catch (Exception e) {
      LOG.error(e.getMessage(), e);
    }
  }

  /**
   * Fits the video inside the view at its own aspect ratio and centers it. For a 1080x1920 view
   * and a 1920x1080 video, the ratio is 0.5625 and 1080 × 0.5625 is 607, below 1920, so the size
   * is 1080x607 with offsets 0 and 656.
   */
  private void scaleVideoView(TextureView player, int vidWidth, int vidHeight) {
    try {
      int viewWidth = player.getWidth();
      int viewHeight = player.getHeight();
      double aspectRatio = (double) vidHeight / vidWidth;

      int newWidth, newHeight;
      // A view taller than the width-fitted height is limited by width, otherwise by height, with
      // the width derived from the height.
      if (viewHeight > (int) (viewWidth * aspectRatio)) {
        // limited by narrow width; restrict height
        newWidth = viewWidth;
        newHeight = (int) (viewWidth * aspectRatio);
      } else {
        // limited by short height; restrict width
        newHeight = viewHeight;
        newWidth = (int) (viewHeight / aspectRatio);
      }

      int xoff = (viewWidth - newWidth) / 2;
      int yoff = (viewHeight - newHeight) / 2;

      LOG.debug(
          "video="
              + vidWidth
              + "x"
              + vidHeight
              + " view="
              + viewWidth
              + "x"
              + viewHeight
              + " newView="
              + newWidth
              + "x"
              + newHeight
              + " off="
              + xoff
              + ","
              + yoff);

      // make transform ...
      Matrix matrix = new Matrix();
      player.getTransform(matrix);
      // setScale replaces whatever getTransform loaded, so the view's previous transform is
      // dropped; the scale is relative to the view size and is applied before the centering
      // offset.
      matrix.setScale((float) newWidth / viewWidth, (float) newHeight / viewHeight);
      matrix.postTranslate(xoff, yoff);
      player.setTransform(matrix);

    } catch (Exception e) {
      LOG.error(e.getMessage(), e);
    }
  }
}
