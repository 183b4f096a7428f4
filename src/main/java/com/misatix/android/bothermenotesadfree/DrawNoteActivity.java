/*
 * Runs a finger-drawing editor for one note, drawing strokes over a sheet background bitmap on a
 * SurfaceView and saving them back to the note. onResume loads the note's stored paths and sheet
 * settings through DataAdapter. Where needed it first opens a sheet or paint color chooser, whose
 * choice comes back as the result code. onTouch adds or erases DrawingPath objects in bitmap
 * coordinates, and draw() repaints the scaled background with the paths on top. Saving runs
 * CommitChangesTask, which updates the note row, writes the path file, bakes the strokes into the
 * cached sheet file and then finishes the activity with a result.
 */
package com.misatix.android.bothermenotesadfree;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.Toast;

import com.amazon.android.Kiwi;
import com.misatix.android.bothermenotesadfree.DrawingHelpers.DrawingPath;
import com.misatix.android.bothermenotesadfree.DrawingHelpers.Line;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * The public lifecycle overrides near the end each run a matching ...DrawNoteActivity method and
 * then forward to Kiwi. Most editor state lives in the fields below and is shared by the touch
 * handler, the menu handlers and the save task.
 */
public class DrawNoteActivity extends Activity implements View.OnTouchListener, SurfaceHolder.Callback {
	private boolean alreadyAskedForPaintColor = false;
	private boolean alreadyUndone = false;
	/**
	 * Starts true so the first onResume runs its loading block. onPause sets it back to true, so
	 * each resume after a pause loads again.
	 */
	private boolean isPaused = true;
	private boolean eraseMode = false;
	private int lineWidth = 5;
	/**
	 * -1 means no sheet type has been chosen yet. onResume and AskSheetType then fill it, and hue
	 * and hasSolidColor with it, from the note or a default.
	 */
	private int sheetType = -1;
	private int hue = -1;
	private boolean hasSolidColor = false;
	private int paintColor = Color.BLACK;
	private boolean hasPhoto = false;
	/**
	 * The background bitmap in its own pixel size. A null value makes draw() post an empty frame.
	 */
	private Bitmap photo = null;
	private float ageInDays;
	/**
	 * View-pixels-per-bitmap-pixel factor, set by draw(). onTouch divides touch coordinates by it
	 * so stored lines match the unscaled bitmap.
	 */
	private float scale = 1.0f;
	private SurfaceView surfaceView;
	private SurfaceHolder holder;
	/**
	 * Raw list of DrawingPath, in stroke order. Undo removes the last entry, and onResume reads
	 * the last entry for the initial paint color and width.
	 */
	private ArrayList paths;
	private DrawingPath currentPath;
	private long idFromIntent;
	/**
	 * Set once a save task starts or the activity is discarded. It blocks a second save, discard,
	 * and the back key.
	 */
	private boolean finishing;
	private ProgressDialog progressDialog;
	private Context context;
	private float surfaceViewWidth;
	private float surfaceViewHeight;
	/**
	 * Static handler used only to post autoMenu after a delay.
	 */
	private static Handler myHandler = new Handler();
	
	private static final String TAG = "DrawNoteActivity";
	private static final int CHOOSE_PAINT_COLOR = 1801;
	private static final int CHOOSE_COLOR = 1802;
	private static final int CHOOSE_SHEET = 1803;
	private static final int CHOOSE_WALLPAPER_DETAILS = 1804;
	private static final String BUNDLE_PATH_ARRAY = "PathArray";
	private static final String BUNDLE_COLOR = "Color";
	private static final String BUNDLE_ASKED_COLOR = "AskedColor";
	private static final String BUNDLE_SHEET = "Sheet";
	private static final String BUNDLE_HUE = "Hue";
	private static final String BUNDLE_SOLID_COLOR = "HasSolidColor";
	
	/**
	 * Static, so it stays set for every later instance in the same process. The sheet chooser is
	 * offered at most once per process even when EXTRA_ASK_SHEET is set.
	 */
	private static boolean alreadyAskedForSheet = false;
	
	boolean modified = false; // of current drawing/sheet type/sheet color.
	
	/**
	 * Opens the options menu once, as a hint, and only while resumed and not destroyed. context is
	 * nulled in onDestroy.
	 */
	private Runnable autoMenu = new Runnable() {
		   @Override
		   public void run() {
			   if (!isPaused && context != null) {
				   	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
				    if (preferences.getBoolean("autoOpenTextOptions", true)) {
				    	// Width is in pixels, so the check means under 500 dp. For example, 720 px
				    	// at density 2.0 is 360 dp and opens the menu.
				    	if (DetectHomeScreen.hasSupportedHome() || getWindowManager().getDefaultDisplay().getWidth() < 500 * getResources().getDisplayMetrics().density)
				    		openOptionsMenu();
				    	// The flag is cleared even when the menu was not opened, so the check
				    	// happens only once per install.
				    	preferences.edit().putBoolean("autoOpenTextOptions", false).commit();
				    }
			   }
		   }
	};


