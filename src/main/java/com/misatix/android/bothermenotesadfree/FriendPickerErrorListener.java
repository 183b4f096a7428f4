/*
 * Forwards errors raised by the friend picker fragment to the owning PickFriendsActivity, which
 * logs the error message.
 */
package com.misatix.android.bothermenotesadfree;

import android.util.Log;

import com.facebook.FacebookException;
import com.facebook.widget.PickerFragment;

/**
 * friendPickerFragment's error listener
 *
 */
class FriendPickerErrorListener implements PickerFragment.OnErrorListener {
	final PickFriendsActivity pickFriendsActivity;

	/**
	 * message label
	 */
	private static final String TAG = "PickFriendsActivity";

	/**
	 * constructor
	 * @param activity
	 */
	FriendPickerErrorListener(PickFriendsActivity activity) {
		pickFriendsActivity = activity;
	}

	@Override
	public void onError(PickerFragment<?> fragment, FacebookException error) {
		// Uses the same tag as the activity, so both log lines appear under one label.
		Log.d(TAG, "friendPickerFragment::onError()");
		pickFriendsActivity.onError(error);
	}
}
