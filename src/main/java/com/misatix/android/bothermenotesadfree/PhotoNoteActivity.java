/*
 * Lets the user place a note's photo on its sheet background by dragging, pinching and rotating on
 * a SurfaceView, then saves that placement and renders the note. Touches go to
 * MultiTouchController, which calls back into getDraggableObjectAtPoint, getPositionAndScale,
 * setPositionAndScale and selectObject. These callbacks update the Img held in mImages and repaint
 * the surface through draw(). Placements are stored relative to the reference width SCALING, so
 * they map back onto surfaces of other sizes and survive instance-state restores. In
 * scale-and-rotate mode the photo is drawn with handles over the bare template; in the other mode
 * the sheet composed by DrawingHelpers is shown. Save, always-on-top, and Back with pending
 * changes run CommitChangesTask, which writes the database and the sheet file and then finishes
 * the activity.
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
import android.view.View.OnTouchListener;
import android.widget.ImageButton;
import android.widget.Toast;

import com.amazon.android.Kiwi;
import com.misatix.android.bothermenotesadfree.DataAdapter.BotherMeNoteInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.metalev.multitouch.controller.MultiTouchController;
import org.metalev.multitouch.controller.MultiTouchController.MultiTouchObjectCanvas;
import org.metalev.multitouch.controller.MultiTouchController.PointInfo;
import org.metalev.multitouch.controller.MultiTouchController.PositionAndScale;

/**
 * Each lifecycle override at the bottom first calls the matching ...PhotoNoteActivity method and
 * then the Kiwi method of the same name. Those helper methods make the super call, so Activity's
 * onCreate, onResume, onPause and onDestroy each run once per callback.
 */
