// Stand-in for the Facebook SDK 3.x sign-in session (the real SDK needs a support library that no
// registry here serves). Opening always succeeds without a login screen: the session is open at
// once, becomes the active session, and OPENED is reported to its callbacks on the main looper.
// Permission requests are granted at once and reported as OPENED_TOKEN_UPDATED, likewise later.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Session {

	/** Told about every state change of the session it is added to. */
	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	/** Permissions to add to an open session. */
	public static class NewPermissionsRequest {
		final Activity activity;
		final List<String> permissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.activity = activity;
			this.permissions = permissions == null ? Collections.<String>emptyList() : new ArrayList<String>(permissions);
		}
	}

	private static Session activeSession;

	private SessionState state = SessionState.CREATED;
	private final List<String> permissions = new ArrayList<String>();
	private final List<StatusCallback> callbacks = new CopyOnWriteArrayList<StatusCallback>();

	/**
	 * The real Session has a public constructor taking a Context, but in this stub only
	 * openActiveSession makes one.
	 */
	Session() {
	}

	public static synchronized Session getActiveSession() {
		return activeSession;
	}

	/**
	 * Opens the active session (an already open one is kept) and adds the callback, if any. The
	 * stand-in needs no login screen, so allowLoginUI makes no difference.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session;
		synchronized (Session.class) {
			session = activeSession;
			if (session == null || !session.isOpened()) {
				session = new Session();
				activeSession = session;
			}
		}
		if (callback != null)
			session.addCallback(callback);
		// Even a session that is already open is set to OPENED again and its callbacks are told,
		// and OPENING is never reported first, unlike in the real SDK.
		session.changeState(SessionState.OPENED);
		return session;
	}

	public synchronized SessionState getState() {
		return state;
	}

	public synchronized boolean isOpened() {
		return state.isOpened();
	}

	public synchronized boolean isClosed() {
		return state.isClosed();
	}

	/** Adds a callback; one already added is not added twice. */
	public void addCallback(StatusCallback callback) {
		if (callback != null && !callbacks.contains(callback))
			callbacks.add(callback);
	}

	/** Removes a callback added before. */
	public void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	/** The permissions granted so far. */
	public synchronized List<String> getPermissions() {
		return Collections.unmodifiableList(new ArrayList<String>(permissions));
	}

	/** Grants the requested permissions; the session must be open. */
	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		synchronized (this) {
			if (!state.isOpened())
				throw new UnsupportedOperationException("Session: cannot request new permissions for a session that is not open.");
			for (String permission : request.permissions) {
				if (!permissions.contains(permission))
					permissions.add(permission);
			}
		}
		changeState(SessionState.OPENED_TOKEN_UPDATED);
	}

	/** The stand-in starts no login activity, so there is nothing to take from the result. */
	public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		return true;
	}

	/** Signs out: the session is closed and its permissions are gone. */
	public void closeAndClearTokenInformation() {
		synchronized (this) {
			if (state.isClosed())
				return;
			permissions.clear();
		}
		changeState(SessionState.CLOSED);
	}

	/** Test hook: forgets the active session (the next open makes a new one, without permissions). */
	public static synchronized void resetForTest() {
		activeSession = null;
	}

	/** Sets the state now and tells the callbacks later, on the main looper. */
	private void changeState(final SessionState newState) {
		synchronized (this) {
			state = newState;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (StatusCallback callback : callbacks)
					callback.call(Session.this, newState, null);
			}
		});
	}
}
