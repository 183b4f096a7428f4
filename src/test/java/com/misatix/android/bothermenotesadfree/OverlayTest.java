/*
 * Puts a saved note on top of the screen as a floating window and drives it under Robolectric. The
 * main screen's action menu starts the overlay service intent, and that intent is then run by
 * hand. The resulting TYPE_PHONE window is then found among the window manager's views. `drag`
 * builds touch sequences that move the window, draw strokes in pencil mode and push it past the
 * left edge. Button clicks save the drawings, open the app and close the window. After each step
 * the test checks the window's layout params, the note's stored files and the on-top list kept in
 * preferences.
 */
package com.misatix.android.bothermenotesadfree;

import static com.misatix.android.bothermenotesadfree.NoteManagerTest.fetch;
import static com.misatix.android.bothermenotesadfree.NoteManagerTest.file;
import static com.misatix.android.bothermenotesadfree.NoteManagerTest.mainScreen;
import static com.misatix.android.bothermenotesadfree.NoteManagerTest.noteAction;
import static com.misatix.android.bothermenotesadfree.NoteManagerTest.startedService;
import static com.misatix.android.bothermenotesadfree.NoteManagerTest.waitUntil;
import static com.misatix.android.bothermenotesadfree.WidgetTest.app;
import static com.misatix.android.bothermenotesadfree.WidgetTest.notificationService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OverlayTest {

	/** the windows shown above everything else */
	static List<View> overlays() {
		// Idling the main looper first runs queued work, so windows added by posted tasks are
		// already in the list.
		shadowOf(Looper.getMainLooper()).idle();
		List<View> overlays = new ArrayList<>();
		// The shadow of the app's window manager holds every view added to it; views whose params
		// type is not TYPE_PHONE are skipped.
		for (View window : ((ShadowWindowManagerImpl) shadowOf((WindowManagerImpl) app().getSystemService(Context.WINDOW_SERVICE))).getViews()) {
			if (((WindowManager.LayoutParams) window.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_PHONE)
				overlays.add(window);
		}
		return overlays;
	}

	/** a finger put down a moment after the last one, then moved by the offsets one after another */
	static void drag(View overlay, float... offsets) throws InterruptedException {
		// Each gesture begins at least 250 ms after the call, so its down event comes a moment
		// after the previous gesture.
		Thread.sleep(250);
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlay.getLayoutParams();
		// The finger lands 20 px inside the window's top-left corner, in the same coordinates as
		// params.x and params.y.
		float x = params.x + 20, y = params.y + 20;
		int action = MotionEvent.ACTION_DOWN;
		// Offsets are read as dx, dy pairs, and the loop sends one DOWN and then one MOVE per
		// pair. For example, drag(o, 30, 20, 10, 40) sends DOWN at (x, y), MOVE at (x+30, y+20)
		// and MOVE at (x+40, y+60). No UP event is sent.
		for (int i = 0; i <= offsets.length; i += 2) {
			long now = SystemClock.uptimeMillis();
			overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
			// The last pass only dispatches an event, because no pair is left to add.
			if (i < offsets.length) {
				x += offsets[i];
				y += offsets[i + 1];
			}
			action = MotionEvent.ACTION_MOVE;
		}
	}

	@Test
	public void noteOnTopIsAnOverlayThatMovesShrinksTakesDrawingsOpensTheAppAndCloses() throws Exception {
		long id = NoteManagerTest.savedNote("on top");
		NoteManagerActivity main = mainScreen();
		noteAction(main, 0, 1);
		notificationService(startedService(NotificationService.ACTION_OVERLAY));
		View overlay = overlays().get(0);
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) overlay.getLayoutParams();
		// The glass view's private mUri field must point at the note's result image file.
		assertEquals(Uri.fromFile(file(DataAdapter.getResultFileName(id))),
				ReflectionHelpers.getField(overlay.findViewById(R.id.glassView), "mUri"));

		// moved a little towards the middle of the screen
		DisplayMetrics screen = app().getResources().getDisplayMetrics();
		int x = params.x, y = params.y, width = params.width;
		// The step goes towards the screen centre so the move cannot hit an edge. For example, x=0
		// and width=200 on a 480 px screen gives 100 < 240, so dx=+10.
		int dx = x + width / 2 < screen.widthPixels / 2 ? 10 : -10, dy = y + params.height / 2 < screen.heightPixels / 2 ? 15 : -15;
		drag(overlay, dx, dy);
		// params is the object the window holds, so it shows the move without being read again.
		assertEquals(x + dx, params.x);
		assertEquals(y + dy, params.y);

		// the pencil: pick a line width, draw, save; a second drawing is added to the first
		Bitmap before = BitmapFactory.decodeFile(file(DataAdapter.getResultFileName(id)).getPath());
		for (int i = 0; i < 2; i++) {
			overlay.findViewById(R.id.editOrSaveButton).performClick();
			overlay.findViewById(R.id.line5black).performClick();
			drag(overlay, 30, 20, 10, 40);
			overlay.findViewById(R.id.editOrSaveButton).performClick();
			// The next round must not start while the service is still saving.
			waitUntil(() -> !NotificationService.savingInProgress);
		}
		assertTrue(fetch(id).hasDrawing());
		// There is one saved path per round, so the second drawing was added to the first rather
		// than replacing it.
		assertEquals(2, new DataAdapter().getPathsFromDrawingFile(id).size());
		assertFalse(before.sameAs(BitmapFactory.decodeFile(file(DataAdapter.getResultFileName(id)).getPath())));

		overlay.findViewById(R.id.openOrDiscardButton).performClick();
		assertEquals(NoteManagerActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());

		// dragged past the left edge it shrinks
		drag(overlay, -(params.x + 10), 0);
		assertEquals(0, params.x);
		assertTrue(params.width < width);

		overlay.findViewById(R.id.closeButton).performClick();
		// Reading the on-top list back from preferences checks what closing stored, not only an
		// object kept in memory.
		assertTrue(overlays().isEmpty());
		NoteManagerActivity.NoteIdList onTop = new NoteManagerActivity.NoteIdList(app());
		onTop.retrieveFromPreferences();
		assertTrue(onTop.isEmpty());
	}
}
