/*
 * Robolectric test of the main screen receiving notes over Bluetooth from another phone. With the
 * adapter enabled, NoteManagerActivity's accept thread listens on a server socket, and the test
 * reaches that socket's shadow. send() plays the other phone: it connects, feeds the version, note
 * and data bytes into the socket in two writes, and returns the stream of what this phone writes
 * back. The checks cover three cases. A drawing note from version 128 is stored with its drawing
 * and preview files, raised as an alert and listed. A photo from version 129 is stored with a
 * toast. Version 127 gets only the two version bytes back and a toast, and nothing is added.
 */
package com.misatix.android.bothermenotesadfree;

import static com.misatix.android.bothermenotesadfree.NoteManagerTest.fetch;
import static com.misatix.android.bothermenotesadfree.NoteManagerTest.file;
import static com.misatix.android.bothermenotesadfree.NoteManagerTest.grid;
import static com.misatix.android.bothermenotesadfree.NoteManagerTest.mainScreen;
import static com.misatix.android.bothermenotesadfree.NoteManagerTest.waitUntil;
import static com.misatix.android.bothermenotesadfree.WidgetTest.app;
import static com.misatix.android.bothermenotesadfree.WidgetTest.notificationService;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import com.misatix.android.bothermenotesadfree.DataAdapter.BotherMeNoteInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothServerSocket;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {

	/**
	 * the other phone connects, sends its version code, the note and its drawing or photo data;
	 * returns what this phone answers: its version code, then '*' once the note is stored
	 */
	static InputStream send(NoteManagerActivity main, ShadowBluetoothServerSocket server, int version, BotherMeNoteInfo note, byte[] data) throws Exception {
		// deviceConnected hands the listening side a connected socket for a remote device made
		// from that address.
		BluetoothSocket socket = server.deviceConnected(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
		// the main screen shows that something comes in
		waitUntil(() -> main.findViewById(R.id.progress).getVisibility() == View.VISIBLE);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The version is sent high byte first: 128 goes as 0x00 then 0x80, the same two bytes this
		// phone answers with.
		out.write(version >> 8);
		out.write(version & 0xFF);
		if (note != null) {
			// After the note's own serialised form come the data's length as an 8-byte big-endian
			// long (ByteBuffer's default order) and then the data itself.
			note.WriteToStream(out);
			out.write(ByteBuffer.allocate(8).putLong(data.length).array());
			out.write(data);
		}
		// the data's length comes in two reads, as Bluetooth may deliver it: its last five bytes
		// once this phone has read all before them and waits
		byte[] bytes = out.toByteArray();
		// With a note, the second write carries the last 5 of the 8 length bytes plus all the
		// data. For example, 36 data bytes in a 100-byte stream give first = 100 - 36 - 5 = 59.
		// Without a note, everything goes in one write.
		int first = note == null ? bytes.length : bytes.length - data.length - 5;
		shadowOf(socket).getInputStreamFeeder().write(bytes, 0, first);
		// The accept thread is read from the activity's private field so its state can be watched.
		Thread phone = ReflectionHelpers.getField(main, "bluetoothAcceptThread");
		InputStream received = socket.getInputStream();
		waitUntil(() -> {
			try {
				// The condition holds once every fed byte has been consumed and the thread is in
				// any state but RUNNABLE, so the second write lands while the phone sits inside a
				// read.
				return received.available() == 0 && phone.getState() != Thread.State.RUNNABLE;
			} catch (IOException e) {
				// available() throws the checked IOException, which a BooleanSupplier cannot, so
				// it is rethrown unchecked.
				throw new UncheckedIOException(e);
			}
		});
		shadowOf(socket).getInputStreamFeeder().write(bytes, first, bytes.length - first);
		// The sink collects every byte this phone writes to the socket; the caller reads the
		// answer from it.
		return shadowOf(socket).getOutputStreamSink();
	}

	/**
	 * Reads exactly length bytes, one at a time. A -1 from the end of the stream is stored as
	 * (byte) 0xFF, so a short answer fails the array comparison.
	 */
	static byte[] read(InputStream answer, int length) throws Exception {
		byte[] bytes = new byte[length];
		for (int i = 0; i < length; i++)
			bytes[i] = (byte) answer.read();
		return bytes;
	}

	@Test
	public void notesFromAnotherPhoneAreStoredAndAlertedAndOldVersionsRefused() throws Exception {
		// The shadow adapter is enabled before the main screen is built, and that screen's accept
		// thread holds the server socket used below.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		NoteManagerActivity main = mainScreen();
		BluetoothAcceptThread thread = ReflectionHelpers.getField(main, "bluetoothAcceptThread");
		ShadowBluetoothServerSocket server = shadowOf(thread.mmServerSocket);
		View progress = main.findViewById(R.id.progress);
		// Services started while the main screen came up are dropped, so the next started service
		// is the one this transfer causes.
		shadowOf(app()).clearStartedServices();

		// a drawing: one stroke of width 5
		byte[] drawing = ByteBuffer.allocate(36).putLong(0xff000000L).putFloat(5).putLong(1).putFloat(10).putFloat(10).putFloat(200).putFloat(150).array();
		BotherMeNoteInfo note = new BotherMeNoteInfo(BotherMeNoteInfo.HAS_DRAWING, System.currentTimeMillis(), 0, 0);
		note.setText("from afar");
		// The drawing bytes are a long, a float, a long count of 1 and four floats, 8 + 4 + 8 + 16
		// = 36. The answer 0, 128, '*' is this phone's version 128 followed by the stored mark.
		assertArrayEquals(new byte[] { 0, (byte) 128, '*' }, read(send(main, server, 128, note, drawing), 3));
		waitUntil(() -> shadowOf(app()).peekNextStartedService() != null);
		Intent alert = shadowOf(app()).getNextStartedService();
		assertEquals(NotificationService.ACTION_ALERT, alert.getAction());
		long id = alert.getLongExtra("EXTRA_ID", -1);
		assertEquals("from afar", fetch(id).getText());
		// The drawing file holds exactly the received bytes.
		assertArrayEquals(drawing, Files.readAllBytes(file(DataAdapter.getDrawingFileName(id)).toPath()));
		assertTrue(file(DataAdapter.getPreviewFileName(id)).exists());
		// The alert intent is handed to WidgetTest's helper; idling the main looper then lets
		// NoteAlert be started for the same id.
		notificationService(alert);
		shadowOf(Looper.getMainLooper()).idle();
		Intent shown = shadowOf(app()).getNextStartedActivity();
		assertEquals(NoteAlert.class.getName(), shown.getComponent().getClassName());
		assertEquals(id, shown.getLongExtra("EXTRA_ID", -1));
		// Moving the main looper's clock five seconds ahead runs delayed work, after which the
		// progress view is expected to be gone.
		shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
		waitUntil(() -> progress.getVisibility() == View.GONE);
		assertEquals(1, grid(main).getCount());

		// a photo from a newer version
		ByteArrayOutputStream photo = new ByteArrayOutputStream();
		Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, photo);
		note = new BotherMeNoteInfo(BotherMeNoteInfo.HAS_PHOTO, System.currentTimeMillis(), 0, 0);
		shadowOf(app()).clearStartedServices();
		// A sender of version 129 still gets this phone's own version 128 back, and its photo is
		// stored.
		assertArrayEquals(new byte[] { 0, (byte) 128, '*' }, read(send(main, server, 129, note, photo.toByteArray()), 3));
		waitUntil(() -> shadowOf(app()).peekNextStartedService() != null);
		id = shadowOf(app()).getNextStartedService().getLongExtra("EXTRA_ID", -1);
		assertArrayEquals(photo.toByteArray(), Files.readAllBytes(file(DataAdapter.getPhotoFileName(id)).toPath()));
		assertEquals(app().getString(R.string.transferFromNewer), ShadowToast.getTextOfLatestToast());

		// a version below 128 is refused
		assertArrayEquals(new byte[] { 0, (byte) 128 }, read(send(main, server, 127, null, null), 2));
		waitUntil(() -> progress.getVisibility() == View.GONE && app().getString(R.string.transferFromOlder).equals(ShadowToast.getTextOfLatestToast()));
		// Still two notes: the refused transfer added nothing to the list.
		assertEquals(2, grid(main).getCount());
	}
}
