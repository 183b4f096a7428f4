/*
 * Keeps the home-screen widgets of both providers, AppWidget and AppWidget2, showing rendered note
 * images, and rotates revolving widgets through the notes every 9 seconds. On ACTION_UPDATE,
 * onStartCommand starts a background thread. That thread re-renders the combined PNG of up to
 * three notes when it is stale, pushes a view to each widget through updateWidgetView, reschedules
 * the revolve runnable and then starts or stops NotificationService. The static fields are shared
 * by that thread, the revolve runnable and updateWidgetView. updateWidgetView sets
 * anyRevolvingWidget, so the widget updates must run before the flag is checked for rescheduling.
 */
package com.misatix.android.bothermenotesadfree;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.File;
import java.io.FileOutputStream;

public class UpdateService extends Service {
	private static final String TAG = "UpdateService";
	public static final String ACTION_UPDATE = "ACTION_UPDATE";
	public static final String NOTE_FILE_NAME = "BotherMeNote.png";

	/**
	 * Created when the class loads, so it is bound to the looper of the thread that loads it;
	 * every revolve run is posted here.
	 */
	private static Handler myHandler = new Handler();

	/**
	 * Set by updateWidgetView when any widget is in revolving mode (its stored note id is 0), and
	 * cleared at the start of every onStartCommand.
	 */
	static boolean anyRevolvingWidget = false;
	/**
	 * How many rows back from the last cursor row the revolving widgets show; for example, with 3
	 * notes it goes 1, 2, then 3 wraps to 0.
	 */
	static int currentRevolvePos = 0;
	/**
	 * Prevents revolve from being posted twice while one post is still waiting.
	 */
	static boolean runnablePending = false;

