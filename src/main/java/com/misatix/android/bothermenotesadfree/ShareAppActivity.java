/*
 * Shows a sharing screen for Twitter or Facebook, chosen by the EXTRA_FOR_TWITTER boolean, and
 * returns the typed comment to the caller as EXTRA_COMMENT with RESULT_OK. For Twitter it reflects
 * whether an OAuth token is stored, and onLogOutClick removes it. For Facebook it opens or reuses
 * the active Session, registers this activity as its callback and asks for publish_stream
 * permission. Login results reach the session through onActivityResult once Kiwi declines them,
 * and onDestroy unregisters the callback. Lifecycle methods do their own work and then call Kiwi.
 */
package com.misatix.android.bothermenotesadfree;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.amazon.android.Kiwi;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.LoginButton;

import java.util.Arrays;
import java.util.List;

//*****************************************************************************
public class ShareAppActivity extends FragmentActivity implements Session.StatusCallback
{
    private static final String TAG = "ShareAppActivity";

    public ShareAppActivity()
    {
        super();
    }

    /**
     * Set true in onResumeShareAppActivity and false in onPauseShareAppActivity.
     */
    boolean isResumed = false;

    //*****************************************************************************
    @SuppressLint("NewApi")
    public void onCreateShareAppActivity(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");

        // Without the extra, the Facebook layout is used.
        boolean forTwitter = getIntent().getBooleanExtra("EXTRA_FOR_TWITTER", false);
        setContentView(forTwitter ? R.layout.share_app_twit : R.layout.share_app_face );
        if (forTwitter) {
            Button sendButton = (Button) findViewById(R.id.sendButton);
            sendButton.setText(R.string.postTwitter);

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            String twitterToken = preferences.getString("twitter_oauth_token", null);

            // With no saved token the auth button is disabled, the same state onLogOutClick leaves
            // behind.
            if (twitterToken == null) {
                Button authButton = (Button) findViewById(R.id.authButton);
                authButton.setEnabled(false);
            }
        } else {
            LoginButton authButton = (LoginButton) findViewById(R.id.authButton);
            authButton.setApplicationId(getResources().getString(R.string.app_id));

            Session session = Session.getActiveSession();
            // A missing or closed session cannot be used, so a new active session is opened;
            // passing true allows the login screen to show.
            if (session == null || session.isClosed()) {
                session = Session.openActiveSession(this, true, null); // open a new session if there is no usable one
            }

            // The callback is removed again in onDestroy; onActivityResult adds it after each
            // result.
            session.addCallback(this);

            List<String> permissions = session.getPermissions();
            // publish_stream is requested only when the session lacks it; if the request throws
            // UnsupportedOperationException, it is logged and the screen still opens.
            if (!permissions.contains("publish_stream")) {
                try {
                    session.requestNewPublishPermissions(new Session.NewPermissionsRequest(this, Arrays.asList("publish_stream")));
                } catch (UnsupportedOperationException e) {
                    Log.d(TAG, "onCreate()" + e);
                }
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    //*****************************************************************************
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
        }
        return retVal;
    }

    //*****************************************************************************
    @Override
    public void call(Session session, SessionState state, Exception exception)
    {
        Log.d(TAG, "call()");
    }

    //*****************************************************************************
    void provideResult() {
        // Ends with RESULT_OK and no data, unlike onSendButtonClick, which attaches the comment.
        setResult(RESULT_OK, null);
        finish();
    }

    //*****************************************************************************
    public void onResumeShareAppActivity() {
        Log.d(TAG, "onStart()");
        super.onResume();
        isResumed = true;
    }

    //*****************************************************************************
    public void onPauseShareAppActivity()
    {
        Log.d(TAG, "onStart()");
        super.onPause();
        isResumed = false;
    }

    //*****************************************************************************
    protected void onActivityResultShareAppActivity(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + ")");
        Session session = Session.getActiveSession();
        if (session != null) {
            // The result is passed to the session so a pending login or permission request can
            // complete.
            session.onActivityResult(this, requestCode, resultCode, data);
            session.addCallback(this);
        }
    }

    //*****************************************************************************
    public void onLogOutClick(View view)
    {
        Log.d(TAG, "onLogOutClick()");

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Removes both token and secret, then disables the auth button as onCreate does when no
        // token is stored.
        preferences.edit().remove("twitter_oauth_token").remove("twitter_oauth_secret").commit();

        Button authButton = (Button) findViewById(R.id.authButton);
        authButton.setEnabled(false);
    }

    //*****************************************************************************
    public void onSendButtonClick(View view)
    {
        Log.d(TAG, "onSendButtonClick()");

        // If the layout has no editTextField, the result intent carries no EXTRA_COMMENT.
        Intent intent = new Intent(this, ShareAppActivity.class);
        EditText textField = (EditText) findViewById(R.id.editTextField);
        if (textField != null) {
            String comment = textField.getText().toString();
            intent.putExtra("EXTRA_COMMENT", comment);
        }
        setResult(RESULT_OK, intent);
        finish();
    }

    /* Activity Lifecycle */

    //*********************************************************************
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Kiwi gets the result first; the session handling runs only when Kiwi returns false.
        if (!Kiwi.onActivityResult(this, requestCode, resultCode, data))
            onActivityResultShareAppActivity(requestCode, resultCode, data);
    }

    //*********************************************************************
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        onCreateShareAppActivity(savedInstanceState);
        Kiwi.onCreate(this, true);
    }

    //*********************************************************************
    @Override
    public Dialog onCreateDialog(int id) {
        // Kiwi builds the dialog if it knows the id; otherwise the superclass does.
        Dialog dialog = Kiwi.onCreateDialog(this, id);
        if (dialog == null)
            dialog = super.onCreateDialog(id);

        return dialog;
    }

    //*********************************************************************
    @Override
    public Dialog onCreateDialog (int id, Bundle args) {
        Dialog dialog = Kiwi.onCreateDialog(this, id);
        if (dialog == null)
            dialog = super.onCreateDialog(id, args);

        return dialog;
    }

    //*********************************************************************
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Unregisters this activity from the active session, matching the addCallback calls in
        // onCreate and onActivityResult.
        if (Session.getActiveSession() != null)
            Session.getActiveSession().removeCallback(this);
        Kiwi.onDestroy(this);
    }

    //*********************************************************************
    @Override
    public void onPause()
    {
        // The helper calls super.onPause itself and clears isResumed before Kiwi is told.
        onPauseShareAppActivity();
        Kiwi.onPause(this);
    }

    //*********************************************************************
    @Override
    public void onResume()
    {
        // The helper calls super.onResume and sets isResumed before Kiwi is told.
        onResumeShareAppActivity();
        Kiwi.onResume(this);
    }

    //*********************************************************************
    @Override
    public void onStart()
    {
        super.onStart();
        Kiwi.onStart(this);
    }

    //*********************************************************************
    @Override
    public void onStop()
    {
        super.onStop();
        Kiwi.onStop(this);
    }
}
