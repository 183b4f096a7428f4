/*
 * Lets the user set an alarm for the item whose id arrives in EXTRA_ID. The settings are on/off,
 * alarm method, repetition, date, time, snooze interval and whether to add a calendar event, and
 * they go back to the caller as result extras. onCreate reads the extras into fields and a static
 * Calendar, then wires widgets whose listeners keep alarmType, snoozeInterval and calendar
 * current. onResume pushes calendar into the pickers and only then sets bAcceptTimeChanges, which
 * onPause clears, so picker callbacks write to calendar only between those two calls. Saving runs
 * from the save button, the home icon or Back: it reads the pickers once more, sets RESULT_OK with
 * all values and finishes. Lifecycle, dialog and result callbacks run the activity's own handler
 * and also hand off to Kiwi.
 */
package com.misatix.android.bothermenotesadfree;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CalendarView;
import android.widget.CalendarView.OnDateChangeListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.DatePicker;
import android.widget.DatePicker.OnDateChangedListener;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.TimePicker.OnTimeChangedListener;
import android.widget.ToggleButton;

import com.amazon.android.Kiwi;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Implements OnDateChangedListener because the date picker is initialised with this activity as
 * its listener, so date changes arrive in onDateChanged.
 */
public class ChooseAlarmActivity extends Activity implements OnDateChangedListener {
	private static final String TAG = "ChooseAlarmActivity";
	/**
	 * Request code used to recognise the ringtone picker's reply in
	 * onActivityResultChooseAlarmActivity.
	 */
	private static final int PICK_RINGTONE = 1631;

	/**
	 * Static, so it is shared by every instance of this activity; it is created in onCreate only
	 * when null and cleared in onDestroy, and holds the alarm date and time being edited.
	 */
	static Calendar calendar = null;
	/**
	 * Ringtone URI as a string, seeded from EXTRA_ALARM_SOUND and replaced by the picker's result;
	 * null when no tone is set.
	 */
	private static String chosenRingtone = null;
	/**
	 * Not used for any decision here; it is returned unchanged as EXTRA_ID so the caller can match
	 * the result to its item.
	 */
	private long idFromIntent = -1;	
	/**
	 * Packed value: the low three bits hold the alarm method as spinner position plus one, and the
	 * bits above hold the repetition position; 0 means the alarm is off. Example: method position
	 * 1 and repetition position 2 give 2 | (2 << 3) = 18.
	 */
	int alarmType = 0;

	DatePicker datepicker;
	TimePicker timepicker;
	/**
	 * Minutes between snoozes, 0 when snooze is off; sent back as EXTRA_SNOOZE_INTERVAL.
	 */
	int snoozeInterval = 10;
	
	/**
	 * True from the end of onResume until onPause, and briefly false while onDateChanged moves the
	 * calendar view; listeners ignore widget callbacks while it is false, so programmatic widget
	 * updates do not overwrite calendar.
	 */
	boolean bAcceptTimeChanges;
	
	/**
	 * Should we create a calendar entry?
	 */
	private boolean createCalendarEvent = false;

	CheckBox checkboxCalendar;
	/**
	 * Becomes true only when some activity can edit a calendar event; the on/off listeners use it
	 * to keep the checkbox disabled otherwise.
	 */
	boolean checkboxCalendarAllowed = false;
	
