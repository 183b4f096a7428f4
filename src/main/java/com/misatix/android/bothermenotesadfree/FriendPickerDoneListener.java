/*
 * Handles the friend picker's done button. If the active Facebook session already holds both
 * publish_stream and read_stream, it asks the picking activity to deliver the selection. Otherwise
 * it requests those permissions, and the picker's session callback delivers the selection once the
 * token update arrives.
 */
package com.misatix.android.bothermenotesadfree;

import android.app.Activity;
import android.util.Log;

import com.facebook.Session;
import com.facebook.widget.PickerFragment;

import java.util.Arrays;

/**
 * friendPickerFragment's done button listener
 *
 */
class FriendPickerDoneListener implements PickerFragment.OnDoneButtonClickedListener {
	final PickFriendsActivity pickFriendsActivity;

	/**
	 * message label
	 */
	private static final String TAG = "PickFriendsActivity";

	/**
	 * another activity : this one
	 */
	final Activity activity;

	/**
	 * constructor
	 * @param activity
	 */
	FriendPickerDoneListener(PickFriendsActivity pickFriendsActivity, Activity activity) {
		this.pickFriendsActivity = pickFriendsActivity;
		this.activity = activity;
	}

	@Override
	public void onDoneButtonClicked(PickerFragment<?> fragment) {
		Log.d(TAG, "friendPickerFragment::onDoneButtonClicked()");
		Session session = Session.getActiveSession();
		// Both permissions must be present; if either is missing, the request branch runs instead.
		if (session.getPermissions().contains("publish_stream") && session.getPermissions().contains("read_stream")) {
			pickFriendsActivity.provideResult();
		} else {
			// request necessary permissions again
			try {
				session.requestNewPublishPermissions(new Session.NewPermissionsRequest(activity, Arrays.asList("publish_stream", "read_stream")));
			} catch (UnsupportedOperationException ex) {
				// A failed permission request is only logged, so the picker stays open without
				// delivering a result.
				Log.d(TAG, "onDoneButtonClicked()"+ex);
			}
		}
	}
}
