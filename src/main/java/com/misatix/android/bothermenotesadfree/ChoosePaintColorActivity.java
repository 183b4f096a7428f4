/*
 * Lets the user pick a paint or text color from a fan of colored arcs drawn on a SurfaceView
 * around the lower-left corner of the largest centered square, and returns the pick as the
 * activity's result code. onResume loads the note id, starting color and preview mode from the
 * launching intent. The surface callbacks record the surface size and draw the fan. onTouch maps a
 * touch to a color with the same geometry draw uses, redraws when the color changes, and finishes
 * on finger up. The lifecycle callbacks call Kiwi after their own work, while onActivityResult and
 * onCreateDialog let Kiwi answer first.
 */
package com.misatix.android.bothermenotesadfree;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.amazon.android.Kiwi;

public class ChoosePaintColorActivity extends Activity implements View.OnTouchListener, SurfaceHolder.Callback 
{
	private static final String TAG = "ChoosePaintColorActivity"; 
	
	private SurfaceHolder holder;
	/**
	 * Surface size recorded by surfaceCreated and surfaceChanged; onTouch rebuilds the square from
	 * it, and it stays zero until the surface exists.
	 */
	private int width = 0;
	private int height = 0;
	
	/**
	 * Id of the note being edited, sent back as EXTRA_ID with the result.
	 */
	private long idFromIntent = 0;
	/**
	 * Currently chosen ARGB color; onResume seeds it from EXTRA_COLOR and each touch on a
	 * different step of the fan replaces it.
	 */
	private int color = 0;
	/**
	 * Chooses the preview: "ABC" text when true, a filled circle otherwise.
	 */
	private boolean colorIsForText = false;

	/**
	 * The colored band spans radii from 2 to 2+N eighths of the square's diagonal, mapped onto 440
	 * steps, so with N = 5 it runs from 2/8 to 7/8 of the diagonal.
	 */
	private final int N = 5; // Scaling depends on this

	/**
	 * Body of onCreate, which calls Kiwi.onCreate after it; the activity is both the surface's
	 * touch listener and its holder callback, so drawing waits for surfaceCreated.
	 */
	@SuppressLint("NewApi")
	protected void onCreateChoosePaintColorActivity(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate()");
		setContentView(R.layout.choose_color);

		SurfaceView surface = (SurfaceView) findViewById(R.id.colorView);
		surface.setOnTouchListener(this);
		holder = surface.getHolder();
		holder.addCallback(this);

		// getActionBar() needs API 11, hence the version check; the Up button returns the color
		// through onOptionsItemSelected.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}
	
	@Override public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean returnVal = true;
		switch (item.getItemId())
		{
			case android.R.id.home:
				// app icon in the action bar clicked; return the current color
				Intent intent = new Intent(this, ChoosePaintColorActivity.class);
				intent.putExtra("EXTRA_ID", idFromIntent);
				// The color itself is the result code, not an extra; only the note id travels in
				// the intent.
				setResult(color, intent);
				finish();
				break;
			default:
				returnVal = super.onOptionsItemSelected(item);
		}
		return returnVal;
	}

