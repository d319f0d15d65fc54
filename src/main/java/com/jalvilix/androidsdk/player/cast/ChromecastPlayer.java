/*
 * Loads a media item onto the receiver of the current Cast session; playback control is left to
 * the receiver, so most player methods return fixed values. load builds a MediaInfo whose custom
 * data carries the access key, the item's upload_id, the start offset in seconds, and any custom
 * data and media URL set beforehand, then posts it to uiHandler. On the main thread the handler
 * resolves the RemoteMediaClient, moves the status and progress listeners onto it and starts the
 * load with autoplay at the stored position. The progress listener keeps seekPosition current.
 * close writes that position back into the item's extras as seekTo, so a later load of that item
 * resumes there.
 */
package com.jalvilix.androidsdk.player.cast;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jalvilix.androidsdk.player.BasePlayer;
import com.jalvilix.androidsdk.player.playable.MediaItem;
import com.jalvilix.androidsdk.util.ChromecastPayload;
import com.jalvilix.androidsdk.util.SdkLog;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

import app.jalvilix.player.JalvilixConfig;

/**
 * {@inheritDoc}
 *
 * Handles playback on Chromecast device
 */
public class ChromecastPlayer extends BasePlayer
{
    /**
     * Chromecast media control commands
     */
    private enum PlayerCommand
    {
        Load;

        /**
         * Compares the Message.what value against this constant's ordinal, which is the encoding
         * load uses.
         */
        public boolean matches(int raw)
        {
            return ordinal() == raw;
        }
    }


    /**
     * Registered on the remote client alongside the progress listener; all its callbacks are
     * empty, so receiver status changes have no effect here.
     */
    private class MediaStatusCallback implements RemoteMediaClient.Listener
    {
        @Override
        public void onMetadataUpdated()
        {
        }

        @Override
        public void onQueueStatusUpdated()
        {
        }

        @Override
        public void onPreloadStatusUpdated()
        {
        }

        @Override
        public void onStatusUpdated()
        {
        }

        @Override
        public void onSendingRemoteMediaRequest() {

        }

        @Override
        public void onAdBreakStatusUpdated() {

        }
    }


    private class ProgressCallback implements RemoteMediaClient.ProgressListener
    {
        @Override
        public void onProgressUpdated(long current, long max)
        {
            // Receives the receiver's playback position in milliseconds, at the 100 ms interval
            // requested when registering; close later saves this value.
            seekPosition = current;
        }
    }


    private Handler uiHandler;
    /**
     * Held weakly so this player does not keep the Context from being collected.
     */
    private final WeakReference<Context> contextRef;
    private MediaItem mediaItem;
    /**
     * Last position reported by the receiver; reset sets it to zero at the start of each load.
     */
    private long seekPosition;
    private String mediaUrl;
    private JSONObject customData;
    private RemoteMediaClient remoteClient;
    private final MediaStatusCallback statusCallback = new MediaStatusCallback();
    private final ProgressCallback progressCallback = new ProgressCallback();


    public ChromecastPlayer(Context context)
    {
        contextRef = new WeakReference<>(context);
        initHandler();
        startEventThread();
    }


