/*
 * Shows saved note images full screen over the lock screen, one at a time: a single note named in
 * the launching intent, alarms that are due, or notes set to appear on screen events. onCreate
 * builds the queue, and showNextAlert displays the next entry that has a result image. A note ends
 * by a tap, by the scheduleEnd timeout or by a shake seen in onSensorChanged, and each of these
 * moves to the next entry or finishes. Tapping close or snooze clears, advances or snoozes the
 * note's alarm through AlarmManager. While bugMeChoice is set, a bug-me dialog blocks these exits
 * until its steps are confirmed, and the user's choice is stored in the note and in the default
 * shared preferences.
 */
package com.misatix.android.bothermenotesadfree;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.amazon.android.Kiwi;
import com.misatix.android.bothermenotesadfree.DataAdapter.BotherMeNoteInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * The activity is its own click listener for the note image and both buttons, and its own sensor
 * listener for shake detection.
 */
public class NoteAlert extends Activity 
implements View.OnClickListener, SensorEventListener {

	final private static String TAG = "NoteAlert";
	
	/**
	 * Queue of notes for this alert, filled once in onCreateNoteAlert; entries may be null when a
	 * fetch returns nothing.
	 */
	ArrayList<BotherMeNoteInfo> notesToShow = null;
	/**
	 * Index of the next queue entry to try, so it points one past the note on screen;
	 * onOKButtonClick relies on this by reading currentNoteIndex-1.
	 */
	int currentNoteIndex = 0;
	ImageView noteImageView = null, closeButton = null, snoozeButton = null;
	/**
	 * Non-null means the bug-me dialog is active: taps are ignored, no timeout is posted and
	 * shakes are not acted on until onOKButton3Click sets it back to null.
	 */
	LinearLayout bugMeChoice = null;
	boolean isAlarmed = false, likeBugMe = false, enforceBugMe = false, snoozeEnabled = false, isFromChatView = false;
	boolean incomingNote = false;
	/**
	 * Set once the user has answered the bug-me dialog, so later notes in the same activity never
	 * open it again.
	 */
	boolean thisAlertInstanceAlreadyShowedBugMeDialogs = false;
	/**
	 * Once singleNoteDontBugMeCounter reaches this value, the bug-me dialog is no longer offered.
	 */
	final public static int SINGLENOTDONTBUGME_MAXCOUNT = 3;
	private long noteId;
	private SensorManager sm;
	private String firstSensor;
	private float[] lastValues1, lastValues2;
	/**
	 * Ten-slot ring buffers of motion magnitudes, one per sensor, with running sums; they are
	 * static, so every instance shares them, and onResume resets them.
	 */
	static float[] accArr1, accArr2;
	static int accIndex1 = 0;
	static float accSum1 = 0;
	static int accIndex2 = 0;
	static float accSum2 = 0;
	private Handler myHandler;
	private PhoneStateListener phoneStateListener;
	@SuppressLint("NewApi")
	void showNextAlert() {
		DataAdapter dataAdapter = new DataAdapter();
		BotherMeNoteInfo bnInfo = null;
		File f = null;
		// The loop leaves f non-null only if an existing file was found; a null entry leaves f
		// unchanged and the index still advances.
		while ((f == null || !f.exists()) && currentNoteIndex < notesToShow.size()) {
			bnInfo = notesToShow.get(currentNoteIndex);
			if (bnInfo != null)
				f = dataAdapter.getFileStreamPath(DataAdapter.getResultFileName(bnInfo.getId()));
			currentNoteIndex++;
		}
		// Once the index is past the first entry, the alarm state is cleared, so later notes show
		// no close or snooze button and use the short timeout and the shake exit.
		if (currentNoteIndex > 1) 
			isAlarmed = false;
		if (f != null && f.exists()) {
		    try {
				noteImageView = (ImageView) findViewById(R.id.noteImageView);
				closeButton = (ImageView)findViewById(R.id.closeButton);
				snoozeButton = (ImageView)findViewById(R.id.snoozeButton);
				snoozeEnabled = bnInfo.getSnoozeInterval() > 0;
				// The dialog opens only while the refusal counter is under the maximum, the alert
				// is not an alarm, the note either follows the default mode with likeBugMe set or
				// enforceBugMe is set, and no answer has been given yet in this activity.
				if (PreferenceManager.getDefaultSharedPreferences(this).
						getInt("singleNoteDontBugMeCounter", 0) < SINGLENOTDONTBUGME_MAXCOUNT &&
					!isAlarmed && 
					(bnInfo.getBugMeMode() == 0 && likeBugMe || 
					enforceBugMe) && 
					!thisAlertInstanceAlreadyShowedBugMeDialogs) { // don't show dialogue if already counted
					bugMeChoice = (LinearLayout) findViewById(R.id.bugMeChoice);
					ToggleButton toggleButton = (ToggleButton)findViewById(R.id.toggleButton);
					// A layout has either a ToggleButton or a Switch; both start checked, so the
					// default answer keeps the note showing.
					if (toggleButton != null)
						toggleButton.setChecked(true);
					else
					try {
						Switch onOffSwitch = (Switch) findViewById(R.id.onOffSwitch);
						onOffSwitch.setChecked(true);
					}
					catch (Exception e) {}
				}
				noteImageView.setImageURI(Uri.fromFile(f));
				// Close and snooze are visible only for alarms, and snooze only when the note has
				// a snooze interval.
				closeButton.setVisibility(isAlarmed ? View.VISIBLE : View.INVISIBLE);
				snoozeButton.setVisibility(isAlarmed && snoozeEnabled ? View.VISIBLE : View.INVISIBLE);
			} 
			catch(Throwable t) {
		    	// Any failure while filling the views is only logged, and noteId is still set to
		    	// the found note.
		    	Log.d(TAG, ""+t);
		    }
			noteId = bnInfo.getId();
		}
		else {
			finish();
		}
	}
	
    /**
     * Builds the note queue from the intent extras and the database, sets up the window to show
     * over the lock screen at full brightness, shows the first note and closes the alert when a
     * call starts.
     */
    protected void onCreateNoteAlert(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
        		WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
        		WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setContentView(R.layout.notealert);
        noteImageView = (ImageView) findViewById(R.id.noteImageView);
        closeButton = (ImageView)findViewById(R.id.closeButton);
        snoozeButton = (ImageView)findViewById(R.id.snoozeButton);
        notesToShow = new ArrayList<BotherMeNoteInfo>();
        DataAdapter dataAdapter = new DataAdapter();
        // Any positive EXTRA_ALARM_TYPE marks this as an alarm; a missing EXTRA_ID gives -1,
        // meaning no single note was requested.
        isAlarmed = getIntent().getIntExtra("EXTRA_ALARM_TYPE",0) > 0;
        noteId = getIntent().getLongExtra("EXTRA_ID", -1);
        likeBugMe = getIntent().getBooleanExtra("EXTRA_LIKE_BUGME", false);
        enforceBugMe = getIntent().getBooleanExtra("EXTRA_ENFORCE_BUGME", false);
        dataAdapter.open(true);
        if (noteId != -1) {
        	notesToShow.add(dataAdapter.fetchBotherMeNote(noteId));
        }
        // With no note id, or when an alarm fired, all notes are scanned as well, because other
        // alarms may also be due and bug-me notes should be shown with it.
        if (noteId == -1 || isAlarmed) {
	        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
	        // The system-wide bug-me default is on if either screen-on or unlock display is
	        // enabled; unlock defaults to true.
	        boolean systemBugMe =  p.getBoolean("showBotherMeNoteOnScreenOn", false) |
	        		p.getBoolean("showBotherMeNoteOnUnlock", true);
	        long now = System.currentTimeMillis();
	        Cursor notes = dataAdapter.fetchAllBotherMeNotes();
	        // The cursor is walked from last row to first, so notes are queued in reverse cursor
	        // order after the requested note.
	        notes.moveToLast();
	        // collect the due alarms and the notes to bug the user with
	        while (!notes.isBeforeFirst()) {
	        	BotherMeNoteInfo n = DataAdapter.createBotherMeNoteInfoFromCursor(notes);
		        // The requested note is skipped here because it was already added at the head of
		        // the queue.
		        if (n != null && n.getId() != noteId) {
		        	int bugMeMode = n.getBugMeMode();
		        	if (bugMeMode == 0 && systemBugMe) // by default
		        		bugMeMode = 1; // bugMe
		        	// A note is queued when its low three alarm-type bits are 1 or 2 and its alarm
		        	// time has passed, or when its effective bug-me mode is 1. For example, mode 0
		        	// with the system default on becomes 1 and is queued even without an alarm.
		        	if (((n.getAlarmType() & 7) == 1 || (n.getAlarmType() & 7) == 2) && n.getAlarmTime() <= now || bugMeMode == 1)
		        		notesToShow.add(n);
		        }
		        notes.moveToPrevious();
	        }
	        notes.close();
	    }
        dataAdapter.close();
        myHandler = new Handler();
        firstSensor = null;
		WindowManager.LayoutParams lp =  this.getWindow().getAttributes();
		lp.screenBrightness = 1.0f;
		getWindow().setAttributes(lp);
        // Translucent black behind the note image; onDestroyNoteAlert resets it to 0.
        getWindow().getDecorView().setBackgroundColor(0xA0000000);

        showNextAlert();
        noteImageView.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        snoozeButton.setOnClickListener(this);
	      
        // Any call state other than idle, ringing or off-hook, closes the alert at once.
        phoneStateListener = new PhoneStateListener() {
        	@Override
        	public void onCallStateChanged(int state, String incomingNumber) {
        	if (state != TelephonyManager.CALL_STATE_IDLE) {
	       		finish();
        	}
        	}
        };
        TelephonyManager telephonyManager =
        	(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(phoneStateListener, 
        	PhoneStateListener.LISTEN_CALL_STATE);
    }
    /**
     * Reads the image view's matrix translation, which is the offset of the scaled note inside the
     * view, and places the buttons and the dialog inside the note's edges. View sizes are non-zero
     * only after layout, so this runs from onWindowFocusChanged and after each next note.
     */
    private void  repositionButtons() {
        float[] values = new float[9];
        noteImageView.getImageMatrix().getValues(values);
        // now I know where the note paper is placed:
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        FrameLayout.LayoutParams fllp = (FrameLayout.LayoutParams)closeButton.getLayoutParams();
        // The close button is pinned to the top-right corner of the note: the right margin equals
        // the horizontal offset and the top margin equals the vertical offset.
        fllp.topMargin = (int)values[Matrix.MTRANS_Y];
        fllp.bottomMargin = (int)((float)dm.heightPixels - values[Matrix.MTRANS_Y] - snoozeButton.getHeight());
        fllp.leftMargin = dm.widthPixels - (int)values[Matrix.MTRANS_X] - closeButton.getWidth();
        fllp.rightMargin = (int)values[Matrix.MTRANS_X];
        fllp.gravity = Gravity.TOP | Gravity.RIGHT;
        closeButton.setLayoutParams(fllp);
        closeButton.requestLayout();
        if (snoozeEnabled) {
	        fllp = (FrameLayout.LayoutParams)snoozeButton.getLayoutParams();
	        fllp.leftMargin = dm.widthPixels - (int)values[Matrix.MTRANS_X] - snoozeButton.getWidth();
	        fllp.rightMargin = (int)values[Matrix.MTRANS_X];
	        // The snooze button is pinned to the bottom-right corner by mirroring the same offsets
	        // from the bottom.
	        fllp.topMargin = (int)((float)dm.heightPixels - values[Matrix.MTRANS_Y] - snoozeButton.getHeight());
	        fllp.bottomMargin = (int)values[Matrix.MTRANS_Y];
	        fllp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
	        snoozeButton.setLayoutParams(fllp);
	        snoozeButton.requestLayout();
        }
        if (bugMeChoice != null) {
        	// Padding by the offsets on every side keeps the dialog inside the area the note image
        	// covers.
        	bugMeChoice.setPadding((int)values[Matrix.MTRANS_X], (int)values[Matrix.MTRANS_Y], 
        			(int)values[Matrix.MTRANS_X], (int)values[Matrix.MTRANS_Y]);
        	bugMeChoice.setVisibility(View.VISIBLE);
	    	ImageView sc = (ImageView)findViewById(R.id.bugMeSCImage);
	    	int width = sc.getWidth();
	    	TextView tv = (TextView)findViewById(R.id.bugOnText);
	    	// Each caption is made 10 pixels wider than the image above it.
	    	tv.setWidth(width+10);
	    	sc = (ImageView)findViewById(R.id.bugMeSCImage2);
	    	width = sc.getWidth();
	    	tv = (TextView)findViewById(R.id.bugOnText2);
	    	tv.setWidth(width+10);
        }
    }
	/**
	 * The timeout acts like a tap on snooze when the note can snooze, or else on close, so it
	 * takes the same alarm-handling path as a user tap.
	 */
	private Runnable autoEnd = new Runnable() {
		public void run() {
			onClick(findViewById(snoozeEnabled ? R.id.snoozeButton : R.id.closeButton));
		}
	};
	/**
	 * Posts the automatic end for the current note: 3 minutes for an alarm and 5 seconds
	 * otherwise, and nothing while the bug-me dialog is open.
	 */
	private void scheduleEnd() {
    	if (myHandler == null) // don't know why this can be null at this point...
    		myHandler = new Handler();
		// Clearing the pending timeout first ensures only the most recent note's timeout can fire.
		myHandler.removeCallbacks(autoEnd); // one timeout at a time
		if (bugMeChoice == null)
			if (isAlarmed) {
	    		myHandler.postDelayed(autoEnd, 3*60*1000);
			}
			else	
				myHandler.postDelayed(autoEnd, 5000);
	}
	@Override
    public void onWindowFocusChanged(boolean hasFocus) {
            super.onWindowFocusChanged(hasFocus);
            Log.d(TAG, "onWindowFocusChanged("+hasFocus+")"+noteId); 
            // Focus arrives after layout, when the image matrix and button sizes are known, so
            // positioning and the timeout start here.
            repositionButtons();
            scheduleEnd();
    }
    @SuppressLint("InlinedApi")
	protected void onResumeNoteAlert() {
    	super.onResume();
    	Log.d(TAG, "onResume()"+noteId);
		sm = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		accArr1 = new float[10];
		accSum1 = 0;
		accIndex1 = 0;
		accArr2 = new float[10];
		accSum2 = 0;
		accIndex2 = 0;
		SensorManager sensorMgr = (SensorManager)getSystemService(SENSOR_SERVICE);
        List<Sensor> sensorList = sensorMgr.getSensorList(Sensor.TYPE_ACCELEROMETER);
		for (Sensor s : sensorList) {       	
			try {
            	sensorMgr.registerListener(this, s, SensorManager.SENSOR_DELAY_NORMAL);
			}
			catch (ArrayIndexOutOfBoundsException e) {
				Log.d(TAG, "sensorList TYPE_ACCELEROMETER: "+e);
			}
			// The unconditional break limits registration to the first accelerometer in the list.
			break; // only the first accelerometer
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			sensorList = sensorMgr.getSensorList(Sensor.TYPE_LINEAR_ACCELERATION);
			for (Sensor s : sensorList) {       	
				try {
	            	sensorMgr.registerListener(this, s, SensorManager.SENSOR_DELAY_NORMAL);
				}
				catch (ArrayIndexOutOfBoundsException e) {
					Log.d(TAG, "sensorList TYPE_LINEAR_ACCELERATION: "+e);
				}
			}
		}
    }

    /**
     * Stops sensor updates and closes the alert if the screen has gone off, so a paused alert does
     * not remain behind the lock screen.
     */
    protected void onPauseNoteAlert() {
    	super.onPause();
    	Log.d(TAG, "onPause()"+noteId);
		try {
			sm.unregisterListener(this);
		}
		catch (Exception e) {
			Log.d(TAG, "onPause().unregisterListener: "+e);
		}
    	PowerManager pm = (PowerManager) getSystemService(Activity.POWER_SERVICE);
    	if (!pm.isScreenOn())
    		finish();
    }
    /**
     * Stops call-state listening, drops view and listener references and removes a pending timeout
     * before the platform teardown, whose exceptions are only logged.
     */
    protected void onDestroyNoteAlert() {
    	Log.d(TAG, "onDestroy()"+noteId);
        getWindow().getDecorView().setBackgroundColor(0);
        TelephonyManager telephonyManager =
              	(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(phoneStateListener,
              	PhoneStateListener.LISTEN_NONE);
    	noteImageView = null;
    	closeButton = null;
    	snoozeButton = null;
    	bugMeChoice = null;
    	phoneStateListener = null;
    	sm = null;
    	if (myHandler != null) {
    		myHandler.removeCallbacks(autoEnd);
    		myHandler = null;
    	}
    	try {
    		super.onDestroy();
    	}
    	catch (Exception e) {
    		Log.d(TAG, ""+e);
    	}
    }
    @Override
	public void onSensorChanged(SensorEvent event) {
    	// The first sensor to report feeds buffer 1, and any other sensor feeds buffer 2.
    	if (firstSensor == null)
    		firstSensor = event.sensor.toString();
		float dx, dy, dz;
    	if (firstSensor.equals(event.sensor.toString())) {
    		if (lastValues1 != null) {
		        dx = event.values[SensorManager.DATA_X] - lastValues1[SensorManager.DATA_X];
		        dy = event.values[SensorManager.DATA_Y] - lastValues1[SensorManager.DATA_Y];
		        dz = event.values[SensorManager.DATA_Z] - lastValues1[SensorManager.DATA_Z];
		        float acc1 = (float)Math.sqrt(dx*dx + dy*dy + dz*dz);
		        // if phone laying still, value is always 9.(something), motion or noise will make it differ significantly
				if (acc1 >= 9 && acc1 <= 10) // TODO: something more elegant
					acc1 = 0;
		    	// Ring-buffer update: the oldest slot is subtracted, the new value is added and
		    	// stored, and the index wraps at 10. For example, ten changes of 4.5 sum to 45 and
		    	// trigger.
		    	accSum1 -= accArr1[accIndex1];
		    	accSum1 += acc1;
		    	accArr1[accIndex1++] = acc1;
		    	accIndex1 %= accArr1.length;
    		}
    		lastValues1 = event.values;
    	}
    	else
    	{
    		if (lastValues2 != null) {
		        dx = event.values[SensorManager.DATA_X] - lastValues2[SensorManager.DATA_X];
		        dy = event.values[SensorManager.DATA_Y] - lastValues2[SensorManager.DATA_Y];
		        dz = event.values[SensorManager.DATA_Z] - lastValues2[SensorManager.DATA_Z];
		        float acc2 = (float)Math.sqrt(dx*dx + dy*dy + dz*dz);
		        // if phone laying still, value is always 9.(something), motion or noise will make it differ significantly
				if (acc2 >= 9 && acc2 <= 10) // TODO: something more elegant
					acc2 = 0;
		    	accSum2 -= accArr2[accIndex2];
		    	accSum2 += acc2;
		    	accArr2[accIndex2++] = acc2;
		    	accIndex2 %= accArr2.length;
    		}
    		lastValues2 = event.values;
    	}
    	// Shakes only end a non-alarm note outside the bug-me dialog; alarms must be closed or
    	// snoozed.
    	if (!isAlarmed && bugMeChoice == null && (accSum1 >= 45 || accSum2 >= 45)) {
    		Log.d(TAG, "onSensorChanged() says: phone shaken -> end alert");
    		// New empty buffers mean a single shake advances by only one note.
    		accArr1 = new float[10]; accSum1 = 0; // one shake goes on by one note
    		accArr2 = new float[10]; accSum2 = 0;
    		if (currentNoteIndex < notesToShow.size()) {
    			showNextAlert();
                repositionButtons();
                scheduleEnd();
    		}
    		else
    			finish();
    	}
	}
    @Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
    /**
     * Second dialog step: swaps the first screenshot panel for the second.
     */
    public void onOKButton2Click(View view) {
    	LinearLayout bugMeScreenshot = (LinearLayout) findViewById(R.id.bugMeScreenshot);
    	bugMeScreenshot.setVisibility(View.INVISIBLE);
    	bugMeScreenshot = (LinearLayout) findViewById(R.id.bugMeScreenshot2);
    	bugMeScreenshot.setVisibility(View.VISIBLE);
    }
	/**
	 * Last dialog step: hides the second panel, clears dialog mode so taps, timeouts and shakes
	 * work again, then shows the next note or finishes.
	 */
	public void onOKButton3Click(View view) {
    	LinearLayout bugMeScreenshot = (LinearLayout) findViewById(R.id.bugMeScreenshot2);
    	bugMeScreenshot.setVisibility(View.INVISIBLE);
    	bugMeChoice = null;
		if (currentNoteIndex < notesToShow.size()) {
			showNextAlert();
            repositionButtons();
            scheduleEnd();
		}
		else
			finish();
    }
	@SuppressLint("NewApi")
	public void onOKButtonClick(View view) {
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
        boolean systemBugMe =  p.getBoolean("showBotherMeNoteOnUnlock", true) ||
        		p.getBoolean("showBotherMeNoteOnScreenOn", false);
		boolean shallBeOn = true;
		ToggleButton toggleButton = (ToggleButton)findViewById(R.id.toggleButton);
		if (toggleButton != null)
			shallBeOn = toggleButton.isChecked();
		else
	    	try {
		    	Switch onOffSwitch = (Switch) findViewById(R.id.onOffSwitch);
		    	shallBeOn = onOffSwitch.isChecked();
	    	}
	    	catch (Exception e) {}
    	// currentNoteIndex already points past the shown note, so the shown note sits one slot
    	// back.
    	DataAdapter.BotherMeNoteInfo bnInfo = notesToShow.get(currentNoteIndex-1);
    	if (bnInfo != null) {
	    	bnInfo.setBugMeMode(shallBeOn ? 1 : 2);
	    	DataAdapter dataAdapter = new DataAdapter();
	    	dataAdapter.open(false);
	    	dataAdapter.updateBotherMeNote(bnInfo);
	    	dataAdapter.close();
    	}
        TextView tv = (TextView)findViewById(R.id.bugOnText);
        int counter = p.getInt("singleNoteDontBugMeCounter", 0);
        if (shallBeOn) { // don't bug me ignored so far 
        	// Saving the maximum stops the dialog from being offered again, and the system unlock
        	// display is turned back on if neither setting was on.
        	p.edit().putInt("singleNoteDontBugMeCounter", SINGLENOTDONTBUGME_MAXCOUNT).commit(); // inf.
        	if (!systemBugMe)
				p.edit().putBoolean("showBotherMeNoteOnUnlock", true).remove("lastBugMeDisableTime").commit();
        	tv.setText(R.string.bugMe_on);
        }
        else { // don't like to be bugged for this note this time
        	// Each refusal increments the counter. Starting from 0, the first refusal only stores
        	// mode 2 for the note; the second reaches 2 and disables both system settings; the
        	// third reaches the maximum of 3, after which the dialog is no longer shown.
        	p.edit().putInt("singleNoteDontBugMeCounter", counter+1).commit();
        	if (systemBugMe && counter+1 >= 2) {
        		long now = System.currentTimeMillis();
        		int disableLevel = p.getInt("bugMeDisableLevel", 0);
        		long t = p.getLong("lastBugMeDisableTime", 0);
    			// The disable level rises only when an earlier disable time exists and more than
    			// disabledBugMeInterval for the current level has passed since then.
    			if (t > 0 && now > NoteManagerActivity.disabledBugMeInterval[disableLevel] + t)
        			p.edit().putInt("bugMeDisableLevel", disableLevel+1).commit();
        		p.edit().putBoolean("showBotherMeNoteOnUnlock", false).
        			putBoolean("showBotherMeNoteOnScreenOn", false).
					putLong("lastBugMeDisableTime", now).
        			commit();
        	}
        	tv.setText(R.string.bugMe_off);
        }
		LinearLayout bugMeScreenshot = (LinearLayout) findViewById(R.id.bugMeScreenshot);
		bugMeScreenshot.setVisibility(View.VISIBLE);
		if (bugMeChoice != null)
			bugMeChoice.setVisibility(View.INVISIBLE);
		thisAlertInstanceAlreadyShowedBugMeDialogs = true;
    }

    @Override
    public void onClick(View view) {
    	// Inside the dialog every tap is ignored.
    	if (bugMeChoice == null) { // if not in bugMe dialog, buttons are enabled
    		if (myHandler != null)
    			myHandler.removeCallbacks(autoEnd);
			NotificationService.keepPlaying = false;
			if (noteId != -1) { // a single note to deal with given
				DataAdapter dataAdapter = new DataAdapter();
				dataAdapter.open(false);
				BotherMeNoteInfo bnInfo = dataAdapter.fetchBotherMeNote(noteId);
				if (bnInfo != null) {
			    	// AlarmManager treats pending intents with equal action, data and component as
			    	// the same, so cancel and set below replace any alarm registered with an equal
			    	// intent.
			    	Intent intent = new Intent("com.misatix.android.bothermenotesadfree.WAKEUP_NOTE", null, this, BootReceiver.class);
	            	intent.setData(Uri.parse("timer:"+bnInfo.getId()+","+bnInfo.getAlarmType()+","+bnInfo.getAlarmSound()));
	            	PendingIntent pendingIntent = PendingIntent.getBroadcast(
	            			App.getContext(), 0, intent, 0);
					// Bits above the low three hold the repeat type used to index
					// repeatTypeConsts.
					int repeatType = bnInfo.getAlarmType() >> 3;
			    	AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
			    	long now = System.currentTimeMillis();
			    	int snoozeInterval = bnInfo.getSnoozeInterval();
			    	// Close, or a note without snooze, ends a due alarm: a one-shot alarm is
			    	// cleared, and a repeating alarm is moved to its next occurrence.
			    	if ((view.getId() == R.id.closeButton || snoozeInterval == 0) && bnInfo.getAlarmTime() <= now) { // = disabled
			    		if (repeatType == 0) { // no repeat
			        		Log.d(TAG, "onClick(): removing alarm for note "+noteId);
			        		bnInfo.setAlarmType(0);
			        		bnInfo.setAlarmTime(0);
			        		bnInfo.setAlarmSound(null);
			        		dataAdapter.updateBotherMeNote(bnInfo);
			        		alarmManager.cancel(pendingIntent);
			    		}
			    		else {
			                Calendar cal = new GregorianCalendar();
			                cal.setTimeInMillis(bnInfo.getAlarmTime());
		    				// Index is repeatType (alarm type shifted right by 3): 1 = daily, 2 =
		    				// weekly, 3 = monthly, 4 = yearly. Index 0 is never used
		    				// because repeatType 0 takes the branch above.
		    				int[] repeatTypeConsts = new int[]{0,Calendar.DATE,Calendar.WEEK_OF_YEAR,Calendar.MONTH,Calendar.YEAR};
			        		int n = 0;
				    		// Each pass recomputes from the original time with n+1 units, so the
				    		// result is never shifted by month-end clamping. For example, monthly
				    		// from Jan 31 with now on Mar 5: n=1 gives the last day of February,
				    		// which is still past, and n=2 gives Mar 31.
				    		while (cal.getTimeInMillis() <= now) { // set recurring alarm beyond now() 
				                cal.setTimeInMillis(bnInfo.getAlarmTime());
				                cal.add(repeatTypeConsts[repeatType], ++n); // to prevent come back to start value (e.g. every next Feb. 30)
				    		}
				    		alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
			    		}
			    	}
			    	else {
			    	    // Taps on the note image with a snooze interval, or on snooze before the
			    	    // alarm time, end here; outside an alarm nothing is rescheduled.
			    	    if (isAlarmed && snoozeInterval > 0) { // snooze only for alarm and active snooze
			    			Log.d(TAG, "onClick(): snoozing alarm of note "+noteId);
			    			long alarmTime = bnInfo.getAlarmTime();
			    			// Rounds the elapsed time up to whole snooze intervals. With a
			    			// 5-minute interval (300000 ms) and now 7 minutes after the alarm:
			    			// (420000+299999)/300000 = 2, so the new time is alarm+10 minutes; at
			    			// exactly the alarm time the factor is 0.
			    			alarmTime += snoozeInterval*60*1000 * ( (now-alarmTime+snoozeInterval*60*1000-1) / (snoozeInterval*60*1000));
			    			alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, pendingIntent);
			    		}
			    	}
				}
				dataAdapter.close();
			}
			else {
				Log.d(TAG, "onClick(): just closing note stack");
			}
			// The bug-me screenshot panel is hidden before the next note so it cannot stay over
			// it.
			if (currentNoteIndex < notesToShow.size()) {
	    		LinearLayout bugMeScreenshot = (LinearLayout) findViewById(R.id.bugMeScreenshot);
	    		bugMeScreenshot.setVisibility(View.INVISIBLE);
				showNextAlert();
	            repositionButtons();
	            scheduleEnd();
			}
			else
				finish();
    	}
    }
    // kiwi
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Kiwi gets the result first, and the default handling runs only when Kiwi returns false.
      if (!Kiwi.onActivityResult(this, requestCode, resultCode, data)) {
        super.onActivityResult(requestCode, resultCode, data);
      }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
      // Each lifecycle override runs the alert's own handler first and then notifies Kiwi.
      onCreateNoteAlert(savedInstanceState);
      Kiwi.onCreate(this, true);
    }

    @Override
    public Dialog onCreateDialog(int id) {
      // A dialog from Kiwi takes precedence, and otherwise the platform default is used.
      Dialog dialog = Kiwi.onCreateDialog(this, id);
      if (dialog != null) {
        return dialog;
      }
      return super.onCreateDialog(id);
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle args) {
      // Kiwi is asked with the id alone, and args are passed only to the platform default.
      Dialog dialog = Kiwi.onCreateDialog(this, id);
      if (dialog != null) {
        return dialog;
      }
      return super.onCreateDialog(id, args);
    }

    @Override
    public void onDestroy() {
      onDestroyNoteAlert();
      Kiwi.onDestroy(this);
    }

    @Override
    public void onPause() {
      onPauseNoteAlert();
      Kiwi.onPause(this);
    }

    @Override
    public void onResume() {
      onResumeNoteAlert();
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
}
