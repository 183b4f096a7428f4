/*
 * Robolectric tests of the wallpaper, using the DeviceWallpaper shadow. wallpaper() reads the
 * system bitmap held by the shadow WallpaperManager, and drawnAt() treats any pixel that is not
 * fully transparent as drawn. WallpaperActivity's choice is checked through the preferences
 * WALLPAPER_ID and WALLPAPER_TILES, both from the main menu's modes and from a single note's
 * editor.
 */
package com.misatix.android.bothermenotesadfree;

import static com.misatix.android.bothermenotesadfree.NoteManagerTest.mainScreen;
import static com.misatix.android.bothermenotesadfree.NoteManagerTest.returnResult;
import static com.misatix.android.bothermenotesadfree.NoteManagerTest.savedNote;
import static com.misatix.android.bothermenotesadfree.NoteManagerTest.startNext;
import static com.misatix.android.bothermenotesadfree.NoteManagerTest.waitUntil;
import static com.misatix.android.bothermenotesadfree.WidgetTest.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceWallpaper.class)
public class WallpaperTest {

	static Bitmap wallpaper() {
		return shadowOf(WallpaperManager.getInstance(app())).getBitmap(WallpaperManager.FLAG_SYSTEM);
	}

	static boolean drawnAt(int x, int y) {
		// A pixel counts as drawn once its alpha is above 0, so the cleared wallpaper, which is
		// all transparent, has nothing drawn.
		return Color.alpha(wallpaper().getPixel(x, y)) > 0;
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app());
	}

	/** the wallpaper screen from the main menu, with the mode picked */
	static void chooseFromMainMenu(NoteManagerActivity main, int mode) {
		shadowOf(main).clickMenuItem(R.string.wallpaper);
		// startNext builds the activity that the menu click started, and returnResult later passes
		// its result back to the main screen.
		WallpaperActivity wallpaper = startNext(main, WallpaperActivity.class);
		((Spinner) wallpaper.findViewById(R.id.wallpaperMode)).setSelection(mode);
		// Lets the spinner's selection reach the activity before the save reads it.
		shadowOf(Looper.getMainLooper()).idle();
		wallpaper.onSaveButtonClick(null);
		returnResult(main, wallpaper);
	}

	@Test
	public void topNotesAreTiledAndNoneClearsTheWallpaper() throws Exception {
		savedNote("older");
		savedNote("newest");
		WallpaperManager.getInstance(app()).clear();
		NoteManagerActivity main = mainScreen();

		chooseFromMainMenu(main, 2);
		// The defaults passed to the getters differ from the expected values, so a preference that
		// was never written fails the assert.
		assertEquals(-1, prefs().getLong(WallpaperActivity.WALLPAPER_ID, 0));
		assertEquals(6, prefs().getInt(WallpaperActivity.WALLPAPER_TILES, 0));
		// the two notes fill the first row of the tiles; the middle of the screen stays free
		int w = wallpaper().getWidth(), h = wallpaper().getHeight();
		boolean firstRow = false;
		for (int x = 0; x < w; x++)
			firstRow |= drawnAt(x, h / 4);
		assertTrue(firstRow);
		assertFalse(drawnAt(w / 2, h / 2));

		chooseFromMainMenu(main, 0);
		assertEquals(0, prefs().getInt(WallpaperActivity.WALLPAPER_TILES, -1));
		// A newly created ARGB_8888 bitmap is fully transparent, so equality means the wallpaper
		// was cleared.
		assertTrue(wallpaper().sameAs(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void wallpaperOfThisNoteFollowsItsSavesUntilRestored() throws Exception {
		long id = savedNote("wallpaper");
		WallpaperManager.getInstance(app()).clear();
		Intent open = new Intent(app(), TextNoteActivity.class).putExtra("EXTRA_ID", id);
		TextNoteActivity editor = Robolectric.buildActivity(TextNoteActivity.class, open).setup().get();
		shadowOf(editor).clickMenuItem(R.id.text_setWallPaper);
		WallpaperActivity wallpaper = startNext(editor, WallpaperActivity.class);
		wallpaper.onSaveButtonClick(null);
		returnResult(editor, wallpaper);
		assertEquals(id, prefs().getLong(WallpaperActivity.WALLPAPER_ID, -1));
		assertEquals(1, prefs().getInt(WallpaperActivity.WALLPAPER_TILES, -1));
		int w = wallpaper().getWidth(), h = wallpaper().getHeight();
		// Right after it is set, the middle of the screen is still free; the save below is what
		// draws there.
		assertFalse(drawnAt(w / 2, h / 2));

		((EditText) editor.findViewById(R.id.editTextField)).setText("wallpaper, changed");
		editor.findViewById(R.id.saveButton).performClick();
		waitUntil(editor::isFinishing);
		// Saving the note with new text redraws the wallpaper, and now the middle is drawn.
		assertTrue(drawnAt(w / 2, h / 2));

		editor = Robolectric.buildActivity(TextNoteActivity.class, open).setup().get();
		shadowOf(editor).clickMenuItem(R.id.text_restoreWallPaper);
		// Restoring resets both preferences, with an id of -1 and 0 tiles, and clears what was
		// drawn.
		assertEquals(-1, prefs().getLong(WallpaperActivity.WALLPAPER_ID, 0));
		assertEquals(0, prefs().getInt(WallpaperActivity.WALLPAPER_TILES, -1));
		assertFalse(drawnAt(w / 2, h / 2));
	}
}
