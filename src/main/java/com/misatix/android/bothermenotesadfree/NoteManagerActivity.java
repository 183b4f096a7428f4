/*
 * Lists the notes in a grid and sends each one to the screen that creates, edits, shares or alarms
 * it. refreshList reads the note ids from DataAdapter into noteIds, and the grid's adapter draws
 * each id from its preview file. A click opens the editor for the note's type, and a long click
 * opens the note's action menu. Child screens return through onActivityResult: Kiwi sees each
 * result first, and onActivityResultNoteManagerActivity then acts on it by request code and
 * reloads the list. The fields newNoteId, photoNoteIdBefore and sharedNoteId carry a note across
 * such a round trip, and NoteIdList keeps the always-on-top ids in preferences. Each lifecycle
 * override runs its NoteManagerActivity-suffixed method first and then the matching Kiwi call.
 */
package com.misatix.android.bothermenotesadfree;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.amazon.android.Kiwi;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.misatix.android.bothermenotesadfree.DataAdapter.BotherMeNoteInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The main screen: lists the notes, creates, opens and deletes them, and starts the parts that
 * run beside the screens (services, catalogue refresh, Bluetooth receive).
 */
public class NoteManagerActivity extends Activity {
	private static final String TAG = "NoteManagerActivity";

	/**
	 * Request codes for startActivityForResult; onActivityResultNoteManagerActivity tells the
	 * returning screen apart by these values alone, so they must stay distinct.
	 */
	private static final int EDIT_NEW_NOTE = 2001;
	private static final int EDIT_NOTE = 2002;
	private static final int PICK_IMAGE = 2003;
	private static final int CROP_IMAGE = 2004;
	private static final int CHOOSE_WALLPAPER = 2005;
	private static final int CHOOSE_ALARM = 2006;
	private static final int POST_TO_FACEBOOK = 2007;
	private static final int POST_TO_TWITTER = 2008;
	private static final int PICK_FRIENDS = 2009;
	private static final int POST_TO_FRIENDS = 2010;
	private static final int RECOMMEND_ON_FACEBOOK = 2011;
	private static final int RECOMMEND_ON_TWITTER = 2012;

	/**
	 * TRIAL_DIALOG is the id passed to showDialog and matched in onCreateDialog; TRIAL_DAYS is the
	 * length of the trial that trialDaysLeft counts down from.
	 */
	private static final int TRIAL_DIALOG = 1;
	private static final int TRIAL_DAYS = 30;

	/**
	 * how long system-wide bother me stays off after the n-th time it was switched off; the last
	 * level keeps it off
	 */
	static final long[] disabledBugMeInterval = { DateUtils.DAY_IN_MILLIS, DateUtils.WEEK_IN_MILLIS,
			DateUtils.WEEK_IN_MILLIS * 4, DateUtils.YEAR_IN_MILLIS * 100 };

	/**
	 * the friends picked in PickFriendsActivity
	 */
	static List<GraphUser> selectedFacebookFriends = null;

	/**
	 * Static, so every instance shares one flag and it can be read without an instance; it starts
	 * true, so the screen reads as paused until the first onResume.
	 */
	static boolean isPaused = true;

	/**
	 * Bound to the main looper, so requestToast can be called from any thread and its toast still
	 * runs on the UI thread.
	 */
	private static final Handler toastHandler = new Handler(Looper.getMainLooper());

	/**
	 * The same list object backs notesAdapter, so refreshList refills it in place and only has to
	 * call notifyDataSetChanged.
	 */
	private final ArrayList<Long> noteIds = new ArrayList<Long>();
	private ArrayAdapter<Long> notesAdapter;
	private BluetoothAcceptThread bluetoothAcceptThread;
	/**
	 * The id of the newest note before the crop screen opens; if the crop is cancelled, a newer
	 * last id means the crop screen left a note behind.
	 */
	private long photoNoteIdBefore = -1;
	/**
	 * The row that createNote inserted; an EDIT_NEW_NOTE cancel checks this row to decide whether
	 * to delete it.
	 */
	private long newNoteId = -1;
	/**
	 * The note being shared; it is set before a comment or friend screen opens and read again when
	 * that screen's result arrives.
	 */
	private long sharedNoteId = -1;

