/*
 * Settings screen for the wallpaper: the user picks a mode (none, this note or top notes), an
 * alpha value and a tile count, starting from saved preferences and the EXTRA_ID note. Listeners
 * on the two seek bars and the spinner update the shared fields and the preview, and the save
 * button writes the preferences and returns the choices in a result intent. onCreate delegates to
 * onCreateWallpaperActivity and then Kiwi, and each lifecycle callback forwards to Kiwi after
 * calling super.
 */
package com.misatix.android.bothermenotesadfree;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.amazon.android.Kiwi;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class WallpaperActivity extends Activity {
	private static final String TAG = "WallpaperActivity";
	/**
	 * The note id from EXTRA_ID, or the last note's id when none was passed; it stays -1 if there
	 * are no notes.
	 */
	long id;
	int alpha;
	int tiles;
	/**
	 * Matches the spinner order: 0 none, 1 this note, 2 top notes.
	 */
	int mode;
	public static final String WALLPAPER_ID = "wallpaperId";
	public static final String WALLPAPER_ALPHA = "wallpaperAlpha";
	public static final String WALLPAPER_TILES = "wallpaperTiles";

	@SuppressLint("NewApi")
	public void onCreateWallpaperActivity(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d(TAG, "onCreate()");

		setContentView(R.layout.wallpaper_settings);

		// Load the preferences
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		// get the note id
		id = getIntent().getLongExtra("EXTRA_ID", -1);
		// Records whether the caller named a note, which decides the default tile count and mode.
		long origId = id;
		if (id == -1) {
			DataAdapter dataAdapter = new DataAdapter();
			dataAdapter.open(true);
			DataAdapter.BotherMeNoteInfo lastNote = dataAdapter.getLastBotherMeNote();
			if (lastNote != null)
				id = lastNote.getId();
			dataAdapter.close();
		}

		// setup the alpha seek bar
		alpha = prefs.getInt(WallpaperActivity.WALLPAPER_ALPHA, 128);
		SeekBar alphaSeekbar = (SeekBar) findViewById(R.id.alphaSeekbar);
		alphaSeekbar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						alpha = progress;
						// Clamped to at least 1, so progress 0 gives an alpha of 1. The label
						// colour and the preview image both use this alpha.
						if (alpha < 1)
							alpha = 1;

						TextView alphaValue = (TextView) findViewById(R.id.alphaValue);
						alphaValue
								.setTextColor(alphaValue.getTextColors()
										.withAlpha(alpha));
						alphaValue.setText("" + alpha);

						ImageView noteImage = (ImageView) findViewById(R.id.noteImage);
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
							noteImage.setImageAlpha(alpha);
						else
							noteImage.setAlpha(alpha);
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
		// Setting the progress fires the listener when the value changes, which fills in the label
		// and the preview.
		alphaSeekbar.setProgress(alpha);

		// setup the tiles seek bar
		tiles = prefs.getInt(WallpaperActivity.WALLPAPER_TILES, 0);
		// A stored 0 or 1 is replaced: 1 when a note was passed, 6 otherwise, so a stored 1 with
		// no note passed becomes 6.
		if (tiles <= 1)
			tiles = (origId >= 0) ? 1 : 6;
		SeekBar tilesSeekbar = (SeekBar) findViewById(R.id.tilesSeekbar);
		tilesSeekbar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// The seek bar starts at 0, so progress 0 means 1 tile.
						tiles = progress + 1;

						TextView tilesValue = (TextView) findViewById(R.id.tilesValue);
						tilesValue.setText("" + tiles);
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
		tilesSeekbar.setProgress(tiles > 0 ? tiles - 1 : 0);

		// setup the mode selections
		mode = tiles == 0 ? 0 : (origId >= 0 ? 1 : 2);
		final Spinner modeSpinner = (Spinner) findViewById(R.id.wallpaperMode);
		List<String> modes = new ArrayList<String>();
		ArrayAdapter<String> modeAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, modes);
		modeAdapter.add(getResources().getString(R.string.none));
		modeAdapter.add(getResources().getString(R.string.this_note));
		modeAdapter.add(getResources().getString(R.string.top_notes));
		modeSpinner.setAdapter(modeAdapter);
		modeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long pos_id) {
				Log.d(TAG, "onSizeItemSelected()");
				mode = position;
				// For none and this note, the tile count equals the mode (0 or 1); top notes keeps
				// the count from the seek bar.
				if (mode != 2)
					tiles = mode;

				ImageView noteImage = (ImageView) findViewById(R.id.noteImage);
				if (noteImage != null) {
					noteImage.setVisibility(mode >= 1 ? View.VISIBLE
							: View.INVISIBLE);

					// set the image glyph
					noteImage.setImageResource(R.drawable.notestackplus);

					// load a preview of the actual note
					if (mode == 1) {
						DataAdapter dataAdapter = new DataAdapter();

						// open the preview file
						try {
							InputStream fileInput = dataAdapter
									.openPreviewFileInput(id);
							Bitmap bmpResult = BitmapFactory
									.decodeStream(fileInput);
							fileInput.close();
							if (bmpResult != null)
								noteImage.setImageBitmap(bmpResult);
						} catch (Throwable e) {
							Log.d(TAG, "modeSpinner$onItemSelected(): " + e);
						}
					} else {
						noteImage.setImageResource(R.drawable.multipletiles);
					}

				}

				// setup the Seekbar to show the mode value
				tilesSeekbar.setProgress(tiles > 0 ? tiles - 1 : 0);
				tilesSeekbar.setEnabled(mode == 2);
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// Setting the selection calls onItemSelected, which applies the starting mode to the
		// preview and the seek bar.
		modeSpinner.setSelection(mode);

		// show the home-as-up button
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
			getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			result = true;
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	public void onSaveButtonClick(View v) {
		Log.d(TAG, "onSaveButtonClick()");

		// None forces 0 tiles, whatever the seek bar shows.
		if (mode == 0)
			tiles = 0;
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// A note id is stored only in this-note mode; the other modes store -1.
		prefs.edit().putLong(WallpaperActivity.WALLPAPER_ID, mode == 1 ? id : -1)
				.putInt(WallpaperActivity.WALLPAPER_ALPHA, alpha)
				.putInt(WallpaperActivity.WALLPAPER_TILES, tiles)
				.commit();

		// return the user's decisions
		final Intent intent = new Intent(this, WallpaperActivity.class);
		intent.putExtra("EXTRA_ID", id);
		intent.putExtra("EXTRA_WALLPAPER_MODE", mode);
		intent.putExtra("EXTRA_ALPHA", alpha);
		intent.putExtra("EXTRA_TILES", tiles);
		setResult(RESULT_OK, intent);

		// done
		finish();
	}

	/* Kiwi handling */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Kiwi handles the result first; super is called only if Kiwi did not handle it.
		if (!Kiwi.onActivityResult(this, requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		onCreateWallpaperActivity(savedInstanceState);
		Kiwi.onCreate(this, true);
	}

	public Dialog onCreateDialog(int id) {
		Dialog result = Kiwi.onCreateDialog(this, id);
		if (result == null)
			result = super.onCreateDialog(id);
		return result;
	}

	public Dialog onCreateDialog(int id, Bundle args) {
		// Only the id is passed to Kiwi; args reach only the superclass fallback.
		Dialog result = Kiwi.onCreateDialog(this, id);
		if (result == null)
			result = super.onCreateDialog(id, args);
		return result;
	}

	public void onDestroy() {
		super.onDestroy();
		Kiwi.onDestroy(this);
	}

	public void onPause() {
		super.onPause();
		Kiwi.onPause(this);
	}

	public void onResume() {
		super.onResume();
		Kiwi.onResume(this);
	}

	public void onStart() {
		super.onStart();
		Kiwi.onStart(this);
	}

	public void onStop() {
		super.onStop();
		Kiwi.onStop(this);
	}

}
