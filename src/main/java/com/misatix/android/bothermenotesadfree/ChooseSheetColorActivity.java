/*
 * Lets the user pick a note's sheet hue from a ring of pie slices on a SurfaceView: a tinted mode
 * of 24 pale 15-degree segments or a solid mode of 72 stronger 5-degree segments. The mode lives
 * in the activity's own intent as EXTRA_SOLID_COLORS; the button and the Up item edit that extra
 * and restart the activity, whose onCreate rereads it. onTouch maps a touch to a hue, redraws, and
 * on finger up sets the hue as the result code; for a stored note it then runs CommitChangesTask,
 * which saves the hue, rewrites the sheet image, starts UpdateService and finishes.
 * getColorFromHSV is the integer converter the paint picker also uses.
 */
package com.misatix.android.bothermenotesadfree;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;

import com.amazon.android.Kiwi;

import java.io.FileOutputStream;
import java.util.ArrayList;

public class ChooseSheetColorActivity extends Activity implements View.OnTouchListener, SurfaceHolder.Callback
{
	private static final String TAG = "ChooseSheetColorActivity"; 
	
	/**
	 * The outer activity, read from CommitChangesTask's background thread for template lookups and
	 * the service intent.
	 */
	private Context context;
	private SurfaceHolder holder;
	/**
	 * Surface size from surfaceCreated and surfaceChanged; onTouch locates the ring with it, and
	 * it stays zero until the surface exists.
	 */
	private int width = 0;
	private int height = 0;
	
	/**
	 * A negative id means no stored note: a pick just finishes without saving.
	 */
	private long idFromIntent = -1;
	/**
	 * Chosen hue in degrees; a touch sets it to the start of the touched segment.
	 */
	private int hue = 0; 
	/**
	 * Decides segment size, saturation and the button label, and is sent back with the result.
	 */
	boolean solidColors = false;
	