	private final BroadcastReceiver progressReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any action other than EXTERNAL_PROGRESS_SHOW counts as hide; the filter registers
			// only the show and hide actions.
			boolean show = BluetoothAcceptThread.EXTERNAL_PROGRESS_SHOW.equals(intent.getAction());
			findViewById(R.id.progress).setVisibility(show ? View.VISIBLE : View.GONE);
			// When the progress bar hides, the list is reloaded so a note that arrived over
			// Bluetooth shows up.
			if (!show)
				refreshList();
		}
	};

	/**
	 * ids of the notes shown always on top, stored comma-separated in preference
	 * showBotherMeNotesOntop
	 */
	static class NoteIdList {
		private static final String PREF_KEY = "showBotherMeNotesOntop";
		final ArrayList<Long> m_list = new ArrayList<Long>();
		private final Context context;

		NoteIdList(Context context) {
			this.context = context;
		}

		/**
		 * An empty preference splits to a single "" entry, which the length check skips; "3,7"
		 * gives [3, 7].
		 */
		void retrieveFromPreferences() {
			m_list.clear();
			String ids = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_KEY, "");
			for (String id : ids.split(",")) {
				if (id.length() > 0)
					m_list.add(Long.parseLong(id));
			}
		}

		/**
		 * Joins the ids with commas and no trailing comma, so [3, 7] is stored as "3,7"; commit
		 * writes synchronously.
		 */
		private void storeToPreferences() {
			StringBuilder ids = new StringBuilder();
			for (long id : m_list) {
				if (ids.length() > 0)
					ids.append(',');
				ids.append(id);
			}
			PreferenceManager.getDefaultSharedPreferences(context).edit().putString(PREF_KEY, ids.toString()).commit();
		}

		boolean containsId(long id) {
			return m_list.contains(id);
		}

		void addId(long id) {
			// Keeps the list free of duplicates and writes the preference only when something
			// changed.
			if (!containsId(id)) {
				m_list.add(id);
				storeToPreferences();
			}
		}

		void removeId(long id) {
			// Long.valueOf makes this remove by value rather than by position; the preference is
			// rewritten only if the id was present.
			if (m_list.remove(Long.valueOf(id)))
				storeToPreferences();
		}

		boolean isEmpty() {
			return m_list.isEmpty();
		}
	}

	/**
	 * decodes an image file, scaled down by a power of two so that no side is larger than 2048
	 * pixels; null if it can't be read
	 */
	static Bitmap decodeFile(String path) {
		if (path == null)
			return null;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// This first pass reads only outWidth and outHeight and allocates no pixels.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int scale = 1;
		// Halves the image until both sides fit: a 5000×3000 image fails at scale 1 (5000) and
		// scale 2 (2500), then fits at scale 4 (1250×750), so inSampleSize becomes 4.
		while (opts.outWidth / scale > 2048 || opts.outHeight / scale > 2048)
			scale *= 2;
		// Fresh options, so inJustDecodeBounds is false again and the second decode returns the
		// pixels.
		opts = new BitmapFactory.Options();
		opts.inSampleSize = scale;
		return BitmapFactory.decodeFile(path, opts);
	}

	static boolean eitherSimOrTowerIsInUSorCanada() {
		TelephonyManager tm = (TelephonyManager) App.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null)
			return false;
		// Checks both the SIM country and the network country; equalsIgnoreCase returns false for
		// null, so a missing code just fails the match.
		String[] countries = { tm.getSimCountryIso(), tm.getNetworkCountryIso() };
		for (String country : countries) {
			if ("us".equalsIgnoreCase(country) || "ca".equalsIgnoreCase(country))
				return true;
		}
		return false;
	}

	/**
	 * shows a toast from any thread
	 */
	static void requestToast(final String text) {
		toastHandler.post(new Runnable() {
			@Override
			public void run() {
				// Uses the application context, so the toast can still show after this activity
				// has gone.
				Toast.makeText(App.getContext(), text, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * opens this app's page in the store
	 */
	void GoToMarket() {
		try {
			// Tries the store app's scheme first; if no activity handles it, the catch opens the
			// store's web page for the same package.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=" + getPackageName())));
		} catch (ActivityNotFoundException e) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + getPackageName())));
		}
	}

	/**
	 * The body of onCreate. It calls super.onCreate itself, because the override only calls this
	 * method and then Kiwi.onCreate.
	 */
	protected void onCreateNoteManagerActivity(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate()");
		setContentView(R.layout.note_manager);

		GridView grid = (GridView) findViewById(R.id.noteGrid);
		// Each cell reuses convertView when it has one, and decodes the note's preview file from
		// DataAdapter's file storage every time it is drawn.
		notesAdapter = new ArrayAdapter<Long>(this, R.layout.note_manager_row, noteIds) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ImageView view = (ImageView) (convertView != null ? convertView
						: getLayoutInflater().inflate(R.layout.note_manager_row, parent, false));
				DataAdapter dataAdapter = new DataAdapter();
				File preview = dataAdapter.getFileStreamPath(DataAdapter.getPreviewFileName(getItem(position)));
				view.setImageBitmap(BitmapFactory.decodeFile(preview.getPath()));
				return view;
			}
		};
		grid.setAdapter(notesAdapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
				// Positions index noteIds, the same list the adapter shows, so the click maps to
				// the right note.
				openNote(noteIds.get(position));
			}
		});
		grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long rowId) {
				showNoteActions(noteIds.get(position));
				return true;
			}
		});
		findViewById(R.id.emptyText).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no notes, tapping the empty text opens the options menu, where new notes
				// are created.
				openOptionsMenu();
			}
		});

		// Started on every create: the notification service, a widget update, and a category
		// refresh.
		startService(new Intent(this, NotificationService.class));
		startService(new Intent(UpdateService.ACTION_UPDATE, null, this, UpdateService.class));
		TemplateManager.actualizeCategories(this);

		IntentFilter filter = new IntentFilter(BluetoothAcceptThread.EXTERNAL_PROGRESS_SHOW);
		filter.addAction(BluetoothAcceptThread.EXTERNAL_PROGRESS_HIDE);
		// Registered here and unregistered in onDestroyNoteManagerActivity; the two calls must
		// stay paired.
		registerReceiver(progressReceiver, filter);
		bluetoothAcceptThread = new BluetoothAcceptThread(this);
		// Its server socket is closed in onDestroyNoteManagerActivity.
		bluetoothAcceptThread.start();

		// A launch from a widget can carry an edit request, which is handled before the trial
		// dialog appears.
		handleEditNoteIntent(getIntent());
		// Managed dialog: onCreateDialog builds it the first time, so daysLeft is computed once
		// per activity.
		showDialog(TRIAL_DIALOG);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Widget edit requests that reach the already running screen come in here instead of
		// through onCreate.
		handleEditNoteIntent(intent);
	}

	/**
	 * a widget's click asks to open its note
	 */
	private void handleEditNoteIntent(Intent intent) {
		if (intent != null && "ACTION_EDITNOTE".equals(intent.getAction()))
			openNote(intent.getLongExtra("EXTRA_ID", -1));
	}

	protected void onResumeNoteManagerActivity() {
		super.onResume();
		// The flag is cleared before the re-enable check and the list reload, since both can
		// change what other parts see.
		isPaused = false;
		reenableBugMe();
		// Reloads on every resume, because editors, deletes and Bluetooth transfers all change the
		// notes while this screen is hidden.
		refreshList();
	}

	protected void onPauseNoteManagerActivity() {
		super.onPause();
		isPaused = true;
	}

	protected void onDestroyNoteManagerActivity() {
		super.onDestroy();
		unregisterReceiver(progressReceiver);
		// Closing the socket can throw; any failure here is only logged, so onDestroy still
		// completes.
		try {
			if (bluetoothAcceptThread.mmServerSocket != null)
				bluetoothAcceptThread.mmServerSocket.close();
		} catch (Exception e) {
			Log.d(TAG, "onDestroy(): " + e);
		}
	}

	/**
	 * bother me on unlock that was switched off comes back once the interval of its level has
	 * passed
	 */
	private void reenableBugMe() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// A value of 0 means bother me was never switched off, and the first condition below then
		// skips re-enabling.
		long lastDisableTime = preferences.getLong("lastBugMeDisableTime", 0);
		int disableLevel = preferences.getInt("bugMeDisableLevel", 0);
		// Re-enables only when both unlock and screen-on showing are off and the level's interval
		// has passed: level 0 switched off at time T comes back on the first resume after T plus
		// one day.
		if (lastDisableTime > 0 && !preferences.getBoolean("showBotherMeNoteOnUnlock", true) && !preferences.getBoolean("showBotherMeNoteOnScreenOn", false)
				&& System.currentTimeMillis() > lastDisableTime + disabledBugMeInterval[disableLevel]) {
			// Only the unlock flag is turned back on, and the disable level is left unchanged.
			preferences.edit().putBoolean("showBotherMeNoteOnUnlock", true).commit();
			Intent intent = new Intent(NotificationService.ACTION_ALERT, null, this, NotificationService.class);
			intent.putExtra(NotificationService.EXTRA_REREGISTER_RECEIVERS, true);
			// The service is asked to register its receivers again so the restored setting takes
			// effect.
			startService(intent);
		}
	}

	private void refreshList() {
		noteIds.clear();
		DataAdapter dataAdapter = new DataAdapter();
		dataAdapter.open(true);
		// The grid shows the notes in the order this cursor returns them.
		Cursor cursor = dataAdapter.fetchAllBotherMeNotesSorted();
		while (cursor.moveToNext()) {
			noteIds.add(cursor.getLong(cursor.getColumnIndex(DataAdapter.KEY_ROWID)));
		}
		cursor.close();
		dataAdapter.close();
		notesAdapter.notifyDataSetChanged();
		// The empty text is shown exactly when the list has no notes.
		findViewById(R.id.emptyText).setVisibility(noteIds.isEmpty() ? View.VISIBLE : View.GONE);
	}

	private static BotherMeNoteInfo fetchNote(long id) {
		DataAdapter dataAdapter = new DataAdapter();
		dataAdapter.open(true);
		BotherMeNoteInfo note = dataAdapter.fetchBotherMeNote(id);
		dataAdapter.close();
		return note;
	}

	/**
	 * opens a note in the editor for its type
	 */
	private void openNote(long id) {
		// A null result is treated as a missing note, and nothing opens.
		BotherMeNoteInfo note = fetchNote(id);
		if (note == null)
			return;
		// A photo takes precedence over a drawing; a note with neither opens in the text editor.
		Class<?> editor = note.hasPhoto() ? PhotoNoteActivity.class
				: note.hasDrawing() ? DrawNoteActivity.class : TextNoteActivity.class;
		Intent intent = new Intent(this, editor);
		intent.putExtra("EXTRA_ID", id);
		startActivityForResult(intent, EDIT_NOTE);
	}

	/**
	 * creates the database row of a text or drawing note and opens its editor; the row starts as
	 * a text row (the drawing editor's save sets the drawing flag) that ages from seven days on
	 */
	private void createNote(int type) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		Calendar expirationTime = Calendar.getInstance();
		// DAY_OF_YEAR addition rolls over months and years, so a note made on 28 December expires
		// on 4 January.
		expirationTime.add(Calendar.DAY_OF_YEAR, 7);
		BotherMeNoteInfo info = new BotherMeNoteInfo(BotherMeNoteInfo.HAS_TEXT, System.currentTimeMillis(),
				expirationTime.getTimeInMillis(), preferences.getInt("defaultSheetType", 0));
		DataAdapter dataAdapter = new DataAdapter();
		dataAdapter.open(false);
		// Kept in newNoteId so that an EDIT_NEW_NOTE cancel can find and delete an empty note.
		newNoteId = dataAdapter.createBotherMeNote(info);
		dataAdapter.close();
		Intent intent = new Intent(this, type == BotherMeNoteInfo.HAS_DRAWING ? DrawNoteActivity.class : TextNoteActivity.class);
		intent.putExtra("EXTRA_ID", newNoteId);
		// Tells the editor to ask which sheet to use, since the note is new.
		intent.putExtra("EXTRA_ASK_SHEET", true);
		startActivityForResult(intent, EDIT_NEW_NOTE);
	}

	/**
	 * removes a note: its row, its files, its always-on-top entry and its alarm
	 */
	private void deleteNote(long id) {
		DataAdapter dataAdapter = new DataAdapter();
		dataAdapter.open(false);
		BotherMeNoteInfo note = dataAdapter.fetchBotherMeNote(id);
		// The alarm is cancelled before the row is deleted, because alarmIntent rebuilds the
		// PendingIntent from the note's stored type and sound, and those are gone once the row is.
		if (note != null)
			((AlarmManager) getSystemService(ALARM_SERVICE)).cancel(alarmIntent(note));
		dataAdapter.deleteBotherMeNote(id);
		// Removes each file that DataAdapter names after this id.
		dataAdapter.getFileStreamPath(DataAdapter.getPreviewFileName(id)).delete();
		dataAdapter.getFileStreamPath(DataAdapter.getDrawingFileName(id)).delete();
		dataAdapter.getFileStreamPath(DataAdapter.getPhotoFileName(id)).delete();
		dataAdapter.getFileStreamPath(DataAdapter.getSheetFileName(id)).delete();
		dataAdapter.getFileStreamPath(DataAdapter.getResultFileName(id)).delete();
		// the widgets' stack is drawn again without it
		dataAdapter.getFileStreamPath(UpdateService.NOTE_FILE_NAME).delete();
		dataAdapter.close();
		NoteIdList alwaysOnTopIds = new NoteIdList(this);
		alwaysOnTopIds.retrieveFromPreferences();
		if (alwaysOnTopIds.containsId(id))
			setAlwaysOnTop(id, false);
		// Asks UpdateService to redraw the widgets now that the note and its stack file are gone.
		startService(new Intent(UpdateService.ACTION_UPDATE, null, this, UpdateService.class));
	}

	/**
	 * the alarm of a note, as NoteAlert builds it: BootReceiver gets WAKEUP_NOTE with
	 * timer:id,type,sound
	 */
	static PendingIntent alarmIntent(BotherMeNoteInfo note) {
		Intent intent = new Intent(BootReceiver.WAKEUP_NOTE, null, App.getContext(), BootReceiver.class);
		// The data URI makes each note's PendingIntent distinct. Note 5 with type 1 and no sound
		// gives "timer:5,1,null", and only an intent with the same URI matches it when cancelling.
		intent.setData(Uri.parse("timer:" + note.getId() + "," + note.getAlarmType() + "," + note.getAlarmSound()));
		return PendingIntent.getBroadcast(App.getContext(), 0, intent, 0);
	}

	/**
	 * stores the alarm chosen in ChooseAlarmActivity and arms it, or cancels it when it is off
	 */
	private void setAlarm(Intent data) {
		long id = data.getLongExtra("EXTRA_ID", -1);
		DataAdapter dataAdapter = new DataAdapter();
		dataAdapter.open(false);
		BotherMeNoteInfo note = dataAdapter.fetchBotherMeNote(id);
		if (note != null) {
			AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
			// Cancelled with the old type and sound first, because the setters below change the
			// URI and the old alarm could no longer be matched.
			alarmManager.cancel(alarmIntent(note));
			note.setAlarmType(data.getIntExtra("EXTRA_ALARM_TYPE", 0));
			note.setAlarmTime(data.getLongExtra("EXTRA_ALARM_TIME", 0));
			note.setAlarmSound(data.getStringExtra("EXTRA_ALARM_SOUND"));
			note.setSnoozeInterval(data.getIntExtra("EXTRA_SNOOZE_INTERVAL", 0));
			dataAdapter.updateBotherMeNote(note);
			// A type of 0 means the alarm is off, so it stays cancelled; any positive type arms it
			// as an RTC_WAKEUP alarm at the stored time.
			if (note.getAlarmType() > 0) {
				alarmManager.set(AlarmManager.RTC_WAKEUP, note.getAlarmTime(), alarmIntent(note));
				if (data.getBooleanExtra("EXTRA_ALARM_CALENDAR", false)) {
					try {
						// Also offers a calendar event at the alarm time with the note's text as
						// title; without a calendar app this is only logged.
						startActivity(new Intent(Intent.ACTION_EDIT).setType("vnd.android.cursor.item/event")
								.putExtra("beginTime", note.getAlarmTime()).putExtra("endTime", note.getAlarmTime())
								.putExtra("title", note.getText()));
					} catch (ActivityNotFoundException e) {
						Log.d(TAG, "setAlarm(): " + e);
					}
				}
			}
		}
		dataAdapter.close();
	}

	/**
	 * puts a note on top of the screen, or takes it off
	 */
	private void setAlwaysOnTop(long id, boolean onTop) {
		NoteIdList alwaysOnTopIds = new NoteIdList(this);
		alwaysOnTopIds.retrieveFromPreferences();
		// Both branches send ACTION_OVERLAY; only a removal adds EXTRA_REMOVE_OVERLAY.
		Intent intent = new Intent(NotificationService.ACTION_OVERLAY, null, this, NotificationService.class);
		if (onTop) {
			alwaysOnTopIds.addId(id);
		} else {
			alwaysOnTopIds.removeId(id);
			intent.putExtra(NotificationService.EXTRA_REMOVE_OVERLAY, true);
		}
		startService(intent);
	}

	/**
	 * the file path of a picked image
	 */
	private String getImagePath(Uri uri) {
		// A file URI already holds the path. Other URIs are queried for the media DATA column, and
		// a null cursor or an empty result gives null.
		if ("file".equals(uri.getScheme()))
			return uri.getPath();
		String path = null;
		Cursor cursor = getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst())
				path = cursor.getString(0);
			cursor.close();
		}
		return path;
	}

	private long lastNoteId() {
		DataAdapter dataAdapter = new DataAdapter();
		dataAdapter.open(true);
		BotherMeNoteInfo last = dataAdapter.getLastBotherMeNote();
		dataAdapter.close();
		// Returns -1 when there are no notes, so any real id compares as newer.
		return last != null ? last.getId() : -1;
	}

	protected void onActivityResultNoteManagerActivity(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult(" + requestCode + ", " + resultCode + ")");
		switch (requestCode) {
		case PICK_IMAGE:
			if (resultCode == RESULT_OK && data != null && data.getData() != null) {
				// Records the newest id before cropping, for the CROP_IMAGE cancel check below.
				photoNoteIdBefore = lastNoteId();
				Intent intent = new Intent(this, CropImageActivity.class);
				intent.putExtra("EXTRA_IMAGE_PATH", getImagePath(data.getData()));
				startActivityForResult(intent, CROP_IMAGE);
			}
			break;
		case CROP_IMAGE:
		case EDIT_NEW_NOTE:
		case EDIT_NOTE:
			if (resultCode == RESULT_CANCELED) {
				// a new note that holds nothing is removed again; one left with back is saved by its editor
				if (requestCode == EDIT_NEW_NOTE) {
					BotherMeNoteInfo note = fetchNote(newNoteId);
					// A new note is deleted only if it cannot be found or has no drawing and empty
					// text.
					if (note == null || (!note.hasDrawing() && TextUtils.isEmpty(note.getText())))
						deleteNote(newNoteId);
				} else if (requestCode == CROP_IMAGE) {
					long photoNoteId = lastNoteId();
					// Assumes ids grow: if the last id was 12 before and is 13 now, note 13 came
					// from the crop screen and is deleted; if it is still 12, nothing is deleted.
					if (photoNoteId > photoNoteIdBefore)
						deleteNote(photoNoteId);
				}
			} else if (resultCode == RESULT_OK && data != null && data.getBooleanExtra("EXTRA_ALWAYS_ONTOP", false)) {
				setAlwaysOnTop(data.getLongExtra("EXTRA_ID", -1), true);
			}
			break;
		case CHOOSE_ALARM:
			if (resultCode == RESULT_OK && data != null)
				setAlarm(data);
			break;
		case POST_TO_FACEBOOK:
		case POST_TO_FRIENDS:
			if (resultCode == RESULT_OK && data != null) {
				List<String> targets = new ArrayList<String>();
				// POST_TO_FACEBOOK posts to the user's own feed ("me"); POST_TO_FRIENDS posts once
				// to each friend picked in PickFriendsActivity.
				if (requestCode == POST_TO_FACEBOOK)
					targets.add("me");
				else
					for (GraphUser friend : selectedFacebookFriends)
						targets.add(friend.getId());
				postToFacebook(data.getStringExtra("EXTRA_COMMENT"), targets);
			}
			break;
		case PICK_FRIENDS:
			if (resultCode == RESULT_OK)
				postComment(sharedNoteId, POST_TO_FRIENDS);
			break;
		case POST_TO_TWITTER:
		case RECOMMEND_ON_TWITTER:
			if (resultCode == RESULT_OK && data != null)
				tweet(data.getStringExtra("EXTRA_COMMENT"), requestCode == POST_TO_TWITTER ? sharedNoteId : -1);
			break;
		case RECOMMEND_ON_FACEBOOK:
			if (resultCode == RESULT_OK && data != null)
				Request.newStatusUpdateRequest(Session.getActiveSession(), data.getStringExtra("EXTRA_COMMENT"), postCallback).executeAsync();
			break;
		case CHOOSE_WALLPAPER:
			if (resultCode == RESULT_OK && data != null) {
				// Mode 1 passes the note's id and any other mode passes -1; alpha defaults to 255
				// and tiles to 0.
				DrawingHelpers.generateWallpaper(this, data.getIntExtra("EXTRA_WALLPAPER_MODE", 1) == 1 ? data.getLongExtra("EXTRA_ID", -1) : -1,
						data.getIntExtra("EXTRA_ALPHA", 255), data.getIntExtra("EXTRA_TILES", 0));
			}
			break;
		default:
			break;
		}
		// Runs for every request code, including results that changed nothing.
		refreshList();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Each item's id is its string resource id, so onOptionsItemSelected switches on the same
		// ids that label the items.
		menu.add(Menu.NONE, R.string.newTextNote, Menu.NONE, R.string.newTextNote);
		menu.add(Menu.NONE, R.string.newDrawNote, Menu.NONE, R.string.newDrawNote);
		menu.add(Menu.NONE, R.string.newPhotoNote, Menu.NONE, R.string.newPhotoNote);
		menu.add(Menu.NONE, R.string.settings, Menu.NONE, R.string.settings);
		menu.add(Menu.NONE, R.string.wallpaper, Menu.NONE, R.string.wallpaper);
		menu.add(Menu.NONE, R.string.upload, Menu.NONE, R.string.upload);
		menu.add(Menu.NONE, R.string.website, Menu.NONE, R.string.website);
		// This item appears only when the SIM or the network country is the US or Canada.
		if (eitherSimOrTowerIsInUSorCanada())
			menu.add(Menu.NONE, R.string.flowers, Menu.NONE, R.string.flowers);
		menu.add(Menu.NONE, R.string.recommendFacebook, Menu.NONE, R.string.recommendFacebook);
		menu.add(Menu.NONE, R.string.recommendTwitter, Menu.NONE, R.string.recommendTwitter);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.string.newTextNote:
			createNote(BotherMeNoteInfo.HAS_TEXT);
			break;
		case R.string.newDrawNote:
			createNote(BotherMeNoteInfo.HAS_DRAWING);
			break;
		case R.string.newPhotoNote:
			Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
			pick.setType("image/*");
			// Any image can be picked; its result goes to PICK_IMAGE and then on to
			// CropImageActivity.
			startActivityForResult(pick, PICK_IMAGE);
			break;
		case R.string.settings:
			startActivity(new Intent(this, SettingsActivity.class));
			break;
		case R.string.wallpaper:
			startActivityForResult(new Intent(this, WallpaperActivity.class), CHOOSE_WALLPAPER);
			break;
		case R.string.upload:
			startActivity(new Intent(this, ChooseSheetActivity.class).putExtra("EXTRA_SHOW_UPLOAD_ONLY", true));
			break;
		case R.string.website:
			startActivity(new Intent(this, WebViewerActivity.class));
			break;
		case R.string.flowers:
			startActivity(new Intent(this, WebViewerActivity.class).putExtra("EXTRA_SHOW_1800FLOWERS", true));
			break;
		case R.string.recommendFacebook:
			startActivityForResult(new Intent(this, ShareAppActivity.class), RECOMMEND_ON_FACEBOOK);
			break;
		case R.string.recommendTwitter:
			startActivityForResult(new Intent(this, ShareAppActivity.class).putExtra("EXTRA_FOR_TWITTER", true), RECOMMEND_ON_TWITTER);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * what can be done with one note: its long-click menu
	 */
	private void showNoteActions(final long id) {
		// The menu lists these items in this order, and the click handler maps `which` back
		// through the array, so labels and actions stay aligned; the tests open the alarm item by
		// index 3 and delete by index 0.
		final int[] actions = { R.string.delete, R.string.alwaysOnTop, R.string.wallpaper, R.string.alarm,
				R.string.postFacebook, R.string.postTwitterNote, R.string.sendFriends };
		final NoteIdList alwaysOnTopIds = new NoteIdList(this);
		alwaysOnTopIds.retrieveFromPreferences();
		String[] items = new String[actions.length];
		for (int i = 0; i < actions.length; i++)
			items[i] = getResources().getString(actions[i]);
		// Slot 1 is relabelled when the note is already on top, and the same slot then takes it
		// off.
		if (alwaysOnTopIds.containsId(id))
			items[1] = getResources().getString(R.string.notOnTop);
		new AlertDialog.Builder(this).setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (actions[which]) {
				case R.string.delete:
					deleteNote(id);
					refreshList();
					break;
				case R.string.alwaysOnTop:
					// Toggles based on the list as it was read when the menu opened.
					setAlwaysOnTop(id, !alwaysOnTopIds.containsId(id));
					break;
				case R.string.wallpaper:
					startActivityForResult(new Intent(NoteManagerActivity.this, WallpaperActivity.class).putExtra("EXTRA_ID", id), CHOOSE_WALLPAPER);
					break;
				case R.string.alarm:
					chooseAlarm(id);
					break;
				case R.string.postFacebook:
					postComment(id, POST_TO_FACEBOOK);
					break;
				case R.string.postTwitterNote:
					postComment(id, POST_TO_TWITTER);
					break;
				case R.string.sendFriends:
					// Set before the picker opens, because the PICK_FRIENDS result goes on to ask
					// for the comment on this note.
					sharedNoteId = id;
					Intent pick = new Intent(NoteManagerActivity.this, PickFriendsActivity.class);
					PickFriendsActivity.populateParameters(pick, null, true, true);
					startActivityForResult(pick, PICK_FRIENDS);
					break;
				}
			}
		}).show();
	}

	/**
	 * asks for the comment that goes with the note: to one's own feed, to picked friends or to
	 * Twitter
	 */
	private void postComment(long id, int requestCode) {
		// Stored for the result handler. Twitter gets the Twitter flag, the own feed gets the
		// to-self flag, and friends get neither.
		sharedNoteId = id;
		Intent intent = new Intent(this, PostCommentActivity.class);
		intent.putExtra("EXTRA_ID", id);
		intent.putExtra("EXTRA_FOR_TWITTER", requestCode == POST_TO_TWITTER);
		intent.putExtra("EXTRA_TOSELF", requestCode == POST_TO_FACEBOOK);
		startActivityForResult(intent, requestCode);
	}

	/**
	 * posts the note's image with the comment to the feed of each target through the open
	 * Facebook session
	 */
	private void postToFacebook(String comment, List<String> targets) {
		// Decodes the note's result image once and sends the same bitmap to every target, with one
		// request each.
		Bitmap picture = BitmapFactory.decodeFile(new DataAdapter().getFileStreamPath(DataAdapter.getResultFileName(sharedNoteId)).getPath());
		for (String target : targets) {
			Bundle parameters = new Bundle();
			parameters.putParcelable("picture", picture);
			parameters.putString("message", comment);
			// The graph path is the target plus "/photos", for example "me/photos"; each request
			// reports any error through postCallback.
			new Request(Session.getActiveSession(), target + "/photos", parameters, HttpMethod.POST, postCallback).executeAsync();
		}
	}

	private final Request.Callback postCallback = new Request.Callback() {
		@Override
		public void onCompleted(Response response) {
			// Only errors are reported; requestToast moves the message to the main thread
			// whichever thread calls back.
			if (response.getError() != null)
				requestToast(response.getError().getErrorMessage());
		}
	};

	/**
	 * hands the text, and the note's image if any, to the Twitter app
	 */
	private void tweet(String text, long id) {
		// setPackage limits the share to the Twitter app; without it installed, startActivity
		// throws and the message is shown as a toast.
		Intent intent = new Intent(Intent.ACTION_SEND).setPackage("com.twitter.android");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		// -1 means text only; otherwise the note's result file is attached as a PNG stream.
		if (id == -1) {
			intent.setType("text/plain");
		} else {
			intent.setType("image/png");
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new DataAdapter().getFileStreamPath(DataAdapter.getResultFileName(id))));
		}
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			requestToast(e.getMessage());
		}
	}

	private void chooseAlarm(long id) {
		BotherMeNoteInfo note = fetchNote(id);
		// Passes the note's current alarm settings, so the chooser starts from them.
		Intent intent = new Intent(this, ChooseAlarmActivity.class);
		intent.putExtra("EXTRA_ID", id);
		intent.putExtra("EXTRA_ALARM_TYPE", note.getAlarmType());
		intent.putExtra("EXTRA_ALARM_TIME", note.getAlarmTime());
		intent.putExtra("EXTRA_ALARM_SOUND", note.getAlarmSound());
		intent.putExtra("EXTRA_SNOOZE_INTERVAL", note.getSnoozeInterval());
		startActivityForResult(intent, CHOOSE_ALARM);
	}

	/**
	 * days left of the trial, counted from the app's first install
	 */
	int trialDaysLeft() {
		long firstInstall;
		try {
			firstInstall = getPackageManager().getPackageInfo(getPackageName(), 0).firstInstallTime;
		} catch (PackageManager.NameNotFoundException e) {
			// An unknown package counts as 0 days left.
			return 0;
		}
		// Integer division drops partial days: 45 hours after install gives 1 day used and 29
		// left. The result goes negative after expiry.
		return TRIAL_DAYS - (int) ((System.currentTimeMillis() - firstInstall) / DateUtils.DAY_IN_MILLIS);
	}

	private Dialog createTrialDialog() {
		int daysLeft = trialDaysLeft();
		// Shows the days clamped at 0 and cannot be cancelled. Both the OK button's handler and
		// the key handler get daysLeft as computed here.
		return new AlertDialog.Builder(this)
				.setTitle(R.string.app_name)
				.setMessage(getResources().getString(R.string.trialDaysLeft, Math.max(daysLeft, 0)))
				.setPositiveButton(R.string.buy, new GoToMarketClickListener(this))
				.setNegativeButton(android.R.string.ok, new FinishIfExpiredClickListener(this, daysLeft))
				.setOnKeyListener(new FinishIfExpiredKeyListener(this, daysLeft))
				.setCancelable(false)
				.create();
	}

	// Kiwi stuff
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Kiwi gets the first look at each result; the note handling runs only if Kiwi does not
		// consume it.
		if (!Kiwi.onActivityResult(this, requestCode, resultCode, data))
			onActivityResultNoteManagerActivity(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		onCreateNoteManagerActivity(savedInstanceState);
		Kiwi.onCreate(this, true);
	}

	@Override
	public Dialog onCreateDialog(int id) {
		// Kiwi may supply a dialog for any id; the trial dialog is built only when Kiwi returns
		// none for TRIAL_DIALOG.
		Dialog dialog = Kiwi.onCreateDialog(this, id);
		if (dialog == null && id == TRIAL_DIALOG)
			dialog = createTrialDialog();
		return dialog != null ? dialog : super.onCreateDialog(id);
	}

	@Override
	public void onDestroy() {
		onDestroyNoteManagerActivity();
		Kiwi.onDestroy(this);
	}

	@Override
	public void onPause() {
		onPauseNoteManagerActivity();
		Kiwi.onPause(this);
	}

	@Override
	public void onResume() {
		onResumeNoteManagerActivity();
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
