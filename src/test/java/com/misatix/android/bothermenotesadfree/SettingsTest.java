package com.misatix.android.bothermenotesadfree;

import static com.misatix.android.bothermenotesadfree.NoteManagerTest.fetch;
import static com.misatix.android.bothermenotesadfree.NoteManagerTest.grid;
import static com.misatix.android.bothermenotesadfree.NoteManagerTest.mainScreen;
import static com.misatix.android.bothermenotesadfree.NoteManagerTest.noteAction;
import static com.misatix.android.bothermenotesadfree.NoteManagerTest.savedNote;
import static com.misatix.android.bothermenotesadfree.NoteManagerTest.startedService;
import static com.misatix.android.bothermenotesadfree.NoteManagerTest.waitUntil;
import static com.misatix.android.bothermenotesadfree.WallpaperTest.prefs;
import static com.misatix.android.bothermenotesadfree.WidgetTest.app;
import static com.misatix.android.bothermenotesadfree.WidgetTest.notificationService;
import static com.misatix.android.bothermenotesadfree.WidgetTest.runUpdates;
import static com.misatix.android.bothermenotesadfree.WidgetTest.widgets;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.preference.Preference;
import android.text.format.DateUtils;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	static SettingsActivity settings() {
		// setup() takes the screen through create, start and resume.
		return Robolectric.buildActivity(SettingsActivity.class).setup().get();
	}

	/** the user taps the setting in the list */
	static void tap(SettingsActivity settings, String key) {
		ListView list = settings.getListView();
		Preference preference = settings.findPreference(key);
		// The row is matched by object identity; a preference not in the list is never clicked.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == preference)
				list.performItemClick(null, i, 0);
		}
	}

	@After
	public void noCard() {
		// These are static fields, so they are cleared to keep a card named in one test from being
		// seen by the next.
		DataAdapter.externalSdcard = null;
		DataAdapter.internalSdcard = null;
	}

	@Test
	public void botherMeOnScreenOnOrUnlockAndNotificationsAreSwitched() throws Exception {
		SettingsActivity settings = settings();
		// no card: the data stays where it is
		assertFalse(settings.findPreference("storeDataOnSD").isEnabled());
		// The two choices exclude each other: turning screen on on stores unlock as false.
		tap(settings, "showBotherMeNoteOnScreenOn");
		assertTrue(prefs().getBoolean("showBotherMeNoteOnScreenOn", false));
		assertFalse(prefs().getBoolean("showBotherMeNoteOnUnlock", true));
		Intent reregister = startedService(NotificationService.ACTION_ALERT);
		assertTrue(reregister.getBooleanExtra(NotificationService.EXTRA_REREGISTER_RECEIVERS, false));
		// the screen opens again to show the unlock choice switched off
		assertTrue(settings.isFinishing());
		assertEquals(SettingsActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		notificationService(reregister);
		// After re-registering, exactly one receiver listens for screen on.
		assertEquals(1, shadowOf(app()).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_ON)).size());

		settings = settings();
		tap(settings, "showBotherMeNoteOnUnlock");
		assertFalse(prefs().getBoolean("showBotherMeNoteOnScreenOn", true));
		assertTrue(prefs().getBoolean("showBotherMeNoteOnUnlock", false));
		// both off, a while after bother me came back by itself: it stays off longer
		prefs().edit().putLong("lastBugMeDisableTime", System.currentTimeMillis() - 2 * DateUtils.DAY_IN_MILLIS).commit();
		settings = settings();
		tap(settings, "showBotherMeNoteOnUnlock");
		assertTrue(System.currentTimeMillis() - prefs().getLong("lastBugMeDisableTime", 0) < 60000);
		assertEquals(1, prefs().getInt("bugMeDisableLevel", 0));

		savedNote("newest");
		NotificationService.showNotification("Bother Me Notes", "newest", NotificationService.normalNoticeId);
		NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		tap(settings, "disableNotifications");
		assertNull(shadowOf(notifications).getNotification(NotificationService.normalNoticeId));
		// Forget services started earlier, so the check below sees only what the update run
		// starts.
		shadowOf(app()).clearStartedServices();
		app().startService(new Intent(UpdateService.ACTION_UPDATE, null, app(), UpdateService.class));
		runUpdates();
		// With notifications off, the update starts no service.
		assertNull(shadowOf(app()).getNextStartedService());
		// on again: the newest note is shown again
		tap(settings, "disableNotifications");
		runUpdates();
		// Back on, the update starts the notification service, which posts the notice.
		notificationService(startedService(NotificationService.ACTION_UPDATE));
		assertNotNull(shadowOf(notifications).getNotification(NotificationService.normalNoticeId));
	}

	/** a note as its editor leaves it: opening it there also keeps its sheet */
	static long editedNote(String text) {
		long id = savedNote(text);
		// Opening the editor through setup() leaves the sheet file that hasFiles checks.
		Robolectric.buildActivity(TextNoteActivity.class, new Intent(app(), TextNoteActivity.class).putExtra("EXTRA_ID", id)).setup();
		return id;
	}

	/** the note's files, where the data is kept now */
	static boolean hasFiles(File dir, long id) {
		return new File(dir, DataAdapter.getPreviewFileName(id)).exists() && new File(dir, DataAdapter.getResultFileName(id)).exists()
				&& new File(dir, DataAdapter.getSheetFileName(id)).exists();
	}

	@Test
	public void dataMovesToTheCardAndBackWithWhatPointsAtTheNotes() throws Exception {
		// the card: Robolectric's external storage, with room on it. DataAdapter reads the mount
		// table only while Environment reports external storage mounted, which Robolectric does not,
		// so nothing here depends on this machine's mounts: the card is named where DataAdapter
		// keeps the one it found.
		File card = Environment.getExternalStorageDirectory();
		DataAdapter.externalSdcard = card.getPath();
		// Total, free and available blocks; half the card is free, which leaves room for the move.
		ShadowStatFs.registerStats(card, 100000, 50000, 50000);
		// With this first note removed, a, b and c hold other ids before the move than the 1, 2, 3
		// checked after it, so the renumbering shows.
		editedNote("deleted");
		noteAction(mainScreen(), 0, 0);
		long a = editedNote("a"), b = editedNote("b");
		// a note never opened in its editor has no sheet file: its other files and its widget move all the same
		long c = savedNote("c");
		NoteManagerActivity.NoteIdList onTop = new NoteManagerActivity.NoteIdList(app());
		onTop.addId(b);
		// Entries are set per key: both widgets on a must map to 1, and the -1 entry must be left
		// as it is.
		int[] widgetIds = widgets().createWidgets(AppWidget.class, R.layout.widget, 5);
		// the last widget shows the stack of the newest notes (-1)
		prefs().edit().putLong(WallpaperActivity.WALLPAPER_ID, a).putLong("widget" + widgetIds[0], a).putLong("widget" + widgetIds[1], b)
				.putLong("widget" + widgetIds[2], a).putLong("widget" + widgetIds[3], c).putLong("widget" + widgetIds[4], -1).commit();

		SettingsActivity settings = settings();
		Preference onCard = settings.findPreference("storeDataOnSD");
		File internal = app().getFilesDir(), cardData = new File(card, "bothermenotesadfree");
		// The first pass moves the data to the card and the second moves it back inside. Each pass
		// runs the same checks with from and to swapped.
		for (File to : new File[] { cardData, internal }) {
			File from = to == cardData ? internal : cardData;
			tap(settings, "storeDataOnSD");
			assertFalse(onCard.isEnabled());
			// The preference stays disabled while the move runs and comes back enabled when it
			// ends.
			waitUntil(onCard::isEnabled);
			assertEquals(to == cardData, prefs().getBoolean("storeDataOnSD", false));
			// the new database numbers the notes afresh: 1 and 2
			assertEquals("a", fetch(1).getText());
			assertEquals("b", fetch(2).getText());
			assertTrue(new File(to, DataAdapter.DB_NAME).exists() && hasFiles(to, 1) && hasFiles(to, 2));
			assertFalse(new File(from, DataAdapter.DB_NAME).exists());
			// Nothing ending in .dat is left where the data was.
			assertEquals(0, from.list((dir, name) -> name.endsWith(".dat")).length);
			onTop.retrieveFromPreferences();
			assertEquals(Arrays.asList(2L), onTop.m_list);
			assertEquals(1, prefs().getLong(WallpaperActivity.WALLPAPER_ID, -1));
			assertEquals(1, prefs().getLong("widget" + widgetIds[0], -1));
			assertEquals(2, prefs().getLong("widget" + widgetIds[1], -1));
			assertEquals(1, prefs().getLong("widget" + widgetIds[2], -1));
			assertEquals(3, prefs().getLong("widget" + widgetIds[3], -1));
			// Default 0 here, so a missing key fails instead of passing as -1.
			assertEquals(-1, prefs().getLong("widget" + widgetIds[4], 0));
			assertTrue(new File(to, DataAdapter.getResultFileName(3)).exists());
		}
	}

	@Test
	public void dataOnTheCardGoesToTheInternalCardAloneOrStaysInsideWhenTheCardCannotBeOpened() throws Exception {
		prefs().edit().putBoolean("storeDataOnSD", true).commit();
		File card = Environment.getExternalStorageDirectory();
		DataAdapter.internalSdcard = card.getPath();
		savedNote("on the card");
		assertEquals(1, grid(mainScreen()).getCount());
		assertTrue(new File(card, "bothermenotesadfree/" + DataAdapter.DB_NAME).exists());

		// no database can be made under a plain file
		File broken = new File(app().getCacheDir(), "card");
		// The file must not exist yet; createNewFile returns false otherwise.
		assertTrue(broken.createNewFile());
		DataAdapter.internalSdcard = null;
		DataAdapter.externalSdcard = broken.getPath();
		// The database cannot be made on the card: the list is empty and storeDataOnSD is switched
		// off, so the next note is saved inside.
		assertEquals(0, grid(mainScreen()).getCount());
		assertFalse(prefs().getBoolean("storeDataOnSD", true));
		savedNote("inside");
		assertTrue(new File(app().getFilesDir(), DataAdapter.DB_NAME).exists());
	}
}