	/**
	 * Advances the rotation by one note, refreshes every widget of both providers and re-posts
	 * itself while revolving widgets exist and the screen is on.
	 */
	private Runnable revolve = new Runnable() {
		public void run() {
			runnablePending = false;

			currentRevolvePos++;
			DataAdapter dataAdapter = new DataAdapter();
			dataAdapter.open(true);
			Cursor result = dataAdapter.fetchAllBotherMeNotes();
			int count = result.getCount();
			// With no notes the count is 0, so the position falls back to 0.
			if (currentRevolvePos >= count)
				currentRevolvePos = 0;
			result.close();
			dataAdapter.close();

			int[] appWidgetIds;
			AppWidgetManager appWidgetManager = AppWidgetManager
					.getInstance(UpdateService.this);

			// update widgets
			appWidgetIds = appWidgetManager
					.getAppWidgetIds(new ComponentName(UpdateService.this,
							AppWidget.class));
			for (int i = 0; i < appWidgetIds.length; i++)
				updateWidgetView(appWidgetIds[i]);

			appWidgetIds = appWidgetManager
					.getAppWidgetIds(new ComponentName(UpdateService.this,
							AppWidget2.class));
			for (int i = 0; i < appWidgetIds.length; i++)
				updateWidgetView(appWidgetIds[i]);

			// reschedule if screen is on
			if (anyRevolvingWidget) {
				// With the screen off nothing is posted, so the rotation stops until the next
				// onStartCommand schedules it again.
				PowerManager powerMan = (PowerManager) getSystemService(Context.POWER_SERVICE);
				if (powerMan.isScreenOn() && !runnablePending) {
					runnablePending = true;
					myHandler.postDelayed(revolve, 9000);
				}
			}

		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		// only respond to my own intents
		String action = intent != null ? intent.getAction() : null;
		Log.d(TAG, String.format("onStartCommand() - intent: %s", action));
		// Cleared here, before the worker thread runs, so that only the widget updates below can
		// turn it back on.
		anyRevolvingWidget = false;
		if (action != null && action.equals(ACTION_UPDATE)) {
			// Database, file and bitmap work run off the main thread; the return value is decided
			// right away.
			new Thread(new Runnable() {
				public void run() {

					// intent can be null
					int[] appWidgetIds = null;
					if (intent != null) {
						appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
						if (appWidgetIds != null) {
							Log.d(TAG, "onStartCommand_appWidgetIds: " + appWidgetIds.length);
							for (int i = 0; i < appWidgetIds.length; i++)
								Log.d(TAG, "onStartCommand_appWidgetId: " + appWidgetIds[i]);
						}
					}
					// With no explicit ids, every widget of both providers is collected; for
					// example, 2 ids and 1 id give an array of 3, with the second provider's id at
					// index 2.
					if (appWidgetIds == null) {
						AppWidgetManager appWidgetManager = AppWidgetManager
								.getInstance(UpdateService.this);

						ComponentName thisWidget1 = new ComponentName(
								getPackageName(), AppWidget.class.getName());
						int[] appWidgetIds1 = appWidgetManager
								.getAppWidgetIds(thisWidget1);

						ComponentName thisWidget2 = new ComponentName(
								getPackageName(), AppWidget2.class.getName());
						int[] appWidgetIds2 = appWidgetManager
								.getAppWidgetIds(thisWidget2);

						appWidgetIds = new int[appWidgetIds1.length
								+ appWidgetIds2.length];
						System.arraycopy(appWidgetIds1, 0, appWidgetIds, 0, appWidgetIds1.length);
						System.arraycopy(appWidgetIds2, 0, appWidgetIds, appWidgetIds1.length, appWidgetIds2.length);
					}

					SharedPreferences preferences = PreferenceManager
							.getDefaultSharedPreferences(UpdateService.this);

					try {
						// Cancels any waiting rotation so a single new one is scheduled after this
						// update.
						myHandler.removeCallbacks(revolve);
						runnablePending = false;

						DataAdapter dataAdapter = new DataAdapter();
						dataAdapter.open(true);
						Cursor result = dataAdapter.fetchAllBotherMeNotes();
						// The last row is read as the note whose text becomes the ticker text.
						result.moveToLast();
						DataAdapter.BotherMeNoteInfo newestNote = DataAdapter
								.createBotherMeNoteInfoFromCursor(result);
						int count = result.getCount();

						// get the bothermenote.png file
						File resultFile = dataAdapter
								.getFileStreamPath(NOTE_FILE_NAME);

						if (count > 0) {
							// render the note(s)
							int tilesMax = Math.min(count, 3);
							// The array is filled from the back: with 5 notes, tilesMax is 3, the
							// last row goes to index 2, the row before it to 1 and the next
							// earlier row to 0, so the tiles stay in cursor order.
							int i = tilesMax;

							DataAdapter.BotherMeNoteInfo[] tileNote = new DataAdapter.BotherMeNoteInfo[tilesMax];
							boolean renderNeeded = false;
							do {
								tileNote[--i] = DataAdapter
										.createBotherMeNoteInfoFromCursor(result);
								// File.lastModified is 0 for a missing file, so every note counts
								// as newer then. A note's expiry triggers a re-render only after
								// the PNG is more than one day old.
								renderNeeded |= tileNote[i].getCreationTime() > resultFile
										.lastModified();
								long now = System.currentTimeMillis();
								// one day in milliseconds
								renderNeeded |= tileNote[i].getExpirationTime() > resultFile
										.lastModified()
										&& resultFile.lastModified()
												+ DateUtils.DAY_IN_MILLIS < now;
								if (i > 0)
									result.moveToPrevious();
							} while (i > 0);

							// render only if we don't have an existing render
							// file or there has been an entry or exit
							if (!resultFile.exists() || renderNeeded) {
								Bitmap resultBitmap = DrawingHelpers.renderBotherMeNote(
										UpdateService.this, dataAdapter, tileNote);
								if (resultBitmap != null) {
									// write current note file
									FileOutputStream out = dataAdapter
											.openFileOutput(
													NOTE_FILE_NAME);
									resultBitmap.compress(
											Bitmap.CompressFormat.PNG, 100, out);
									out.close();
								}
							}
						}

						// The cursor and adapter are closed whether or not anything was rendered.
						result.close();
						dataAdapter.close();

						if (appWidgetIds != null) {
							for (int i = 0; i < appWidgetIds.length; i++)
								updateWidgetView(appWidgetIds[i]);
						}

						// reschedule if screen is on
						if (anyRevolvingWidget) {
							PowerManager powerMan = (PowerManager) getSystemService(Context.POWER_SERVICE);
							if (powerMan.isScreenOn() && !runnablePending) {
								runnablePending = true;
								myHandler.postDelayed(revolve, 9000);
							}
						}

						// update the status bar notification
						if (!preferences.getBoolean("disableNotifications", false)) {
							Intent serviceIntent = new Intent(
									NotificationService.ACTION_UPDATE, null,
									UpdateService.this, NotificationService.class);

							if (count > 0) {
								serviceIntent
										.putExtra(
												NotificationService.EXTRA_TEXT,
												getResources()
														.getString(
																R.string.app_name));
								serviceIntent
										.putExtra(
												NotificationService.EXTRA_TICKER_TEXT,
												newestNote.getText());
								startService(serviceIntent);
							} else {
								stopService(serviceIntent);
							}
						}
					} catch (Exception e) {
						Log.d(TAG, "onStartCommand(): " + e);
					}

				}
			}).start();
		} else {
			// Other actions do nothing, and the service is not restarted after being killed;
			// ACTION_UPDATE returns START_STICKY instead.
			return START_NOT_STICKY;
		}
		return START_STICKY;
	}

	@SuppressLint("WorldReadableFiles")
	Uri uriToShow(File resultFile, String fileName) {
		Uri resultFileUri = Uri.fromFile(resultFile);
		try {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN
					&& !resultFile.getAbsolutePath().contains(
							App.getContext().getFilesDir().getPath())) {
				// make an internal copy
				String internalResultFileString = App.getContext()
						.getFilesDir().getPath()
						+ File.separator + fileName;
				File internalResultFile = new File(internalResultFileString);
				if (!internalResultFile.exists()
						|| internalResultFile.lastModified() < resultFile
								.lastModified()) {
					FileOutputStream internalResultOut = App.getContext()
							.openFileOutput(
									fileName, Context.MODE_WORLD_READABLE);
					DataAdapter dataAdapter = new DataAdapter();
					dataAdapter.open(true);
					SettingsActivity.copyFile(
							dataAdapter.openFileInput(fileName),
							internalResultOut);
					dataAdapter.close();
				}

				// show internal file
				resultFileUri = Uri.parse(internalResultFileString);
			}
		} catch (Exception e) {
			Log.d(TAG, "uriToShow(): " + e);
		}
		return resultFileUri;
	}

