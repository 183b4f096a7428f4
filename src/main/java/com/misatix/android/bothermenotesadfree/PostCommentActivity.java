/*
 * Shows a note's result image with a comment field and returns the typed comment to the caller,
 * set up for Twitter or Facebook depending on the EXTRA_FOR_TWITTER extra. The Twitter path
 * disables the auth button when no stored OAuth token exists and limits the comment length. The
 * Facebook path opens or reuses the active session, registers this activity as its callback and
 * requests publish_stream if it is absent. onSendButtonClick puts the comment in the result intent
 * and finishes; nothing is posted in this class. Each lifecycle method also notifies Kiwi.
 */
package com.misatix.android.bothermenotesadfree;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.amazon.android.Kiwi;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.LoginButton;

import java.io.File;
import java.util.Arrays;

public class PostCommentActivity extends Activity
implements Session.StatusCallback
{
	@SuppressLint("NewApi")
	public void onCreatePostCommentActivity(Bundle savedInstanceState) {
		super.onCreate( savedInstanceState );
		Log.d(TAG, "onCreate()");

		// The extra selects both the layout and the setup branch below; when it is absent, the
		// Facebook layout and branch are used.
		boolean isForTwitter = getIntent().getBooleanExtra("EXTRA_FOR_TWITTER", false);
		setContentView( isForTwitter? R.layout.post_comment_twit: R.layout.post_comment_face );

		
		ImageView postPhoto = ((ImageView)findViewById(R.id.postPhotoView));
		
		try {
			DataAdapter dataAdapter = new DataAdapter();
			
			// A missing EXTRA_ID gives -1, which is still passed to DataAdapter.getResultFileName.
			long id = getIntent().getLongExtra("EXTRA_ID", -1);

			// get picture from storage
			File resultFile = dataAdapter.getFileStreamPath(DataAdapter.getResultFileName(id));
			
			// show the image
			postPhoto.setImageURI(Uri.fromFile(resultFile));
	
			if (isForTwitter) {
				
				// disable the auth button if not authorized
				String twitterToken = PreferenceManager.getDefaultSharedPreferences(this).getString("twitter_oauth_token", null);
				// The token comes from default shared preferences, where onLogOutClick removes it;
				// without a token the auth button is disabled.
				if (twitterToken == null) {
					Button authButton = (Button)findViewById(R.id.authButton);
					authButton.setEnabled(false);
				}
				
				// limit the length of the comment
				EditText editText = (EditText)findViewById(R.id.editTextField);
				// Comment input is capped at 117 characters, and the filter truncates longer
				// input.
				InputFilter[] filters = {
						new InputFilter.LengthFilter(117)
				};
				editText.setFilters(filters);
			}
			else {
		        LoginButton authButton = (LoginButton)findViewById(R.id.authButton);
		        authButton.setApplicationId( getResources().getString( R.string.app_id ) );
		        
		        // open facebook session here, we use it later
		        Session session = Session.getActiveSession();
				// A null or closed session is replaced by a newly opened active session that may
				// show login UI.
				if (session == null || session.isClosed()) {
					session = Session.openActiveSession(this, true, null);
				}
				session.addCallback(this);
				
		        // request necessary permission again if needed
				if (! session.getPermissions().contains("publish_stream"))
					try {
						session.requestNewPublishPermissions(new Session.NewPermissionsRequest(this, Arrays.asList("publish_stream")));
					} catch (UnsupportedOperationException ex) {
						Log.d(TAG, "onCreate()"+ex);
					}
					

				// change text of button
				boolean toSelf = getIntent().getBooleanExtra("EXTRA_TOSELF", false);
				if (toSelf) { // my status
					Button sendButton = (Button)findViewById(R.id.sendButton);
					// The null check covers a layout that has no sendButton.
					if (sendButton != null)
						sendButton.setText(R.string.facebookStatus);
				}
			}
		}
		catch (Throwable ex) {
			Log.d(TAG, ""+ex);
		}
		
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
		Log.d(TAG, "call()");
	}
	
	protected void onActivityResultPostCommentActivity(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult("+requestCode+")");
        Session session = Session.getActiveSession();
        // no session was opened on the Twitter path
        if (session != null) {
            session.onActivityResult(this, requestCode, resultCode, data);
            session.addCallback(this);
        }
	}

	/**
	 * Removes both Twitter OAuth values, so the next Twitter-path onCreate finds no token; the
	 * auth button is also disabled right away.
	 */
	public void onLogOutClick(View view) {
		Log.d(TAG, "onLogOutClick()");
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		preferences
			.edit()
			.remove("twitter_oauth_token")
			.remove("twitter_oauth_secret")
			.commit();
		
		Button authButton = (Button)findViewById(R.id.authButton);
		authButton.setEnabled(false);
	}
    
    public void onSendButtonClick(View view) {
    	Log.d(TAG, "onSendButtonClick()");
    	
    	Intent data = new Intent(this, PostCommentActivity.class);

		EditText editText = (EditText)findViewById(R.id.editTextField);
		// Without an editTextField, RESULT_OK is still returned, but without EXTRA_COMMENT.
		if (editText != null) {
			data.putExtra("EXTRA_COMMENT", editText.getText().toString());
		}
		setResult(RESULT_OK, data);
		finish();
    }

	// BEGIN KEEP

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Kiwi sees the result first; the Facebook session handles it only when Kiwi returns
		// false.
		if (!Kiwi.onActivityResult(this, requestCode, resultCode, data))
			onActivityResultPostCommentActivity(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		onCreatePostCommentActivity(savedInstanceState);
		Kiwi.onCreate(this, true);
	}

	@Override
	public Dialog onCreateDialog(int id) {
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
		// Removing the callback stops the shared session from calling this destroyed activity.
		if (Session.getActiveSession() != null)
			Session.getActiveSession().removeCallback(this);
		Kiwi.onDestroy(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		Kiwi.onPause(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		Kiwi.onResume(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		Kiwi.onStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		Kiwi.onStop(this);
	}

	// END KEEP

	/******************************************************************************/
	// class members

	private static final String TAG = "PostCommentActivity";
}
