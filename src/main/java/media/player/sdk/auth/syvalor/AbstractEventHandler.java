/*
 * Receives authentication events as Android messages and routes each one by the op code in its
 * bundle to one of ten abstract handle methods. EventMessageHandler reads the op code and indexes
 * the handlers array, whose order fixes the mapping from code 0 (init status) to code 9
 * (preflight). Subclasses implement the handle methods and report outcomes to the listener as
 * SyvaLorEventType values. The Context is held through a weak reference, so this object does not
 * keep it from being collected. reset() clears ready, sets closed and drops the listener.
 */
package media.player.sdk.auth.syvalor;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public abstract class AbstractEventHandler {
	/**
	 * Kinds of outcome passed to SyvaLorListener.onEvent together with a bundle of details.
	 */
	public enum SyvaLorEventType {
		// Init events
		EVENT_INIT_SUCCESS,
		EVENT_INIT_FAILED,
		// Authn events
		EVENT_AUTHENTICATED,
		EVENT_NOT_AUTHENTICATED,
		EVENT_NEED_MVPD_PICKER,
		EVENT_ERROR,
		EVENT_LOGGED_OUT,
		// Authz events
		EVENT_AUTHZ_SUCCESS,
		EVENT_AUTHZ_FAIL,
		EVENT_LIST_AUTHORIZED_PREFLIGHT,
		// Metadata events
		EVENT_NEW_METADATA,
		EVENT_NEW_AUTHN_METADATA,
		EVENT_ERROR_AUTHN_METADATA,
		EVENT_MVPD_ID,
		EVENT_SENDING_TRACKING_DATA,
		EVENT_NEED_LOGIN_ACTIVITY,
		EVENT_LOGIN_SUCCESS,
		EVENT_LOGIN_CANCELLED,
		EVENT_PASS_GUID;
	};

	public interface SyvaLorListener {
		boolean onEvent(SyvaLorEventType event, Bundle data);
	}

	/**
	 * Bundle key for the op code. Senders must store an int here that matches an index in
	 * handlers.
	 */
	protected static final String OP_CODE_PARAM = "op_code";

	/**
	 * get() may return null once the Context has been collected, so subclasses must check it
	 * before use.
	 */
	protected WeakReference<Context> contextRef;
	protected SyvaLorListener listener;
	/**
	 * Both flags start false. reset() clears ready but leaves busy unchanged.
	 */
	protected boolean ready;
	protected boolean busy;
	/**
	 * Set by reset(); no request is served afterwards.
	 */
	protected boolean closed;

	protected AbstractEventHandler(Context context, SyvaLorListener listener) {
		this.contextRef = new WeakReference<Context>(context);
		this.listener = listener;
		this.ready = false;
		this.busy = false;
		this.closed = false;
	}

	/**
	 * The no-argument Handler constructor binds to the Looper of the thread that creates it, so it
	 * must be built on a thread that has one, such as the main thread.
	 */
	protected final class EventMessageHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			// The op code must be between 0 and 9; anything else throws
			// ArrayIndexOutOfBoundsException. A missing code reads as 0 and runs handleInitStatus.
			final int op = data.getInt(OP_CODE_PARAM);
			handlers[op].handle(data);
		}
	}

	/**
	 * The listener is dropped here, so an event handled after reset has no listener to reach
	 * unless a subclass sets a new one.
	 */
	public void reset() {
		this.ready = false;
		this.closed = true;
		this.listener = null;
	}

	protected interface OpHandler {
		void handle(Bundle data);
	}

	/**
	 * The array's order is the op code mapping: index 0 reaches handleInitStatus and index 9
	 * reaches handlePreflight. Reordering it sends each code to a different method.
	 */
	protected OpHandler[] handlers = {
			new OpHandler() { public void handle(Bundle data) { AbstractEventHandler.this.handleInitStatus(data); } },
			new OpHandler() { public void handle(Bundle data) { AbstractEventHandler.this.handleAuthStatus(data); } },
			new OpHandler() { public void handle(Bundle data) { AbstractEventHandler.this.handleAuthzSuccess(data); } },
			new OpHandler() { public void handle(Bundle data) { AbstractEventHandler.this.handleAuthzFailure(data); } },
			new OpHandler() { public void handle(Bundle data) { AbstractEventHandler.this.handleMvpdId(data); } },
			new OpHandler() { public void handle(Bundle data) { AbstractEventHandler.this.handleNeedMvpd(data); } },
			new OpHandler() { public void handle(Bundle data) { AbstractEventHandler.this.handleNavigate(data); } },
			new OpHandler() { public void handle(Bundle data) { AbstractEventHandler.this.handleTracking(data); } },
			new OpHandler() { public void handle(Bundle data) { AbstractEventHandler.this.handleMetadata(data); } },
			new OpHandler() { public void handle(Bundle data) { AbstractEventHandler.this.handlePreflight(data); } },
	};

	protected abstract void handleInitStatus(Bundle data);

	protected abstract void handleAuthStatus(Bundle data);

	protected abstract void handleAuthzSuccess(Bundle data);

	protected abstract void handleAuthzFailure(Bundle data);

	protected abstract void handleMvpdId(Bundle data);

	protected abstract void handleNeedMvpd(Bundle data);

	protected abstract void handleNavigate(Bundle data);

	protected abstract void handleTracking(Bundle data);

	protected abstract void handleMetadata(Bundle data);

	protected abstract void handlePreflight(Bundle data);
}