	/**
	 * Builds one widget's view from the stored value "widget<id>": 0 means revolving, a positive
	 * value names a fixed note and a negative value uses the combined PNG. A widget with no stored
	 * value gets 0 if the app-wide "revolvingWidget" flag is true (its default), and -1 otherwise.
	 */
	void updateWidgetView(int appWidgetId) {
		try {
			// remember it, if we have to revolve widgets
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(this);
			boolean oldAppwideRevolving = preferences.getBoolean(
					"revolvingWidget", true);
			long noteId = preferences.getLong("widget" + appWidgetId,
					oldAppwideRevolving ? 0 : -1);
			Log.d(TAG, "updateWidgetView(" + appWidgetId + "): " + "noteId="
					+ noteId);

			DataAdapter dataAdapter = new DataAdapter();
			dataAdapter.open(true);
			Cursor result = dataAdapter.fetchAllBotherMeNotes();
			result.moveToLast();

			// get the note's rendered file
			int count = result.getCount();
			Uri resultFileUri = null;
			if (count > 0) {
				if (noteId == 0) {
					anyRevolvingWidget = true;
					// Moves back currentRevolvePos rows from the last: position 0 shows the last
					// row, and position 2 shows the third row from the end.
					for (int i = currentRevolvePos; i > 0; i--)
						result.moveToPrevious();
					DataAdapter.BotherMeNoteInfo note = DataAdapter
							.createBotherMeNoteInfoFromCursor(result);
					if (note != null) {
						File resultFile = dataAdapter.getFileStreamPath(DataAdapter.getResultFileName(note.getId()));
						if (!resultFile.exists())
							DrawingHelpers.renderAndSaveNoteAndPreview(UpdateService.this, dataAdapter, note);
						if (resultFile.exists() && resultFile.isFile())
							resultFileUri = uriToShow(resultFile, DataAdapter.getResultFileName(note.getId()));

						// set the click-id
						noteId = note.getId();
					}
				} else if (noteId > 0) {
					File resultFile = dataAdapter.getFileStreamPath(DataAdapter.getResultFileName(noteId));
					if (resultFile.exists() && resultFile.isFile())
						resultFileUri = uriToShow(resultFile, DataAdapter.getResultFileName(noteId));
				} else {
					File resultFile = dataAdapter.getFileStreamPath(NOTE_FILE_NAME);
					if (resultFile.exists() && resultFile.isFile())
						resultFileUri = uriToShow(resultFile, NOTE_FILE_NAME);
				}
			}
			
			result.close();
			dataAdapter.close();

			// Used whenever no image URI was found, such as when there are no notes or the file is
			// missing.
			if (resultFileUri == null)
				resultFileUri = Uri.parse("android.resource://com.misatix.android.bothermenotesadfree/2130837631");

			// build the remote views
			RemoteViews updateViews = new RemoteViews(getPackageName(),
					R.layout.widget);

			// setting it to empty and then to our uri helps force refresh on
			// the latter
			updateViews.setImageViewUri(R.id.noteImageView, Uri.parse("android.resource://"));
			updateViews.setImageViewUri(R.id.noteImageView, resultFileUri);

			// set the click action
			// remember that Pending Intents get reused!
			// here we use the note id as request code to force a unique intent
			Intent intent = new Intent(AppWidget.ACTION_CLICK, null,
					UpdateService.this, AppWidget.class);
			intent.putExtra("EXTRA_ID", noteId);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(
					UpdateService.this, (int)noteId, intent, 0);
			updateViews.setOnClickPendingIntent(R.id.noteImageView,
					pendingIntent);

			// update this widget
			AppWidgetManager appWidgetManager = AppWidgetManager
					.getInstance(UpdateService.this);
			appWidgetManager.updateAppWidget(appWidgetId, updateViews);
		} catch (Exception e) {
			Log.d(TAG, "updateWidgetView(): " + e);
		}
	}

}