	/**
	 * Copies the date picker's new date into calendar, then moves the calendar view to the same
	 * day. Nothing happens before onCreate has built calendar or while changes are not accepted.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		if (calendar != null && bAcceptTimeChanges) {
			calendar.set(Calendar.YEAR, year);
			calendar.set(Calendar.MONTH, monthOfYear);
			calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				CalendarView calendarView = (CalendarView) findViewById(R.id.calendarView1);
				if (calendarView != null) {
				    // set a different date first, then the real one, so the calendar view updates

					bAcceptTimeChanges = false;
				    // Changes are switched off around these two setDate calls so the view's own
				    // change listener neither writes the offset date into calendar nor
				    // re-initialises the date picker.
				    calendarView.setDate(calendar.getTimeInMillis()+(-1702967296L));
				    calendarView.setDate(calendar.getTimeInMillis());
				    bAcceptTimeChanges = true;
				}
		    }
		}
	}

	/**
	 * Called by onCreate before Kiwi.onCreate. It expects the starting intent to carry extras, and
	 * it must run before onResume, which relies on calendar and the pickers found here.
	 */
	@SuppressLint("NewApi")
	protected void onCreateChooseAlarmActivity(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate()");
		setContentView(R.layout.choose_alarm);
		
		Bundle intentExtras = getIntent().getExtras();
		idFromIntent = intentExtras.getLong("EXTRA_ID", -1);
		alarmType = intentExtras.getInt("EXTRA_ALARM_TYPE", 0);
		snoozeInterval = intentExtras.getInt("EXTRA_SNOOZE_INTERVAL", 10);
		long alarmTime = intentExtras.getLong("EXTRA_ALARM_TIME", 0);
		chosenRingtone = intentExtras.getString("EXTRA_ALARM_SOUND");			

		// A calendar left over from an earlier instance is kept. An alarm time of 0 or less counts
		// as none and falls back to one minute from now.
		if (calendar == null) {
			calendar = new GregorianCalendar();
			if (alarmTime > 0)
				calendar.setTimeInMillis(alarmTime);
			else
				calendar.setTimeInMillis(System.currentTimeMillis() + 60000); // add one minute
		}		

		datepicker = (DatePicker) findViewById(R.id.date);
		timepicker = (TimePicker) findViewById(R.id.time);

		final TextView alarmText = (TextView) findViewById(R.id.alarmText);		
		alarmText.setEnabled(alarmType > 0);
		
		final Spinner alarmMethod = (Spinner) findViewById(R.id.alarmMethod);		
		ArrayAdapter<?> methodAdapter = new ArrayAdapter<Object>(
		  this,
		  R.layout.multiline_spinner_dropdown_item,
		  R.id.TextView01,
		  getResources().getStringArray(R.array.alarm_methods));
		alarmMethod.setAdapter(methodAdapter);
		// Method value back to spinner position. Example: alarmType 18 has low bits 2, so position
		// 1 is selected.
		if (alarmType > 0)
			alarmMethod.setSelection((alarmType & 0x07)-1);
		alarmMethod.setEnabled(alarmType > 0);
		alarmMethod.setOnItemSelectedListener( new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Skips callbacks while changes are not accepted or the alarm is off.
				if (!bAcceptTimeChanges)
					return;
				if (!alarmMethod.isEnabled())
					return;
				// Reselecting the current method returns here, so the initial selection made above
				// does not reopen the ringtone picker.
				if ((alarmType & 0x07)==(position+1))
					return;
				// 0xf8 keeps the repetition bits and clears the method bits before the new method
				// is stored. Example: 18 with position 0 becomes 16 | 1 = 17.
				alarmType &= 0xf8;
				alarmType |= position+1;
				// Method value 2 (position 1) opens the system ringtone picker for notification
				// tones; its answer comes back through onActivityResult.
				if (position+1==2) {
					try {
					    Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
					    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
					    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Select Tone");
					    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
					    startActivityForResult(intent, PICK_RINGTONE);
					} catch (Exception e) {
						// If the picker cannot be started, the method falls back to value 1 and
						// the spinner is moved back to position 0.
						alarmType &= 0xf8;
						alarmType |= 0x01;
						alarmMethod.setSelection((alarmType & 0x07) - 1);
					}					
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		
		
		final TextView repetitionText = (TextView) findViewById(R.id.repetitionText);
		repetitionText.setEnabled(alarmType > 0);
		
		final Spinner repetitionType = (Spinner) findViewById(R.id.repetitionType);
		ArrayAdapter<?> repetitionAdapter = new ArrayAdapter<Object>(
		  this,
		  R.layout.multiline_spinner_dropdown_item,
		  R.id.TextView01,
		  getResources().getStringArray(R.array.repetition_types));
		repetitionType.setAdapter(repetitionAdapter);
		repetitionType.setEnabled(alarmType > 0);
		if (alarmType > 0)
			repetitionType.setSelection(alarmType >> 3);
		repetitionType.setOnItemSelectedListener( new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Keeps the method bits and stores the repetition position above them. Example: 17
				// with position 1 becomes 1 | 8 = 9, and the date picker is disabled for that
				// repetition.
				alarmType &= 0x07;
				alarmType |= position << 3;
				datepicker.setEnabled(alarmType > 0 && position != 1);
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
			
		});

		if (datepicker != null) {
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH);
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			datepicker.setEnabled(alarmType > 0);
			// Shows calendar's date and registers this activity as the date picker's listener.
			datepicker.init(year, month, day, this);
		}
		if (timepicker != null) {
			timepicker.setOnTimeChangedListener(new OnTimeChangedListener() {
				@Override
				public void onTimeChanged(TimePicker view, int hourOfDay,
						int minute) {
					Log.d(TAG, "timepicker.onTimeChanged");
					// The listener's own arguments are ignored; hour and minute are read back from
					// the picker instead.
					if (bAcceptTimeChanges) {
						calendar.set(Calendar.HOUR_OF_DAY, timepicker.getCurrentHour());
						calendar.set(Calendar.MINUTE, timepicker.getCurrentMinute());
					}
				}
			});
		} 
		
	    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			CalendarView calendarView = (CalendarView) findViewById(R.id.calendarView1);
			if (calendarView != null) {
				calendarView.setEnabled(alarmType > 0);
			    calendarView.setDate(calendar.getTimeInMillis());						        
				calendarView.setOnDateChangeListener(new OnDateChangeListener() {
					@Override
					public void onSelectedDayChange(CalendarView view, int year,
							int month, int dayOfMonth) {
						if (bAcceptTimeChanges) {
							calendar.set(Calendar.YEAR, year);
							calendar.set(Calendar.MONTH, month);
							calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
							// Re-initialises the date picker to the day tapped in the calendar
							// view so both widgets show the same date.
							datepicker.init(year, month, dayOfMonth, ChooseAlarmActivity.this);
						}							
					}
				});
		    }			
	    }
	    
