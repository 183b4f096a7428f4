/*
 * Hosts a Facebook friend picker and hands the chosen friends back through a static field on
 * NoteManagerActivity. Creation adds or restores the picker fragment, attaches the error and done
 * listeners, opens or reuses the active Facebook session and registers this activity as its status
 * callback; onStart then loads the friend list. The done listener, or a token-updated session
 * state, calls provideResult, which stores the selection, sets RESULT_OK and finishes. Each
 * lifecycle method also notifies Kiwi, and activity results reach the session only when Kiwi does
 * not consume them.
 */
package com.misatix.android.bothermenotesadfree;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.MenuItem;

import com.amazon.android.Kiwi;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.FriendPickerFragment;

public class PickFriendsActivity 
extends FragmentActivity
implements Session.StatusCallback
{
	boolean isResumed = false;
	private FriendPickerFragment friendPickerFragment;
	private static final String TAG = "PickFriendsActivity";

	/**
	 * Writes the extras that onCreatePickFriendsActivity passes unchanged to the
	 * FriendPickerFragment constructor; call it on the launching intent before starting this
	 * activity.
	 */
	public static void populateParameters(Intent intent, String userId, boolean multiSelect, boolean showTitleBar) {
		Log.d(TAG, "populateParameters()");
		intent.putExtra("com.facebook.widget.FriendPickerFragment.UserId", userId);
		intent.putExtra("com.facebook.widget.FriendPickerFragment.MultiSelect", multiSelect);
		intent.putExtra("com.facebook.widget.PickerFragment.ShowTitleBar", showTitleBar);
	}

	@SuppressLint("NewApi")
	public void onCreatePickFriendsActivity(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate()");
		super.onCreate(savedInstanceState);
		setContentView( R.layout.pick_friends_activity );
		com.facebook.widget.LoginButton authButton = (com.facebook.widget.LoginButton)findViewById(R.id.authButton);
		authButton.setApplicationId( getResources().getString( R.string.app_id ) );

		FragmentManager fm = getSupportFragmentManager();
		// On first creation the fragment is built from the intent extras; after recreation the
		// restored fragment is looked up instead, so no duplicate is added.
		if (savedInstanceState == null) {
			Bundle args = getIntent().getExtras();
			friendPickerFragment = new FriendPickerFragment(args);

			fm.beginTransaction().add(R.id.friend_picker_fragment, friendPickerFragment).commit();
		} else {
			friendPickerFragment = (FriendPickerFragment)fm.findFragmentById(R.id.friend_picker_fragment);
		}
		
		// Set in both branches so that a restored fragment also gets listeners bound to this
		// activity instance.
		friendPickerFragment.setOnErrorListener(new FriendPickerErrorListener(this));
		friendPickerFragment.setOnDoneButtonClickedListener(new FriendPickerDoneListener(this, this));

		// open a facebook session here, we use it later
		Session session = Session.getActiveSession();
		// A null or closed session is replaced by a newly opened active session that may show
		// login UI; registering the callback lets call() see its state changes.
		if (session == null || session.isClosed()) {
			session = Session.openActiveSession(this, true, null);
		}
		session.addCallback(this);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) // the action bar 'Home' button exists from API 11 on
			getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch(item.getItemId()) {
		case android.R.id.home:
			finish();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void call(Session session, SessionState state, Exception exception) {
		if (exception != null) {
			Log.d(TAG, "callback -> exception");
		}
		else {
			if (state == SessionState.OPENED) {
				Log.d(TAG, "callback -> OPENED");
			}
			// A token update follows the permission request started by the done listener, so the
			// selection is delivered without another tap on done.
			if (state == SessionState.OPENED_TOKEN_UPDATED) {
				Log.d(TAG, "callback -> OPENED_TOKEN_UPDATED");
				provideResult();
			}
		}
	}
	
	void provideResult () {
		// The selection travels through a static field, not the result intent, which is null here.
		NoteManagerActivity.selectedFacebookFriends = friendPickerFragment.getSelection();
		setResult(RESULT_OK, null);
		finish();
	}

	public void onResumePickFriendsActivity() {
		Log.d(TAG, "onResume()");
		super.onResume();
		isResumed = true;
	}

	public void onPausePickFriendsActivity() {
		Log.d(TAG, "onPause()");
		super.onPause();
		isResumed = false;
	}

	protected void onActivityResultPickFriendsActivity(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult("+requestCode+")");
		Session session = Session.getActiveSession();
		// Passing the result on lets the session finish a login or permission request started from
		// this activity.
		session.onActivityResult(this, requestCode, resultCode, data);
		session.addCallback(this);
	}

	/** Called when an error prevents the Friend Picker from working */
	final void onError(Exception error) {
		Log.d(TAG, "onError(): "+error.getMessage());
	}

	protected void onStartPickFriendsActivity() {
		Log.d(TAG, "onStart()");
		super.onStart();
		try {
			// load the friend list without forcing a reload
			friendPickerFragment.loadData(false);
		} 
		catch (Exception ex) {
			// A load failure is only logged, and the activity stays open.
			onError(ex);
		}
	}
	
	// BEGIN KEEP

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Kiwi sees the result first; the session handles it only when Kiwi returns false.
		if (!Kiwi.onActivityResult(this, requestCode, resultCode, data))
			onActivityResultPickFriendsActivity(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Own setup, including super.onCreate, runs before Kiwi is notified.
		onCreatePickFriendsActivity(savedInstanceState);
		Kiwi.onCreate(this, true);
	}

	@Override
	public Dialog onCreateDialog(int id) {
		// A dialog from Kiwi for this id takes precedence; null falls back to the default.
		final Dialog dialog = Kiwi.onCreateDialog(this, id);
		return null != dialog ? dialog : super.onCreateDialog(id);
	}

	@Override
	public Dialog onCreateDialog(int id, Bundle args) {
		final Dialog dialog = Kiwi.onCreateDialog(this, id);
		return null != dialog ? dialog : super.onCreateDialog(id, args);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// a finished picker takes no part in later changes of the shared session
		if (Session.getActiveSession() != null)
			Session.getActiveSession().removeCallback(this);
		Kiwi.onDestroy(this);
	}

	@Override
	public void onPause() {
		onPausePickFriendsActivity();
		Kiwi.onPause(this);
	}

	@Override
	public void onResume() {
		onResumePickFriendsActivity();
		Kiwi.onResume(this);
	}

	@Override
	public void onStart() {
		onStartPickFriendsActivity();
		Kiwi.onStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		Kiwi.onStop(this);
	}

	// END KEEP
}