    /**
     * Initialize the message handler
     */
    private void initHandler() {
        uiHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Messages queued before close are dropped here instead of starting a load.
                if (isClosed()) {
                    SdkLog.logError("JalvilixChromecastPlayer", getClass() + " is called after being closed.");
                    return;
                }

                int what = msg.what;
                Bundle bundle = (msg.obj != null) ? (Bundle) msg.obj : null;

                if (PlayerCommand.Load.matches(what)) {
                    // Each lookup goes through the shared CastContext again, so the session used
                    // is whichever is current when the message is handled, not when load was
                    // called.
                    if (CastContext.getSharedInstance(contextRef.get()) == null) {
                        SdkLog.logError("JalvilixChromecastPlayer", "load() is failed, CastContext is not available");
                        return;
                    } else if (CastContext.getSharedInstance(contextRef.get()).getSessionManager() == null) {
                        SdkLog.logError("JalvilixChromecastPlayer", "load() is failed, SessionManager is not available");
                        return;
                    } else if (CastContext.getSharedInstance(contextRef.get()).getSessionManager().getCurrentCastSession() == null) {
                        SdkLog.logError("JalvilixChromecastPlayer", "load() is failed, CastSession is not available");
                        return;
                    } else {
                        if (CastContext.getSharedInstance(contextRef.get()).getSessionManager().getCurrentCastSession().getRemoteMediaClient() != null) {
                            // The callbacks of an earlier load leave its client before they are set again.
                            detachCallbacks();
                            remoteClient = CastContext.getSharedInstance(contextRef.get()).getSessionManager()
                                    .getCurrentCastSession()
                                    .getRemoteMediaClient();

                            // Set callbacks
                            remoteClient.addListener(statusCallback);
                            remoteClient.addProgressListener(progressCallback, 100);

                            // Build the load options
                            MediaLoadOptions.Builder builder = new MediaLoadOptions.Builder();
                            // Autoplay the content
                            builder.setAutoplay(true);
                            // Set seek position if needed
                            builder.setPlayPosition(bundle.getLong("seekTo"));

                            // The play position set above is the seekTo value in milliseconds from
                            // the Bundle built in load, unlike the whole seconds sent in the
                            // custom payload.
                            MediaLoadOptions options = builder.build();
                            MediaInfo mediaInfo = bundle.getParcelable("mediaInfo");

                            remoteClient.load(mediaInfo, options);

                        } else {
                            SdkLog.logError("JalvilixChromecastPlayer", "load() is failed, RemoteMediaClient is not available");
                            return;
                        }
                    }
                }
            }
        };
    }


    @Override
    public synchronized void close()
    {
        // With no item loaded there is nowhere to store the position, so only the listeners are
        // detached.
        if (mediaItem != null)
        {
            // Stores the resume position in the item extras so a later load can continue from it.
            // The position is the last one the receiver reported through the progress callback.
            mediaItem.getExtras().putLong("seekTo", seekPosition);
        }
        detachCallbacks();

        super.close();
    }

    /**
     * Does nothing before the first load reaches the handler, because remoteClient is still null
     * until then.
     */
    private void detachCallbacks()
    {
        if (remoteClient != null)
        {
            remoteClient.removeListener(statusCallback);
            remoteClient.removeProgressListener(progressCallback);
        }
    }


    /**
     * Volume, seeking, start, pause, resume, mute and unmute are not sent to the receiver; each of
     * these returns false to report that the command was not carried out.
     */
    @Override
    public boolean setVolume(float volume)
    {
        // NA
        return false;
    }
    

    @Override
    public boolean seekTo(long position)
    {
        // NA
        return false;
    }


    @Override
    public boolean load(MediaItem mediaItem)
    {
        if (isClosed())
        {
            SdkLog.logError(
                    "JalvilixChromecastPlayer", ChromecastPlayer.class + " is called after being closed.");

            return false;
        }

        // reset runs before mediaItem is assigned because it clears mediaItem and seekPosition; in
        // the other order the new item would be lost.
        reset();
        this.mediaItem = mediaItem;

        JSONObject customProps;
        // A null or empty mediaUrl is passed to the payload builder as null, so an empty URL never
        // reaches the receiver.
        if ((mediaUrl != null) && (mediaUrl.length() > 0))
        {
            // The offset is converted from milliseconds to whole seconds by truncation: a stored
            // seekTo of 95500 becomes 95. An item with no seekTo extra starts at 0, since
            // Bundle.getLong defaults to 0.
            customProps = ChromecastPayload.buildCustomPayload(
                    JalvilixConfig.getInstance().accessKey, mediaItem.getExtras().getString("upload_id"),
                    (int) (mediaItem.getExtras().getLong("seekTo") / 1000), customData, mediaUrl);
        }
        else
        {
            customProps = ChromecastPayload.buildCustomPayload(
                    JalvilixConfig.getInstance().accessKey, mediaItem.getExtras().getString("upload_id"),
                    (int) (mediaItem.getExtras().getLong("seekTo") / 1000), customData, null);
        }

        setState(PlaybackState.Idle,"prepare()");

        MediaMetadata mMediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_GENERIC);
        // The content URL is the same for every item; what differs per item is the stream type,
        // the MIME type and the custom payload.
        MediaInfo mediaInfo = new MediaInfo.Builder("http://127.0.0.1/index.html")
                .setStreamType(mediaItem.isVod() ? MediaInfo.STREAM_TYPE_BUFFERED : MediaInfo.STREAM_TYPE_LIVE)
                .setContentType(mediaItem.getType().getMimeType())
                .setMetadata(mMediaMetadata)
                .setCustomData(customProps).build();

        Bundle bundle = new Bundle();
        bundle.putParcelable("mediaInfo", mediaInfo);
        bundle.putLong("seekTo", mediaItem.getExtras().getLong("seekTo", 0));
        // The Bundle carries the finished MediaInfo and the start position in milliseconds. The
        // load itself happens later on the main thread, so returning true only means it was
        // queued.
        Message msg = uiHandler.obtainMessage(PlayerCommand.Load.ordinal(), bundle);
        msg.sendToTarget();

        return true;
    }


    @Override
    public synchronized void reset() {
        mediaItem = null;
        seekPosition = 0;
        super.reset();
    }


    /**
     * Set the media url passed to the Chromecast receiver in the custom payload
     *
     * @param mediaUrl - Url to the media database
     */
    public void setMediaUrl(String mediaUrl)
    {
        // Read by each later load; a change does not affect an item that is already loading.
        this.mediaUrl = mediaUrl;
    }


    /**
     * Set the optional custom data passed to the Chromecast receiver
     *
     * @param customProps - Custom data
     */
    public void setCustomData(JSONObject customProps)
    {
        customData = customProps;
    }


    @Override
    public long getDuration()
    {
        // Duration, position, metadata and the playing, paused, seekable, buffering, live and
        // muted flags are not tracked here; these getters return 0, null or false.
        return 0;
    }

    @Override
    public long getPosition()
    {
        return 0;
    }

    @Override
    public JSONObject getMetadata()
    {
        return null;
    }

    @Override
    public boolean isPlaying()
    {
        return false;
    }

    @Override
    public boolean isPaused()
    {
        return false;
    }

    @Override
    public boolean stop()
    {
        // Reports success without sending a stop command to the receiver.
        return true;
    }


    @Override
    public boolean start()
    {
        // NA
        return false;
    }


    @Override
    public boolean pause()
    {
        // NA
        return false;
    }


    @Override
    public boolean resume()
    {
        // NA
        return false;
    }


    @Override
    public boolean mute()
    {
        // NA
        return false;
    }


    @Override
    public boolean unmute()
    {
        // NA
        return false;
    }


    @Override
    public void tick()
    {
        // NA: the position comes from the receiver through the progress callback
    }

    @Override
    public boolean isSeekable()
    {
        return false;
    }

    @Override
    public boolean isBuffering()
    {
        return false;
    }

    public boolean isLive() {
        return false;
    }


    public boolean isMuted() {
        return false;
    }
}
