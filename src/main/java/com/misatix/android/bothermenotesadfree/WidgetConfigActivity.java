/*
 * Lets the user pick which note an app widget shows. It reads the widget id from the launching
 * intent and loads every note id from DataAdapter into a grid of preview images. It also shows a
 * stacked preview and a preview that cycles through the notes every 2 seconds. A tap stores the
 * chosen id under "widget" plus the widget id in the default shared preferences, asks both widget
 * providers to update, and returns RESULT_OK. The cycle is driven by a static Handler that
 * onResume starts and onPause stops, and each lifecycle and dialog override also forwards to Kiwi.
 */
package com.misatix.android.bothermenotesadfree;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.amazon.android.Kiwi;

import java.io.File;

public class WidgetConfigActivity extends Activity {
	
	final static String TAG = "WidgetConfigActivity";
	private int widgetId;
	LayoutInflater inflater;
	private Long[] noteIds;
	@SuppressLint("NewApi")
	public void onCreateWidgetConfigActivity(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
		    widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
		            AppWidgetManager.INVALID_APPWIDGET_ID);
		} 
		// finish() does not end this method, so the setup below still runs for an invalid id.
		if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) { finish(); }
		inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		//Fill the list with note IDs
		DataAdapter dataAdapter = new DataAdapter();
		dataAdapter.open(true);
		Cursor cursor = dataAdapter.fetchAllBotherMeNotes();
		cursor.moveToFirst();
		// This local array shadows the noteIds field, which is filled only when
		// WidgetContentAdapter's constructor receives this array; updateRevolveImage reads the
		// field.
		Long[] noteIds = new Long[cursor.getCount()];
		// Each pass reads the cursor's current row and then advances it; an empty result gives a
		// zero-length array.
		for (int i=0; i<cursor.getCount(); i++) {
			DataAdapter.BotherMeNoteInfo bmnInfo = DataAdapter.createBotherMeNoteInfoFromCursor(cursor);
			noteIds[i] = bmnInfo.getId();
			cursor.moveToNext();
		}
		cursor.close();
		dataAdapter.close();
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) { getActionBar().setDisplayHomeAsUpEnabled(true); }
	    // Preset to canceled so that leaving without a tap tells the host the configuration did
	    // not complete; onNoteClick replaces it with RESULT_OK.
	    setResult(Activity.RESULT_CANCELED);
	    setContentView(R.layout.widget_config);
	    GridView gridview = (GridView) findViewById(R.id.gridview);
	    if (gridview!=null) {
		    WidgetContentAdapter adapter = new WidgetContentAdapter(this, 0, noteIds);		    
		    gridview.setAdapter(adapter);
	    }
	    // currentRevolvePos is still 0 here, so this holds whenever at least one note exists; with
	    // no notes, revolveImage stays null and updateRevolveImage does nothing.
	    if (currentRevolvePos<noteIds.length) {
	    	revolveImage = (ImageView)findViewById(R.id.noteImageRevo);
			File file = dataAdapter.getFileStreamPath(DataAdapter.getPreviewFileName(noteIds[currentRevolvePos]));
			revolveImage.setImageURI(Uri.fromFile(file));
	    }
	    ImageView stackImage = (ImageView)findViewById(R.id.noteImageStack);
		File file = dataAdapter.getFileStreamPath(UpdateService.NOTE_FILE_NAME);
		stackImage.setImageURI(Uri.fromFile(file));
		View layout = findViewById(R.id.stackLayout);
	    // These tags are the values onNoteClick stores: -1 for the stack preview and 0 for the
	    // revolving preview, alongside the real note ids on grid rows.
	    layout.setTag(Long.valueOf(-1));
	    layout = findViewById(R.id.revoLayout);
	    layout.setTag(Long.valueOf(0));
	}
	
	
	int currentRevolvePos = 0;
	ImageView revolveImage = null;
	/**
	 * Static, so it is shared by every instance; revolve is posted to it and removed in onPause.
	 */
	private static Handler myHandler = new Handler();
	
	protected void onResumeWidgetConfigActivity() {
	    super.onResume();
		Log.d(TAG, "onResume()");
	    // Shows the next note at once and schedules the following one, restarting the cycle that
	    // onPause stopped.
	    updateRevolveImage();
	}

	protected void onPauseWidgetConfigActivity() {
	    super.onPause();
		Log.d(TAG, "onPause()");
	    myHandler.removeCallbacks(revolve);
	}

	protected void onDestroyWidgetConfigActivity() {
	    super.onDestroy();
		Log.d(TAG, "onDestroy()");
	    // With revolveImage null, a revolve callback that still runs returns without touching the
	    // view.
	    revolveImage = null;
	}
	
	public void onNoteClick(View v) {
		Log.d(TAG, "onNoteClick()");
		// Unboxes the view's tag, so every clickable view needs a Long tag; the grid rows and the
		// two preview layouts get one.
		long noteId = (Long)v.getTag();
		v.setBackgroundColor(Color.argb(128, 0, 128, 0));
	    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    // The key is "widget" plus the id, so widget 42 gives "widget42". commit writes
	    // synchronously, so the value is stored before the update broadcasts below are sent.
	    prefs.edit().putLong("widget" + widgetId, noteId).commit();
		Log.d(TAG, "onOK() widgetId "+widgetId+" -> "+"noteId "+noteId);
		// It is the responsibility of the configuration activity to update the app widget
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
		// The update goes to all widget ids of AppWidget and then of AppWidget2, not just the one
		// being configured, so every widget of both kinds is refreshed.
		ComponentName thisAppWidget = new ComponentName(getPackageName(), AppWidget.class.getName());
		Intent intent = new Intent(this, AppWidget.class);
		int ids[] = appWidgetManager.getAppWidgetIds(thisAppWidget);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
		sendBroadcast(intent);
		thisAppWidget = new ComponentName(getPackageName(), AppWidget2.class.getName());
		intent = new Intent(this, AppWidget2.class);
		ids = appWidgetManager.getAppWidgetIds(thisAppWidget);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
		sendBroadcast(intent);
		// Make sure we pass back the original appWidgetId
		Intent resultValue = new Intent();
		resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		setResult(RESULT_OK, resultValue);
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	      switch (item.getItemId()) {
	      case android.R.id.home:
				// Releases the widget id through an AppWidgetHost with host id 0 before closing,
				// whereas the back key leaves only RESULT_CANCELED.
				AppWidgetHost appWidgetHost = new AppWidgetHost(this, 0);
				appWidgetHost.deleteAppWidgetId(widgetId);
				this.finish();
				return true;
	      default:
	         return super.onOptionsItemSelected(item);
	      }
	}

	
	/**
	 * Resource 0 is passed because getView inflates its own row layout; the adapter uses the outer
	 * inflater and the noteIds field.
	 */
	class WidgetContentAdapter extends ArrayAdapter<Long> {

		public WidgetContentAdapter(Context context, int resource, Long[] objects) {
			super(context, resource, objects);
			noteIds = objects;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Log.d(TAG, "getView()");
			View row = convertView;
			if (row==null) {
				row = inflater.inflate(R.layout.widget_config_row, parent, false);
			}
			long id = noteIds[position];
			row.setTag(Long.valueOf(id));
			ImageView imageView = (ImageView)row.findViewById(R.id.noteImage);
			// A DataAdapter is opened per row only to resolve the preview file path, then closed.
			DataAdapter dataAdapter = new DataAdapter();
			dataAdapter.open(true);
			File file = dataAdapter.getFileStreamPath(DataAdapter.getPreviewFileName(id));
			dataAdapter.close();
			imageView.setImageURI(Uri.fromFile(file));
			return row;
		}
	
	}
	
	/**
	 * Shows the result image of the note at currentRevolvePos, rendering it first through
	 * DrawingHelpers when the file is missing. It then advances the index and posts revolve 2000
	 * ms later, so each call schedules the next one.
	 */
	void updateRevolveImage() {
		if (revolveImage!=null) {
			DataAdapter dataAdapter = new DataAdapter();
			File file = dataAdapter.getFileStreamPath(DataAdapter.getResultFileName(noteIds[currentRevolvePos]));
			if (!file.exists()) {
				dataAdapter.open(true);
				DataAdapter.BotherMeNoteInfo myNote = dataAdapter.fetchBotherMeNote(noteIds[currentRevolvePos]);
				if (myNote!=null) {
					DrawingHelpers.renderAndSaveNoteAndPreview(this, dataAdapter, myNote);
				}
			}
			dataAdapter.close();
			revolveImage.setImageURI(Uri.fromFile(file));
			currentRevolvePos++;
			// Wraps around: with 3 notes, the positions run 0, 1, 2, 0 and so on.
			if (currentRevolvePos>=noteIds.length) { currentRevolvePos = 0; }
		    myHandler.postDelayed(revolve, 2000);
		}
	}

	private Runnable revolve = new Runnable() {
	      public void run() {
	    	  updateRevolveImage();
	      }
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (!Kiwi.onActivityResult(this, requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onCreate(Bundle bundle) {
		onCreateWidgetConfigActivity(bundle);
		Kiwi.onCreate(this, true);
	}

	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog = Kiwi.onCreateDialog(this, id);
		return dialog != null ? dialog : super.onCreateDialog(id);
	}

	@Override
	public Dialog onCreateDialog(int id, Bundle bundle) {
		Dialog dialog = Kiwi.onCreateDialog(this, id);
		return dialog != null ? dialog : super.onCreateDialog(id, bundle);
	}

	@Override
	public void onDestroy() {
		// The helper calls super.onDestroy first, so Kiwi runs after the platform, as in onPause
		// and onResume.
		onDestroyWidgetConfigActivity();
		Kiwi.onDestroy(this);
	}

	@Override
	public void onPause() {
		onPauseWidgetConfigActivity();
		Kiwi.onPause(this);
	}

	@Override
	public void onResume() {
		onResumeWidgetConfigActivity();
		Kiwi.onResume(this);
	}

	@Override
	public void onStart() {
		super.onStart();
		Kiwi.onStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		Kiwi.onStop(this);
	}
}
