/*
 * Robolectric tests that the app starts and that each of its screens builds its layout. The first
 * test checks that the package's launch intent resolves to NoteManagerActivity. It also checks
 * that, on a fresh database, that screen shows its empty-list text and puts up a dialog. The
 * second test first stores one note and writes a PNG to the cache directory. It then builds every
 * listed activity with the same three extras and checks that a view from that screen's layout is
 * present.
 */
package com.misatix.android.bothermenotesadfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import com.amazon.android.Kiwi;
import com.misatix.android.bothermenotesadfree.DataAdapter.BotherMeNoteInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void launcherIntentStartsMainScreenBehindTheLicenceCheck() {
		// getLaunchIntentForPackage resolves the MAIN/LAUNCHER entry of the manifest Robolectric
		// loaded, so the assertion below checks the manifest as well as the class.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		assertEquals(NoteManagerActivity.class.getName(), launch.getComponent().getClassName());
		// setup() runs create, start, postCreate, resume and visible, so the checks below see the
		// screen as a user would right after launch.
		NoteManagerActivity activity = Robolectric.buildActivity(NoteManagerActivity.class, launch).setup().get();
		assertTrue(App.getContext() != null);
		// No note has been stored in this test, so the list is empty and its placeholder text must
		// be visible.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.emptyText).getVisibility());
		// getLatestDialog returns null when no dialog was shown since the test began, so this
		// fails if startup shows none.
		assertNotNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void everyActivityOpensWithItsLayout() throws Exception {
		DataAdapter dataAdapter = new DataAdapter();
		dataAdapter.open(false);
		// The row id returned here goes into EXTRA_ID for every screen below, so the screens that
		// load a note by id find a stored one.
		long id = dataAdapter.createBotherMeNote(new BotherMeNoteInfo(BotherMeNoteInfo.HAS_TEXT, System.currentTimeMillis(), 0, 0));
		dataAdapter.close();
		File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
		try (FileOutputStream out = new FileOutputStream(image)) {
			// A 600 by 400 PNG; its path is passed as EXTRA_IMAGE_PATH to every screen.
			Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Each row pairs an activity class with the id of a view its inflated layout must contain.
		Object[][] screens = {
				{ TextNoteActivity.class, R.id.editTextField },
				{ DrawNoteActivity.class, R.id.surfaceView },
				{ PhotoNoteActivity.class, R.id.surfaceView },
				{ CropImageActivity.class, R.id.surfaceView },
				{ ChooseFontActivity.class, R.id.fontface },
				{ ChoosePaintColorActivity.class, R.id.colorView },
				{ ChooseSheetActivity.class, android.R.id.list },
				{ ChooseSheetColorActivity.class, R.id.colorView },
				{ ChooseAlarmActivity.class, R.id.alarmMethod },
				{ NoteAlert.class, R.id.noteImageView },
				{ WallpaperActivity.class, R.id.wallpaperMode },
				{ SettingsActivity.class, android.R.id.list },
				{ WebViewerActivity.class, R.id.webView },
				{ PostCommentActivity.class, R.id.editTextField },
				{ PickFriendsActivity.class, R.id.friend_picker_fragment },
				{ ShareAppActivity.class, R.id.editTextField },
				{ WidgetConfigActivity.class, R.id.gridview },
		};
		for (Object[] screen : screens) {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> activityClass = (Class<? extends Activity>) screen[0];
			// Every screen gets all three extras, whichever of them it reads.
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), activityClass)
					.putExtra("EXTRA_ID", id)
					.putExtra("EXTRA_IMAGE_PATH", image.getPath())
					.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1);
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent).setup();
			// The class's simple name is the assertion message, so a failure names the screen that
			// lacked its view.
			assertNotNull(activityClass.getSimpleName(), controller.get().findViewById((Integer) screen[1]));
			// Each activity is taken through pause, stop and destroy before the next one is built.
			controller.pause().stop().destroy();
		}
	}
}
