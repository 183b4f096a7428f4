/*
 * Robolectric tests for note alarms and bother-me alerts, run against the app's real screens and
 * services. Helpers build saved notes through NoteManagerTest and DataAdapter, and arm alarms with
 * the same PendingIntent that NoteManagerActivity builds. fire walks an alarm through BootReceiver
 * and NotificationService to the NoteAlert it starts. The main looper is advanced by hand, so
 * timed alert behaviour runs only when a test idles it. The static field that blocks new alerts is
 * reset before each test, and each test creates its NotificationService controller at most once.
 */
package com.misatix.android.bothermenotesadfree;

import static com.misatix.android.bothermenotesadfree.NoteManagerTest.fetch;
import static com.misatix.android.bothermenotesadfree.NoteManagerTest.mainScreen;
import static com.misatix.android.bothermenotesadfree.NoteManagerTest.noteAction;
import static com.misatix.android.bothermenotesadfree.NoteManagerTest.returnResult;
import static com.misatix.android.bothermenotesadfree.NoteManagerTest.savedNote;
import static com.misatix.android.bothermenotesadfree.NoteManagerTest.startNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.misatix.android.bothermenotesadfree.DataAdapter.BotherMeNoteInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Calendar;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
	/**
	 * One minute in milliseconds.
	 */
	static final int MINUTE = 60 * 1000;

	/**
	 * The shadow lets tests read, peek at and pop the scheduled alarms.
	 */
	static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	static void idle() {
		// Runs the tasks already posted to the main looper, without advancing the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** a saved note whose alarm is set and armed as the main screen does it */
	static long noteWithAlarm(int alarmType, long alarmTime, int snoozeInterval) {
		// The alarm fields are written straight to the row, skipping the chooser screen.
		long id = savedNote("alarm " + alarmType);
		DataAdapter dataAdapter = new DataAdapter();
		dataAdapter.open(false);
		BotherMeNoteInfo note = dataAdapter.fetchBotherMeNote(id);
		note.setAlarmType(alarmType);
		note.setAlarmTime(alarmTime);
		note.setSnoozeInterval(snoozeInterval);
		dataAdapter.updateBotherMeNote(note);
		dataAdapter.close();
		((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE))
				.set(AlarmManager.RTC_WAKEUP, alarmTime, NoteManagerActivity.alarmIntent(note));
		return id;
	}

	private ServiceController<NotificationService> service;

	@Before
	public void noAlertIsShowing() {
		// NotificationService blocks new alerts for 5 s after one in a static field, and the
		// test sandbox outlives the 5 s runnable of an earlier test
		ReflectionHelpers.setStaticField(NotificationService.class, "alarmAlertNoteId", -1L);
	}

	/** the running NotificationService, as the app starts it */
	ServiceController<NotificationService> service() {
		// JUnit makes a new instance for each test, so each test builds and creates its service at
		// most once.
		if (service == null)
			service = Robolectric.buildService(NotificationService.class).create();
		return service;
	}

	/** AlarmManager fires the note's alarm: BootReceiver, NotificationService, then NoteAlert */
	NoteAlert fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
		// the last alert is more than 5 s old
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		// Delivers the alarm's broadcast to BootReceiver, and idle lets it run.
		alarm.operation.send();
		idle();
		// Robolectric only records started services, so the ACTION_ALERT intent that BootReceiver
		// started is run through the controller here.
		service().withIntent(nextService(NotificationService.ACTION_ALERT)).startCommand(0, 1);
		idle();
		return showNextAlert();
	}

	static Intent nextService(String action) {
		return NoteManagerTest.startedService(action);
	}

	static NoteAlert showNextAlert() {
		// Checks that the activity started last is a NoteAlert and opens it with that same intent.
		Intent shown = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull(shown);
		assertEquals(NoteAlert.class.getName(), shown.getComponent().getClassName());
		// setup creates, starts and resumes the activity, and it is then given window focus.
		return Robolectric.buildActivity(NoteAlert.class, shown).setup().windowFocusChanged(true).get();
	}

	@Test
	public void alarmIsSetArmedWithACalendarEventAndCancelled() {
		long id = savedNote("dentist");
		// a calendar app is installed
		Intent calendar = new Intent(Intent.ACTION_EDIT).setType("vnd.android.cursor.item/event");
		// Registers an activity for the calendar edit intent, so setAlarm's event request can
		// resolve.
		ResolveInfo calendarApp = new ResolveInfo();
		calendarApp.activityInfo = new android.content.pm.ActivityInfo();
		calendarApp.activityInfo.packageName = "calendar";
		calendarApp.activityInfo.name = "Edit";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(calendar, calendarApp);

		NoteManagerActivity main = mainScreen();
		// First note, action index 3, which is the alarm item of the note's menu.
		noteAction(main, 0, 3);
		ChooseAlarmActivity chooser = startNext(main, ChooseAlarmActivity.class);
		((ToggleButton) chooser.findViewById(R.id.toggleButton)).setChecked(true);
		((CheckBox) chooser.findViewById(R.id.checkboxCalendar)).setChecked(true);
		chooser.onSaveButtonClick(null);
		returnResult(main, chooser);

		BotherMeNoteInfo note = fetch(id);
		assertEquals(1, note.getAlarmType());
		// The chooser's defaults give a snooze of 10 and a time about a minute ahead; the check
		// allows up to one minute either way.
		assertEquals(10, note.getSnoozeInterval());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertEquals(note.getAlarmTime(), alarm.triggerAtTime);
		assertTrue(Math.abs(note.getAlarmTime() - System.currentTimeMillis() - MINUTE) < MINUTE);
		Intent wakeup = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(BootReceiver.WAKEUP_NOTE, wakeup.getAction());
		// The type is 1 and the sound is null, which string concatenation writes as "null".
		assertEquals("timer:" + id + ",1,null", wakeup.getDataString());
		Intent event = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, event.getAction());
		assertEquals(note.getAlarmTime(), event.getLongExtra("beginTime", 0));

		noteAction(main, 0, 3);
		chooser = startNext(main, ChooseAlarmActivity.class);
		((ToggleButton) chooser.findViewById(R.id.toggleButton)).setChecked(false);
		chooser.onSaveButtonClick(null);
		returnResult(main, chooser);
		assertEquals(0, fetch(id).getAlarmType());
		assertTrue(alarms().getScheduledAlarms().isEmpty());
	}

	@Test
	public void choosingASoundWithoutARingtonePickerFallsBackToTheDefaultSound() {
		// With checkActivities on, starting an activity that nothing resolves throws, as on a
		// device with no ringtone picker.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		ActivityController<ChooseAlarmActivity> controller = Robolectric.buildActivity(ChooseAlarmActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ChooseAlarmActivity.class).putExtra("EXTRA_ID", 1L)
						.putExtra("EXTRA_ALARM_TYPE", 1)).setup();
		ChooseAlarmActivity chooser = controller.get();
		Spinner method = (Spinner) chooser.findViewById(R.id.alarmMethod);
		method.setSelection(1);
		idle();
		// The sound method falls back to position 0, and the saved alarm type is still 1.
		assertEquals(0, method.getSelectedItemPosition());
		idle();
		chooser.onSaveButtonClick(null);
		assertEquals(1, shadowOf(chooser).getResultIntent().getIntExtra("EXTRA_ALARM_TYPE", 0));
		controller.pause().stop().destroy();
	}

	@Test
	public void firedAlarmShowsTheNoteAndCloseClearsAOneShotAlarm() throws Exception {
		// A one-shot alarm a minute in the past with snooze 0 gets a close button and no snooze
		// button.
		long id = noteWithAlarm(1, System.currentTimeMillis() - MINUTE, 0);
		NoteAlert alert = fire(alarms().getNextScheduledAlarm());
		assertEquals(id, alert.getIntent().getLongExtra("EXTRA_ID", -1));
		assertNotNull(((android.widget.ImageView) alert.findViewById(R.id.noteImageView)).getDrawable());
		assertEquals(View.VISIBLE, alert.findViewById(R.id.closeButton).getVisibility());
		assertEquals(View.INVISIBLE, alert.findViewById(R.id.snoozeButton).getVisibility());
		// placed on the note's corner at its full size, not squeezed to a strip
		android.widget.ImageView close = (android.widget.ImageView) alert.findViewById(R.id.closeButton);
		idle();
		// The close button must be as tall as its drawable once layout has run.
		assertEquals(close.getDrawable().getIntrinsicHeight(), close.getHeight());

		alert.onClick(close);
		// Closing a one-shot alarm clears its type and leaves nothing scheduled.
		assertEquals(0, fetch(id).getAlarmType());
		assertTrue(alarms().getScheduledAlarms().isEmpty());
		assertTrue(alert.isFinishing());
	}

	@Test
	public void closingAMonthlyAlarmSetOnA31stMovesItToTheNextMonthEndAfterNow() throws Exception {
		// 31 January at 9:30 a year ago, so the alarm has passed many month ends.
		Calendar start = new GregorianCalendar();
		start.add(Calendar.YEAR, -1);
		start.set(Calendar.MONTH, Calendar.JANUARY);
		start.set(Calendar.DAY_OF_MONTH, 31);
		start.set(Calendar.HOUR_OF_DAY, 9);
		start.set(Calendar.MINUTE, 30);
		// 1 | 3 << 3 is 25. The type must survive closing unchanged, while the next trigger moves
		// to a month's last day at 9:30, after now and within 32 days.
		long id = noteWithAlarm(1 | 3 << 3, start.getTimeInMillis(), 10);
		NoteAlert alert = fire(alarms().getNextScheduledAlarm());
		alert.onClick(alert.findViewById(R.id.closeButton));

		assertEquals(1 | 3 << 3, fetch(id).getAlarmType());
		Calendar next = new GregorianCalendar();
		next.setTimeInMillis(alarms().getNextScheduledAlarm().triggerAtTime);
		assertTrue(next.getTimeInMillis() > System.currentTimeMillis());
		assertTrue(next.getTimeInMillis() < System.currentTimeMillis() + 32L * 24 * 60 * MINUTE);
		assertEquals(next.getActualMaximum(Calendar.DAY_OF_MONTH), next.get(Calendar.DAY_OF_MONTH));
		assertEquals(9, next.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, next.get(Calendar.MINUTE));
	}

	@Test
	public void snoozeAndTheAutoEndRearmAtTheNextSnoozeStep() throws Exception {
		// 25 minutes past with snooze 10: the next step of 10 minutes from the alarm time after
		// now is the 30-minute mark, so snoozing rearms at alarmTime + 30 minutes.
		long alarmTime = System.currentTimeMillis() - 25 * MINUTE;
		long id = noteWithAlarm(1, alarmTime, 10);
		NoteAlert alert = fire(alarms().getNextScheduledAlarm());
		assertEquals(View.VISIBLE, alert.findViewById(R.id.snoozeButton).getVisibility());
		alert.onClick(alert.findViewById(R.id.snoozeButton));
		assertEquals(alarmTime + 30 * MINUTE, alarms().peekNextScheduledAlarm().triggerAtTime);
		assertEquals(1, fetch(id).getAlarmType());

		alert = fire(alarms().getNextScheduledAlarm());
		// nobody answers for 3 minutes
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
		assertEquals(alarmTime + 30 * MINUTE, alarms().getNextScheduledAlarm().triggerAtTime);
		assertTrue(alert.isFinishing());
	}

	@Test
	public void bootStartsTheServiceOnlyWithAReason() {
		BootReceiver boot = new BootReceiver();
		// With unlock showing off and no alarm, boot starts no service; after an alarm is armed,
		// it does.
		prefs().edit().putBoolean("showBotherMeNoteOnUnlock", false).commit();
		boot.onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

		noteWithAlarm(1, System.currentTimeMillis() - MINUTE, 0);
		boot.onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(NotificationService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void unlockShowsDueAndBotherMeNotesNewestFirstAndShakingGoesOn() {
		long due = noteWithAlarm(1, System.currentTimeMillis() - MINUTE, 0);
		long quiet = savedNote("quiet");
		long botherMe = savedNote("bother me");
		DataAdapter dataAdapter = new DataAdapter();
		dataAdapter.open(false);
		BotherMeNoteInfo note = dataAdapter.fetchBotherMeNote(quiet);
		// Bother-me mode 2 keeps this note out of the unlock alert.
		note.setBugMeMode(2);
		dataAdapter.updateBotherMeNote(note);
		dataAdapter.close();
		// the bother-me question was answered before
		prefs().edit().putInt("singleNoteDontBugMeCounter", NoteAlert.SINGLENOTDONTBUGME_MAXCOUNT).commit();

		service();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		idle();
		NoteAlert alert = showNextAlert();
		assertTrue(alert.getIntent().getBooleanExtra("EXTRA_LIKE_BUGME", false));
		// Two notes are shown, newest first: the bother-me note, then the due one. The index is 1
		// before any shake.
		assertEquals(2, alert.notesToShow.size());
		assertEquals(botherMe, alert.notesToShow.get(0).getId());
		assertEquals(due, alert.notesToShow.get(1).getId());
		assertEquals(1, alert.currentNoteIndex);

		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// Twelve readings alternating between 0 and 6 on x make one shake, which moves the index
		// from 1 to 2.
		for (int i = 0; i < 12; i++)
			alert.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(accelerometer)
					.setValues(new float[] { i % 2 * 6f, 0, 0 }).build());
		assertEquals(2, alert.currentNoteIndex);
		// one shake goes on by one note: the last note stays up
		assertFalse(alert.isFinishing());
	}

	@Test
	public void aBotherMeNoteWhoseAlarmIsStillToComeKeepsItWhenItGoesAway() {
		// An alarm an hour ahead on a note that is shown on unlock.
		long later = System.currentTimeMillis() + 60 * MINUTE;
		long id = noteWithAlarm(1, later, 0);
		prefs().edit().putInt("singleNoteDontBugMeCounter", NoteAlert.SINGLENOTDONTBUGME_MAXCOUNT).commit();
		service();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		idle();
		NoteAlert alert = showNextAlert();
		// left alone, it goes away after 5 s
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(alert.isFinishing());
		// Auto-closing after 5 s keeps the alarm type and its scheduled time.
		assertEquals(1, fetch(id).getAlarmType());
		assertEquals(later, alarms().getNextScheduledAlarm().triggerAtTime);
	}

	@Test
	public void botherMeAnswerIsStoredAndTheSecondNoSwitchesBotherMeOff() {
		long id = savedNote("ask me");
		NoteAlert alert = Robolectric.buildActivity(NoteAlert.class,
				new Intent(RuntimeEnvironment.getApplication(), NoteAlert.class).putExtra("EXTRA_LIKE_BUGME", true)).setup().get();
		assertNotNull(alert.bugMeChoice);
		((ToggleButton) alert.findViewById(R.id.toggleButton)).setChecked(false);
		// Answering "no" gives this note mode 2 and counts 1, and unlock showing stays on. The
		// screenshot steps follow before the alert finishes.
		alert.onOKButtonClick(null);
		assertEquals(2, fetch(id).getBugMeMode());
		assertEquals(1, prefs().getInt("singleNoteDontBugMeCounter", 0));
		assertTrue(prefs().getBoolean("showBotherMeNoteOnUnlock", true));
		assertEquals(View.VISIBLE, alert.findViewById(R.id.bugMeScreenshot).getVisibility());
		alert.onOKButton2Click(null);
		assertEquals(View.VISIBLE, alert.findViewById(R.id.bugMeScreenshot2).getVisibility());
		alert.onOKButton3Click(null);
		assertTrue(alert.isFinishing());

		// a note left on the default asks again; the second "no" turns bother me off
		savedNote("ask me again");
		alert = Robolectric.buildActivity(NoteAlert.class,
				new Intent(RuntimeEnvironment.getApplication(), NoteAlert.class).putExtra("EXTRA_LIKE_BUGME", true)).setup().get();
		((ToggleButton) alert.findViewById(R.id.toggleButton)).setChecked(false);
		alert.onOKButtonClick(null);
		// The second "no" switches unlock showing off and stamps lastBugMeDisableTime, which
		// NoteManagerActivity.reenableBugMe reads later.
		assertFalse(prefs().getBoolean("showBotherMeNoteOnUnlock", true));
		assertTrue(prefs().getLong("lastBugMeDisableTime", 0) > 0);
	}

	@Test
	public void anAlarmDuringACallWaitsAndFiresAfterIt() throws Exception {
		long id = noteWithAlarm(1, System.currentTimeMillis() - MINUTE, 0);
		service();
		// the phone is unlocked, and the note is shown, a moment before the call
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		idle();
		showNextAlert();
		TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		// During a call, the fired alarm starts no activity and posts a single notification
		// instead.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		alarms().getNextScheduledAlarm().operation.send();
		idle();
		service().withIntent(nextService(NotificationService.ACTION_ALERT)).startCommand(0, 1);
		idle();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(notifications).size());

		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
		// After the call ends and 6 s pass, the waiting alert shows the note.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		NoteAlert alert = showNextAlert();
		assertEquals(id, alert.getIntent().getLongExtra("EXTRA_ID", -1));

		// a note whose alarm waits for the call's end is deleted before it ends
		long gone = noteWithAlarm(1, System.currentTimeMillis() - MINUTE, 0);
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		alarms().getNextScheduledAlarm().operation.send();
		idle();
		service().withIntent(nextService(NotificationService.ACTION_ALERT)).startCommand(0, 1);
		idle();
		// Second note, action index 0, which deletes it while its alert waits for the call to end.
		noteAction(mainScreen(), 1, 0);
		assertNull(fetch(gone));
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
		// This idle runs the waiting alert with its note already deleted; the test passes if that
		// finishes without an exception.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
	}
}
