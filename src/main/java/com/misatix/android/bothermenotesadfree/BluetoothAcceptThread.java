/*
 * Runs a background thread that listens on an RFCOMM server socket and receives notes from one
 * client at a time. For each connection the two sides swap two-byte version codes, and a differing
 * peer below 128 is refused. The thread then reads the note fields, stores the note through
 * DataAdapter, and reads the optional drawing and photo payloads, each preceded by an 8-byte
 * length. It replies '*', renders the note and preview, and starts NotificationService with
 * ACTION_ALERT. Progress show and hide broadcasts bracket each connection, and the loop ends when
 * accept throws.
 */
package com.misatix.android.bothermenotesadfree;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.UUID;

class BluetoothAcceptThread extends Thread {
	BluetoothAdapter mBluetoothAdapter;
    /**
     * The client has to connect with this service UUID. NAME is the service record name advertised
     * alongside it.
     */
    private final UUID MY_UUID = UUID.fromString("2617e950-1f67-11e2-81c1-0800200c9a66");
    private static final String NAME = "foo";
	private static final String TAG = "BluetoothAcceptThread";
	/**
	 * Stays null when there is no adapter, Bluetooth is off, or listening fails; run then returns
	 * at once.
	 */
	public final BluetoothServerSocket mmServerSocket;
	Context context;
	/**
	 * Holds the most recently received note and is replaced on every connection.
	 */
	DataAdapter.BotherMeNoteInfo blueNote = null;
	static final String BLUETOOTH_NOTE_RECEIVED = "com.misatix.android.bothermenotesadfree.BLUETOOTH_NOTE_RECEIVED";
	static final String EXTRA_BLUE_NOTE = "EXTRA_BLUE_NOTE";
	static final String EXTERNAL_PROGRESS_HIDE = "com.misatix.android.bothermenotesadfree.EXTERNAL_PROGRESS_HIDE";
	static final String EXTERNAL_PROGRESS_SHOW = "com.misatix.android.bothermenotesadfree.EXTERNAL_PROGRESS_SHOW";
	
