/*
 * Tracks the active Cast session and sends custom text messages to the receiver over a fixed
 * namespace. The constructor reads any session already current and registers a session listener on
 * the main looper. That listener updates currentSession as sessions start, resume or end, and
 * dispatches connection events through PlayerSdk. sendCustomMessage only queues a message to
 * messageHandler, which sends it on the main thread if a session still exists by then. Separately,
 * onEvent stores user data received as JSON so callers can read it with getCustomData, and close
 * unregisters the session listener.
 */
package com.jalvilix.androidsdk.player.cast;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jalvilix.androidsdk.player.BaseComponent;
import com.jalvilix.androidsdk.util.SdkLog;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import app.analytics.PlayerConstants.EventListener;
import app.analytics.PlayerConstants.EventType;
import app.jalvilix.player.PlayerSdk;
import app.jalvilix.player.VideoEvent;

/**
 * Handles operations on Chromecast's device
 */
public class ChromecastManager extends BaseComponent implements EventListener
{
    /**
     * Chromecast media control commands
     */
    private enum CastCommand
    {
        SendCustomMessage;

        /**
         * True when the given Message.what value equals this constant's ordinal, which is how
         * sendCustomMessage encodes the command; SendCustomMessage is ordinal 0.
         */
        public boolean matches(int raw)
        {
            return ordinal() == raw;
        }
    }


    // The handler to process incoming media control commands
    private Handler messageHandler;
    private class SessionListener implements SessionManagerListener<CastSession> {
        @Override
        public void onSessionEnded(CastSession session, int error) {
            // Clearing the session makes later sendCustomMessage calls fail and makes the handler
            // drop messages that are still queued.
            currentSession = null;
            PlayerSdk.dispatch(VideoEvent.CHROMECAST_DISCONNECTED, null);
        }

        @Override
        public void onSessionResuming(CastSession session, String sessionId) {

        }

        @Override
        public void onSessionStarted(CastSession session, String sessionId) {
            // The session is read back from the shared CastContext instead of being taken from the
            // parameter; resumed sessions also arrive here.
            currentSession = CastContext
                    .getSharedInstance()
                    .getSessionManager()
                    .getCurrentCastSession();
            // The receiver's answer on the namespace tells that its device session is established.
            try {
                currentSession.setMessageReceivedCallbacks("urn:x-cast:com.jalvilix.chromecast", new Cast.MessageReceivedCallback() {
                    @Override
                    public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
                        PlayerSdk.dispatch(VideoEvent.CHROMECAST_DEVICE_SESSION_ESTABLISHED, null);
                    }
                });
            } catch (IOException e) {
                // A failure to register only loses the device-session event; CHROMECAST_CONNECTED
                // is still dispatched below.
                e.printStackTrace();
            }
            PlayerSdk.dispatch(VideoEvent.CHROMECAST_CONNECTED, null);
        }

        @Override
        public void onSessionStarting(CastSession session) {

        }

        @Override
        public void onSessionEnding(CastSession session) {

        }

        @Override
        public void onSessionResumeFailed(CastSession session, int error) {

        }

        @Override
        public void onSessionResumed(CastSession session, boolean wasSuspended) {
            // A resumed session is treated like a new one, so the message callback is registered
            // again and CHROMECAST_CONNECTED is dispatched again.
            onSessionStarted(session, session.getSessionId());
        }

        @Override
        public void onSessionStartFailed(CastSession session, int error) {

        }

        @Override
        public void onSessionSuspended(CastSession session, int reason) {

        }
    }
    // The chormecast's session listener
    private final SessionManagerListener<CastSession> sessionListener = new SessionListener();
    // The corresponding session manager
    private final SessionManager sessionManager;

    private CastSession currentSession;
    private JSONObject customData;


    public ChromecastManager(Context context)
    {
        // The handler must exist before sendCustomMessage can be called, since that method posts
        // to it without a null check.
        initHandler();

        CastContext castContext = CastContext.getSharedInstance(context);
        sessionManager = castContext.getSessionManager();
        // Picks up a session that was already running before this manager was created, because the
        // listener only reports changes after it is registered.
        currentSession = sessionManager.getCurrentCastSession();
        addSessionListener();
    }


    /**
     * Listener registration is posted to the main looper, like its removal.
     */
    private void addSessionListener()
    {
        // Posting defers registration to the main thread, so a session event that happens before
        // the posted runnable runs is not seen by the listener.
        new Handler(Looper.getMainLooper())
                .post(new Runnable() {
                    @Override
                    public void run() {
                        if (sessionManager != null) {
                            sessionManager.addSessionManagerListener(sessionListener, CastSession.class);
                        }
                    }
                });
    }


    private void removeSessionListener()
    {
        new Handler(Looper.getMainLooper())
                .post(new Runnable() {
                    @Override
                    public void run() {
                        if (sessionManager != null) {
                            sessionManager.removeSessionManagerListener(sessionListener, CastSession.class);
                        }
                    }
                });
    }


    /**
     * Initialize the message handler
     */
    private void initHandler()
    {
        // Commands run on the main thread. The session may have ended after the message was
        // queued, so it is checked again when the message is handled.
        messageHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg)
            {
                int what = msg.what;
                // Within this class only sendCustomMessage sends to this handler, and it always
                // puts a Bundle in obj, so the cast matches that sender.
                Bundle bundle = (msg.obj != null) ? (Bundle) msg.obj : null;

                if (CastCommand.SendCustomMessage.matches(what) && currentSession != null)
                {
                    currentSession.sendMessage("urn:x-cast:com.jalvilix.chromecast", bundle.getString("customMessage"));
                }

            }
        };
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected void close()
    {
        // Unregistration is posted to the main looper, so it may run after super.close() has
        // returned.
        removeSessionListener();
        super.close();
    }


    /**
     * A receiver to save Chromecast custom user data as received from the application
     */
    @Override
    public boolean onEvent(EventType eventType, Bundle bundle)
    {
        // Any other event type is ignored, and the method returns false in every case.
        if (eventType == EventType.EVENT_CHROMECAST_USER_DATA)
        {
            String chromecastData;
            chromecastData = bundle.getString("chromecastUserData");
            // A missing value leaves the previous customData unchanged; malformed JSON is printed
            // and also keeps the previous value, because the assignment never runs.
            if (chromecastData != null)
                try
                {
                    customData = new JSONObject(chromecastData);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
        }

        return false;
    }


    public boolean sendCustomMessage(String message)
    {
        // After close the call fails without queuing anything.
        if (isClosed())
        {
            SdkLog.logError("JalvilixChromecastManager", ChromecastManager.class + " is called after being closed.");
            return false;
        }

        // A true result only means the message was queued: if the session ends before the main
        // thread handles it, the handler drops it and the caller is not told.
        if (currentSession != null) {
            Bundle bundle = new Bundle();
            bundle.putString("customMessage", message);
            // The command is encoded as the enum ordinal in what, and the text travels in a Bundle
            // under the customMessage key.
            Message msg = messageHandler.obtainMessage(CastCommand.SendCustomMessage.ordinal(), bundle);
            msg.sendToTarget();
            return true;
        } else {
            SdkLog.logError("JalvilixChromecastManager", "sendCustomMessage() has failed. CastSession is not available");
            return false;
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected void reset() {
    }


    public JSONObject getCustomData()
    {
        // Null until an EVENT_CHROMECAST_USER_DATA event with valid JSON has been received.
        return customData;
    }
}
