/*
 * Robolectric tests of the note list screen and the screens it starts, plus static helpers that
 * the Bluetooth test and Launcher reuse. The helpers stand in for the system at each step of the
 * activity chain. startNext builds the activity a caller started for a result, and returnResult
 * hands the callee's result code and intent back. surfaceUp fires a SurfaceView's callbacks, and
 * waitUntil idles the main looper until background work is done. Notes are also written and read
 * straight through DataAdapter (savedNote, fetch), so a test can seed rows before building the
 * main screen and check rows and files afterwards. Within one test, the activities share one
 * application's database, files and default preferences.
 */
package com.misatix.android.bothermenotesadfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.widget.ImageView;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.GridView;

import com.misatix.android.bothermenotesadfree.DataAdapter.BotherMeNoteInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class NoteManagerTest {

	/**
	 * Polls up to 500 times, 20 ms apart (about ten seconds), idling the main looper each round so
	 * posted work runs. The final assertTrue fails the test if the condition still does not hold.
	 */
	static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** starts the activity the caller started for a result */
	static <T extends Activity> T startNext(Activity caller, Class<T> expected) {
		// Each call consumes the oldest recorded start-for-result of the caller, so calls must
		// follow the order in which the activities were started.
		ShadowActivity.IntentForResult next = shadowOf(caller).getNextStartedActivityForResult();
		assertEquals(expected.getName(), next.intent.getComponent().getClassName());
		return Robolectric.buildActivity(expected, next.intent).setup().get();
	}

	/** hands the callee's result back to the caller, as the system does when it finishes */
	static void returnResult(Activity caller, Activity callee) {
		// Passing the callee's own intent lets the shadow match the request the caller made, so
		// the callee must have been built from that intent, as startNext does.
		shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
	}

	static void touch(View.OnTouchListener listener, View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// The event's down time and event time are both now, with meta state 0. It goes straight
		// to the listener, not through view dispatch.
		listener.onTouch(view, MotionEvent.obtain(now, now, action, x, y, 0));
	}

	static void touch(DrawNoteActivity editor, int action, float x, float y) {
		// DrawNoteActivity is itself the touch listener of its surface view.
		touch(editor, editor.findViewById(R.id.surfaceView), action, x, y);
	}

	/** the surface comes up, as the device reports it to the surface's callbacks */
	static void surfaceUp(Activity activity, int viewId) {
		SurfaceView view = (SurfaceView) activity.findViewById(viewId);
		// Every registered callback gets surfaceCreated and then surfaceChanged, with the view's
		// laid-out width and height as the surface size.
		for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(view.getHolder());
			callback.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
		}
	}

	static NoteManagerActivity mainScreen() {
		// Built from a default intent with no extras: the plain launch of the list.
		return Robolectric.buildActivity(NoteManagerActivity.class).setup().get();
	}

	static GridView grid(NoteManagerActivity main) {
		return (GridView) main.findViewById(R.id.noteGrid);
	}

	static BotherMeNoteInfo fetch(long id) {
		DataAdapter dataAdapter = new DataAdapter();
		dataAdapter.open(true);
		// Returns null for an id whose row was deleted; the delete and discard tests rely on this.
		BotherMeNoteInfo note = dataAdapter.fetchBotherMeNote(id);
		dataAdapter.close();
		return note;
	}

	/** a text note as the editor leaves it: row, rendered result and preview */
	static long savedNote(String text) {
		DataAdapter dataAdapter = new DataAdapter();
		dataAdapter.open(false);
		BotherMeNoteInfo note = new BotherMeNoteInfo(text, 0);
		// The id from createBotherMeNote is set on the note before rendering, because the result
		// and preview files are looked up by id.
		note.setId(dataAdapter.createBotherMeNote(note));
		DrawingHelpers.renderAndSaveNoteAndPreview(RuntimeEnvironment.getApplication(), dataAdapter, note);
		dataAdapter.close();
		return note.getId();
	}

	/** long-clicks the note at the position and picks the action at the index of its menu */
	static AlertDialog noteAction(NoteManagerActivity main, int position, int index) {
		// The long-click listener is called directly with a null view and id 0. Across these
		// tests, item 0 of its menu deletes, 1 toggles always-on-top and 2 opens
		// WallpaperActivity.
		grid(main).getOnItemLongClickListener().onItemLongClick(grid(main), null, position, 0);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(menu).clickOnItem(index);
		return menu;
	}

	/** the next service start with that action */
	static Intent startedService(String action) {
		Intent intent;
		do {
			// Started services with other actions are skipped. Each one read is consumed, so a
			// later call only sees starts after it. If none is left, assertNotNull fails with the
			// action as its message.
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		} while (intent != null && !action.equals(intent.getAction()));
		assertNotNull(action, intent);
		return intent;
	}

	static File file(String name) {
		return new DataAdapter().getFileStreamPath(name);
	}

	@Test
	public void textNoteIsWrittenWithSheetFontColourAndSheetColourThenSavedAndListed() throws Exception {
		NoteManagerActivity main = mainScreen();
		shadowOf(main).clickMenuItem(R.string.newTextNote);
		TextNoteActivity editor = startNext(main, TextNoteActivity.class);
		// The editor for a new text note is told to ask for a sheet, so its first start-for-result
		// is ChooseSheetActivity.
		assertTrue(editor.getIntent().getBooleanExtra("EXTRA_ASK_SHEET", false));

		ChooseSheetActivity sheet = startNext(editor, ChooseSheetActivity.class);
		// Sheet 1; chooseSheet checks that the chooser finished with result code 1.
		chooseSheet(sheet, 1);
		returnResult(editor, sheet);

		((EditText) editor.findViewById(R.id.editTextField)).setText("buy milk");

		shadowOf(editor).clickMenuItem(R.id.text_changeFont);
		ChooseFontActivity font = startNext(editor, ChooseFontActivity.class);
		((Spinner) font.findViewById(R.id.fontface)).setSelection(2);
		// Setting the spinner's selection posts its listener, and idling runs it before the save
		// reads the font.
		shadowOf(Looper.getMainLooper()).idle();
		font.onSaveButtonClick(null);
		returnResult(editor, font);

		shadowOf(editor).clickMenuItem(R.id.text_paintColor);
		ChoosePaintColorActivity paint = startNext(editor, ChoosePaintColorActivity.class);
		surfaceUp(paint, R.id.colorView);
		View fan = paint.findViewById(R.id.colorView);
		// The fan is laid out in the square of the view's shorter side, centred in the view.
		int size = Math.min(fan.getWidth(), fan.getHeight());
		// on the fan's diagonal, at the ring of hue 120
		float t = size * (2 + 5 * 200 / 440f) / 8;
		// t = size × (2 + 1000/440) / 8, about 0.534 × size; for size 400 that is about 213.6. The
		// touch is t right of the square's left edge and t above its bottom edge. Only ACTION_UP
		// is sent, and the colour it picks is checked below as green.
		touch(paint, fan, MotionEvent.ACTION_UP, (fan.getWidth() - size) / 2 + t, (fan.getHeight() + size) / 2 - t);
		returnResult(editor, paint);

		shadowOf(editor).clickMenuItem(R.id.text_changeColor);
		ChooseSheetColorActivity sheetColor = startNext(editor, ChooseSheetColorActivity.class);
		surfaceUp(sheetColor, R.id.colorView);
		View ring = sheetColor.findViewById(R.id.colorView);
		// at 103 degrees, in the upper half of the segment drawn from 90 to 105: hue 90
		double r = Math.min(ring.getWidth(), ring.getHeight()) * 3 / 8.0, a = Math.toRadians(103);
		// Screen y grows downward, so 103° lies just left of straight down. On a 400 by 400 view,
		// r = 150 puts the touch near (166.3, 346.2).
		touch(sheetColor, ring, MotionEvent.ACTION_UP, (float) (ring.getWidth() / 2 + r * Math.cos(a)), (float) (ring.getHeight() / 2 + r * Math.sin(a)));
		// This chooser finishes on its own after the touch, through looper work, hence the wait
		// before its result is read.
		waitUntil(sheetColor::isFinishing);
		returnResult(editor, sheetColor);

		editor.findViewById(R.id.saveButton).performClick();
		waitUntil(editor::isFinishing);
		// The saved note's id comes back in the editor's result intent.
		long id = shadowOf(editor).getResultIntent().getLongExtra("EXTRA_ID", -1);
		returnResult(main, editor);

		assertEquals(1, grid(main).getCount());
		// The grid's items are the notes' row ids as Long.
		assertEquals(Long.valueOf(id), grid(main).getItemAtPosition(0));
		BotherMeNoteInfo note = fetch(id);
		assertEquals("buy milk", note.getText());
		assertEquals(1, note.getSheetType());
		assertEquals(2, note.getFontType());
		// Pure green for hue 120, with red allowed under 16 to absorb rounding in the picked
		// colour.
		assertTrue(Color.green(note.getPaintColor()) == 255 && Color.red(note.getPaintColor()) < 16 && Color.blue(note.getPaintColor()) == 0);
		assertEquals(90, note.getHueValue());
		assertTrue(file(DataAdapter.getPreviewFileName(id)).exists());
		assertTrue(file(DataAdapter.getResultFileName(id)).exists());
		// the first save ever is put on top of the screen
		NoteManagerActivity.NoteIdList onTop = new NoteManagerActivity.NoteIdList(main);
		// onTop is read from the default preferences, so it sees what the main screen stored
		// there.
		onTop.retrieveFromPreferences();
		assertTrue(onTop.containsId(id));
		assertEquals(NotificationService.ACTION_OVERLAY, startedService(NotificationService.ACTION_OVERLAY).getAction());

		// a second new note, written and left with back, is saved by its editor and kept
		shadowOf(main).clickMenuItem(R.string.newTextNote);
		// The on-top list and overlay service start were already checked above; from here a second
		// new note is saved by pressing back.
		editor = startNext(main, TextNoteActivity.class);
		// The aging checkbox starts checked for a new note.
		assertTrue(((CheckBox) editor.findViewById(R.id.agingEffectCheckBox)).isChecked());
		((EditText) editor.findViewById(R.id.editTextField)).setText("call mum");
		pressBackTwice(editor);
		waitUntil(editor::isFinishing);
		returnResult(main, editor);
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		// The note's id is on the editor's start intent, so its row exists before the editor
		// opens, and back fills it in.
		assertEquals("call mum", fetch(editor.getIntent().getLongExtra("EXTRA_ID", -1)).getText());
		assertEquals(2, grid(main).getCount());
	}

	/** back pressed twice in a row: the editor saves once and finishes with the save's result */
	static void pressBackTwice(Activity editor) {
		// Each press is a full down and up, as a hardware key sends them.
		for (int i = 0; i < 2; i++) {
			editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		}
	}

	/** taps the row of the sheet in the chooser's open category, as the user does, and sees it applied */
	static void chooseSheet(ChooseSheetActivity chooser, int sheet) throws InterruptedException {
		// The chooser's rows are searched only once TemplateServerTest.busy() reports false.
		waitUntil(() -> !TemplateServerTest.busy());
		ListView list = chooser.getListView();
		View row = null;
		// Only the list's current child rows are searched. Each row's templateList holds views
		// tagged with their sheet number, and an int tag is matched by equals after boxing.
		for (int i = 0; row == null && i < list.getChildCount(); i++)
			row = list.getChildAt(i).findViewById(R.id.templateList).findViewWithTag(sheet);
		row.performClick();
		waitUntil(chooser::isFinishing);
		// The chooser's result code is the chosen sheet's number.
		assertEquals(sheet, shadowOf(chooser).getResultCode());
	}

	@Test
	public void drawingNoteDrawsErasesUndoesAndSaves() throws Exception {
		NoteManagerActivity main = mainScreen();
		// the sheet prompt comes once a process: this test starts as a new one would
		ReflectionHelpers.setStaticField(DrawNoteActivity.class, "alreadyAskedForSheet", false);
		// The prompt flag was reset above, so the new editor asks for a sheet again.
		shadowOf(main).clickMenuItem(R.string.newDrawNote);
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		// The controller is kept so the editor can be paused while the chooser is in front and
		// resumed after its result, as on a device.
		ActivityController<DrawNoteActivity> controller = Robolectric.buildActivity(DrawNoteActivity.class, started.intent).setup();
		DrawNoteActivity editor = controller.get();
		ChooseSheetActivity sheet = startNext(editor, ChooseSheetActivity.class);
		controller.pause();
		chooseSheet(sheet, 17);
		returnResult(editor, sheet);
		controller.resume();

		// One click on line width; the saved stroke is checked below as 8 wide.
		editor.onLineWidthClick(null);
		// Three strokes: a diagonal, a horizontal line at y 200 and a vertical line at x 200.
		touch(editor, MotionEvent.ACTION_DOWN, 10, 10);
		touch(editor, MotionEvent.ACTION_UP, 100, 100);
		touch(editor, MotionEvent.ACTION_DOWN, 10, 200);
		touch(editor, MotionEvent.ACTION_UP, 100, 200);
		touch(editor, MotionEvent.ACTION_DOWN, 200, 10);
		touch(editor, MotionEvent.ACTION_UP, 200, 100);
		// Undo removes the last stroke, the vertical one.
		shadowOf(editor).clickMenuItem(R.id.draw_undo);
		editor.onEraseModeClick(null);
		// An eraser tap at (50, 200) lies on the horizontal stroke, leaving only the diagonal: one
		// path.
		touch(editor, MotionEvent.ACTION_DOWN, 50, 200);
		touch(editor, MotionEvent.ACTION_UP, 50, 200);

		editor.findViewById(R.id.saveButton).performClick();
		waitUntil(editor::isFinishing);
		long id = shadowOf(editor).getResultIntent().getLongExtra("EXTRA_ID", -1);
		returnResult(main, editor);

		DataAdapter dataAdapter = new DataAdapter();
		assertEquals(1, dataAdapter.getPathsFromDrawingFile(id).size());
		assertEquals(8f, ((DrawingHelpers.DrawingPath) dataAdapter.getPathsFromDrawingFile(id).get(0)).paint.getStrokeWidth(), 0f);
		assertTrue(fetch(id).hasDrawing());
		assertEquals(17, fetch(id).getSheetType());
		assertTrue(file(DataAdapter.getPreviewFileName(id)).exists());
		assertEquals(1, grid(main).getCount());

		// a second drawing, left with back, is saved and kept
		shadowOf(main).clickMenuItem(R.string.newDrawNote);
		// The second editor starts without a reset of the prompt flag.
		DrawNoteActivity second = startNext(main, DrawNoteActivity.class);
		touch(second, MotionEvent.ACTION_DOWN, 10, 10);
		touch(second, MotionEvent.ACTION_UP, 100, 100);
		pressBackTwice(second);
		waitUntil(second::isFinishing);
		returnResult(main, second);
		assertEquals(Activity.RESULT_OK, shadowOf(second).getResultCode());
		assertTrue(fetch(second.getIntent().getLongExtra("EXTRA_ID", -1)).hasDrawing());
		assertEquals(2, grid(main).getCount());
	}

	@Test
	public void photoNoteGoesThroughCropAndPlacement() throws Exception {
		File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
		Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
		new Canvas(bitmap).drawColor(Color.BLUE);
		// An 800 by 600 solid blue PNG stands as the picked image.
		try (FileOutputStream out = new FileOutputStream(image)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		NoteManagerActivity main = mainScreen();
		shadowOf(main).clickMenuItem(R.string.newPhotoNote);
		ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		// The main screen starts a GET_CONTENT picker, and the test answers for the picker with a
		// file Uri of the image.
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));

		CropImageActivity crop = startNext(main, CropImageActivity.class);
		surfaceUp(crop, R.id.surfaceView);
		crop.onSaveButtonClick(null);
		// Saving the crop starts PhotoNoteActivity for a result once its work is done, so the test
		// waits for that start to be recorded.
		waitUntil(() -> shadowOf(crop).peekNextStartedActivityForResult() != null);
		PhotoNoteActivity photo = startNext(crop, PhotoNoteActivity.class);
		surfaceUp(photo, R.id.surfaceView);
		photo.onSaveButtonClick(null);
		waitUntil(photo::isFinishing);
		returnResult(crop, photo);
		// The crop screen finishes once PhotoNoteActivity's result comes back, and passes the
		// note's id on in its own result.
		assertTrue(crop.isFinishing());
		long id = shadowOf(crop).getResultIntent().getLongExtra("EXTRA_ID", -1);
		returnResult(main, crop);

		assertTrue(fetch(id).hasPhoto());
		assertTrue(file(DataAdapter.getPhotoFileName(id)).exists());
		assertTrue(file(DataAdapter.getPreviewFileName(id)).exists());
		assertEquals(1, grid(main).getCount());
	}

	@Test
	public void listShowsAlarmsFirstThenNewestWithTheirPreviews() {
		long older = savedNote("older");
		long alarmed = savedNote("alarmed");
		long newest = savedNote("newest");
		DataAdapter dataAdapter = new DataAdapter();
		dataAdapter.open(false);
		BotherMeNoteInfo note = dataAdapter.fetchBotherMeNote(alarmed);
		// An alarm an hour ahead puts the middle note first, ahead of the newest; the rest follow
		// newest first.
		note.setAlarmType(1);
		note.setAlarmTime(System.currentTimeMillis() + 3600000);
		dataAdapter.updateBotherMeNote(note);
		dataAdapter.close();

		NoteManagerActivity main = mainScreen();
		assertEquals(View.GONE, main.findViewById(R.id.emptyText).getVisibility());
		GridView grid = grid(main);
		assertEquals(Long.valueOf(alarmed), grid.getItemAtPosition(0));
		assertEquals(Long.valueOf(newest), grid.getItemAtPosition(1));
		assertEquals(Long.valueOf(older), grid.getItemAtPosition(2));
		// getView with no view to reuse returns an ImageView holding the note's preview.
		ImageView preview = (ImageView) grid.getAdapter().getView(0, null, grid);
		assertNotNull(preview.getDrawable());
	}

	@Test
	public void widgetClickOpensItsNoteInTheEditorOfItsType() {
		long id = savedNote("from the widget");
		// onReceive is called directly; the click starts an activity with action ACTION_EDITNOTE
		// and the note's id.
		new AppWidget().onReceive(RuntimeEnvironment.getApplication(), new Intent(AppWidget.ACTION_CLICK).putExtra("EXTRA_ID", id));
		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("ACTION_EDITNOTE", open.getAction());
		// The main screen built from that intent starts the editor for the note's kind, here the
		// text editor for a text note.
		NoteManagerActivity main = Robolectric.buildActivity(NoteManagerActivity.class, open).setup().get();
		TextNoteActivity editor = startNext(main, TextNoteActivity.class);
		assertEquals(id, editor.getIntent().getLongExtra("EXTRA_ID", -1));
	}

	@Test
	public void alwaysOnTopIsToggledAndDeleteRemovesEverything() {
		long id = savedNote("on top");
		NoteManagerActivity main = mainScreen();
		// This is a separate NoteIdList instance, so it rereads the preferences after each action
		// to see the change.
		NoteManagerActivity.NoteIdList onTop = new NoteManagerActivity.NoteIdList(main);

		// Item 1 toggles: the first time it adds the id and starts the overlay service without the
		// remove extra.
		noteAction(main, 0, 1);
		onTop.retrieveFromPreferences();
		assertTrue(onTop.containsId(id));
		assertFalse(startedService(NotificationService.ACTION_OVERLAY).hasExtra(NotificationService.EXTRA_REMOVE_OVERLAY));

		noteAction(main, 0, 1);
		onTop.retrieveFromPreferences();
		assertFalse(onTop.containsId(id));
		// The second time it removes the id and sends EXTRA_REMOVE_OVERLAY as true.
		assertTrue(startedService(NotificationService.ACTION_OVERLAY).getBooleanExtra(NotificationService.EXTRA_REMOVE_OVERLAY, false));

		// On top is turned on again before deleting, so the delete must also clear the on-top list
		// and its preferences.
		noteAction(main, 0, 1);
		noteAction(main, 0, 0);
		assertEquals(null, fetch(id));
		assertFalse(file(DataAdapter.getPreviewFileName(id)).exists());
		assertFalse(file(DataAdapter.getResultFileName(id)).exists());
		onTop.retrieveFromPreferences();
		assertTrue(onTop.isEmpty());
		assertEquals(0, grid(main).getCount());
		assertEquals(View.VISIBLE, main.findViewById(R.id.emptyText).getVisibility());
	}

	@Test
	@Config(shadows = DeviceWallpaper.class)
	public void wallpaperOfANoteIsGeneratedFromWallpaperActivitysChoice() throws Exception {
		long id = savedNote("wallpaper");
		// the device's own wallpaper
		WallpaperManager.getInstance(RuntimeEnvironment.getApplication()).setBitmap(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
		// The device wallpaper is set to a 480 by 800 bitmap before the main screen opens.
		NoteManagerActivity main = mainScreen();
		noteAction(main, 0, 2);
		WallpaperActivity wallpaper = startNext(main, WallpaperActivity.class);
		wallpaper.onSaveButtonClick(null);
		returnResult(main, wallpaper);
		// The note whose wallpaper was made is remembered under WALLPAPER_ID in the default
		// preferences.
		assertEquals(id, PreferenceManager.getDefaultSharedPreferences(main).getLong(WallpaperActivity.WALLPAPER_ID, -1));
		Bitmap wallpaperBitmap = shadowOf(WallpaperManager.getInstance(main)).getBitmap(WallpaperManager.FLAG_SYSTEM);
		// the note is drawn over the middle of the wallpaper
		assertTrue(Color.alpha(wallpaperBitmap.getPixel(wallpaperBitmap.getWidth() / 2, wallpaperBitmap.getHeight() / 2)) > 0);
	}

	@Test
	public void aNewNoteThatIsDiscardedIsRemovedAgain() {
		NoteManagerActivity main = mainScreen();
		shadowOf(main).clickMenuItem(R.string.newDrawNote);
		DrawNoteActivity editor = startNext(main, DrawNoteActivity.class);
		// The row created for the new note before the editor opened is deleted again on discard.
		editor.onDiscardButtonClick(null);
		returnResult(main, editor);
		assertEquals(0, grid(main).getCount());
		assertEquals(null, fetch(editor.getIntent().getLongExtra("EXTRA_ID", -1)));
	}

	@Test
	public void trialDialogClosesTheAppOnlyOnceNoDayIsLeft() {
		PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
		// Install time ten days back: the trial message contains 20, and its negative button
		// leaves the screen open.
		info.firstInstallTime = System.currentTimeMillis() - 10 * DateUtils.DAY_IN_MILLIS;
		NoteManagerActivity main = mainScreen();
		AlertDialog trial = trialDialog();
		assertTrue(shadowOf(trial).getMessage().toString().contains("20"));
		trial.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(main.isFinishing());

		// Forty days back: the negative button finishes the screen.
		info.firstInstallTime = System.currentTimeMillis() - 40 * DateUtils.DAY_IN_MILLIS;
		main = mainScreen();
		trialDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());

		// The package info stays at forty days for the rest of the test: back on the dialog
		// finishes the screen at once, without idling.
		main = mainScreen();
		trialDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());

		main = mainScreen();
		// The positive button starts an ACTION_VIEW activity and also finishes the screen.
		trialDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
		assertTrue(main.isFinishing());
	}

	static AlertDialog trialDialog() {
		// Shown dialogs build up across the screens this test starts, so the newest one whose
		// message contains "trial" is returned.
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			if (shadowOf((AlertDialog) dialogs.get(i)).getMessage().toString().contains("trial"))
				return (AlertDialog) dialogs.get(i);
		}
		throw new AssertionError("no trial dialog");
	}

	@Test
	public void botherMeComesBackOnceItsDisableIntervalHasPassed() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// Disabled two days ago with no level stored: the next start turns
		// showBotherMeNoteOnUnlock back on and leaves the disable time as it was.
		long disabled = System.currentTimeMillis() - 2 * DateUtils.DAY_IN_MILLIS;
		prefs.edit().putBoolean("showBotherMeNoteOnUnlock", false).putLong("lastBugMeDisableTime", disabled).commit();
		mainScreen();
		assertTrue(prefs.getBoolean("showBotherMeNoteOnUnlock", false));
		assertEquals(disabled, prefs.getLong("lastBugMeDisableTime", 0));

		// With bugMeDisableLevel 1 and the same disable time, starting the main screen leaves it
		// off.
		prefs.edit().putBoolean("showBotherMeNoteOnUnlock", false).putInt("bugMeDisableLevel", 1).commit();
		mainScreen();
		assertFalse(prefs.getBoolean("showBotherMeNoteOnUnlock", true));
	}
}