	@SuppressLint("NewApi")
    public BluetoothAcceptThread(Context ctxt) {
		BluetoothServerSocket tmp = null;
		Log.d(TAG, "BluetoothAcceptThread()");
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        context = ctxt;
	    if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled())
		    try {// listenUsingInsecureRfcommWithServiceRecord requires api level 10
		        // Older releases fall back to the secure listener. Any exception is only logged
		        // and leaves the server socket null.
		        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1)
		          tmp = mBluetoothAdapter.listenUsingInsecureRfcommWithServiceRecord(NAME, MY_UUID);
		        else
		          tmp = mBluetoothAdapter.listenUsingRfcommWithServiceRecord(NAME, MY_UUID);
		    } catch (Exception e) {
		        Log.d(TAG, "Exception: " + e);
		    }
        mmServerSocket = tmp;
    }

	@Override
	public void run() {
    	if (mmServerSocket == null)
    		return;
    	while(true) {
		    BluetoothSocket socket = null;
		    // This is a blocking call and will only return on a
		    // successful connection or an exception
		    Log.d(TAG, "AcceptThread::run()");
		    try {
		        // Any exception here breaks out of the while loop and so ends the thread; there is
		        // no retry.
		        socket = mmServerSocket.accept();
		    } catch (Exception e) {
		        Log.d(TAG, "Exception: " + e);
		        break;
		    }
		
		    if (socket != null) {
		    	// Progress is shown before any I/O. The refusal path, the success path and the
		    	// catch each send EXTERNAL_PROGRESS_HIDE to match.
		    	context.sendBroadcast(new Intent(EXTERNAL_PROGRESS_SHOW));
				try {
					InputStream mmInStream = socket.getInputStream();
			        OutputStream mmOutStream = socket.getOutputStream();
			        // The remote version arrives high byte first, so bytes 0x00 0x85 give 133.
			        int versionCodeRemote = (mmInStream.read() << 8) + mmInStream.read();
			        // Stays 0 if the package lookup fails, and then differs from any nonzero peer
			        // version.
			        int versionCode = 0;
					try {
						versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
					} catch (PackageManager.NameNotFoundException e) {
						Log.d(TAG, "getPackageInfo() failed");
					}
			        // Our version is written in the same big-endian two-byte form before the
			        // comparison, so the peer gets it even when this side refuses.
			        mmOutStream.write(versionCode >> 8);
			        mmOutStream.write(versionCode & 0xFF);
			        if (versionCode != versionCodeRemote) {
			        	if (versionCode > versionCodeRemote) {
			        		NoteManagerActivity.requestToast(context.getResources().getString(R.string.transferFromOlder));
			        	} else {
			        		NoteManagerActivity.requestToast(context.getResources().getString(R.string.transferFromNewer));
			        	}
			        	// A peer is refused only when the versions differ and its version is below
			        	// 128; equal old versions still go ahead. continue skips the payload and
			        	// waits for the next client.
			        	if (versionCodeRemote < 128) {
			        		// will not work with this old version, anyway so stop here
							context.sendBroadcast(new Intent(EXTERNAL_PROGRESS_HIDE));
			        		socket.close();
			        		continue;
			        	}
			        }
					// The note fields come first on the stream, ahead of the drawing and photo
					// payloads, so this read order must match the sender's write order.
					blueNote = new DataAdapter.BotherMeNoteInfo();
					blueNote.ReadFromStream(mmInStream);
			        DataAdapter myDataAdapter = new DataAdapter();
			        myDataAdapter.open(false);
					// The new row id names the drawing and photo files opened below.
					long id = myDataAdapter.createBotherMeNote(blueNote);
					Log.d(TAG, "BotherMeNoteInfo received via bluetooth!");
					int len;
					byte[] buffer = new byte[8192];
					if (blueNote.hasDrawing()) {
						FileOutputStream fos = myDataAdapter.openDrawingFileOutput(id);
						// The 8-byte length prefix is read through a channel, looping until the
						// buffer is full or the stream ends. ByteBuffer decodes it big-endian by
						// default.
						ReadableByteChannel chan = Channels.newChannel(mmInStream);
						ByteBuffer bb = ByteBuffer.allocate(8);
						while (bb.hasRemaining() && chan.read(bb) >= 0);
						bb.position(0);
						// Example: a prefix ending in 0x4E20 gives 20000 bytes, read as 8192,
						// 8192, then 3616.
						int remainingBytes = (int) bb.getLong();
						while (remainingBytes > 0) {
							// Each read is capped both by the buffer size and by the bytes still
							// owed, so bytes that belong to the photo payload after it are not
							// consumed here.
							int bytesToRead = remainingBytes < 8192 ? remainingBytes : 8192;
							len = mmInStream.read(buffer,0,bytesToRead);
							if (len == -1)
								break;
							fos.write(buffer, 0, len);
							remainingBytes -= len;
						}
						fos.close();
						Log.d(TAG, "drawingdata received via bluetooth!");
					}
					if (blueNote.hasPhoto()) {
						// The photo uses the same framing as the drawing: an 8-byte big-endian
						// length followed by the raw bytes.
						FileOutputStream fos = myDataAdapter.openPhotoFileOutput(id);
						ReadableByteChannel chan = Channels.newChannel(mmInStream);
						ByteBuffer bb = ByteBuffer.allocate(8);
						while (bb.hasRemaining() && chan.read(bb) >= 0);
						bb.position(0);
						int remainingBytes = (int) bb.getLong();
						while (remainingBytes > 0) {
							int bytesToRead = remainingBytes < 8192 ? remainingBytes : 8192;
							len = mmInStream.read(buffer,0,bytesToRead);
							if (len == -1)
								break;
							fos.write(buffer, 0, len);
							remainingBytes -= len;
						}
						fos.close();
						Log.d(TAG, "photodata received via bluetooth!");
					}
			        mmOutStream.write('*'); //receiving successful... send back some message
					mmOutStream.close();
					mmInStream.close();
					myDataAdapter.close();
  			    	DrawingHelpers.renderAndSaveNoteAndPreview(App.getContext(), myDataAdapter, blueNote);
			        // start NotificationService with ACTION_ALERT
		        	Intent intent = new Intent(NotificationService.ACTION_ALERT, null, context, NotificationService.class);
					intent.putExtra("EXTRA_ID", blueNote.getId());
					context.startService(intent);
					context.sendBroadcast(new Intent(EXTERNAL_PROGRESS_HIDE));
				} catch (Exception e) {
					context.sendBroadcast(new Intent(EXTERNAL_PROGRESS_HIDE));
					Log.d(TAG, "IOException: " + e);
					try {
						socket.close();
					} catch (IOException ignored) {
					}
				}
		    }
    	}
	}
}