	@SuppressLint("NewApi")
	protected void onCreateChooseSheetColorActivity(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate()");
		setContentView(R.layout.choose_color);

		SurfaceView surface = (SurfaceView) findViewById(R.id.colorView);
		surface.setOnTouchListener(this);
		holder = surface.getHolder();
		holder.addCallback(this);

		solidColors = getIntent().getBooleanExtra("EXTRA_SOLID_COLORS", false);
		Button solidColorsButton = (Button) findViewById(R.id.solidColorsButton); 
		// The button is visible in both modes and labelled with the mode it switches to; the Up
		// button appears only in solid mode.
		if (solidColors)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				getActionBar().setDisplayHomeAsUpEnabled(true);
			}
			solidColorsButton.setVisibility(View.VISIBLE);
			solidColorsButton.setText(R.string.tinted_colors);
		}
		else
		{
			solidColorsButton.setVisibility(View.VISIBLE);
			solidColorsButton.setText(R.string.solid_colors);
		}
		
		context = this; // used by the background task
	}

	/**
	 * Body of onResume; hue is reloaded from EXTRA_HUE on every resume, including after a mode
	 * switch restarts the activity, so a hue touched before the switch is not kept.
	 */
	protected void onResumeChooseSheetColorActivity() 
	{
		super.onResume();
		Log.d(TAG, "onResume()");
		Bundle extras = getIntent().getExtras();
		idFromIntent = extras.getLong("EXTRA_ID", -1);
		// hue is for what the user starts to touch
		hue = extras.getInt("EXTRA_HUE", 0);
	}
	
	/**
	 * Toggles the extra on this activity's own intent and restarts the activity so onCreate reads
	 * the new mode; removing the extra suffices because it defaults to false.
	 */
	@SuppressLint("NewApi")
	public void onSolidColorsButtonClick(View v)
	{
		Log.d(TAG, "onSolidColorsButtonClick()" );
		if (solidColors)
		{
			getIntent().removeExtra("EXTRA_SOLID_COLORS");
		}
		else
		{
			getIntent().putExtra("EXTRA_SOLID_COLORS", true);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			recreate();
		}
		else
		{
			// recreate() needs API 11; below that, the requested orientation is switched to
			// landscape, portrait and back to sensor, and a resulting configuration change
			// restarts the activity with the edited intent.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		float x = event.getX();
		float y = event.getY();
		int size = Math.min(height, width);
		int midX = width/2;
		int midY = height/2;
		// The surface center coincides with the center of the square draw uses; the distance is
		// truncated to whole pixels.
		int distance = (int) Math.sqrt((x-midX)*(x-midX)+(y-midY)*(y-midY));

		// Touches within size/4 of the center fall on the black disc and are ignored entirely,
		// finger up included.
		if (distance >= size/4)
		{
			// inside open circular zone
			if (distance <= size/2)
			{
				// inside hue ring
				int h;
				if (this.solidColors)
				{
					// The angle is cut down to the start of its 5-degree segment, as drawn. For
					// example, 93 becomes 90. Adding 360 keeps negative atan2 angles positive before
					// the modulo.
					h = ((int) (360 + 180*Math.atan2(y-midY,x-midX) / Math.PI)) % (360) / 5 * 5;
				}
				else
				{
					// The tinted mode uses 15-degree steps, cut down to the segment's start, to
					// match the 24 drawn segments.
					h = ((int) (360 + 180*Math.atan2(y-midY,x-midX) / Math.PI)) % (360) / 15 * 15;
				}

				// Redraws only when the touch moves to another segment.
				if (hue != h)
				{
					// touch on different hue
					hue = h;
					Canvas c = holder.lockCanvas();
					if (null != c)
					{
						draw(c, true);
						holder.unlockCanvasAndPost(c);
					}
				}
			}
			
			// finger up on the hue ring or on the preview square
			if ((distance <= size/2) || (x < size/6 && y < size/6))
			{
				// A finger up on the preview square returns the current hue unchanged; the square
				// is tested only for touches at least size/4 from the center.
				if (event.getAction() == MotionEvent.ACTION_UP)
				{
					Intent intent = new Intent(this, ChooseSheetColorActivity.class);
					intent.putExtra("EXTRA_ID", idFromIntent);
					intent.putExtra("EXTRA_SOLID_COLORS", solidColors);
					// The hue is the result code; the intent carries the note id and the mode.
					setResult(hue, intent);
					
					// For a stored note the task saves and then finishes the activity; the result
					// set above stays in effect.
					if (idFromIntent >= 0)
					{
						CommitChangesTask commitChangesTask = new CommitChangesTask();
						App.startAsyncTask(commitChangesTask);
					}
					else
					{
						finish();
					}
				}
			}
		}
		return true;
	}
	
	/**
	 * Converts integer HSV to packed ARGB. h / 60 picks the sextant; the strongest channel is v,
	 * the weakest (255 - s) * v / 255, and the third moves linearly between them by (h % 60) / 60.
	 * Example: h 90, s 255, v 255 gives case 1, g 255, b 0, r = 255 - 255*30/60 = 128, so
	 * 0xFF80FF00. h 360 reaches the default case with h % 60 = 0, red again. Channels and alpha
	 * must stay within 0..255 or their bits overlap.
	 */
	public static int getColorFromHSV(int h, int s, int v, int alpha) 
	{
		// h is between 0..359; s and v are between 0..255
		        
		int r,g,b;
		
		switch (h / 60)
		{
			case 1:
				g = v;
				b = (255-s) * v/255;
				r = g - (g - b) * (h % 60) / 60;
				break;
			case 2:
				g = v;
				r = (255-s) * v/255;
				b = r + (g - r) * (h % 60) / 60;
				break;
			case 3:
				b = v;
				r = (255-s) * v/255;
				g = b - (b - r) * (h % 60) / 60;
				break;
			case 4:
				b = v;
				g = (255-s) * v/255;
				r = g + (b - g) * (h % 60) / 60;
				break;
			case 5:
				r = v;
				g = (255-s) * v/255;
				b = r - (r - g) * (h % 60) / 60;
				break;
			default:
				r = v;
				b = (255-s) * v/255;
				g = b + (r - b) * (h % 60) / 60;
				break;
		}

		return (alpha<<24) | (r<<16) | (g<<8) | b;
	}

	public void draw(Canvas c, boolean doBackground) 
	{
		Log.d(TAG, "onTouch(" + doBackground + ")" );

		if (doBackground)
		{
			c.drawColor(Color.BLACK);
		}
		int size = Math.min(c.getHeight(), c.getWidth());
		int marginLeft = (c.getWidth() - size)/2;
		int marginTop = (c.getHeight() - size)/2;

		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setStyle(Paint.Style.FILL);
		p.setStrokeWidth(0);

		// draw the preview of the current hue
		int saturation;
		// With saturation 130 the weakest channel is 125, giving pale tints; solid mode's 224
		// gives 31.
		if (solidColors)
		{
			saturation = 224;
		}
		else
		{
			saturation = 130;
		}
		// The preview square spans 1 to size/6 at the canvas's top-left corner, matching the
		// square onTouch tests; hue % 360 folds seeded hues of 360 and above back into range.
		p.setColor(getColorFromHSV(hue%360, saturation, 255, 255));
		c.drawRect(1, 1, size/6, size/6, p);

		if (doBackground)
		{
			// draw hue ring diagram
			RectF bigRect = new RectF(marginLeft, marginTop, marginLeft + size, marginTop + size);
			// Slices fill the whole square. drawArc angles run clockwise from +x, as atan2 does
			// with y pointing down, so the slice at h*5 or h*15 is the segment onTouch computes
			// there.
			if (solidColors)
			{
				for (int h=0; h < 72; h++)
				{
					p.setColor(getColorFromHSV(h*5, saturation, 255, 255));
					c.drawArc(bigRect, h*5, 5, true, p);
				}
			}
			else
			{
				for (int h=0; h < 24; h++)
				{
					p.setColor(getColorFromHSV(h*15, saturation, 255, 255));
					c.drawArc(bigRect, h*15, 15, true, p);
				}
			}
			
			p.setColor(Color.BLACK);
			RectF smallRect = new RectF(marginLeft + size/4, marginTop + size/4, marginLeft + size/4 + size/2, marginTop + size/4 + size/2);
			// A black disc of diameter size/2 over the middle leaves a ring of radius size/4 to
			// size/2, the bounds onTouch tests.
			c.drawArc(smallRect, 0, 360, true, p);
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
	{
		Log.d(TAG, "surfaceChanged()" );
		// Redraws only when the size changed; the stored size keeps onTouch's ring bounds current.
		if ((this.width != width) || (this.height != height))
		{
			this.width = width;
			this.height = height;
			Canvas c = holder.lockCanvas();
			if (null != c)
			{
				draw(c, true);
				holder.unlockCanvasAndPost(c);
			}
		}
	}

	public void surfaceCreated(SurfaceHolder holder) 
	{
		Log.d(TAG, "surfaceCreated()" );
		Canvas c = holder.lockCanvas();
		if (null != c)
		{
			// remember the surface size for touch handling
			this.width = c.getWidth();
			this.height = c.getHeight();
			Button solidColorsButton = (Button) findViewById(R.id.solidColorsButton);
			int size = Math.min(this.height, this.width);
			// Makes the mode button at least as tall as the preview square, size/6.
			if (solidColorsButton.getHeight() < size/6)
			{
				solidColorsButton.setMinimumHeight(size/6);
			}
			draw(c, true);
			holder.unlockCanvasAndPost(c);
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) 
	{
		Log.d(TAG, "surfaceDestroyed()" );
	}

	@SuppressLint("NewApi")
	@Override 
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean returnVal = true;
		switch (item.getItemId())
		{
		case android.R.id.home:
			// Up is shown only in solid mode, so it switches back to tinted mode and restarts the
			// activity instead of leaving.
			solidColors = false;
			getIntent().removeExtra("EXTRA_SOLID_COLORS");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				recreate();
			}
			else
			{
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			}
			break;
		default:
			returnVal = super.onOptionsItemSelected(item);
		}
		return returnVal;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		if (!(Kiwi.onActivityResult(this, requestCode, resultCode, data)))
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		onCreateChooseSheetColorActivity(savedInstanceState);
		Kiwi.onCreate(this, true);
	}

	@Override
	public Dialog onCreateDialog(int id) 
	{
		Dialog dialog = Kiwi.onCreateDialog(this, id);
		return ((dialog != null) ? dialog : super.onCreateDialog(id));
	}

	@Override
	public Dialog onCreateDialog(int id, Bundle args) 
	{
		Dialog dialog = Kiwi.onCreateDialog(this, id);
		return ((dialog != null) ? dialog : super.onCreateDialog(id, args));
	}

	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		Kiwi.onDestroy(this);
	}

	@Override
	public void onPause() 
	{
		super.onPause();
		Kiwi.onPause(this);
	}

	@Override
	public void onResume() 
	{
		onResumeChooseSheetColorActivity();
		Kiwi.onResume(this);
	}

	@Override
    public void onStart() 
    {
		super.onStart();
		Kiwi.onStart(this);
	}

    @Override
    public void onStop() 
    {
    	super.onStop();
		Kiwi.onStop(this);
	}

	/**
	 * Saves the pick off the UI thread while a progress dialog shows; onPostExecute finishes the
	 * activity whether or not the save succeeded.
	 */
	private class CommitChangesTask extends AsyncTask<Void, Void, Boolean> 
	{
		private final static String TAG = "CommitChangesTask";
		private ProgressDialog progressDialog;

	    @Override
	    protected void onPreExecute() 
	    {
			Log.d(TAG, "onPreExecute()" );
	    	// Indeterminate dialog with the saving message, shown on the UI thread before
	    	// doInBackground starts.
	    	progressDialog = ProgressDialog.show(ChooseSheetColorActivity.this, null, getResources().getString(R.string.saving), true);
	    }

		@Override
	    protected Boolean doInBackground(Void... params) 
	    {
			Log.d(TAG, "doInBackground()" );
			Boolean valid = false;

			DataAdapter dataAdapter = new DataAdapter();
			dataAdapter.open(false);
			DataAdapter.BotherMeNoteInfo info = dataAdapter.fetchBotherMeNote(idFromIntent);
			// No note with this id: nothing is written, no update is requested, and the result is
			// false.
			if (info == null)
			{
				Log.d(TAG, "doInBackground(): no Info with id " + idFromIntent );
				dataAdapter.close();
			}
			else 
			{
				info.setHueValue(hue);
				info.setSolidColor(solidColors);
				// Besides the new hue and mode, the note's creation time is set to now.
				info.setCreationTime(System.currentTimeMillis());
				dataAdapter.updateBotherMeNote(info);
				dataAdapter.close();

				// note updated, rebuild the sheet bitmap from the template
				int templateStyleId = info.getSheetType();
				// The image is rebuilt from the template for the note's sheet type; without a
				// template bitmap no file is written and the result stays false.
				Bitmap sheetBitmap = TemplateManager.getSheetBitmap(context, templateStyleId);
				if (null != sheetBitmap)
				{
					Bitmap maskBitmap = TemplateManager.getMaskBitmap(context, templateStyleId);
					sheetBitmap = DrawingHelpers.getSheetBitmap(dataAdapter, sheetBitmap, maskBitmap, info);

					// Copies the combined sheet into a new ARGB_8888 bitmap through an identity
					// matrix with bitmap filtering, giving a canvas the drawing can be painted on.
					Bitmap bm = Bitmap.createBitmap(sheetBitmap.getWidth(), sheetBitmap.getHeight(), Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(bm);
					Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
					Matrix matrix = new Matrix();
					canvas.drawBitmap(sheetBitmap, matrix, paint);

					if (info.hasDrawing())
					{
						try
						{
							ArrayList pathsAndPaintsFromDrawingFile = dataAdapter.getPathsFromDrawingFile(idFromIntent);
							// Paints the stored drawing paths on top using the note's age in days;
							// a failure is only logged and the sheet is saved without them.
							DrawingHelpers.drawPaths(canvas, pathsAndPaintsFromDrawingFile, info.getAgeInDays(), true);
						}
						catch (Exception e) 
						{
							Log.d(TAG, "paint drawing on sheet:" + e );
						}
					}

					try 
					{
						FileOutputStream out = dataAdapter.openSheetFileOutput(idFromIntent);
						// PNG is lossless, so the quality of 100 has no effect; write errors are
						// logged and the service is still started.
						bm.compress(Bitmap.CompressFormat.PNG, 100, out);
						out.close();
					} 
					catch (Exception e) 
					{
						Log.d(TAG, "doInBackground(): " + e );
					}

				    // ask for update of desktop notes
				    startService(new Intent(UpdateService.ACTION_UPDATE, null, context, UpdateService.class));
				    // True means only that a template was found; it does not reflect whether the
				    // file write succeeded.
				    valid = true;
				}
			}
			return valid;
		}

		@Override
		protected void onPostExecute(Boolean valid) 
		{
			Log.d(TAG, "onPostExecute()" );
			// Exceptions from dismissing are swallowed so that finish() below still runs.
			try
			{
				progressDialog.dismiss();
				progressDialog = null;
			}
			catch (Exception exception)
			{
				// swallow
			}
			ChooseSheetColorActivity.this.finish();
		}
	}
}
