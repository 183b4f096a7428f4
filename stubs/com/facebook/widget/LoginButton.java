// Stand-in for the Facebook SDK 3.x login button: a plain Button that reads "Log in" or "Log out"
// after the state of the active Session, and opens it (signing in) or closes it (signing out)
// when clicked.
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;
import com.facebook.SessionState;

public class LoginButton extends Button {

	public static final String LOG_IN_TEXT = "Log in";
	public static final String LOG_OUT_TEXT = "Log out";

	private String applicationId;

	private final Session.StatusCallback stateWatcher = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			refreshText();
		}
	};

	public LoginButton(Context context) {
		super(context);
		init();
	}

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public LoginButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		refreshText();
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggle();
			}
		});
	}

	/**
	 * The id is only kept here, whereas the real button uses it to open the session.
	 */
	public void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		Session session = Session.getActiveSession();
		if (session != null)
			session.addCallback(stateWatcher);
		refreshText();
	}

	/** Signs out of an open session, or else opens one (needs the button to sit in an activity). */
	private void toggle() {
		Session session = Session.getActiveSession();
		if (session != null && session.isOpened()) {
			session.closeAndClearTokenInformation();
		} else if (getContext() instanceof Activity) {
			Session.openActiveSession((Activity)getContext(), true, stateWatcher);
		}
		refreshText();
	}

	private void refreshText() {
		Session session = Session.getActiveSession();
		setText(session != null && session.isOpened() ? LOG_OUT_TEXT : LOG_IN_TEXT);
	}
}