	/**
	 * Body of onResume; the extras are reread on every resume, so the color restarts from
	 * EXTRA_COLOR, and the id is -1 when EXTRA_ID is absent.
	 */
	protected void onResumeChoosePaintColorActivity() 
	{
		super.onResume();
		Log.d(TAG, "onResume()");
		
		Bundle extras = getIntent().getExtras();
		idFromIntent = extras.getLong("EXTRA_ID", -1);
		// color is for what the user started to touch
		color = extras.getInt("EXTRA_COLOR", 0);
		colorIsForText = extras.getBoolean("EXTRA_FOR_TEXT", false);
		
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		float x = event.getX();
		float y = event.getY();
		
		int size = Math.min(height, width);
		float marginLeft = (width - size)/2;
		float marginTop = (height - size)/2;

		// Positive y-axis up, origin at the lower left corner of the square
		float dx = x - marginLeft;
		float dy = size + marginTop - y;
		// Distance from the square's lower-left corner in eighths of the diagonal, less 2, scaled
		// so 2..7 eighths becomes 0..440. Example: size 800 gives an eighth of about 141.4 px; a
		// touch 424.3 px away is 3 eighths, so (3 - 2) / 5 * 440 = 88.
		float hsvValue = ((float) Math.sqrt((double) dx*dx + dy*dy)/size/(float) Math.sqrt(2)*8 - 2) / N*440;
		
		// Values from 0 to 440 inclusive pass; touches nearer the corner, on the gray and
		// current-color wedges, or beyond the band are ignored but still consumed.
		if (!(hsvValue < 0) && !(hsvValue > 440))
		{
			// touch on color fan diagram
			double angle = 180*Math.atan2(dy, dx)/Math.PI - 45; // +- 45 degrees
			// Half-width of the fan at this radius. The band edge stays one eighth off the
			// diagonal, so the angle is atan(1 / (2 + N*v/440)): about 26.6 degrees at the inner
			// end, 8.1 at the outer.
			float visibleAngle = (float) (180*Math.atan2(1, 2 + N*hsvValue/440.0)/Math.PI);
	
			if (!(Math.abs(angle) > visibleAngle))
			{
				// inside diagram
				
				int color;
				// First 40 steps are black, the next 40 white, the remaining 360 a full-saturation
				// hue; the example value 88 gives hue 8.
				if (hsvValue < 40)
				{
					color = Color.BLACK;
				}
				else if (hsvValue < 80)
				{
					color = Color.WHITE;
				}
				else
				{
					color = ChooseSheetColorActivity.getColorFromHSV(((int) hsvValue) - 80, 255, 255, 255);
				}
					
				// Redraws only when the color changes, so dragging within one step does not lock
				// the canvas.
				if (this.color != color)
				{
					// touch on different color
					this.color = color;
					Canvas c = holder.lockCanvas();
					if (null != c)
					{
						draw(c, true);
						holder.unlockCanvasAndPost(c);
					}
				}
				
				// Finger up inside the fan commits the color under it; lifting elsewhere leaves
				// the activity open.
				if (event.getAction() == MotionEvent.ACTION_UP)
				{
					
					Intent intent = new Intent(this, ChoosePaintColorActivity.class);
					intent.putExtra("EXTRA_ID", idFromIntent);
					setResult(color, intent);
					
					finish();
				}
			}
		}
		return true;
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

		// draw the preview of the current color
		p.setColor(Color.LTGRAY);
		// The preview sits at the canvas's top-left corner, not in the square. Gray drawn one size
		// larger underneath leaves a thin light-gray rim around the chosen color.
		if (colorIsForText)
		{
			p.setTextSize(63);
			c.drawText("ABC", 2, 63, p);
			
			p.setColor(color);
			p.setTextSize(62);
			c.drawText("ABC", 2, 63, p);
		}
		else
		{
			// Center and radius are both size/12 in integer arithmetic, so the circle touches both
			// edges of the corner.
			c.drawCircle(size * 1/12, size * 1/12, size * 1/12, p);

			p.setColor(color);
			c.drawCircle(size * 1/12, size * 1/12, size * 1/12 -1, p);
		}
		
		if (doBackground)
		{
			// draw the color fan diagram around the lower left corner, centered on 45 degrees
			float wedgeRadius = (float) size * (float) Math.sqrt(2) /8;
			// Dividing by cos(atan(0.5)) makes both arcs end on the outline's straight edges; the
			// gray region reaches 2 eighths along the diagonal, the current-color wedge 1 eighth.
			wedgeRadius = (float) (wedgeRadius / Math.cos(Math.atan(0.5)));
			float innerRadius = (float) size * (float) Math.sqrt(2) * 2 /8;
			innerRadius = (float) (innerRadius / Math.cos(Math.atan(0.5)));

			// Draws 110 slices from the outermost (i = 439) inward in steps of 4. Each overpaints
			// the inner part of the previous one, so each stays visible only as a thin band;
			// drawing outward instead would hide all but the last.
			for (int i = 440-1; i >= 0; i = i - 4)
			{
				// compare the angle above (Math.atan2) to this visible angle: 
				float visibleAngle = (float) (180*Math.atan2(1, 2 + i*N/440.0)/Math.PI);
				float radius = (float) size * (float) Math.sqrt(2) * (2 + i*N/440f) /8;
				// Dividing by the cosine of the half-angle puts the slice's corners on the band
				// edge: the point 2 + k eighths along the diagonal and 1 eighth across.
				radius = (float) (radius / Math.cos(Math.atan2(1, 2 + i*N/440.0)));
				RectF arcRect = new RectF(marginLeft - radius, marginTop + size - radius, marginLeft + radius, marginTop + size + radius);

				if (i < 40)
				{
					p.setColor(Color.BLACK);
				}
				else if (i < 80)
				{
					p.setColor(Color.WHITE);
				}
				else
				{
					p.setColor(ChooseSheetColorActivity.getColorFromHSV(i - 80, 255, 255, 255));
				}
				// Canvas angles run clockwise from +x with y down, so 315 degrees points up and
				// right along the diagonal, with visibleAngle on each side.
				c.drawArc(arcRect, 315 - visibleAngle, 2*visibleAngle, true, p);
			}
			RectF innerRect = new RectF(marginLeft - innerRadius, marginTop + size - innerRadius,
					marginLeft + innerRadius, marginTop + size + innerRadius);
			
			p.setColor(Color.LTGRAY);
			float biggestVisibleAngle = (float) (180*Math.atan(1.0/2.0)/Math.PI);
			// Covers the inner ends of the slices with gray up to the band start, the zone where
			// onTouch gets a negative value.
			c.drawArc(innerRect, 315 - biggestVisibleAngle, 2*biggestVisibleAngle, true, p);

			p.setColor(color);
			RectF wedgeRect = new RectF(marginLeft - wedgeRadius, marginTop + size - wedgeRadius,
					marginLeft + wedgeRadius, marginTop + size + wedgeRadius);
			c.drawArc(wedgeRect, 315 - biggestVisibleAngle, 2*biggestVisibleAngle, true, p);

			// outline of the fan
			p.setColor(Color.LTGRAY);
			// Outline on both sides: from the corner to the band start one eighth off the
			// diagonal, then parallel to the diagonal to the square's edge.
			c.drawLine(marginLeft, marginTop + size, marginLeft + size*3/8, marginTop + size - size/8, p);
			c.drawLine(marginLeft + size*3/8, marginTop + size - size/8, marginLeft + size, marginTop + size*2/8, p);
			c.drawLine(marginLeft, marginTop + size, marginLeft + size/8, marginTop + size - size*3/8, p);
			c.drawLine(marginLeft + size/8, marginTop + size - size*3/8, marginLeft + size - size*2/8, marginTop , p);
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
	{
		Log.d(TAG, "surfaceChanged()" );
		// Redraws only when the size differs from the stored one, keeping onTouch's geometry in
		// step with the surface.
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
		// lockCanvas can return null; then nothing is drawn and width and height keep their old
		// values.
		Canvas c = holder.lockCanvas();
		if (null != c)
		{
			// remember the surface size for touch handling
			width = c.getWidth();
			height = c.getHeight();
			draw(c, true);
			holder.unlockCanvasAndPost(c);
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) 
	{
		Log.d(TAG, "surfaceDestroyed()" );
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Kiwi sees the result first; the superclass handles it only when Kiwi returns false.
		if (!(Kiwi.onActivityResult(this, requestCode, resultCode, data)))
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		onCreateChoosePaintColorActivity(savedInstanceState);
		Kiwi.onCreate(this, true);
	}

	@Override
	public Dialog onCreateDialog(int id) 
	{
		// Kiwi may supply the dialog; both overloads fall back to the superclass when it returns
		// null.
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
		// The body's super.onResume() runs before Kiwi.onResume.
		onResumeChoosePaintColorActivity();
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
}