		final TextView snoozeText = (TextView) findViewById(R.id.snoozeText);
		final Spinner snoozeSpinner = (Spinner) findViewById(R.id.snoozeInterval);
		ArrayAdapter<?> snoozeAdapter = new ArrayAdapter<Object>(
				  this,
				  R.layout.multiline_spinner_dropdown_item,
				  R.id.TextView01,
				  getResources().getStringArray(R.array.snooze_interval));	
		snoozeSpinner.setAdapter(snoozeAdapter);
		snoozeSpinner.setEnabled(alarmType > 0 && snoozeInterval > 0);
		snoozeText.setEnabled(alarmType > 0 && snoozeInterval > 0);
		snoozeSpinner.setBackgroundColor(0xFFCBCBCB);
		if (snoozeInterval > 0)
			snoozeSpinner.setSelection(snoozeInterval == 120 ? 7 : (snoozeInterval == 60 ? 6 : (snoozeInterval == 45 ? 5 : (snoozeInterval == 30 ? 4 : snoozeInterval / 5 - 1))));
		snoozeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				// Positions 0 to 3 give 5, 10, 15 and 20 minutes by position * 5 + 5; positions 4
				// to 7 map to 30, 45, 60 and 120.
				snoozeInterval = (position == 7 ? 120 : (position == 6 ? 60 : (position == 5 ? 45 : (position == 4 ? 30 : position*5+5))));
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});

	    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Starts from the choice saved by the last save; onSaveButtonClick writes it back.
		createCalendarEvent = prefs.getBoolean("alarmCreateCalendarEvent", false);		

		checkboxCalendar = (CheckBox) findViewById(R.id.checkboxCalendar);
		if (checkboxCalendar != null) {
			PackageManager pm = this.getPackageManager();
			Intent intent = new Intent(Intent.ACTION_EDIT).setType("vnd.android.cursor.item/event");
			// The checkbox is set and enabled only when some activity handles editing a calendar
			// event; otherwise it keeps its layout state and checkboxCalendarAllowed stays false.
			if (pm.queryIntentActivities(intent, 0).size() > 0) {
			    checkboxCalendarAllowed = true;
			    checkboxCalendar.setChecked(createCalendarEvent);
			    checkboxCalendar.setEnabled(alarmType > 0);
			} 
		}

		// The layout offers either a ToggleButton pair or a Switch pair for alarm and snooze; the
		// two branches below set them up the same way.
		ToggleButton toggleButton = (ToggleButton) findViewById(R.id.toggleButton);		
		if (toggleButton != null) {
			toggleButton.setChecked(alarmType > 0);
			toggleButton.setOnCheckedChangeListener( new OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// Turning the alarm on keeps an existing method and repetition and only sets
					// method 1 when the alarm was off; turning it off clears every bit.
					if (isChecked) {
						if (alarmType < 1)
							alarmType = 1;
					} else {
						alarmType = 0;
					}
					alarmText.setEnabled(alarmType > 0);
					alarmMethod.setEnabled(alarmType > 0);
					repetitionText.setEnabled(alarmType > 0);
					repetitionType.setEnabled(alarmType > 0);
			
					datepicker.setEnabled(alarmType > 0);
				    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
						CalendarView calendarView = (CalendarView) findViewById(R.id.calendarView1);
						if (calendarView != null) {
							calendarView.setEnabled(alarmType > 0);
						}
				    }					
					timepicker.setEnabled(alarmType > 0);
					checkboxCalendar.setEnabled(alarmType > 0 && checkboxCalendarAllowed);

					ToggleButton toggleSnooze = 	((ToggleButton) 	findViewById(R.id.toggleSnooze)); 
					toggleSnooze.setEnabled(alarmType > 0);
					// Shows the current snooze state; the interval itself is changed only by the
					// snooze toggle's listener.
					toggleSnooze.setChecked(snoozeInterval > 0);
					snoozeSpinner.setEnabled(alarmType > 0 && snoozeInterval > 0);
					snoozeText.setEnabled(alarmType > 0 && snoozeInterval > 0);
				}
			});

			ToggleButton toggleSnooze = 	((ToggleButton) 	findViewById(R.id.toggleSnooze)); 
			toggleSnooze.setEnabled(alarmType > 0);
			toggleSnooze.setChecked(snoozeInterval > 0);
			toggleSnooze.setOnCheckedChangeListener( new OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// Switching snooze on always restarts at 10 minutes, which selects position 1;
					// switching it off stores 0.
					snoozeInterval = isChecked ? 10 : 0; 
					snoozeSpinner.setEnabled(snoozeInterval > 0);
					snoozeText.setEnabled(snoozeInterval > 0);
					if (snoozeInterval > 0)
						snoozeSpinner.setSelection(snoozeInterval == 120 ? 7 : (snoozeInterval == 60 ? 6 : (snoozeInterval == 45 ? 5 : (snoozeInterval == 30 ? 4 : snoozeInterval / 5 - 1))));
				}
			});
		} else
			try{
				// Same wiring as the ToggleButton branch; any exception thrown in this branch is
				// caught below and ignored.
				Switch onOffSwitch = (Switch) findViewById(R.id.onOffSwitch);		
				if (onOffSwitch != null) {
					onOffSwitch.setChecked(alarmType > 0);
					onOffSwitch.setOnCheckedChangeListener( new OnCheckedChangeListener() {
						
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							if (isChecked) {
								if (alarmType < 1)
									alarmType = 1;
							} else {
								alarmType = 0;
							}
							alarmText.setEnabled(alarmType > 0);
							alarmMethod.setEnabled(alarmType > 0);
							repetitionText.setEnabled(alarmType > 0);
							repetitionType.setEnabled(alarmType > 0);
					
							datepicker.setEnabled(alarmType > 0);
						    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
								CalendarView calendarView = (CalendarView) findViewById(R.id.calendarView1);
								if (calendarView != null) {
									calendarView.setEnabled(alarmType > 0);
								}
						    }					
							timepicker.setEnabled(alarmType > 0);
							checkboxCalendar.setEnabled(alarmType > 0 && checkboxCalendarAllowed);

							Switch onOffSnooze = (Switch) findViewById(R.id.onOffSnooze); 
							onOffSnooze.setEnabled(alarmType > 0);
							onOffSnooze.setChecked(snoozeInterval > 0);
							snoozeSpinner.setEnabled(alarmType > 0 && snoozeInterval > 0);
							snoozeText.setEnabled(alarmType > 0 && snoozeInterval > 0);
						}
					});
				}
	
				Switch onOffSnooze = (Switch) findViewById(R.id.onOffSnooze); 
				onOffSnooze.setEnabled(alarmType > 0);
				onOffSnooze.setChecked(snoozeInterval > 0);
				onOffSnooze.setOnCheckedChangeListener( new OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						snoozeInterval = isChecked ? 10 : 0; 
						snoozeSpinner.setEnabled(snoozeInterval > 0);
						snoozeText.setEnabled(snoozeInterval > 0);
						if (snoozeInterval > 0)
							snoozeSpinner.setSelection(snoozeInterval == 120 ? 7 : (snoozeInterval == 60 ? 6 : (snoozeInterval == 45 ? 5 : (snoozeInterval == 30 ? 4 : snoozeInterval / 4 - 1))));
					}
				});
			} catch (Exception e) {}

	    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
	        // The Up arrow in the action bar arrives in onOptionsItemSelected as
	        // android.R.id.home.
	        getActionBar().setDisplayHomeAsUpEnabled(true);
	    }

	}
	
	/**
	 * Up behaves like the save button: the choices are returned and the activity finishes.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	    		onSaveButtonClick(null);
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}	

	/**
	 * Called by onResume before Kiwi.onResume; refreshes the pickers from calendar and then starts
	 * accepting widget changes.
	 */
	@SuppressLint("NewApi")
	public void onResumeChooseAlarmActivity() {
		super.onResume();
		Log.d(TAG, "onResume()");
		
		if (timepicker != null && calendar != null) {
		    // Follows the system's 12/24-hour setting.
		    timepicker.setIs24HourView(android.text.format.DateFormat.is24HourFormat(App.getContext()));
			// set different values first, then the real ones, so the picker updates
		    timepicker.setCurrentHour((calendar.get(Calendar.HOUR_OF_DAY) + 1)%24);
		    // Moving to a different value first forces the picker to redraw. Example: for 23:59
		    // the picker is first set to 0:00 and then back to 23:59.
		    timepicker.setCurrentMinute((calendar.get(Calendar.MINUTE) + 1)%60);
			// actual, correct values for time
		    timepicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		    timepicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
		    timepicker.setEnabled(alarmType > 0);
		}

	    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			CalendarView calendarView = (CalendarView) findViewById(R.id.calendarView1);
			if (calendarView != null && calendar != null) {
			    // set a different date first, then the correct one, so the calendar view updates
			    calendarView.setDate(calendar.getTimeInMillis()+(-1702967296L));
			    calendarView.setDate(calendar.getTimeInMillis());
			}
	    }

		// Set last, so the picker updates above reach onTimeChanged while changes are still
		// ignored and do not alter calendar.
		bAcceptTimeChanges = true;
	}
			
	/**
	 * Called by onPause; stops widget callbacks from changing calendar while the activity is not
	 * in front.
	 */
	protected void onPauseChooseAlarmActivity() {
		super.onPause();
		Log.d(TAG, "onPause()");
		bAcceptTimeChanges = false;
		timepicker.clearFocus();
	}		
	
	/**
	 * Handles only the ringtone picker's reply, and only when Kiwi has not consumed the result.
	 */
	protected void onActivityResultChooseAlarmActivity(int requestCode, int resultCode, Intent intent) {
		if (requestCode != PICK_RINGTONE)
			return;
		// A cancelled picker leaves chosenRingtone unchanged, while
		// choosing "none" sets it to null.
		if (resultCode==Activity.RESULT_OK) {
			Uri uri = (Uri) intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			if (uri != null)
				chosenRingtone = uri.toString();
			else
				chosenRingtone = null;
		}
	}
	
	/**
	 * Also run by Up and Back. The intent only carries result data back to the caller through
	 * setResult.
	 */
	public void onSaveButtonClick(View view) {
		Log.d(TAG, "onSaveButtonClick()");
		Intent intent = new Intent(this, ChooseAlarmActivity.class);
		
		// When the alarm is on, date and time are read straight from the pickers and seconds are
		// set to 0. When it is off, no EXTRA_ALARM_TIME is sent.
		if (calendar != null && alarmType > 0) {
			// Clearing focus first commits a value still being edited in the picker before it is
			// read.
			datepicker.clearFocus();
			calendar.set(Calendar.YEAR, datepicker.getYear());
			calendar.set(Calendar.MONTH, datepicker.getMonth());
			calendar.set(Calendar.DAY_OF_MONTH, datepicker.getDayOfMonth());			
			timepicker.clearFocus();
			calendar.set(Calendar.HOUR_OF_DAY, timepicker.getCurrentHour());
			calendar.set(Calendar.MINUTE, timepicker.getCurrentMinute());
			calendar.set(Calendar.SECOND, 0);
			intent.putExtra("EXTRA_ALARM_TIME", calendar.getTimeInMillis());
		} 
		
		// The preference is updated only when the checkbox is visible; otherwise the value loaded
		// in onCreate is returned.
		if (checkboxCalendar != null && checkboxCalendar.getVisibility() == View.VISIBLE) { 		
			createCalendarEvent = checkboxCalendar.isChecked();
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			prefs.edit().putBoolean("alarmCreateCalendarEvent", createCalendarEvent).commit();
		}

		intent.putExtra("EXTRA_ALARM_TYPE", alarmType); 
		intent.putExtra("EXTRA_ALARM_SOUND", chosenRingtone); 
		intent.putExtra("EXTRA_ALARM_CALENDAR", createCalendarEvent); 
		intent.putExtra("EXTRA_SNOOZE_INTERVAL", snoozeInterval); 
		intent.putExtra("EXTRA_ID", idFromIntent);

		setResult(Activity.RESULT_OK, intent);			
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back saves like the save button; the key still goes to the superclass afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onSaveButtonClick(null);
		}
		return super.onKeyDown(keyCode, event);  
	}

	/**
	 * Called by onDestroy; clearing the static calendar makes the next onCreate build it from the
	 * intent again.
	 */
	public void onDestroyChooseAlarmActivity() {
		super.onDestroy();
		Log.d(TAG, "onDestroy()");
		calendar = null;
	}

	/**
	 * Kiwi sees the result first; the activity's own handler runs only when Kiwi returns false.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (!Kiwi.onActivityResult(this, requestCode, resultCode, data)) {
			onActivityResultChooseAlarmActivity(requestCode, resultCode, data);
		}
	}

	/**
	 * The activity's own setup runs first, including super.onCreate, and Kiwi.onCreate follows.
	 */
	@Override
	public void onCreate(Bundle bundle) {
		onCreateChooseAlarmActivity(bundle);
		Kiwi.onCreate(this, true);
	}

	@Override
	public Dialog onCreateDialog(int id) {
		// Uses Kiwi's dialog for this id when it returns one, otherwise the default.
		Dialog dialog = Kiwi.onCreateDialog(this, id);
		return dialog != null ? dialog : super.onCreateDialog(id);
	}

	@Override
	public Dialog onCreateDialog(int id, Bundle bundle) {
		// Same as the one-argument form, with the bundle passed to the default.
		Dialog dialog = Kiwi.onCreateDialog(this, id);
		return dialog != null ? dialog : super.onCreateDialog(id, bundle);
	}

	/**
	 * Each lifecycle override below runs the activity's handler, which calls the matching
	 * superclass method, and then the matching Kiwi method.
	 */
	@Override
	public void onDestroy() {
		onDestroyChooseAlarmActivity();
		Kiwi.onDestroy(this);
	}

	@Override
	public void onPause() {
		onPauseChooseAlarmActivity();
		Kiwi.onPause(this);
	}

	@Override
	public void onResume() {
		onResumeChooseAlarmActivity();
		Kiwi.onResume(this);
	}

	@Override
	public void onStart() {
		// No own handling here: the superclass method runs, then Kiwi's.
		super.onStart();
		Kiwi.onStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		Kiwi.onStop(this);
	}

}