	/**
	 * Restores strokes, paint color, hue, sheet and whether the color was already asked from a
	 * saved bundle. It then builds the layout and enables the action bar Up arrow on API 11 and
	 * above.
	 */
	@SuppressLint("NewApi")
	protected void onCreateDrawNoteActivity(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    Log.d(TAG, "onCreate()");
	    context = this;
	    if (savedInstanceState != null) {
	    	paths = savedInstanceState.getParcelableArrayList(BUNDLE_PATH_ARRAY);
	    	alreadyAskedForPaintColor = savedInstanceState.getBoolean(BUNDLE_ASKED_COLOR);
	    	paintColor = savedInstanceState.getInt(BUNDLE_COLOR);
	    	hue = savedInstanceState.getInt(BUNDLE_HUE);
	    	hasSolidColor = savedInstanceState.getBoolean(BUNDLE_SOLID_COLOR);
	    	sheetType = savedInstanceState.getInt(BUNDLE_SHEET);
	    }
	    // A null configuration skips the super call and log, so this call only inflates the layout
	    // and binds the views.
	    onConfigurationChanged(null);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			ActionBar actionBar = getActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true); // needs min sdk level of 11.
		}			
	}

	/**
	 * setContentView replaces every view, so the SurfaceView, its touch listener and holder
	 * callback, the erase button image and the save button reference must all be bound again. The
	 * old surface's holder no longer applies.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (newConfig != null) {
			Log.d(TAG, "onConfigurationChanged()");
			super.onConfigurationChanged(newConfig);
		}
		setContentView(R.layout.note_edit_draw);
		surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
		surfaceView.setOnTouchListener(this);
	    
	    holder = surfaceView.getHolder();
	    holder.addCallback(this);
	    
	    ImageButton drawEraseModeButton = (ImageButton) findViewById(R.id.drawEraseMode);    
	    drawEraseModeButton.setImageResource(eraseMode ? R.drawable.eraser : R.drawable.draw);
	    
	    saveButton = (Button) findViewById(R.id.saveButton);
	    updateSaveButton();
	}
	
	/**
	 * Mirrors the keys read in onCreateDrawNoteActivity. eraseMode and lineWidth are not saved,
	 * and lineWidth is taken again from the last path on resume.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.d(TAG, "onSaveInstanceState()");
		// A RuntimeException while filling the bundle is only printed. Keys put before the failure
		// stay in the bundle.
		try {
			outState.putParcelableArrayList(BUNDLE_PATH_ARRAY, paths);
			outState.putBoolean(BUNDLE_ASKED_COLOR, alreadyAskedForPaintColor);
			outState.putInt(BUNDLE_COLOR, paintColor);
			outState.putInt(BUNDLE_HUE, hue);
			outState.putBoolean(BUNDLE_SOLID_COLOR, hasSolidColor);
			outState.putInt(BUNDLE_SHEET, sheetType);
		} catch (java.lang.RuntimeException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sets photo from the note's cached sheet file when one exists. Otherwise it builds photo from
	 * the template sheet and mask plus the note info, then writes it as PNG so the next call reads
	 * the cache.
	 */
	public void renewBackground() {
	    BitmapFactory.Options options = new BitmapFactory.Options();
		options.inTargetDensity = DisplayMetrics.DENSITY_HIGH;
	    DataAdapter dataAdapter = new DataAdapter();
		try {
	    	File sheetFile = dataAdapter.getSheetFile(idFromIntent);
			// The cached file can hold strokes baked in by CommitChangesTask. That is why undo and
			// erase rebuild it from the template.
			if (sheetFile.exists()) {
		    	byte[] pic = new byte[(int)sheetFile.length()];
	        	FileInputStream fis = dataAdapter.openSheetFileInput(idFromIntent);
	        	fis.read(pic);
	        	fis.close();
       			ByteArrayInputStream input = new ByteArrayInputStream(pic);
       			photo = BitmapFactory.decodeStream(input);
			} else {
				// A sheet type with no template bitmap leaves photo unchanged and writes no file.
				Bitmap resourceBitmap = TemplateManager.getSheetBitmap(context, sheetType);
				if (resourceBitmap != null) {
					Bitmap maskBitmap = TemplateManager.getMaskBitmap(context, sheetType);
					dataAdapter.open(true);
					DataAdapter.BotherMeNoteInfo info = dataAdapter.fetchBotherMeNote(idFromIntent);
					dataAdapter.close();
					photo = DrawingHelpers.getSheetBitmap(dataAdapter, resourceBitmap, maskBitmap, info);
	  			    FileOutputStream fos = dataAdapter.openSheetFileOutput(idFromIntent);
	  			    photo.compress(CompressFormat.PNG, 100, fos);
	  			    fos.close();
				}
			}
		} catch (Throwable e) {
	      	// Any failure, including decode or file errors, is only logged. photo keeps its
	      	// previous value, which may be null.
	      	Log.d(TAG, "renewBackground(): " + e);
	    }
	}
	
	/**
	 * Loads the note the first time after a pause. Calls made while already running, from onTouch
	 * and surfaceChanged, skip the loading block because isPaused is false.
	 */
	protected void onResumeDrawNoteActivity() {
		super.onResume();
		if (isPaused) {
			isPaused = false;
			finishing = false;
			
			// -1 is used when the intent carries no note id.
			idFromIntent = getIntent().getLongExtra("EXTRA_ID", -1);
			boolean askForSheet = getIntent().getBooleanExtra("EXTRA_ASK_SHEET", false);
			// When the sheet chooser is opened the rest is skipped. After the chooser returns, the
			// activity resumes again, and with alreadyAskedForSheet now set the else branch loads
			// the note.
			if (askForSheet && !alreadyAskedForSheet)
				AskSheetType();
			else {
				// paths is null only when nothing was restored from the bundle. Restored strokes
				// are not overwritten by the stored file.
				if (paths == null) {
					paths = new ArrayList();
					boolean error = true;
					DataAdapter dataAdapter = new DataAdapter();
					dataAdapter.open(true);
					DataAdapter.BotherMeNoteInfo info = dataAdapter.fetchBotherMeNote(idFromIntent);
					if (info != null) {
						hasPhoto = info.hasPhoto();
						ageInDays = info.getAgeInDays();
						// An expiration time of 0 is what CommitChangesTask saves when the aging
						// box is unchecked, so the box is restored unchecked.
						if (info.getExpirationTime() == 0) {
							CheckBox agingEffectCheckBox = (CheckBox) findViewById(R.id.agingEffectCheckBox);
							if (agingEffectCheckBox != null)
								agingEffectCheckBox.setChecked(false);
						}
				        try {
				        	paths = dataAdapter.getPathsFromDrawingFile(idFromIntent);
				        	error = false;
				        } catch (Exception e) {
				        	Log.d(TAG, "onResume(): " + e);
				        }
				        // A failed read leaves an empty list, and the editor opens with no
				        // strokes.
				        if (error)
				        	paths.clear();
				    } else {
						Log.d(TAG, "Error: cant fetch note " + idFromIntent); 
					}
					dataAdapter.close();
				} 
				// With no strokes the color chooser opens once. Otherwise the color continues from
				// the last stroke, unless a color was already chosen in this activity.
				if (paths.isEmpty() && !alreadyAskedForPaintColor)
					AskPaintColor();
				else if (!alreadyAskedForPaintColor)
						paintColor = ((DrawingPath) paths.get(paths.size() - 1)).paint.getColor();
				// The width is cast to int. Only 3, 5 and 8 change the button image in
				// setLineWidthImage.
				if (!paths.isEmpty())
					lineWidth = (int) ((DrawingPath) paths.get(paths.size() - 1)).paint.getStrokeWidth();
				setLineWidthImage();
				
			    // With no background yet, sheet settings are read from the note only when none
			    // were restored or chosen. renewBackground then loads or builds photo.
			    if (photo == null) {
			    	DataAdapter dataAdapter = new DataAdapter();
					dataAdapter.open(true);
					DataAdapter.BotherMeNoteInfo note = dataAdapter.fetchBotherMeNote(idFromIntent);
					if (sheetType == -1 && note != null) {
						sheetType = note.getSheetType();
						hue = note.getHueValue();
						hasSolidColor = note.hasSolidColor();
					}
					dataAdapter.close();
					
					renewBackground();
			    } else if (sheetType == -1) {
			    	// A photo exists but no sheet type was set, so it falls back to type 0 with
			    	// its default hue and no solid color.
			    	sheetType = 0;
					hue = TemplateManager.getHueValue(sheetType);
					hasSolidColor = false;
			    }
				
				// Last resort when renewBackground produced nothing. With solid color the hue is
				// used as is, otherwise as an offset from the template's own hue. For example, a
				// template hue of 200 and a hue of 240 shift it by 40.
				if (photo == null) {
					photo = TemplateManager.getSheetBitmap(this, sheetType); // no photo yet; fallback to default/specified sheet type
					if (photo != null)
						photo = DrawingHelpers.getColoredBitmap(photo, hasSolidColor ? hue : hue - TemplateManager.getHueValue(sheetType), hasSolidColor, ageInDays);
				}
			}
		}
	}
	
	/**
	 * Nulling context stops a pending autoMenu. The progress dialog is dismissed so it is not left
	 * on a destroyed activity.
	 */
	protected void onDestroyDrawNoteActivity() {
		context = null;
		photo = null;
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		super.onDestroy();
	}
	
	@Override
	public void onAttachedToWindow() {
	    super.onAttachedToWindow();
	    // A 100 ms delay lets the window finish attaching before autoMenu may open the menu.
	    myHandler.postDelayed(autoMenu, 100);
	}

    /**
     * Picks a default sheet when none is set: type 1 when the app_id string starts with the given
     * prefix, otherwise 0. It then starts ChooseSheetActivity, whose result code becomes the sheet
     * type.
     */
    void AskSheetType() {
    	if (sheetType == -1) {
    		sheetType = getResources().getString(R.string.app_id).startsWith("YOUR_APP_ID_PREFIX") ? 1 : 0;
    		hue = TemplateManager.getHueValue(sheetType);
    		hasSolidColor = false;
    	}
	    Intent intent = new Intent(this, ChooseSheetActivity.class);
		intent.putExtra("EXTRA_SHEET", sheetType);
		intent.putExtra("EXTRA_ID", idFromIntent);
		startActivityForResult(intent, CHOOSE_SHEET);
		alreadyAskedForSheet = true;
    }
    
    /**
     * The current color is passed in as the starting choice. The flag stops onResume from asking
     * again.
     */
    void AskPaintColor() {
	    Intent intent = new Intent(this, ChoosePaintColorActivity.class);
  		intent.putExtra("EXTRA_COLOR", paintColor);
	    startActivityForResult(intent, CHOOSE_PAINT_COLOR);
	    alreadyAskedForPaintColor = true;
    }
    
	/**
	 * Only flips isPaused, which makes the next onResume reload.
	 */
	protected void onPauseDrawNoteActivity() {
		super.onPause();
		if (!isPaused) {
			isPaused = true;
			Log.d(TAG, "onPause()");
		}
	}

	/**
	 * Called only when Kiwi does not consume the result. For the three chooser requests the chosen
	 * value arrives as the result code, not in the intent. A result with no data intent is
	 * ignored.
	 */
	protected void onActivityResultDrawNoteActivity(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult(" + requestCode +  ")");
		if (data != null) {
			idFromIntent = getIntent().getLongExtra("EXTRA_ID", -1);
			switch (requestCode) {
			// The result code is taken as the color int. eraseMode is forced true and then
			// toggled, so the editor always ends in draw mode with a matching button image.
			case CHOOSE_PAINT_COLOR:
			{
				Log.d(TAG, "onActivityResult(CHOOSE_PAINT_COLOR):" + resultCode);
				paintColor = resultCode;
				eraseMode = true;
				onEraseModeClick(null);
			    break;
		    }
			// Only hue and solid-color change. renewBackground rebuilds photo and marks the
			// drawing modified for saving.
			case CHOOSE_COLOR:
				hue = resultCode;
				hasSolidColor = data.getExtras().getBoolean("EXTRA_SOLID_COLORS", false);
				renewBackground();
				modified = true;
			    break;
			// A new sheet resets the hue to that sheet's default and drops solid color.
			case CHOOSE_SHEET:
				sheetType = resultCode;
				hue = TemplateManager.getHueValue(sheetType);
				hasSolidColor = false;
				renewBackground();
				modified = true;
				break;
			case CHOOSE_WALLPAPER_DETAILS:
				// Only RESULT_OK counts. A tile count of 0 or missing leaves the preference
				// untouched.
				if (resultCode == RESULT_OK) {
					modified = true;
					int wallpaperTiles = data.getExtras().getInt("EXTRA_TILES", 0);
					if (wallpaperTiles > 0) {
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
						// Stores the fixed value given here under ourWallPaperPix whenever tiles
						// were chosen.
						prefs.edit().putInt("ourWallPaperPix", 0xffffff).commit();
					}
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    Log.d(TAG, "onCreateOptionsMenu()");
		getMenuInflater().inflate(R.menu.draw_menu, menu);
		
		// Both wallpaper items are removed when no supported home screen is detected.
		if (!DetectHomeScreen.hasSupportedHome()) {
			menu.removeItem(R.id.draw_restoreWallPaper);
			menu.removeItem(R.id.draw_setWallPaper);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    // Restore is shown only when this note is the one stored as the current wallpaper. A note
	    // id of -1 never shows it.
	    long wallId = prefs.getLong(WallpaperActivity.WALLPAPER_ID, -1);
		MenuItem item = menu.findItem(R.id.draw_restoreWallPaper);
		if (item != null)
			item.setVisible(idFromIntent != -1 && wallId == idFromIntent);

		item = menu.findItem(R.id.draw_changeColor);
		// A sheet with a mask bitmap counts as a frame. The color item is shown for notes without
		// a photo or on frame sheets, and never when hue is 360.
		boolean isFrame = TemplateManager.getMaskBitmap(this, sheetType) != null;
		if (item != null)
			item.setVisible((!hasPhoto || isFrame) && hue != 360);
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@SuppressLint("ServiceCast")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    Log.d(TAG, "onOptionsItemSelected()");
		boolean result = true;
		switch (item.getItemId()) {
		// The Up button discards unsaved changes, the same as the discard button.
		case android.R.id.home:
			onDiscardButtonClick(null);
			break;
		case R.id.draw_undo:
			if (paths != null && !paths.isEmpty()) {
		    	// Removes the most recent stroke. Nothing happens when there are none.
		    	paths.remove(paths.size() - 1);
		    	// With no strokes left, the drawing file is deleted so the note keeps no empty
		    	// path file.
		    	if (paths.isEmpty()) {
			    	DataAdapter dataAdapter = new DataAdapter();
			    	dataAdapter.getFileStreamPath(DataAdapter.getDrawingFileName(idFromIntent)).delete();
		    	}
				modified = true;
		        // Done once per activity. The cached sheet file may contain strokes baked in by
		        // the last save, so it is rebuilt from the template to stop removed strokes from
		        // still showing.
		        if (!alreadyUndone) {
		        	alreadyUndone = true;
					Bitmap resourceBitmap = TemplateManager.getSheetBitmap(context, sheetType);
					if (resourceBitmap != null) {
						Bitmap maskBitmap = TemplateManager.getMaskBitmap(context, sheetType);
						DataAdapter dataAdapter = new DataAdapter();
						dataAdapter.open(true);
						DataAdapter.BotherMeNoteInfo info = dataAdapter.fetchBotherMeNote(idFromIntent);
						dataAdapter.close();
						if (info != null) {
							// This runs only when the note can be fetched. Otherwise photo keeps
							// the old cached image.
							photo = DrawingHelpers.getSheetBitmap(dataAdapter, resourceBitmap, maskBitmap, info);
		      			    try {
				      			FileOutputStream fos = dataAdapter.openSheetFileOutput(idFromIntent);
				      			photo.compress(CompressFormat.PNG, 100, fos);
				      			fos.close();
			      		    } catch (Exception e) {
			      	    	  	Log.d(TAG, "onOptionsItemSelected(): " + e);
			      		    }
				      	}
					}
		        }
				// Redraws right away because undo is not a touch event.
				draw();
				updateSaveButton();
			} 
			break;
		case R.id.draw_paintColor:
			AskPaintColor();
			break;
		case R.id.draw_changeSheet:
			AskSheetType();
			break;
		case R.id.draw_changeColor: {
		    Intent intent = new Intent(this, ChooseSheetColorActivity.class);
			intent.putExtra("EXTRA_HUE", hue);
			intent.putExtra("EXTRA_ID", idFromIntent);
			startActivityForResult(intent, CHOOSE_COLOR);
			break;
		}
		case R.id.draw_restoreWallPaper: {
	    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    	// Clears the stored wallpaper note and tile count before clearing the system
	    	// wallpaper. A failed clear is ignored.
	    	prefs.edit().putLong(WallpaperActivity.WALLPAPER_ID, -1).putInt(WallpaperActivity.WALLPAPER_TILES, 0).commit();
		    WallpaperManager wpm = (WallpaperManager) getSystemService(Context.WALLPAPER_SERVICE);
		    try {
		        wpm.clear();
		    } catch (IOException e) {	    
		    }
	    	break;
		}
		case R.id.draw_setWallPaper: {
    	    Intent intent = new Intent(this, WallpaperActivity.class);
			intent.putExtra("EXTRA_ID", idFromIntent);
			startActivityForResult(intent, CHOOSE_WALLPAPER_DETAILS);
			break;
		}
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	
	/**
	 * Both save buttons start the same task, differing only in the always-on-top flag. finishing
	 * guards against starting two tasks from repeated taps.
	 */
	public void onAlwaysOnTopClick(View view) {
	    Log.d(TAG, "onAlwaysOnTopClick()");
		if (!finishing) {
			finishing = true;
			CommitChangesTask commitChangesTask = new CommitChangesTask(true);
			App.startAsyncTask(commitChangesTask);
		}
	}
	
	
	public void onSaveButtonClick(View view) {
	    Log.d(TAG, "onSaveButtonClick()");
		if (!finishing) {
			finishing = true;
		    CommitChangesTask commitChangesTask = new CommitChangesTask(false);
 			App.startAsyncTask(commitChangesTask);
		}
	}
	
	/**
	 * Widths other than 3, 5 and 8 leave the current image unchanged.
	 */
	void setLineWidthImage() {
		ImageButton lineWidthButton = (ImageButton) findViewById(R.id.lineWidth);
		switch (lineWidth) {
		case 3:
			lineWidthButton.setImageResource(R.drawable.line3black);
			break;
		case 5:
			lineWidthButton.setImageResource(R.drawable.line5black);
			break;
		case 8:
			lineWidthButton.setImageResource(R.drawable.line8black);
			break;
		}
	}
	
	/**
	 * Cycles 3, 5, 8 and back to 3. Any other width stays as it is.
	 */
	public void onLineWidthClick(View view) {
	    Log.d(TAG, "onLineWidthClick()");
		switch (lineWidth) {
		case 3:
			lineWidth = 5;
			break;
		case 5:
			lineWidth = 8;
			break;
		case 8:
			lineWidth = 3;
			break;
		}
		setLineWidthImage();
	}
	
	public void onEraseModeClick(View view) {
	    Log.d(TAG, "onEraseModeClick()");
		eraseMode = !eraseMode;
		ImageButton drawEraseModeButton = (ImageButton) findViewById(R.id.drawEraseMode);
		drawEraseModeButton.setImageResource(eraseMode ? R.drawable.eraser : R.drawable.draw);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back with unsaved changes starts a save; while a save runs the back key is kept, so the
		// task sets the result and calls finish().
		if (keyCode == KeyEvent.KEYCODE_BACK && modified && !finishing) {
			finishing = true;
		    CommitChangesTask commitChangesTask = new CommitChangesTask(false);
 			App.startAsyncTask(commitChangesTask);
		} 
		if (keyCode == KeyEvent.KEYCODE_BACK && finishing)
			return true;
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Ignored while a save is running, so a save in progress is not cut short by a cancel result.
	 */
	public void onDiscardButtonClick(View view) {
	    Log.d(TAG, "onDiscardButtonClick()");
		if (!finishing) {
	        setResult(RESULT_CANCELED);
	        finish();
		}
	}
	
	private Button saveButton;
	
	/**
	 * Enabled only after a stroke, erase, undo or background change has set modified.
	 */
	private void updateSaveButton() {
		saveButton.setEnabled(modified);
	}
	
	/**
	 * Repaints the whole frame each time: black fill, then the background scaled to fit, then all
	 * paths in bitmap coordinates.
	 */
	private void draw() {
	    Canvas canvas = holder.lockCanvas();
        // lockCanvas may return null before the surface exists. A locked canvas is always posted;
        // it is drawn on only when a photo exists.
        if (canvas != null && photo != null) {
            canvas.drawColor(Color.BLACK);
			Matrix matrix = new Matrix();
            // Fits the bitmap inside the surface while keeping its aspect ratio. For a 720x1280
            // surface and a 480x800 bitmap, min(1.5, 1.6) gives 1.5.
            scale = Math.min(surfaceViewWidth / photo.getWidth(), surfaceViewHeight / photo.getHeight());
			matrix.postScale(scale, scale);
			canvas.setMatrix(matrix);
		    canvas.drawBitmap(photo, 0, 0, null);
		    DrawingHelpers.drawPaths(canvas, paths, ageInDays, false);
		    holder.unlockCanvasAndPost(canvas);
        } else if (canvas != null)
        	holder.unlockCanvasAndPost(canvas);
	}
	
	/**
	 * Every event is consumed. Events other than down, move and up leave the drawing unchanged.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		int action = motionEvent.getAction();
		float x = motionEvent.getX();
		float y = motionEvent.getY();
	    boolean drawingChanged = true;
	    // In erase mode a down event adds nothing, but it still counts as a change and redraws.
	    if (action == MotionEvent.ACTION_DOWN) {
			if (!eraseMode) {
				currentPath = new DrawingPath();
				currentPath.paint = DrawingHelpers.getDefaultPaint();
				currentPath.paint.setColor(paintColor);
				currentPath.paint.setStrokeWidth(lineWidth);
		        // Seeds the stroke with a zero-length line at the touch point, so each move has a
		        // previous end to chain from. For example, a touch at x=300 with scale 1.5 is
		        // stored as 200.
		        currentPath.lines.add(new Line(x / scale, y / scale, x / scale, y / scale)); 
				paths.add(currentPath);
			}
	    } else if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
			// The distance starts as the squared distance to the end of the stroke's last line.
			// Each line then tests its start point, or the perpendicular foot when the touch
			// projects inside the segment.
			if (eraseMode) {
				// remove every path that passes within 10 units of the touch point
				for (int i = 0; i < paths.size(); i++) {
					DrawingPath dp = (DrawingPath) paths.get(i);
					float dendx = x / scale - dp.lines.get(dp.lines.size() - 1).x1;
					float dendy = y / scale - dp.lines.get(dp.lines.size() - 1).y1;
					float dist2 = dendx * dendx + dendy * dendy;
					
					// The first line of a stroke has zero length, so c2 is 0 and the projection
					// branch never runs for it.
					for (int j = 0; j < dp.lines.size(); j++) {
						Line li = dp.lines.get(j);
						float dx = x / scale - li.x0;
						float dy = y / scale - li.y0;
						float d2 = dx * dx + dy * dy;
						float lx = li.x1 - li.x0;
						float ly = li.y1 - li.y0;
						float c1 = dx * lx + dy * ly;
						float c2 = lx * lx + ly * ly;
						// Worked example at scale 1: a line from (0,0) to (20,0) with a touch at
						// (10,6) gives c1=200 and c2=400, so b=0.5 and the foot is at (10,0). That
						// makes d2=36, which is within 100, so the stroke is removed.
						if (c1 > 0 && c1 < c2) {
							float b = c1 / c2;
							float sx = x / scale - (li.x0 + b * lx);
							float sy = y / scale - (li.y0 + b * ly);
							d2 = sx * sx + sy * sy;
						}
						if (d2 < dist2)
							dist2 = d2;
					}
					// The index steps back after a removal so the next stroke, shifted into slot
					// i, is not skipped.
					if (dist2 <= 100) {
						paths.remove(i);
						i--;
						drawingChanged = true;
					}
				}
			} else if (currentPath != null) {
		        // Extends the current stroke from the previous end, so the lines form one
		        // connected polyline. Up events add a last segment as well.
		        Line prevLine = currentPath.lines.get(currentPath.lines.size() - 1);
		        currentPath.lines.add(new Line(prevLine.x1, prevLine.y1, x / scale, y / scale)); 
			}
	    } else {
	    	// Other actions, such as cancel or extra pointers, cause no redraw.
	    	drawingChanged = false;
	    }
	    if (drawingChanged) {
			modified = true;
	        // The first erase rebuilds the cached sheet from the template, as undo does, so erased
	        // strokes baked in by a save disappear from the background.
	        if (eraseMode && !alreadyUndone) {
	        	alreadyUndone = true;
				Bitmap resourceBitmap = TemplateManager.getSheetBitmap(context, sheetType);
				if (resourceBitmap != null) {
					Bitmap maskBitmap = TemplateManager.getMaskBitmap(context, sheetType);
					DataAdapter dataAdapter = new DataAdapter();
					dataAdapter.open(true);
					DataAdapter.BotherMeNoteInfo info = dataAdapter.fetchBotherMeNote(idFromIntent);
					dataAdapter.close();
					photo = DrawingHelpers.getSheetBitmap(dataAdapter, resourceBitmap, maskBitmap, info);
	      			try {
				    	FileOutputStream fos = dataAdapter.openSheetFileOutput(idFromIntent);
				    	photo.compress(CompressFormat.PNG, 100, fos);
		      			fos.close();
	      		    } catch (Exception e) {
	      	    	  	Log.d(TAG, "onTouch(): " + e);
	      		    }
				}
	        }
	        // While running, isPaused is false, so this skips the loading block in
	        // onResumeDrawNoteActivity.
	        this.onResume();
			updateSaveButton();
	        draw();
	    }
		return true;
	}

	/**
	 * Redraws once the surface has a size. The resume call fills paths and photo when they are not
	 * loaded yet.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format,
			int width, int height) {
	    Log.d(TAG, "surfaceChanged()");
        this.onResume();
	    draw();
		updateSaveButton();
	}

	/**
	 * The view size recorded here sets scale in draw().
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceViewWidth = surfaceView.getWidth();
		surfaceViewHeight = surfaceView.getHeight();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	/**
	 * Kiwi gets the result first. Only when it returns false is the result handled by this
	 * activity.
	 */
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (!Kiwi.onActivityResult(this, requestCode, resultCode, data))
			onActivityResultDrawNoteActivity(requestCode, resultCode, data);
	}

	/**
	 * Each lifecycle override below runs the activity's own handler first and then the matching
	 * Kiwi call.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
		onCreateDrawNoteActivity(savedInstanceState);
		Kiwi.onCreate(this, true);
	}

	/**
	 * Falls back to the platform dialog when Kiwi returns null for the id.
	 */
	@Override
    public Dialog onCreateDialog(int id) {
        Dialog dialog = Kiwi.onCreateDialog(this, id);
        return (dialog != null) ? dialog : super.onCreateDialog(id);
    }

	@Override
    public Dialog onCreateDialog(int id, Bundle bundle) {
        Dialog dialog = Kiwi.onCreateDialog(this, id);
        return (dialog != null) ? dialog : super.onCreateDialog(id, bundle);
    }

	@Override
    public void onDestroy() {
        onDestroyDrawNoteActivity();
		Kiwi.onDestroy(this);
    }

	@Override
	public void onPause() {
		onPauseDrawNoteActivity();
		Kiwi.onPause(this);
	}

	@Override
	public void onResume() {
		onResumeDrawNoteActivity();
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
	
	/**
	 * Saves the note off the UI thread. The dialog is shown in onPreExecute, and the result is set
	 * and the activity finished in onPostExecute. errorMsg holds the last failure text for the
	 * toast.
	 */
	private class CommitChangesTask extends AsyncTask<Void, Void, Boolean> {
	   private String errorMsg = null;
	   private static final String TAG = "CommitChangesTask";
	   private boolean alwaysOnTop;
	    
	    public CommitChangesTask(boolean alwaysOnTop) {
	   	   this.alwaysOnTop = alwaysOnTop;
	   }

        @Override
        protected void onPreExecute() {
            Log.d(TAG, "onPreExecute()");
            progressDialog = ProgressDialog.show(DrawNoteActivity.this, null, getResources().getString(R.string.saving), true);
        }
        
		/**
		 * Returns false when the note is missing or the preview render fails. A failed path-file
		 * write sets valid to false, but a later preview render reassigns valid from its own
		 * result.
		 */
		@Override
		@SuppressLint("WorldReadableFiles")
		protected Boolean doInBackground(Void... params) {
            Log.d(TAG, "doInBackground()");

            boolean valid = true;
            boolean renderPreview = false;
			    
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);

			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(App.getContext());
			// The first save ever, across all notes, is forced to always-on-top, and a flag
			// records that it was done.
			if (!preferences.getBoolean("forcedAlwaysOnTopOnce", false)) {
				 alwaysOnTop = true;
				 preferences.edit().putBoolean("forcedAlwaysOnTopOnce", true).commit();
			}
			long creationTimeMillis = System.currentTimeMillis();
			long expirationTimeMillis = 0;
			CheckBox agingEffectCheckBox = (CheckBox)findViewById(R.id.agingEffectCheckBox);
			// Checked aging sets expiration to 7 days from now. Otherwise it stays 0, which
			// onResume reads back as unchecked.
			if (agingEffectCheckBox != null && agingEffectCheckBox.isChecked()) {
				Calendar calendar = Calendar.getInstance();
				calendar.add(Calendar.DAY_OF_YEAR, 7); 
				expirationTimeMillis = calendar.getTimeInMillis();
			}
 			
			DataAdapter dataAdapter = new DataAdapter();
			dataAdapter.open(false);
			
			DataAdapter.BotherMeNoteInfo info = dataAdapter.fetchBotherMeNote(idFromIntent);
			if (info != null) {
				// The note counts as having a drawing only when at least one stroke exists.
				info.setHasDrawing(paths != null && paths.size() > 0);
				info.setCreationTime(creationTimeMillis);
				info.setExpirationTime(expirationTimeMillis);
				info.setSheetType(sheetType);
				info.setHueValue(hue);
				info.setSolidColor(hasSolidColor);
				
				// The preview is rendered only after a successful database update.
				valid = dataAdapter.updateBotherMeNote(info);
				if (valid)
					renderPreview = true;
				else
					errorMsg = "Updating note in database failed.";
				try {
					// The path file is written when strokes exist or always-on-top is set.
					// Otherwise a stale file is deleted.
					if ((paths != null && paths.size() > 0)
						||
					   alwaysOnTop)
						dataAdapter.putPathsToDrawingFile(info.getId(), paths);
					else
						dataAdapter.getFileStreamPath(DataAdapter.getDrawingFileName(info.getId())).delete();
				} catch (Exception e) {
					 Log.d(TAG, "doInBackground()1: " + e + DataAdapter.getDrawingFileName(info.getId()));
					 valid = false;
					 errorMsg = " " + e + DataAdapter.getDrawingFileName(info.getId());
				}
				
	    		if (renderPreview) {
	    			Bitmap preview = DrawingHelpers.renderAndSaveNoteAndPreview(DrawNoteActivity.this, dataAdapter, info);
	    		    valid = preview != null;
	    		    if (!valid)
	    		    	errorMsg = "renderAndSaveNoteAndPreview failed.";
	    		}

				// Bakes the strokes onto a fresh template sheet and overwrites the cached sheet
				// file. renewBackground reads that file on the next open.
				Bitmap resourceBitmap = TemplateManager.getSheetBitmap(App.getContext(), sheetType);
				if (resourceBitmap != null) {
					Bitmap maskBitmap = TemplateManager.getMaskBitmap(App.getContext(), sheetType);
			        Bitmap sheetBitmap = DrawingHelpers.getSheetBitmap(dataAdapter, resourceBitmap, maskBitmap, info);
					Bitmap workbitmap = Bitmap.createBitmap(sheetBitmap.getWidth(), sheetBitmap.getHeight(), Bitmap.Config.ARGB_8888);
			        Canvas drawCanvas = new Canvas(workbitmap);
				    Paint drawPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
				    Matrix matrix = new Matrix();
					drawCanvas.drawBitmap(sheetBitmap, matrix, drawPaint);
		               
					// This call passes true where draw() passes false, so the baked image may
					// differ from the on-screen rendering.
					DrawingHelpers.drawPaths(drawCanvas, paths, info.getAgeInDays(), true);
		          			
		    		try {
		      			FileOutputStream fos = dataAdapter.openSheetFileOutput(idFromIntent);
		      			workbitmap.compress(CompressFormat.PNG, 100, fos);
		      			fos.close();
		      		} catch (Exception e) {
		      			errorMsg = "saving pre-rendered sheet background failed: " + e;
		      	        Log.d(TAG, "doInBackground(): " + e);
		      		}
				}
			} else {
				valid = false;
				errorMsg = "Getting note to modify from database failed.";
			}
			
			dataAdapter.close();
			return valid;
		}
        
        /**
         * Runs on the UI thread after the save, whatever the outcome.
         */
        @Override
        protected void onPostExecute(Boolean valid) {
            Log.d(TAG, "onPostExecute()");
        	
            try {
            	if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
            	}
            } catch (Exception e) {
            }
            			            
            // A failed save shows a toast, and the activity still finishes.
            if (!valid) {
          	    Toast.makeText(App.getContext(), 
          	    			   App.getContext().getResources().getString(android.R.string.dialog_alert_title) + ": " +  errorMsg,
      	    			       Toast.LENGTH_LONG).show();
            }
            
		    Intent returnIntent = new Intent(App.getContext(), DrawNoteActivity.class);
		    returnIntent.putExtra("EXTRA_ALWAYS_ONTOP", alwaysOnTop);
		    returnIntent.putExtra("EXTRA_ID", idFromIntent);
            // 2 is the result code for a failed save. The intent carries the always-on-top choice
            // and the note id back to the caller.
            setResult(valid ? RESULT_OK : 2, returnIntent);

	        // Starts UpdateService after every save, whether it succeeded or failed.
	        startService(new Intent(UpdateService.ACTION_UPDATE, null, App.getContext(), UpdateService.class));

		    DrawNoteActivity.this.finish();
        }
	
	}	
}
