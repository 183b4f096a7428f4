package com.misatix.android.bothermenotesadfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.GridView;

import com.misatix.android.bothermenotesadfree.DataAdapter.BotherMeNoteInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class NoteManagerTest {

	static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** starts the activity the caller started for a result */
	static <T extends Activity> T startNext(Activity caller, Class<T> expected) {
		ShadowActivity.IntentForResult next = shadowOf(caller).getNextStartedActivityForResult();
		assertEquals(expected.getName(), next.intent.getComponent().getClassName());
		return Robolectric.buildActivity(expected, next.intent).setup().get();
	}

	/** hands the callee's result back to the caller, as the system does when it finishes */
	static void returnResult(Activity caller, Activity callee) {
		shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
	}

	static void touch(View.OnTouchListener listener, View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		listener.onTouch(view, MotionEvent.obtain(now, now, action, x, y, 0));
	}

	static void touch(DrawNoteActivity editor, int action, float x, float y) {
		touch(editor, editor.findViewById(R.id.surfaceView), action, x, y);
	}

	/** the surface comes up, as the device reports it to the surface's callbacks */
	static void surfaceUp(Activity activity, int viewId) {
		SurfaceView view = (SurfaceView) activity.findViewById(viewId);
		for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(view.getHolder());
			callback.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
		}
	}

	static NoteManagerActivity mainScreen() {
		return Robolectric.buildActivity(NoteManagerActivity.class).setup().get();
	}

	static GridView grid(NoteManagerActivity main) {
		return (GridView) main.findViewById(R.id.noteGrid);
	}

	static BotherMeNoteInfo fetch(long id) {
		DataAdapter dataAdapter = new DataAdapter();
		dataAdapter.open(true);
		BotherMeNoteInfo note = dataAdapter.fetchBotherMeNote(id);
		dataAdapter.close();
		return note;
	}

	static File file(String name) {
		return new DataAdapter().getFileStreamPath(name);
	}

	@Test
	public void textNoteIsWrittenWithSheetFontColourAndSheetColourThenSavedAndListed() throws Exception {
		NoteManagerActivity main = mainScreen();
		shadowOf(main).clickMenuItem(R.string.newTextNote);
		TextNoteActivity editor = startNext(main, TextNoteActivity.class);
		assertTrue(editor.getIntent().getBooleanExtra("EXTRA_ASK_SHEET", false));

		ChooseSheetActivity sheet = startNext(editor, ChooseSheetActivity.class);
		View sheetRow = sheet.getLayoutInflater().inflate(R.layout.sheet_row, null);
		sheetRow.setTag(1);
		sheet.onSheetClick(sheetRow);
		waitUntil(sheet::isFinishing);
		returnResult(editor, sheet);

		((EditText) editor.findViewById(R.id.editTextField)).setText("buy milk");

		shadowOf(editor).clickMenuItem(R.id.text_changeFont);
		ChooseFontActivity font = startNext(editor, ChooseFontActivity.class);
		((Spinner) font.findViewById(R.id.fontface)).setSelection(2);
		shadowOf(Looper.getMainLooper()).idle();
		font.onSaveButtonClick(null);
		returnResult(editor, font);

		shadowOf(editor).clickMenuItem(R.id.text_paintColor);
		ChoosePaintColorActivity paint = startNext(editor, ChoosePaintColorActivity.class);
		surfaceUp(paint, R.id.colorView);
		View fan = paint.findViewById(R.id.colorView);
		int size = Math.min(fan.getWidth(), fan.getHeight());
		// on the fan's diagonal, at the ring of hue 120
		float t = size * (2 + 5 * 200 / 440f) / 8;
		touch(paint, fan, MotionEvent.ACTION_UP, (fan.getWidth() - size) / 2 + t, (fan.getHeight() + size) / 2 - t);
		returnResult(editor, paint);

		shadowOf(editor).clickMenuItem(R.id.text_changeColor);
		ChooseSheetColorActivity sheetColor = startNext(editor, ChooseSheetColorActivity.class);
		surfaceUp(sheetColor, R.id.colorView);
		View ring = sheetColor.findViewById(R.id.colorView);
		// straight below the centre: hue 90
		touch(sheetColor, ring, MotionEvent.ACTION_UP, ring.getWidth() / 2, ring.getHeight() / 2 + Math.min(ring.getWidth(), ring.getHeight()) * 3 / 8);
		waitUntil(sheetColor::isFinishing);
		returnResult(editor, sheetColor);

		editor.findViewById(R.id.saveButton).performClick();
		waitUntil(editor::isFinishing);
		long id = shadowOf(editor).getResultIntent().getLongExtra("EXTRA_ID", -1);
		returnResult(main, editor);

		assertEquals(1, grid(main).getCount());
		assertEquals(Long.valueOf(id), grid(main).getItemAtPosition(0));
		BotherMeNoteInfo note = fetch(id);
		assertEquals("buy milk", note.getText());
		assertEquals(1, note.getSheetType());
		assertEquals(2, note.getFontType());
		assertTrue(Color.green(note.getPaintColor()) == 255 && Color.red(note.getPaintColor()) < 16 && Color.blue(note.getPaintColor()) == 0);
		assertEquals(90, note.getHueValue());
		assertTrue(file(DataAdapter.getPreviewFileName(id)).exists());
		assertTrue(file(DataAdapter.getResultFileName(id)).exists());
	}

	@Test
	public void drawingNoteDrawsErasesUndoesAndSaves() throws Exception {
		NoteManagerActivity main = mainScreen();
		shadowOf(main).clickMenuItem(R.string.newDrawNote);
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		ActivityController<DrawNoteActivity> controller = Robolectric.buildActivity(DrawNoteActivity.class, started.intent).setup();
		DrawNoteActivity editor = controller.get();
		controller.pause().resume();

		editor.onLineWidthClick(null);
		touch(editor, MotionEvent.ACTION_DOWN, 10, 10);
		touch(editor, MotionEvent.ACTION_UP, 100, 100);
		touch(editor, MotionEvent.ACTION_DOWN, 10, 200);
		touch(editor, MotionEvent.ACTION_UP, 100, 200);
		touch(editor, MotionEvent.ACTION_DOWN, 200, 10);
		touch(editor, MotionEvent.ACTION_UP, 200, 100);
		shadowOf(editor).clickMenuItem(R.id.draw_undo);
		editor.onEraseModeClick(null);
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
		assertTrue(file(DataAdapter.getPreviewFileName(id)).exists());
		assertEquals(1, grid(main).getCount());
	}

	@Test
	public void photoNoteGoesThroughCropAndPlacement() throws Exception {
		File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
		Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
		new Canvas(bitmap).drawColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(image)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		NoteManagerActivity main = mainScreen();
		shadowOf(main).clickMenuItem(R.string.newPhotoNote);
		ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));

		CropImageActivity crop = startNext(main, CropImageActivity.class);
		surfaceUp(crop, R.id.surfaceView);
		crop.onSaveButtonClick(null);
		waitUntil(() -> shadowOf(crop).peekNextStartedActivityForResult() != null);
		PhotoNoteActivity photo = startNext(crop, PhotoNoteActivity.class);
		surfaceUp(photo, R.id.surfaceView);
		photo.onSaveButtonClick(null);
		waitUntil(photo::isFinishing);
		returnResult(crop, photo);
		assertTrue(crop.isFinishing());
		long id = shadowOf(crop).getResultIntent().getLongExtra("EXTRA_ID", -1);
		returnResult(main, crop);

		assertTrue(fetch(id).hasPhoto());
		assertTrue(file(DataAdapter.getPhotoFileName(id)).exists());
		assertTrue(file(DataAdapter.getPreviewFileName(id)).exists());
		assertEquals(1, grid(main).getCount());
	}
}
