/*
 * Robolectric tests of the home screen widgets and of the status bar notice. The app's service
 * starts are replayed by hand: runUpdates drains the recorded starts, runs each UpdateService
 * start on one kept instance and joins the worker threads that it spawns. A widget's image is read
 * through its ImageView's Uri, and note pictures are compared as file Uris or as bitmaps rendered
 * again with DrawingHelpers. notificationService resets NotificationService's static fields so
 * that each run starts from a clean state.
 */
package com.misatix.android.bothermenotesadfree;

import static com.misatix.android.bothermenotesadfree.NoteManagerTest.file;
import static com.misatix.android.bothermenotesadfree.NoteManagerTest.mainScreen;
import static com.misatix.android.bothermenotesadfree.NoteManagerTest.noteAction;
import static com.misatix.android.bothermenotesadfree.NoteManagerTest.savedNote;
import static com.misatix.android.bothermenotesadfree.NoteManagerTest.startedService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.widget.GridView;

import com.misatix.android.bothermenotesadfree.DataAdapter.BotherMeNoteInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static ShadowAppWidgetManager widgets() {
		return shadowOf(AppWidgetManager.getInstance(app()));
	}

	/** the image the launcher shows for the widget */
	static Uri shown(int widgetId) {
		// Reads ImageView's private mUri field, which holds the Uri that the image was set from.
		return ReflectionHelpers.getField(widgets().getViewFor(widgetId).findViewById(R.id.noteImageView), "mUri");
	}

	/** UpdateService as the system keeps it, from its first start on */
	static UpdateService updateService;

	/**
	 * runs the UpdateService starts the app asked for, one after another as the system does, each
	 * until its work is done
	 */
	static void runUpdates() throws InterruptedException {
		// Idling first lets the service starts posted on the main looper be recorded before they
		// are collected.
		shadowOf(Looper.getMainLooper()).idle();
		// The starts are copied before they are cleared, so any start made while the updates run
		// stays recorded for the next call.
		List<Intent> starts = new ArrayList<>(shadowOf(app()).getAllStartedServices());
		shadowOf(app()).clearStartedServices();
		for (Intent start : starts) {
			if (!UpdateService.class.getName().equals(start.getComponent().getClassName()))
				continue;
			// Robolectric gives each test a new Application, so a service built under an earlier
			// test's application is replaced.
			if (updateService == null || updateService.getApplication() != app())
				updateService = Robolectric.buildService(UpdateService.class).create().get();
			// Snapshotting the threads lets the loop below join only the threads that this start
			// created, up to 10 seconds each; "Thread-" is the default name of an unnamed Thread.
			Set<Thread> before = Thread.getAllStackTraces().keySet();
			updateService.onStartCommand(start, 0, 1);
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				if (!before.contains(thread) && thread.getName().startsWith("Thread-"))
					thread.join(10000);
			}
		}
	}

	/** NotificationService created for its first start, as in a new process */
	static ServiceController<NotificationService> notificationService(Intent start) {
		// Clears the static fields that would otherwise carry over from an earlier service, as if
		// this were a new process.
		ReflectionHelpers.setStaticField(NotificationService.class, "alwaysOnTopIds", null);
		ReflectionHelpers.setStaticField(NotificationService.class, "alarmAlertNoteId", -1L);
		return Robolectric.buildService(NotificationService.class, start).create().startCommand(0, 1);
	}

	static Uri result(long id) {
		return Uri.fromFile(file(DataAdapter.getResultFileName(id)));
	}

	static WidgetConfigActivity configure(int widgetId) {
		return Robolectric.buildActivity(WidgetConfigActivity.class,
				new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).setup().get();
	}

	static int openDatabases() {
		// Calls SQLiteDatabase's hidden static getActiveDatabases to count the connections still
		// open.
		return ReflectionHelpers.<List<?>>callStaticMethod(SQLiteDatabase.class, "getActiveDatabases").size();
	}

	@Test
	public void widgetsShowTheStackOneNoteOrTheNotesInTurnAndOpenTheirNote() throws Exception {
		Uri stack = Uri.fromFile(file(UpdateService.NOTE_FILE_NAME));
		int empty = widgets().createWidget(AppWidget.class, R.layout.widget);
		runUpdates();
		// With no notes, the widget shows a bundled resource rather than a note's picture.
		assertEquals(Uri.parse("android.resource://com.misatix.android.bothermenotesadfree/2130837631"), shown(empty));

		long[] ids = { savedNote("one"), savedNote("two"), savedNote("three"), savedNote("four") };
		int first = widgets().createWidget(AppWidget.class, R.layout.widget);
		runUpdates();
		// a new widget goes through the notes, the newest first
		assertEquals(result(ids[3]), shown(first));
		DataAdapter dataAdapter = new DataAdapter();
		dataAdapter.open(true);
		// The stack file must equal a render of the three newest notes, ids[1] to ids[3].
		assertTrue(BitmapFactory.decodeFile(stack.getPath()).sameAs(DrawingHelpers.renderBotherMeNote(app(), dataAdapter,
				new BotherMeNoteInfo[] { dataAdapter.fetchBotherMeNote(ids[1]), dataAdapter.fetchBotherMeNote(ids[2]), dataAdapter.fetchBotherMeNote(ids[3]) })));
		dataAdapter.close();

		configure(empty).findViewById(R.id.revoLayout).performClick();
		runUpdates();
		assertEquals(result(ids[3]), shown(empty));
		// Nine seconds on the main looper move the rotating widget on from ids[3] to ids[2].
		shadowOf(Looper.getMainLooper()).idleFor(9, TimeUnit.SECONDS);
		assertEquals(result(ids[2]), shown(empty));

		WidgetConfigActivity config = configure(first);
		config.findViewById(R.id.stackLayout).performClick();
		// Choosing the stack layout finishes the configuration screen at once.
		assertTrue(config.isFinishing());
		runUpdates();
		assertEquals(stack, shown(first));

		int second = widgets().createWidget(AppWidget2.class, R.layout.widget);
		int openDatabases = openDatabases();
		GridView grid = (GridView) configure(second).findViewById(R.id.gridview);
		// Picking row 1 of the grid ties the second widget to ids[1], as the assert below shows.
		grid.getAdapter().getView(1, null, grid).performClick();
		// drawing the notes' rows leaves no database open
		assertTrue(openDatabases() <= openDatabases);
		runUpdates();
		assertEquals(result(ids[1]), shown(second));

		widgets().getViewFor(second).findViewById(R.id.noteImageView).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent open = shadowOf(app()).getNextStartedActivity();
		assertEquals("ACTION_EDITNOTE", open.getAction());
		assertEquals(ids[1], open.getLongExtra("EXTRA_ID", -1));

		// the stack is drawn again without a deleted note
		noteAction(mainScreen(), 0, 0);
		runUpdates();
		dataAdapter.open(true);
		assertTrue(BitmapFactory.decodeFile(stack.getPath()).sameAs(DrawingHelpers.renderBotherMeNote(app(), dataAdapter,
				new BotherMeNoteInfo[] { dataAdapter.fetchBotherMeNote(ids[0]), dataAdapter.fetchBotherMeNote(ids[1]), dataAdapter.fetchBotherMeNote(ids[2]) })));
		dataAdapter.close();
	}

	@Test
	public void statusBarShowsTheNewestNoteUntilNoNoteIsLeft() throws Exception {
		savedNote("older");
		savedNote("newest");
		NoteManagerActivity main = mainScreen();
		runUpdates();
		ServiceController<NotificationService> service = notificationService(startedService(NotificationService.ACTION_UPDATE));
		NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// The notice shows the text of the newest note.
		assertEquals("newest", shadowOf(shadowOf(notifications).getNotification(NotificationService.normalNoticeId)).getContentText());

		noteAction(main, 0, 0);
		noteAction(main, 0, 0);
		runUpdates();
		// After both notes are removed, the app asks for NotificationService to be stopped;
		// destroying it then removes the notice.
		assertEquals(NotificationService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
		service.destroy();
		assertNull(shadowOf(notifications).getNotification(NotificationService.normalNoticeId));
	}
}