public class PhotoNoteActivity extends Activity implements
        OnTouchListener,
        MultiTouchObjectCanvas<PhotoNoteActivity.Img>,
        SurfaceHolder.Callback {

    private static final String TAG = "PhotoNoteActivity";

    /**
     * Request code for ChooseSheetActivity; when it returns, the sheet type is read again from the
     * database.
     */
    private static final int CHOOSE_SHEET = 1900;
    /**
     * Request code for WallpaperActivity; an OK result marks the note modified so that Back saves
     * it.
     */
    private static final int CHOOSE_WALLPAPER_DETAILS = 1901;

    /**
     * Bundle keys for the photo placement kept across recreation; the position and scale values
     * are normalized to SCALING and the angle is in radians.
     */
    private static final String BUNDLE_IMG_SCALE_MODE = "ImgScaleMode";
    private static final String BUNDLE_IMG_CENTERX = "ImgCenterX";
    private static final String BUNDLE_IMG_CENTERY = "ImgCenterY";
    private static final String BUNDLE_IMG_SCALE = "ImgScale";
    private static final String BUNDLE_IMG_ANGLE = "ImgAngle";

    /**
     * Drawing area size, clamped in surfaceCreated to a 457:408 width-to-height box rather than
     * the raw view size; every normalization divides by this width.
     */
    private float surfaceViewWidth, surfaceViewHeight;
    private SurfaceView surfaceView;
    private SurfaceHolder holder;
    /**
     * Starts true so the delayed autoMenu runnable does nothing until onResume has run.
     */
    private boolean isPaused = true;

    private ProgressDialog progressDialog;

    /**
     * Row id of the edited note, -1 when the intent has no EXTRA_ID; it is read again from the
     * intent on resume and on each activity result.
     */
    private long idFromIntent = -1;

    /**
     * -1 means not yet known; onCreate takes the note's sheet type only while the field is still
     * -1.
     */
    int sheetType = -1;
    /**
     * Background being shown: the bare template in scale mode, or the sheet composed with the
     * photo otherwise.
     */
    Bitmap sheetBitmap;

    /**
     * Set only when WallpaperActivity returns OK; onKeyDown uses it to decide whether Back saves
     * before leaving.
     */
    boolean modified = false;

    /**
     * surfaceCreated adds an Img only when the list is empty, and most code reads index 0.
     */
    private ArrayList<Img> mImages = new ArrayList<Img> ();	// Images to drag around
    /**
     * When true, the photo is a movable overlay and touches go to the controller; when false, the
     * photo is composed into the sheet and touches are not consumed.
     */
    boolean scaleAndRotateMode = true;

    /**
     * Built during field initialization with this activity as its MultiTouchObjectCanvas, so the
     * controller's callbacks land in the methods of the MultiTouch section.
     */
    private MultiTouchController<Img> multiTouchController = new MultiTouchController<Img> (this);	// The controller

    /**
     * Last touch state reported by the controller; Img.draw paints circles and a pinch line from
     * it, and the Img constructor seeds it with two points so handles show before any touch.
     */
    private MultiTouchController.PointInfo mCurrTouchPoint = new MultiTouchController.PointInfo();

	/**
	 * Reads the note's sheet type, restores the placement saved by onSaveInstanceState, and builds
	 * the layout through onConfigurationChanged(null). The restored initialImg* values are used
	 * later, when surfaceCreated constructs the Img.
	 */
	@SuppressLint("NewApi")
	protected void onCreatePhotoNoteActivity(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Log.d(TAG, "onCreate()");

        this.idFromIntent = this.getIntent().getLongExtra("EXTRA_ID", -1);

        DataAdapter dataAdapter = new DataAdapter();
        dataAdapter.open(true);
        BotherMeNoteInfo note = dataAdapter.fetchBotherMeNote(this.idFromIntent);

        if (this.sheetType == -1 && note != null) { // != null prevents exception because of note no longer available
        	this.sheetType = note.getSheetType();
        }

        dataAdapter.close();

        // On first launch the bundle is null and the initialImg* fields stay 0, so the Img
        // constructor falls back to the placement stored with the note.
        if (savedInstanceState != null) {
            this.scaleAndRotateMode = savedInstanceState.getBoolean(PhotoNoteActivity.BUNDLE_IMG_SCALE_MODE);
            this.initialImgCenterX = savedInstanceState.getFloat(PhotoNoteActivity.BUNDLE_IMG_CENTERX);
            this.initialImgCenterY = savedInstanceState.getFloat(PhotoNoteActivity.BUNDLE_IMG_CENTERY);
            this.initialImgScale = savedInstanceState.getFloat(PhotoNoteActivity.BUNDLE_IMG_SCALE);
            this.initialImgAngle = savedInstanceState.getFloat(PhotoNoteActivity.BUNDLE_IMG_ANGLE);
        }

        // Passing null reuses the layout setup without calling super or logging, since no
        // configuration actually changed here.
        this.onConfigurationChanged(null);

        // show the Up button in the action bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The Up button is handled in onOptionsItemSelected, where it discards like the
            // discard button.
            ActionBar actionBar = this.getActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

	/**
	 * Rebuilds the content view and rewires the touch listener and holder callback on every call,
	 * because setContentView creates new views. Two buttons of the shared layout get photo icons:
	 * lineWidth becomes the scale-mode button and drawEraseMode the composed-mode button. The new
	 * surface's surfaceCreated sizes the drawing area again, and mImages keeps its existing Img.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (newConfig != null) {
			Log.d(TAG, "onConfigurationChanged()");
			super.onConfigurationChanged(newConfig);
		}
        this.setContentView(R.layout.note_edit_draw);

        ImageButton imageButton = (ImageButton) this.findViewById(R.id.lineWidth);
        imageButton.setImageResource(R.drawable.photoedit_ontop);

        imageButton = (ImageButton) this.findViewById(R.id.drawEraseMode);
        imageButton.setImageResource(R.drawable.photoedit_inside);

        this.surfaceView = (SurfaceView) this.findViewById(R.id.surfaceView);
        this.surfaceView.setOnTouchListener(this);
        this.holder = this.surfaceView.getHolder();
        this.holder.addCallback(this);
	}

	// reference width the stored photo positions are relative to
	private static final float SCALING = 458;

	/**
	 * Stores the placement normalized to SCALING, so a different surface width maps it back.
	 * Example: with width 916 a centerX of 458 is saved as 458 * 458 / 916 = 229. Y and scale are
	 * divided by the width too, not by the height. The angle is saved as the snapped degrees
	 * turned into radians, so 45 becomes about 0.785.
	 */
	@Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        Log.d(TAG, "onSaveInstanceState()");

        try {
	        outState.putBoolean(PhotoNoteActivity.BUNDLE_IMG_SCALE_MODE, this.scaleAndRotateMode);
	        // Before surfaceCreated has added an Img, get(0) throws; the catch keeps the boolean
	        // already written and skips the rest, so the restored scale reads as 0.
	        outState.putFloat(PhotoNoteActivity.BUNDLE_IMG_CENTERX, this.mImages.get(0).centerX * SCALING / this.surfaceViewWidth);
	        outState.putFloat(PhotoNoteActivity.BUNDLE_IMG_CENTERY, this.mImages.get(0).centerY * SCALING / this.surfaceViewWidth);
	        outState.putFloat(PhotoNoteActivity.BUNDLE_IMG_SCALE, this.mImages.get(0).scale * SCALING / this.surfaceViewWidth);
	        outState.putFloat(PhotoNoteActivity.BUNDLE_IMG_ANGLE, (float) (this.mImages.get(0).getSnappedAngle() * Math.PI / 180));
        } catch (RuntimeException e) {
        	e.printStackTrace();
        }
    }

    /**
     * Syncs the two mode buttons with scaleAndRotateMode, reloads the background for the current
     * mode and repaints. It runs on resume, on every surface change, after sheet or wallpaper
     * results, and from both mode buttons.
     */
    @SuppressLint("NewApi")
	public void renewBackground() {
        ImageButton imageButton = (ImageButton) this.findViewById(R.id.lineWidth);
        // The scale-mode button is disabled and dimmed to alpha 111 while scale mode is already
        // on; the composed-mode button below mirrors it.
        imageButton.setEnabled(!this.scaleAndRotateMode);
        // setImageAlpha is used from Jelly Bean on; earlier releases fall back to setAlpha with
        // the same 0 to 255 values.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
	        imageButton.setImageAlpha(this.scaleAndRotateMode ? 111 : 255);
        } else {
        	imageButton.setAlpha(this.scaleAndRotateMode ? 111 : 255);
        }

        imageButton = (ImageButton) this.findViewById(R.id.drawEraseMode);
        imageButton.setEnabled(this.scaleAndRotateMode);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
	        imageButton.setImageAlpha(!this.scaleAndRotateMode ? 111 : 255);
        } else {
        	imageButton.setAlpha(!this.scaleAndRotateMode ? 111 : 255);
        }

        DataAdapter dataAdapter = new DataAdapter();
        // Scale mode shows only the template so the photo overlay can be painted on top; the other
        // mode asks DrawingHelpers for the composed sheet.
        if (this.scaleAndRotateMode) {
	        this.sheetBitmap = TemplateManager.getSheetBitmap(this, this.sheetType);
        } else {
            try {
            	dataAdapter.open(true);
	            BotherMeNoteInfo botherMeNoteInfo = dataAdapter.fetchBotherMeNote(this.idFromIntent);
		        Bitmap sheetTemplateBitmap = TemplateManager.getSheetBitmap(this, this.sheetType);
		        
		        // for case that special template sheet contains transparent pixel (mask color)
	        	Bitmap maskBitmap = TemplateManager.getMaskBitmap(this, this.sheetType);

	        	// setPhotoNoScaling is applied to the fetched note object only before composing;
	        	// this method never passes it to updateBotherMeNote, so the stored row does not
	        	// change here.
	        	botherMeNoteInfo.setPhotoNoScaling();
			    this.sheetBitmap = DrawingHelpers.getSheetBitmap(dataAdapter, sheetTemplateBitmap, maskBitmap, botherMeNoteInfo);
            	dataAdapter.close();
            } catch (Exception e) { dataAdapter.close(); } // prevents exception in case the note is no longer available
        }

        // draw() paints nothing while the surface canvas cannot be locked, so calls before the
        // surface exists have no visible effect.
        this.draw();
    }

    /**
     * Clears finishing so saving and discarding work again after the activity returns to the
     * foreground, reads the note id again and repaints.
     */
    protected void onResumePhotoNoteActivity() {
        super.onResume();

        this.isPaused = false;
        this.finishing = false;

        this.idFromIntent = this.getIntent().getLongExtra("EXTRA_ID", -1);

        this.renewBackground();
    }

    /**
     * Dismisses a progress dialog still shown by CommitChangesTask before the activity goes away.
     */
    protected void onDestroyPhotoNoteActivity() {
    	if (this.progressDialog != null) {
    		this.progressDialog.dismiss();
    		this.progressDialog = null;
    	}
        super.onDestroy();
    }

    /**
     * Shared by all instances; autoMenu is posted here 100 ms after the window is attached, so the
     * options menu can be opened on an existing window.
     */
    private static Handler myHandler = new Handler();
    @Override
    public void onAttachedToWindow() {
    	super.onAttachedToWindow();
    	myHandler.postDelayed(this.autoMenu, 100);
    }

    /**
     * Opens the options menu automatically on the first run only. autoOpenPhotoOptions defaults to
     * true and is set to false after one run, whether or not the menu opened. The menu opens when
     * DetectHomeScreen.hasSupportedHome() is true or the display is narrower than 500 dp, for
     * example under 1000 px at density 2. If the activity is paused when the runnable fires,
     * nothing happens and the preference stays true.
     */
    private Runnable autoMenu = new Runnable() {
        @Override
        public void run() {

            if (!PhotoNoteActivity.this.isPaused) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(PhotoNoteActivity.this);

                if (preferences.getBoolean("autoOpenPhotoOptions", true)) {
                	if (DetectHomeScreen.hasSupportedHome() ||
                    		PhotoNoteActivity.this.getWindowManager().getDefaultDisplay().getWidth() <
                    		500 * PhotoNoteActivity.this.getResources().getDisplayMetrics().density)
                    	PhotoNoteActivity.this.openOptionsMenu();
                    preferences.edit().putBoolean("autoOpenPhotoOptions", false).commit();
                }
            }
        }
    };

    /**
     * Logs only on the first pause after a resume; isPaused also keeps autoMenu from acting.
     */
    protected void onPausePhotoNoteActivity() {
        super.onPause();

        if (!this.isPaused) {
            this.isPaused = true;
            Log.d(TAG, "onPause()");
        }
    }

    /**
     * Ignores results that come without a data intent, whatever the request code. For CHOOSE_SHEET
     * the new sheet type is read from the database, not from the result intent, and the view is
     * repainted whatever the result code. For CHOOSE_WALLPAPER_DETAILS the note is marked modified
     * only on RESULT_OK, and the view is repainted in every case.
     */
    protected void onActivityResultPhotoNoteActivity(int requestCode, int resultCode, Intent data) {
    	Log.d(TAG, "onActivityResult("+requestCode+")");
        if (data != null) {
            this.idFromIntent = this.getIntent().getLongExtra("EXTRA_ID", -1);

            switch (requestCode) {
                case PhotoNoteActivity.CHOOSE_SHEET:
                	{
                		DataAdapter dataAdapter = new DataAdapter();
                		dataAdapter.open(true);
        	            BotherMeNoteInfo note = dataAdapter.fetchBotherMeNote(this.idFromIntent);
        	            dataAdapter.close();

			            if (note != null) // != null prevents exception because of note no longer available
			            	this.sheetType = note.getSheetType();
        	            this.renewBackground();
		            }
		            break;

                case CHOOSE_WALLPAPER_DETAILS:
                	if (resultCode == RESULT_OK) {
            			this.modified = true;
        				Bundle extras = data.getExtras();
        				// A missing EXTRA_TILES extra reads as 0 and leaves ourWallPaperPix
        				// untouched.
        				int wallpaperTiles = extras.getInt("EXTRA_TILES", 0);
        				if (wallpaperTiles > 0) {
        					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
        					// Any tiled wallpaper choice records this preference value.
        					prefs.edit().putInt("ourWallPaperPix", 0xffffff).commit();
        				}
            		}
            		this.renewBackground();
            		break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {        
    	Log.d(TAG, "onCreateOptionsMenu()");
        this.getMenuInflater().inflate(R.menu.photo_menu, menu);
        // Without a supported home screen both wallpaper items are removed, so
        // onPrepareOptionsMenu has to cope with a missing restore item.
        if (!DetectHomeScreen.hasSupportedHome()) {
        	menu.removeItem(R.id.photo_restoreWallPaper);
        	menu.removeItem(R.id.photo_setWallPaper);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// Restore is offered only when a note id is known and it equals the id stored under
    	// WallpaperActivity.WALLPAPER_ID; the restore action resets that id to -1.
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	long wallId = prefs.getLong(WallpaperActivity.WALLPAPER_ID, -1);

    	MenuItem item = menu.findItem(R.id.photo_restoreWallPaper);
    	if (item != null)
    		item.setVisible(this.idFromIntent != -1 && wallId == this.idFromIntent);

    	return super.onPrepareOptionsMenu(menu);
    }

    @SuppressLint("ServiceCast")
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	Log.d(TAG, "onOptionsItemSelected()");
    	switch (item.getItemId()) {

	    // Up leaves without saving, exactly like the discard button.
	    case android.R.id.home:
	    	this.onDiscardButtonClick(null);
	    	return true;

		case R.id.photo_changeSheet:
        	{
				DataAdapter dataAdapter = new DataAdapter();
				dataAdapter.open(true);
		        BotherMeNoteInfo botherMeNoteInfo = dataAdapter.fetchBotherMeNote(this.idFromIntent);
			    dataAdapter.close();

		        Intent myIntent = new Intent(this, ChooseSheetActivity.class);
		        // Passes the note's stored sheet type, or the cached sheetType if the note row is
		        // gone.
		        myIntent.putExtra("EXTRA_SHEET", botherMeNoteInfo != null ? botherMeNoteInfo.getSheetType() : this.sheetType);
		        myIntent.putExtra("EXTRA_ID", this.idFromIntent);
				this.startActivityForResult(myIntent, PhotoNoteActivity.CHOOSE_SHEET);
				return true;
			}

    	case R.id.photo_setWallPaper:
    		{
				DataAdapter dataAdapter = new DataAdapter();
				dataAdapter.open(true);
		        BotherMeNoteInfo botherMeNoteInfo = dataAdapter.fetchBotherMeNote(this.idFromIntent);
		        // The note and its preview are rendered and saved before WallpaperActivity starts;
		        // a missing row skips rendering but the activity still opens.
		        if (botherMeNoteInfo != null) // != null prevents exception because of note no longer available
		        	DrawingHelpers.renderAndSaveNoteAndPreview(this, dataAdapter, botherMeNoteInfo);

			    dataAdapter.close();

		        Intent myIntent = new Intent(this, WallpaperActivity.class);
		        myIntent.putExtra("EXTRA_ID", this.idFromIntent);

				this.startActivityForResult(myIntent, PhotoNoteActivity.CHOOSE_WALLPAPER_DETAILS);
    		}
    		return true;

    	case R.id.photo_restoreWallPaper:
    		// Resets the wallpaper id and tile count, then clears the system wallpaper; an
    		// IOException from clear() is swallowed, after the preferences have already been
    		// committed.
    		try {
	    		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
				preferences.edit().putLong(WallpaperActivity.WALLPAPER_ID, -1).
					putInt(WallpaperActivity.WALLPAPER_TILES, 0).
					commit();
				WallpaperManager wpm = (WallpaperManager) this.getSystemService(Context.WALLPAPER_SERVICE);
				wpm.clear();
    		} catch (IOException e) {
    		}
    		return true;

    	default:
    		return super.onOptionsItemSelected(item);
    	}
    }

    /**
     * Starts a save with alwaysOnTop true. finishing blocks a second save or a discard until the
     * task finishes the activity. Unlike onSaveButtonClick, this runs the task with execute()
     * rather than App.startAsyncTask.
     */
    public void onAlwaysOnTopClick(View v) {
    	Log.d(TAG, "onAlwaysOnTopClick()");
    	if (!this.finishing) {
    		this.finishing = true;
    		CommitChangesTask commitChangesTask = new CommitChangesTask(true);
    		commitChangesTask.execute();
    	}
    }

    /**
     * Same save as onAlwaysOnTopClick but with alwaysOnTop false, started through
     * App.startAsyncTask.
     */
    public void onSaveButtonClick(View v) {
    	Log.d(TAG, "onSaveButtonClick()");
    	if (!this.finishing) {
    		this.finishing = true;
    		CommitChangesTask commitChangesTask = new CommitChangesTask(false);
    		App.startAsyncTask(commitChangesTask);
    	}
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	// Back saves only if a wallpaper choice set modified; while a save runs the key is
        	// kept, so the task sets the result and finishes.
        	if (this.modified && !this.finishing) {
        		this.finishing = true;
	    		CommitChangesTask commitChangesTask = new CommitChangesTask(false);
	    		commitChangesTask.execute();
        	}
        	if (this.finishing)
        		return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * True from the moment a save starts: it blocks further saves and discards and makes Back be
     * consumed. onResume resets it.
     */
    private boolean finishing;
    /**
     * Leaves with RESULT_CANCELED without writing anything; it is ignored while a save runs, so
     * the task's own result is not replaced.
     */
    public void onDiscardButtonClick(View v) {
    	Log.d(TAG, "onDiscardButtonClick()");
    	if (!this.finishing) {
    		this.setResult(RESULT_CANCELED);
    		this.finish();
    	}
    }

    /**
     * Saves the placement and renders the note off the UI thread, then sets the result and
     * finishes the activity. Each save creates one new instance, guarded by the finishing flag.
     */
    private class CommitChangesTask extends AsyncTask<Void, Void, Boolean> {

        private static final String TAG = "CommitChangesTask";
        private String errorMsg = null;
        /**
         * Sent back as EXTRA_ALWAYS_ONTOP; doInBackground forces it to true on the first save
         * recorded by forcedAlwaysOnTopOnce.
         */
        private boolean alwaysOnTop;

        public CommitChangesTask(boolean alwaysOnTop) {
        	this.alwaysOnTop = alwaysOnTop;
        }

		@Override
		protected void onPreExecute() {
			Log.d(TAG, "onPreExecute()");

			PhotoNoteActivity.this.progressDialog = ProgressDialog.show(
				PhotoNoteActivity.this, null, PhotoNoteActivity.this.getResources().getString(R.string.saving), true);
		}

        @Override
        @SuppressLint("WorldReadableFiles")
        protected Boolean doInBackground(Void... params) {
        	Log.d(TAG, "doInBackground()");

        	DisplayMetrics dm = new DisplayMetrics();
    	    PhotoNoteActivity.this.getWindowManager().getDefaultDisplay().getMetrics(dm);

        	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(App.getContext());
        	// The first save forces alwaysOnTop to true and records that it did, so later saves
        	// keep the caller's choice.
        	if (!preferences.getBoolean("forcedAlwaysOnTopOnce", false)) {
        		this.alwaysOnTop = true;
        		preferences.edit().putBoolean("forcedAlwaysOnTopOnce", true).commit();
        	}

        	boolean error = false;

            DataAdapter dataAdapter = new DataAdapter();
            dataAdapter.open(false);

            BotherMeNoteInfo botherMeNoteInfo = dataAdapter.fetchBotherMeNote(PhotoNoteActivity.this.idFromIntent);
            // When the note row is gone nothing is updated, but the rendering steps below still
            // run.
            if (botherMeNoteInfo != null) {
	            // Scale mode stores the placement normalized to SCALING, with the center cast to
	            // int and the angle in snapped degrees. Example: width 916, center (458, 300) and
	            // scale 2 give (229, 150) and 1.0. The composed mode clears the placement instead.
	            if (PhotoNoteActivity.this.scaleAndRotateMode) {
	        		botherMeNoteInfo.setPhotoScaling((int) (PhotoNoteActivity.this.mImages.get(0).getCenterX() * SCALING / PhotoNoteActivity.this.surfaceViewWidth),
	        				(int) (PhotoNoteActivity.this.mImages.get(0).getCenterY() * SCALING / PhotoNoteActivity.this.surfaceViewWidth),
	        				PhotoNoteActivity.this.mImages.get(0).getScale() * SCALING / PhotoNoteActivity.this.surfaceViewWidth,
	        				PhotoNoteActivity.this.mImages.get(0).getSnappedAngle());
	            } else {
	            	botherMeNoteInfo.setPhotoNoScaling();
	            }

	            dataAdapter.updateBotherMeNote(botherMeNoteInfo);
            }

        	// A null result counts as failure. Both steps always run, and if both fail the later
        	// error message wins.
        	if (DrawingHelpers.renderAndSaveNoteAndPreview(PhotoNoteActivity.this, dataAdapter, botherMeNoteInfo) == null) {
        		error = true;
        		this.errorMsg = "renderAndSaveNoteAndPreview failed.";
        	}

            // Writes the composed sheet as PNG to the note's sheet file. Any Throwable, including
            // an out-of-memory error while decoding or composing, marks the save as failed.
            try {
		        Bitmap sheetBitmap = TemplateManager.getSheetBitmap(PhotoNoteActivity.this, PhotoNoteActivity.this.sheetType);
		        
	        	Bitmap maskBitmap = TemplateManager.getMaskBitmap(PhotoNoteActivity.this, PhotoNoteActivity.this.sheetType);

			    sheetBitmap = DrawingHelpers.getSheetBitmap(dataAdapter, sheetBitmap, maskBitmap, botherMeNoteInfo);
			    FileOutputStream fileOutputStream = dataAdapter.openSheetFileOutput(PhotoNoteActivity.this.idFromIntent);
	            sheetBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
	            fileOutputStream.close();
            } catch (Throwable ignored) {
            	error = true;
            	this.errorMsg = "Writing sheet file failed.";
            }

            dataAdapter.close();

            return error ? false : true;
        }

        @Override
        protected void onPostExecute(Boolean valid) {
            Log.d(TAG, "onPostExecute()");
            // The dialog's window may already be gone; exceptions from dismiss are ignored so the
            // result is still delivered.
            try {
                if (PhotoNoteActivity.this.progressDialog != null) {
                	PhotoNoteActivity.this.progressDialog.dismiss();
                	PhotoNoteActivity.this.progressDialog = null;
                }
            } catch (Exception ignored) { };

            if (!valid) {
                Toast.makeText(App.getContext(), App.getContext().getResources().getString(android.R.string.dialog_alert_title) +
                		": " + this.errorMsg, Toast.LENGTH_LONG).show();
            }

            Intent intent = new Intent(App.getContext(), PhotoNoteActivity.class);
            intent.putExtra("EXTRA_ALWAYS_ONTOP", this.alwaysOnTop);
            intent.putExtra("EXTRA_ID", PhotoNoteActivity.this.idFromIntent);
            PhotoNoteActivity.this.setResult(valid ? RESULT_OK : 2, intent);

            PhotoNoteActivity.this.startService(new Intent(UpdateService.ACTION_UPDATE, null, App.getContext(), UpdateService.class));

            PhotoNoteActivity.this.finish();
        }
    }

	// The Image class; this has all the data required for the image,
	// its bitmap, and its position on the screen
	class Img {

		/**
		 * width and height stay 0 when loading failed, since they are copied only from a decoded
		 * bitmap.
		 */
		private Bitmap bitmap;
		private int width, height;
		/**
		 * Center and scale are in surface pixels; angle is in radians as the controller reports
		 * it, and is snapped to 5-degree steps only when drawn or saved.
		 */
		private float centerX, centerY, scale, angle;
		/**
		 * Axis-aligned box of the scaled, unrotated bitmap around the center; hit testing and the
		 * corner brackets use it, so rotation does not change it.
		 */
		private float minX, maxX, minY, maxY; // bounds

		/**
		 * Loads the photo, then picks the first placement that applies: one restored from the
		 * instance state, then one stored with the note (a nonzero center X marks it as set), else
		 * the photo fitted into the surface and centered. Stored values are scaled back by width /
		 * SCALING, and the note's angle is turned from degrees into radians. If the note row is
		 * gone, the position left by load() stays.
		 */
		public Img()
		{
			// Get the associated image
			this.load();

			DataAdapter dataAdapter = new DataAdapter();
			dataAdapter.open(true);
			BotherMeNoteInfo botherMeNoteInfo;
			botherMeNoteInfo = dataAdapter.fetchBotherMeNote(PhotoNoteActivity.this.idFromIntent);
			dataAdapter.close();

			if (botherMeNoteInfo != null) {
				if (PhotoNoteActivity.this.initialImgScale != 0) {
					this.scale = PhotoNoteActivity.this.initialImgScale * PhotoNoteActivity.this.surfaceViewWidth / SCALING;
					this.setPos( PhotoNoteActivity. this.initialImgCenterX * PhotoNoteActivity. this.surfaceViewWidth / SCALING,
							PhotoNoteActivity. this.initialImgCenterY * PhotoNoteActivity. this.surfaceViewWidth / SCALING,
							this.scale, PhotoNoteActivity.this.initialImgAngle);
				} else if (botherMeNoteInfo.getPhotoCenterX() != 0) {
					// Only this branch takes the mode from the note; a restored bundle has already
					// set the mode in onCreate.
					PhotoNoteActivity.this.scaleAndRotateMode = botherMeNoteInfo.hasScaledPhoto();
					this.scale = botherMeNoteInfo.getPhotoScale() * PhotoNoteActivity.this.surfaceViewWidth / SCALING;
					this.setPos( botherMeNoteInfo.getPhotoCenterX() * PhotoNoteActivity. this.surfaceViewWidth / SCALING,
							botherMeNoteInfo.getPhotoCenterY() * PhotoNoteActivity. this.surfaceViewWidth / SCALING,
							this.scale, botherMeNoteInfo.getPhotoAngle() * (float) Math.PI / 180);
				} else {
					// Fit example: a 916 x 818 surface and a 1832 x 1000 photo give min(0.5,
					// 0.818) = 0.5, centered at (458, 409).
					this.scale = Math.min(PhotoNoteActivity.this.surfaceViewWidth / this.bitmap.getWidth(),
							PhotoNoteActivity. this.surfaceViewHeight / this.bitmap.getHeight());

					this.setPos(PhotoNoteActivity.this.surfaceViewWidth / 2, PhotoNoteActivity.this.surfaceViewHeight / 2,
							this.scale, 0);
				}

				// Seeds two made-up touch points on the horizontal line through the center, each
				// three quarters of the half-width away, so pinch handles are painted before the
				// first touch. Example: center 458 and minX 258 put the points at 308 and 608.
				if (PhotoNoteActivity.this.scaleAndRotateMode) {
					float[] xs = new float[2], ys = new float[2];
					xs[0] = this.centerX - (this.centerX - this.minX) * 3 / 4;
					ys[0] = this.centerY;
					xs[1] = this.centerX + (this.centerX - this.minX) * 3 / 4;
					ys[1] = this.centerY;

					float[] ps = { 1.0f, 1.0f }; // pressures of the fingers

					int[] pids = new int[2]; // we make up some fake pids for the two points

					PhotoNoteActivity.this.mCurrTouchPoint.set(2, xs, ys, ps, pids, 0,
							false, 0L);
				}
			}
		}

		// Loads the note's photo into this image's bitmap
		public void load() {
			// Reads the whole photo file into memory and decodes it. On any failure the bitmap
			// keeps its old value, which is null for a new Img, and the cause is logged.
			// Afterwards the position is reset to the origin at scale 1.
			DataAdapter dataAdapter = new DataAdapter();
			try {
				File photoFile = dataAdapter.getPhotoFile(PhotoNoteActivity.this.idFromIntent);
				byte[] pic = new byte[(int) photoFile.length()];
				FileInputStream photoFileInputStream = dataAdapter.openPhotoFileInput(PhotoNoteActivity.this.idFromIntent);
				photoFileInputStream.read(pic);
				photoFileInputStream.close();
				ByteArrayInputStream bs = new ByteArrayInputStream(pic);
				this.bitmap = BitmapFactory.decodeStream(bs);
			} catch (Exception e) {
				Log.d(TAG, ": " + e);
			}
			if (this.bitmap != null) {
				this.width = this.bitmap.getWidth();
				this.height = this.bitmap.getHeight();
			}
			this.setPos(0, 0, 1f, 0);
		}

		// Unloads this Img's bitmap
		public void unload() {
			this.bitmap = null;
		}

		// Set the position and scale of an image in screen coordinates
		public boolean setPos(MultiTouchController.PositionAndScale newImgPosAndScale) {
			// Adapts the controller's PositionAndScale, whose offsets are the image center given
			// out by getPositionAndScale.
			return this.setPos(newImgPosAndScale.getXOff(), newImgPosAndScale.getYOff(),
					newImgPosAndScale.getScale(), newImgPosAndScale.getAngle());
		}

		private boolean setPos(float centerX, float centerY, float scale, float angle)
		{
			// Half extents use the unscaled size; for example width 200, scale 1.5 and center 300
			// give minX 150 and maxX 450. The method always returns true, so the controller never
			// sees a rejected move.
			float newMinX = centerX - this.width / 2 * scale;
			float newMinY = centerY - this.height / 2 * scale;
			float newMaxX = centerX + this.width / 2 * scale;
			float newMaxY = centerY + this.height / 2 * scale;

			this.centerX = centerX;
			this.centerY = centerY;
			this.scale = scale;
			this.angle = angle;
			this.minX = newMinX;
			this.minY = newMinY;
			this.maxX = newMaxX;
			this.maxY = newMaxY;

			return true;
		}

		// Return whether or not the given screen coords are inside this image
		public boolean containsPoint(float scrnX, float scrnY)
		{
			return (scrnX >= this.minX && scrnX <= this.maxX && scrnY >= this.minY && scrnY <= this.maxY);
		}

		// Draws the sheet and, in scale mode, the photo with its handles
		public void draw(Canvas canvas)
		{
			// The sheet is fitted into the surface by the smaller ratio and anchored at the
			// top-left. Every Img paints it, so a single Img gives one sheet per frame.
			float sheetScale = Math.min(PhotoNoteActivity.this.surfaceViewWidth / PhotoNoteActivity.this.sheetBitmap.getWidth(),
					PhotoNoteActivity. this.surfaceViewHeight / PhotoNoteActivity. this.sheetBitmap.getHeight());
			Matrix matrix = new Matrix();

			matrix.postScale(sheetScale, sheetScale);
			canvas.drawBitmap(PhotoNoteActivity.this.sheetBitmap, matrix, null);
			matrix.reset();

			if (PhotoNoteActivity.this.scaleAndRotateMode) {
				this.centerX = (this.minX + this.maxX) / 2;
				this.centerY = (this.minY + this.maxY) / 2;

				// Order matters: move the bitmap's middle to the origin, rotate there by the
				// snapped angle, move it to the center, then scale around that center. Scaling
				// before the last translation would also scale the offset.
				matrix.setTranslate(-this.bitmap.getWidth() / 2, -this.bitmap.getHeight() / 2);

				int angle = this.getSnappedAngle();

				matrix.postRotate(angle);

				matrix.postTranslate(this.centerX, this.centerY);
				matrix.postScale(this.scale, this.scale, this.centerX, this.centerY);
				canvas.drawBitmap(this.bitmap, matrix, null);

				// drawing stuf
				Paint mLinePaintTouchPointCircle = new Paint();
				// Up to six touch points are painted. While a finger is down they get filled
				// translucent discs, and their outlines switch to a lighter grey.
				int numPoints = PhotoNoteActivity.this.mCurrTouchPoint.getNumTouchPoints();
				float[] xs = PhotoNoteActivity.this.mCurrTouchPoint.getXs();
				float[] ys = PhotoNoteActivity.this.mCurrTouchPoint.getYs();
				mLinePaintTouchPointCircle.setStrokeWidth(4);
				mLinePaintTouchPointCircle.setColor(0x7fffffff);
				if(PhotoNoteActivity.this.mCurrTouchPoint.isDown()) {
					mLinePaintTouchPointCircle.setStyle(Paint.Style.FILL);
					for (int i=0; i<numPoints && i<6; i++)
						canvas.drawCircle(xs[i], ys[i], 30f + 25f * PhotoNoteActivity.this.getResources().getDisplayMetrics().density, mLinePaintTouchPointCircle);
					mLinePaintTouchPointCircle.setColor(0xffdddddd);
				}
				// Draw the circles around the touch points
				mLinePaintTouchPointCircle.setStyle(Paint.Style.STROKE);
				for (int i=0; i<numPoints && i<6; i++)
					canvas.drawCircle(xs[i], ys[i], 30f + 25f * PhotoNoteActivity.this.getResources().getDisplayMetrics().density, mLinePaintTouchPointCircle);
				// Draw the line between two pinch points
				if(numPoints>=2) {
					canvas.drawLine(xs[0], ys[0], xs[1], ys[1], mLinePaintTouchPointCircle);
				}

				// Black lines one pixel longer and wider are drawn first, then white lines over
				// them, so each crosshair and bracket gets a dark outline.
				mLinePaintTouchPointCircle.setColor(Color.BLACK);
				mLinePaintTouchPointCircle.setStrokeWidth(9);

				// crosshair
				canvas.drawLine(this.centerX - 41, this.centerY, this.centerX + 41, this.centerY, mLinePaintTouchPointCircle);
				canvas.drawLine(this.centerX, this.centerY - 41, this.centerX, this.centerY + 41, mLinePaintTouchPointCircle);

				// corner angle brackets
				canvas.drawLine(this.minX - 2, this.minY, this.minX + 31, this.minY, mLinePaintTouchPointCircle);
				canvas.drawLine(this.minX, this.minY - 2, this.minX, this.minY + 31, mLinePaintTouchPointCircle);
				canvas.drawLine(this.maxX + 2, this.minY, this.maxX - 31, this.minY, mLinePaintTouchPointCircle);
				canvas.drawLine(this.maxX, this.minY - 2, this.maxX, this.minY + 31, mLinePaintTouchPointCircle);
				canvas.drawLine(this.minX - 2, this.maxY, this.minX + 31, this.maxY, mLinePaintTouchPointCircle);
				canvas.drawLine(this.minX, this.maxY + 2, this.minX, this.maxY - 31, mLinePaintTouchPointCircle);
				canvas.drawLine(this.maxX + 2, this.maxY, this.maxX - 31, this.maxY, mLinePaintTouchPointCircle);
				canvas.drawLine(this.maxX, this.maxY + 2, this.maxX, this.maxY - 31, mLinePaintTouchPointCircle);

				mLinePaintTouchPointCircle.setColor(Color.WHITE);
				mLinePaintTouchPointCircle.setStrokeWidth(5);

				// crosshair
				canvas.drawLine(this.centerX - 40, this.centerY, this.centerX + 40, this.centerY, mLinePaintTouchPointCircle);
				canvas.drawLine(this.centerX, this.centerY - 40, this.centerX, this.centerY + 40, mLinePaintTouchPointCircle);

				// corner angle brackets
				canvas.drawLine(this.minX - 1, this.minY, this.minX + 30, this.minY, mLinePaintTouchPointCircle);
				canvas.drawLine(this.minX, this.minY - 1, this.minX, this.minY + 30, mLinePaintTouchPointCircle);
				canvas.drawLine(this.maxX + 1, this.minY, this.maxX - 30, this.minY, mLinePaintTouchPointCircle);
				canvas.drawLine(this.maxX, this.minY - 1, this.maxX, this.minY + 30, mLinePaintTouchPointCircle);
				canvas.drawLine(this.minX - 1, this.maxY, this.minX + 30, this.maxY, mLinePaintTouchPointCircle);
				canvas.drawLine(this.minX, this.maxY + 1, this.minX, this.maxY - 30, mLinePaintTouchPointCircle);
				canvas.drawLine(this.maxX + 1, this.maxY, this.maxX - 30, this.maxY, mLinePaintTouchPointCircle);
				canvas.drawLine(this.maxX, this.maxY + 1, this.maxX, this.maxY - 30, mLinePaintTouchPointCircle);

				// angle text
				mLinePaintTouchPointCircle.setStyle(Paint.Style.FILL);
				mLinePaintTouchPointCircle.setStrokeWidth(2);
				mLinePaintTouchPointCircle.setTextSize(28);
				mLinePaintTouchPointCircle.setColor(Color.WHITE);

				// The snapped angle is written in degrees beside the crosshair.
				canvas.drawText(angle + "\u00b0", this.centerX + 11, this.centerY - 9, mLinePaintTouchPointCircle);
			}
		}

		public float getCenterX() {
			return this.centerX;
		}
		public float getCenterY() {
			return this.centerY;
		}
		public float getScale() {
			return this.scale;
		}
		public float getAngle() {
			return this.angle;
		}

		// angle in degrees, snapped to steps of 5
		public int getSnappedAngle() {
			// Turns radians into fifths of a degree (angle * 36 / PI) and adds 360.5, which rounds
			// to the nearest step and keeps angles down to about -1800 degrees positive before
			// truncation. The result is then multiplied by 5 and wrapped. Example: PI/4 gives 9 +
			// 360.5 = 369.5, truncated to 369, times 5 is 1845, mod 360 is 45. For -PI/2 the steps
			// are 342.5, 342, 1710 and 270.
			return ((int) (360.5f + this.angle * 36 / (float) Math.PI)) * 5 % 360;
		}
	}

	/**
	 * Placement restored from the bundle, normalized to SCALING, with the angle in radians. All
	 * four stay 0 without a bundle, which sends the Img constructor to the note's stored values.
	 */
	private float initialImgCenterX, initialImgCenterY, initialImgScale, initialImgAngle;
	
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// Let the controller try to handle the event
		if (this.scaleAndRotateMode)
			return this.multiTouchController.onTouchEvent(event);
		// In composed mode the touch is left unconsumed and the controller never sees it.
		return false;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.d(TAG, "surfaceChanged()");
		// Repaints for the new surface; the clamped width and height are computed only in
		// surfaceCreated.
		this.renewBackground();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Clamps the drawing area to a 457:408 box. Example: 1080 x 1920 keeps the width and gives
		// height 1080 * 408 / 457 ≈ 964; 1920 x 1080 keeps the height and gives width 1080 * 457 /
		// 408 ≈ 1210.
		this.surfaceViewWidth = this.surfaceView.getWidth();
		this.surfaceViewHeight = this.surfaceView.getHeight();
		if (this.surfaceViewHeight > this.surfaceViewWidth * 408f / 457)
			this.surfaceViewHeight = this.surfaceViewWidth * 408f / 457;
		else
			this.surfaceViewWidth = this.surfaceViewHeight * 457f / 408;

		// The Img is created here and not in onCreate, because its first scale and position need
		// the surface size; later surface creations keep the existing Img.
		if (this.mImages.isEmpty()) {
			this.mImages.add(new PhotoNoteActivity.Img());
		}
		this.renewBackground();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	// ================================================
	// MultiTouch Object Canvas code
	// ================================================

	@Override
	public Img getDraggableObjectAtPoint(PointInfo touchPoint) {
		// Returns the last image in the list whose box contains the touch, or null so the
		// controller starts no drag.
		float x = touchPoint.getX(), y = touchPoint.getY();
		int n = this.mImages.size();
		for (int i = n-1; i >= 0; i--) { // Topmost image gets first dibs
			Img img = this.mImages.get(i);
			if (img.containsPoint(x, y)) {
				return img;
			}
		}
		return null;
	}

	@Override
	public void getPositionAndScale(Img img, PositionAndScale objPosAndScaleOut) {
		// Gives the controller the image center as its offset, so moves come back to
		// setPositionAndScale as new centers.
		objPosAndScaleOut.set(img.getCenterX(), img.getCenterY(), img.getScale(), img.getAngle());
	}

	@Override
	public boolean setPositionAndScale(Img img, PositionAndScale newImgPosAndScale,
									   PointInfo touchPoint) {
		// Accepts every update, keeps the touch for drawing the handles, and repaints the whole
		// surface on each move.
		boolean result = img.setPos(newImgPosAndScale);

		this.mCurrTouchPoint.set(touchPoint);

		this.draw();

		return result;
	}

	@Override
	public void selectObject(Img img, PointInfo touchPoint) {
		// img may be null; the touch point is still stored and the surface repainted, so the
		// handles follow the touch state.
		if (img != null) {
			// Move image to the top of the stack when selected
			this.mImages.remove(img);
			this.mImages.add(img);
		}
		this.mCurrTouchPoint.set(touchPoint);
		this.draw();
	}

	private void draw()
	{
		// lockCanvas gives null when the surface is not available, and the frame is then skipped.
		// Otherwise each frame is cleared to black and every Img paints the sheet and its photo.
		Canvas canvas = this.holder.lockCanvas();
		if (canvas != null) {
			canvas.drawColor(Color.BLACK);
			int n = this.mImages.size();
			for (int i = 0; i < n; i++) {
				Img img = this.mImages.get(i);
				if (img != null)
					img.draw(canvas);
			}
			this.holder.unlockCanvasAndPost(canvas);
		}
	}

	public void onEraseModeClick(View v) {
    	Log.d(TAG, "!scaleAndRotateMode");
		// Switches to composed mode; renewBackground rebuilds the sheet with the photo and
		// disables this mode's button.
		this.scaleAndRotateMode = false;
        this.renewBackground();
	}

	// this really is an 'edit mode' button
	public void onLineWidthClick(View v) {
		// Switches back to scale mode; renewBackground reloads the bare template so the overlay
		// and handles can be painted.
		Log.d(TAG, "scaleAndRotateMode");
		this.scaleAndRotateMode = true;
    	this.renewBackground();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Kiwi gets the first look at every activity result; the activity's own handling runs only
		// when Kiwi returns false.
		if (!Kiwi.onActivityResult(this, requestCode, resultCode, data)) {
			this.onActivityResultPhotoNoteActivity(requestCode, resultCode, data);
		}
	}

	@Override
	public void onCreate(Bundle bundle) {
		this.onCreatePhotoNoteActivity(bundle);
		Kiwi.onCreate(this, true);
	}

	@Override
	public Dialog onCreateDialog(int id) {
		// The dialog from Kiwi is used when present; the default is used only when Kiwi returns
		// null.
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
		this.onDestroyPhotoNoteActivity();
		Kiwi.onDestroy(this);
	}

	@Override
	public void onPause() {
		this.onPausePhotoNoteActivity();
		Kiwi.onPause(this);
	}

	@Override
	public void onResume() {
		this.onResumePhotoNoteActivity();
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
