/*
 * Lets the user place a movable, resizable and rotatable crop frame over an image file named in
 * the intent, then saves the framed region as a new photo note. The image is decoded, turned
 * upright from its EXIF orientation and drawn scaled to fit on a SurfaceView, while the frame
 * lives in surface pixels as a FrameCore with four FrameCorner and four FrameEdge children.
 * Touches go to a MultiTouchController, which asks this activity which part lies under the finger
 * and then feeds that part new positions, and every change redraws the surface. Saving runs
 * CommitChangesTask, which maps the frame back into bitmap pixels, renders the crop, stores it as
 * a PNG for a new database row and opens PhotoNoteActivity, whose result becomes this activity's
 * result.
 */
package com.misatix.android.bothermenotesadfree;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.NinePatchDrawable;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.Toast;

import com.amazon.android.Kiwi;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

import org.metalev.multitouch.controller.MultiTouchController;
import org.metalev.multitouch.controller.MultiTouchController.MultiTouchObjectCanvas;
import org.metalev.multitouch.controller.MultiTouchController.PointInfo;
import org.metalev.multitouch.controller.MultiTouchController.PositionAndScale;

/**
 * Serves as the touch listener, the multitouch object canvas over FramePart objects and the
 * surface callback, so frame hit-testing, dragging and drawing all run through this one activity.
 */
public class CropImageActivity extends Activity implements OnTouchListener,
	MultiTouchObjectCanvas<CropImageActivity.FramePart>, SurfaceHolder.Callback
{
	private static final String TAG = "CropImageActivity";

	/**
	 * Keys for the crop frame saved across recreation; the values are stored in bitmap pixels, not
	 * surface pixels.
	 */
	private static final String BUNDLE_CROP_CENTERX = "CropCenterX",
		BUNDLE_CROP_CENTERY = "CropCenterY", BUNDLE_CROP_WIDTH = "CropWidth",
		BUNDLE_CROP_HEIGHT = "CropHeight", BUNDLE_CROP_ANGLE = "CropAngle";
	
	
	private MultiTouchController<FramePart> multiTouchController;
	private MultiTouchController.PointInfo mCurrTouchPoint;
	
	private SurfaceView surfaceView;
	/**
	 * Set only in surfaceCreated and used with the bitmap size to get the fit scale; both are zero
	 * until the surface exists.
	 */
	private float surfaceViewWidth, surfaceViewHeight;
	private ProgressDialog progressDialog;
	private SurfaceHolder holder;
	Bitmap bitmap;
	
	/**
	 * Crop frame restored from saved state, in bitmap pixels and radians; a width of 0, the field
	 * default, means nothing was restored.
	 */
	private float initialCropCenterX, initialCropCenterY, initialCropWidth, initialCropHeight, initialCropAngle;

	/**
	 * Created in surfaceCreated, so it stays null until the surface exists.
	 */
	FrameCore frame;
	
	/**
	 * finishing is set by the save button so a second tap neither starts another save nor lets
	 * discard finish the activity.
	 */
	boolean modified, finishing; 
	
	private class CommitChangesTask extends AsyncTask<Void, Void, Boolean>
	{
		private static final String TAG = CropImageActivity.TAG + "$CommitChangesTask";
		
		/**
		 * Id of the note row created in doInBackground, read later in onPostExecute to open that
		 * note.
		 */
		long rowId;
		
		protected void onPreExecute()
		{
			Log.d(TAG, "onPreExecute()");
			progressDialog = ProgressDialog.show(CropImageActivity.this, null,
					getResources().getString(R.string.saving), true);
		}
		
		protected Boolean doInBackground(Void... params)
		{
			Log.d(TAG, "doInBackground()");

			boolean error = false;
			
			// Fit scale from bitmap to surface pixels, e.g. bitmap 2000x1500 on an 800x1000
			// surface gives min(0.4, 0.667) = 0.4; dividing frame values by it gives bitmap
			// pixels.
			float localScale = Math.min(surfaceViewWidth / bitmap.getWidth(),
					surfaceViewHeight / bitmap.getHeight());
			int width = (int)(frame.width / localScale),
				height = (int)(frame.height / localScale);
			if (width < 0 || height < 0)
			{
				return false;
			}
			// The crop bitmap is sized to the unrotated frame, so a rotated frame still yields an
			// upright rectangle.
			Bitmap cropBitmap = Bitmap.createBitmap(width, height,
					Bitmap.Config.ARGB_8888);
			Canvas cropCanvas = new Canvas(cropBitmap);
			Matrix matrix = new Matrix();
			// Rotating the bitmap by the negative frame angle around the frame center lines the
			// frame up with the axes, and the translate then moves its left and top edge to the
			// origin of the crop canvas.
			matrix.postRotate(-frame.getSnappedAngle(), frame.centerX / localScale,
					frame.centerY / localScale);
			matrix.postTranslate(-(frame.centerX - frame.width / 2) / localScale,
					-(frame.centerY - frame.height / 2) / localScale);
			cropCanvas.drawBitmap(bitmap, matrix, null);			

			Calendar expirationTime = Calendar.getInstance();
			// Notes created here expire seven days after creation.
			expirationTime.add(Calendar.DAY_OF_YEAR, 7); 
			
			long creationTimeMillis = System.currentTimeMillis();
			long expirationTimeMillis = expirationTime.getTimeInMillis();
			
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(CropImageActivity.this);
			// With no stored preference, the default sheet type is 1 when the app_id resource
			// starts with that prefix and 0 otherwise.
			int defaultSheetType = preferences.getInt("defaultSheetType",
					getResources().getString(R.string.app_id).startsWith("DEMO_APP_ID_PLACEHOLDER") ? 1 : 0);

			DataAdapter.BotherMeNoteInfo newBotherMeNoteInfo = new DataAdapter.BotherMeNoteInfo(DataAdapter.BotherMeNoteInfo.HAS_PHOTO | DataAdapter.BotherMeNoteInfo.IS_SCALED_PHOTO,
				creationTimeMillis, expirationTimeMillis, defaultSheetType);
	
			DataAdapter dataAdapter = new DataAdapter();
			dataAdapter.open(false);
			// The row is created before the photo is written, so a failed write still leaves the
			// row and only sets the error flag.
			rowId = dataAdapter.createBotherMeNote(newBotherMeNoteInfo);
			try {
				ByteArrayOutputStream pngStream = new ByteArrayOutputStream();
				// The PNG is built in memory first and then copied to the row's photo file in one
				// write.
				cropBitmap.compress(Bitmap.CompressFormat.PNG, 100, pngStream);
				FileOutputStream photoStream = dataAdapter.openPhotoFileOutput(rowId);
				pngStream.writeTo(photoStream);
				photoStream.close();
			} catch(Exception e)
			{
				Log.d(TAG, "CreatePhotoNote()1: " + e);
				error = true;
			}
			dataAdapter.close();

			// True only when compressing and writing the photo raised no exception.
			return !error;
		}
		
		protected void onPostExecute(Boolean valid)
		{
			Log.d(TAG, "onPostExecute()");
			try {
				if (progressDialog != null)
				{
					// Dismissal is wrapped in a catch-all because the dialog may belong to a
					// window that is already gone.
					progressDialog.dismiss();
					progressDialog = null;
				}
			} catch (Exception e) { }
			Intent intent = new Intent(CropImageActivity.this, PhotoNoteActivity.class);
			intent.putExtra("EXTRA_ID", rowId);
			// Request code 0 is what onActivityResultCropImageActivity waits for to pass the note
			// screen's result back and finish.
			startActivityForResult(intent, 0);
		}

		public CommitChangesTask()
		{
		}
		
	}
	
	/** A rectangle in the plane that can be moved, scaled and rotated
	 * (designed for use with Cropper surfaces). 
	 */
	class FramePart
	{
		float centerX, centerY;
		float width, height;
		float angle;

		/**
		 * Entry point from the multitouch controller; it unpacks the offsets, scale and angle and
		 * hands them to the subclass overload.
		 */
		public boolean setPos(PositionAndScale newImgPosAndScale)
		{
			return setPos(newImgPosAndScale.getXOff(), newImgPosAndScale.getYOff(),
					newImgPosAndScale.getScale(), newImgPosAndScale.getAngle());
		}
		
		/**
		 * Each subclass overrides this; the false result tells the controller the move was not
		 * applied.
		 */
		boolean setPos(float centerX, float centerY, float scale, float angle)
		{
			// A plain FramePart as such will do nothing!
			return false;
		}
		
		/**
		 * Hit test on the unrotated rectangle around the center, so for a rotated frame it ignores
		 * the angle.
		 */
		public boolean containsPoint(float scrnX, float scrnY)
		{
			return scrnX >= centerX - width / 2 && scrnX <= centerX + width / 2
				&& scrnY >= centerY - height / 2 && scrnY <= centerY + height / 2;
		}
		
		public float getCenterX()
		{
			return centerX;
		}
		
		public float getCenterY()
		{
			return centerY;
		}
		
		public float getAngle()
		{
			return angle;
		}
		
		/**
		 * Converts the radian angle to degrees rounded to the nearest 5, in 0 to 359: 36/PI is
		 * 180/PI divided by 5, and the added 360.5 rounds and keeps the int cast non-negative.
		 * E.g. PI/4 gives 369.5, then 369, then 1845, then 45; -PI/2 gives 342.5, then 342, then
		 * 1710, then 270.
		 */
		public int getSnappedAngle()
		{
			return ((int)(360.5f + 36f * angle / (float)Math.PI) * 5) % 360;
		}
		
		/**
		 * Parts other than the core never scale, so pinch gestures on them report a fixed scale of
		 * 1.
		 */
		public float getScale()
		{
			return 1.0f;
		}
	}
	
	/** The part of the frame forming its corners. */
	class FrameCorner extends FramePart
	{
		/**
		 * The frame this corner resizes; the corner's own center is overwritten by the parent's
		 * recalcChildren.
		 */
		FrameCore parent;
		
		FrameCorner(float centerX, float centerY, FrameCore parent)
		{
			this.centerX = centerX;
			this.centerY = centerY;
			this.parent = parent;
		}
		
		public boolean containsPoint(float scrnX, float scrnY)
		{
			// A corner grabs touches within a 30 pixel radius of its center.
			return (centerX - scrnX) * (centerX - scrnX) + (centerY - scrnY)
				* (centerY - scrnY) < 30 * 30;
		}
		
		boolean setPos(float centerX, float centerY, float scale, float angle)
		{
			// The new frame center is the midpoint between the opposite corner (parent center
			// doubled minus this corner) and the new corner position, so the opposite corner stays
			// put.
			parent.centerX = (parent.centerX + parent.centerX - this.centerX + centerX) / 2;
			parent.centerY = (parent.centerY + parent.centerY - this.centerY + centerY) / 2;
			
			// Half the diagonal of the resized frame, measured from the new center to the dragged
			// corner.
			double cornerDist = Math.sqrt((centerX - parent.centerX)
					* (centerX - parent.centerX) + (centerY - parent.centerY)
					* (centerY - parent.centerY));
			
			// The angle is snapped first so that the width and height split below uses the same
			// angle the children and drawing use.
			parent.angle = (float)(parent.getSnappedAngle() * Math.PI / 180);
			// Angle of the corner relative to the frame axis, folded into 0 to PI; adding 4 PI
			// keeps the operand of the remainder positive.
			double cornerArc = (Math.atan2(centerY - parent.centerY, centerX
					- parent.centerX) - parent.angle + 4 * Math.PI) % Math.PI;
			
			// Width and height are the projections of the full diagonal onto the frame axes, never
			// below 30. E.g. with angle 0 and the corner at (40, 30) from the new center, the
			// distance is 50 and the arc is atan2(30, 40), giving width 80 and height 60.
			parent.width = Math.max(30, Math.abs((float)(Math.cos(cornerArc)
					* cornerDist * 2)));
			parent.height = Math.max(30, Math.abs((float)(Math.sin(cornerArc)
					* cornerDist * 2)));
			// Resetting the base size makes later pinch scaling of the core start from this size.
			parent.normWidth = parent.width;
			parent.normHeight = parent.height;

			parent.recalcChildren();
			return true;
		}
	}
	
	/** The parts of the frame forming its edges. */
	class FrameEdge extends FramePart
	{
		/**
		 * The two corners this edge joins; its center is their midpoint and its parent is
		 * cornerA's.
		 */
		FrameCorner cornerA, cornerB;
		FrameCore parent;
		
		FrameEdge(FrameCorner a, FrameCorner b)
		{
			cornerA = a;
			cornerB = b;
			centerX = (cornerA.centerX + cornerB.centerX) / 2;
			centerY = (cornerA.centerY + cornerB.centerY) / 2;
			parent = cornerA.parent;
		}
		
		public boolean containsPoint(float scrnX, float scrnY)
		{
			// Projects the touch onto the corner-to-corner segment: t is 0 at cornerA and 1 at
			// cornerB, and the touch counts when it lies within 20 pixels of the nearest point of
			// that segment.
			double normalLengthSquared = ((cornerB.centerX - cornerA.centerX)
					* (cornerB.centerX - cornerA.centerX) + (cornerB.centerY - cornerA.centerY)
					* (cornerB.centerY - cornerA.centerY));
			double t = ((scrnX - cornerA.centerX) * (cornerB.centerX - cornerA.centerX)
					 + (scrnY - cornerA.centerY) * (cornerB.centerY - cornerA.centerY))
					 / normalLengthSquared;

			if (t < 0.0)
			{
				return (scrnX - cornerA.centerX) * (scrnX - cornerA.centerX)
						+ (scrnY - cornerA.centerY) * (scrnY - cornerA.centerY) < 20 * 20;
			} else if (t > 1.0)
			{
				return (scrnX - cornerB.centerX) * (scrnX - cornerB.centerX)
						+ (scrnY - cornerB.centerY) * (scrnY - cornerB.centerY) < 20 * 20;
			} else
			{	
				return (cornerA.centerX + (cornerB.centerX - cornerA.centerX) * t - scrnX) *
						(cornerA.centerX + (cornerB.centerX - cornerA.centerX) * t - scrnX) +
						(cornerA.centerY + (cornerB.centerY - cornerA.centerY) * t - scrnY) *
						(cornerA.centerY + (cornerB.centerY - cornerA.centerY) * t - scrnY) < 20 * 20; 
			}
		}
		
		boolean setPos(float centerX, float centerY, float scale, float angle)
		{
			// t measures the new position along the line from the frame center through this edge's
			// center, where 1 is the edge's current place, 2 is twice as far out and 0 is the
			// center.
			double normalLengthSquare = (this.centerX - parent.centerX)
					* (this.centerX - parent.centerX) + (this.centerY - parent.centerY)
					* (this.centerY - parent.centerY);
			double t = ((centerX - parent.centerX) * (this.centerX - parent.centerX)
					+ (centerY - parent.centerY) * (this.centerY - parent.centerY))
					/ normalLengthSquare;
			
			// Moving the center by half the change keeps the opposite edge fixed; e.g. width 100
			// with the edge dragged from 50 to 75 gives t = 1.5, the center shifts 12.5 and the
			// new half width of 62.5 still reaches back to -50.
			parent.centerX += (t - 1.0) * (this.centerX - parent.centerX) / 2;
			parent.centerY += (t - 1.0) * (this.centerY - parent.centerY) / 2;
			
			// The direction of this edge from the center, relative to the frame angle, picks which
			// size changes: a remainder below PI/2 scales the width, otherwise the height, each by
			// (1 + t) / 2.
			if ((Math.atan2(this.centerY - parent.centerY, this.centerX
					- parent.centerX) - parent.angle + 13.351768777756622) % Math.PI < Math.PI / 2)
			{
				parent.width *= ((1.0 + t) / 2);
			} else
			{
				parent.height *= ((1.0 + t) / 2);
			}
			parent.normWidth = parent.width;
			parent.normHeight = parent.height;

			parent.recalcChildren();
			return true;
		}
	}
	
	/** The "main" part of the frame with
	 * useful data field, affine transformation support and children.
	 */
	class FrameCore extends FramePart
	{
		/**
		 * Size at scale 1; pinch gestures scale from it, and corner and edge drags reset it to the
		 * current size.
		 */
		float normWidth, normHeight;
		/**
		 * Corner and edge children are created once in the constructor and only moved afterwards
		 * by recalcChildren.
		 */
		FrameCorner topleft, topright, bottomleft, bottomright;
		FrameEdge left, right, top, bottom;
		
		FrameCore(float centerX, float centerY, float width, float height, float angle)
		{ 
			this.centerX = centerX;
			this.centerY = centerY;
			normWidth = width;
			this.width = width;
			normHeight = height;
			this.height = height;
			
			this.angle = angle;
			
			// These starting corner positions only seed the edge centers; recalcChildren
			// overwrites all of them right away.
			topleft = new FrameCorner(centerX - width / 2, height / 2 + centerY, this);
			topright = new FrameCorner(width / 2 + centerX, height / 2 + centerY, this);
			bottomleft = new FrameCorner(centerX - width / 2, centerY - height / 2, this);
			bottomright = new FrameCorner(width / 2 + centerX, centerY - height / 2, this);
			left = new FrameEdge(topleft, bottomleft);
			right = new FrameEdge(topright, bottomright);
			top = new FrameEdge(topleft, topright);
			bottom = new FrameEdge(bottomleft, bottomright);
			
			recalcChildren();
		}

		/**
		 * Places each corner at the center plus the half width and half height rotated by the
		 * snapped angle, then puts each edge at the midpoint of its two corners; it must run after
		 * any change to the center, size or angle so hit tests match what is drawn.
		 */
		public void recalcChildren()
		{
			topright.centerX = centerX + (float)(Math.cos(getSnappedAngle() * Math.PI / 180)) * width / 2
					- (float)(Math.sin(getSnappedAngle() * Math.PI / 180)) * height / 2;
			topright.centerY = centerY
					+ (float)(Math.sin(getSnappedAngle() * Math.PI / 180)) * width / 2
					+ (float)(Math.cos(getSnappedAngle() * Math.PI / 180)) * height / 2;
			bottomright.centerX = centerX
					+ (float)(Math.cos(getSnappedAngle() * Math.PI / 180)) * width / 2
					+ (float)(Math.sin(getSnappedAngle() * Math.PI / 180)) * height / 2;
			bottomright.centerY = centerY
					+ (float)(Math.sin(getSnappedAngle() * Math.PI / 180)) * width / 2
					- (float)(Math.cos(getSnappedAngle() * Math.PI / 180)) * height / 2;
			topleft.centerX = centerX
					- (float)(Math.cos(getSnappedAngle() * Math.PI / 180)) * width / 2
					- (float)(Math.sin(getSnappedAngle() * Math.PI / 180)) * height / 2;
			topleft.centerY = centerY
					- (float)(Math.sin(getSnappedAngle() * Math.PI / 180)) * width / 2
					+ (float)(Math.cos(getSnappedAngle() * Math.PI / 180)) * height / 2;
			bottomleft.centerX = centerX
					- (float)(Math.cos(getSnappedAngle() * Math.PI / 180)) * width / 2
					+ (float)(Math.sin(getSnappedAngle() * Math.PI / 180)) * height / 2;
			bottomleft.centerY = centerY
					- (float)(Math.sin(getSnappedAngle() * Math.PI / 180)) * width / 2
					- (float)(Math.cos(getSnappedAngle() * Math.PI / 180)) * height / 2;
			left.centerX = (topleft.centerX + bottomleft.centerX) / 2;
			left.centerY = (topleft.centerY + bottomleft.centerY) / 2;
			top.centerX = (topleft.centerX + topright.centerX) / 2;
			top.centerY = (topleft.centerY + topright.centerY) / 2;
			right.centerX = (topright.centerX + bottomright.centerX) / 2;
			right.centerY = (topright.centerY + bottomright.centerY) / 2;
			bottom.centerX = (bottomleft.centerX + bottomright.centerX) / 2;
			bottom.centerY = (bottomleft.centerY + bottomright.centerY) / 2;			

		}

		/**
		 * Applies a pinch or drag on the whole frame: the size is normWidth and normHeight times
		 * the gesture scale, and the angle is stored raw but read back snapped.
		 */
		boolean setPos(float centerX, float centerY, float scale, float angle)
		{
			this.width = normWidth * scale;
			this.height = normHeight * scale;
			this.centerX = centerX;
			this.centerY = centerY;
			this.angle = angle;
			
			recalcChildren();
			
			return true;
		}
		
		public float getScale()
		{
			// Reports width over the base size, so the controller's pinch continues from the
			// current size; this is 1 right after a corner or edge drag.
			return width / normWidth;
		}
	}
	
	@SuppressLint("NewApi")
	protected void onCreateCropImageActivity(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate()");
		final String imagePath = getIntent().getStringExtra("EXTRA_IMAGE_PATH");

		// The controller calls back into this activity through the MultiTouchObjectCanvas methods
		// further down.
		multiTouchController = new MultiTouchController<FramePart>(this);
		mCurrTouchPoint = new MultiTouchController.PointInfo();
		
		// Saved crop values are only stored here; surfaceCreated turns them into a frame once the
		// surface size is known.
		if (savedInstanceState != null)
		{
			initialCropCenterX = savedInstanceState.getFloat(BUNDLE_CROP_CENTERX);
			initialCropCenterY = savedInstanceState.getFloat(BUNDLE_CROP_CENTERY);
			initialCropWidth = savedInstanceState.getFloat(BUNDLE_CROP_WIDTH);
			initialCropHeight = savedInstanceState.getFloat(BUNDLE_CROP_HEIGHT);
			initialCropAngle = savedInstanceState.getFloat(BUNDLE_CROP_ANGLE);
		}
		
		bitmap = NoteManagerActivity.decodeFile(imagePath);
		
		if (bitmap != null)
		{
			try {
				ExifInterface exif = new ExifInterface(imagePath);
				// Orientations other than the three rotations, including the -1 default when the
				// tag is missing, get an identity matrix and are copied unchanged.
				int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
				if (rotation != ExifInterface.ORIENTATION_NORMAL) {
					Matrix matrix = new Matrix();
					if (rotation == ExifInterface.ORIENTATION_ROTATE_90) matrix.postRotate(90);
					else if (rotation == ExifInterface.ORIENTATION_ROTATE_180) matrix.postRotate(180);
					else if (rotation == ExifInterface.ORIENTATION_ROTATE_270) matrix.postRotate(270);
					bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
				}
			}
			catch (IOException e) {
				Log.d(TAG, "doInBackground(): " + e);
				// An unreadable EXIF block drops the image, which then ends the activity below.
				bitmap = null;
			}
		}
		
		if (bitmap == null)
		{
			Toast.makeText(App.getContext(), "image not available", Toast.LENGTH_LONG).show();
			// finish does not return early, so the layout below is still set up.
			finish();
		}
		// Passing null skips the superclass call and only builds the layout, so the same method
		// serves first setup and real configuration changes.
		onConfigurationChanged(null);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}
	
	public void onConfigurationChanged(Configuration newConfig)
	{
		if (newConfig != null)
		{
			Log.d(TAG, "onConfigurationChanged()");
			super.onConfigurationChanged(newConfig);
		}
		
		// Re-inflating the layout gives a new surface, whose surfaceCreated builds a fresh frame
		// from the initial crop values.
		setContentView(R.layout.cropper);
		surfaceView = (SurfaceView)findViewById(R.id.surfaceView);
		surfaceView.setOnTouchListener(this);
		holder = surfaceView.getHolder();
		holder.addCallback(this);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		Log.d(TAG, "onSaveInstanceState()");
		// A null bitmap or frame throws a RuntimeException here, which is caught so saving state
		// never stops the activity.
		try {
			float localScale = Math.min(surfaceViewWidth / bitmap.getWidth(),
					surfaceViewHeight / bitmap.getHeight());
			outState.putFloat(BUNDLE_CROP_CENTERX, frame.centerX / localScale);
			outState.putFloat(BUNDLE_CROP_CENTERY, frame.centerY / localScale);
			outState.putFloat(BUNDLE_CROP_WIDTH, frame.width / localScale);
			outState.putFloat(BUNDLE_CROP_HEIGHT, frame.height / localScale);
			// The angle is stored snapped and in radians, the same form FrameCore takes.
			outState.putFloat(BUNDLE_CROP_ANGLE, (float)(frame.getSnappedAngle() * Math.PI / 180));
		} catch(RuntimeException e)
		{
			e.printStackTrace();
		}
	}

	public void renewBackground()
	{
		draw();
	}
	
	protected void onResumeCropImageActivity()
	{
		super.onResume();

		renewBackground();
	}
	
	protected void onDestroyCropImageActivity() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		super.onDestroy();
	}

	protected void onPauseCropImageActivity()
	{
		super.onPause();
		Log.d(TAG, "onPause()");
	}
	
	protected void onActivityResultCropImageActivity(int requestCode, int resultCode, Intent data)
	{
		Log.d(TAG, "onActivityResult(" + requestCode + ")");
		// Only the note screen started by onPostExecute uses request code 0.
		if (requestCode == 0)
		{
			setResult(resultCode, data);
			finish();
		}
	}
	
	public void onSaveButtonClick(View view)
	{
		Log.d(TAG, "onSaveButtonClick()");
		if (!finishing)
		{
			finishing = true;
			CommitChangesTask commitChangesTask = new CommitChangesTask();
			// The finishing flag is set before the task starts so a repeated tap cannot start a
			// second save.
			App.startAsyncTask(commitChangesTask);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK && modified)
		{
			// A back press with modified set starts a save in parallel with the normal back
			// handling, which still runs below.
			CommitChangesTask commitChangesTask = new CommitChangesTask();
			commitChangesTask.execute();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public void onDiscardButtonClick(View view)
	{
		Log.d(TAG, "onDiscardButtonClick()");
		if (!finishing)
		{
			setResult(Activity.RESULT_CANCELED);
			finish();
		}
	}
	
	private void draw()
	{
		// lockCanvas returns null when the surface is not ready, in which case nothing is drawn.
		Canvas canvas = holder.lockCanvas();
		if (canvas != null)
		{
			canvas.drawColor(Color.BLACK);

			// Same fit scale as in saving, so what is shown matches what gets cropped; the bitmap
			// is drawn from the top left corner without centering.
			float localScale = Math.min(surfaceViewWidth / bitmap.getWidth(),
					surfaceViewHeight / bitmap.getHeight());
			Matrix matrix = new Matrix();
			matrix.postScale(localScale, localScale);
			canvas.drawBitmap(bitmap, matrix, null);
			
			Paint mLinePaintTouchPointCircle = new Paint();

		    mLinePaintTouchPointCircle.setStyle(Paint.Style.STROKE);
		    NinePatchDrawable resizeFrame = (NinePatchDrawable)getResources().getDrawable(R.drawable.resizeframe);
		    if (resizeFrame != null)
		    {
		    	// The nine-patch is sized to the unrotated frame plus 7 pixels on each side and
		    	// then rotated by the snapped angle around the frame center.
		    	resizeFrame.setBounds((int)(frame.centerX - frame.width / 2 - 7),
		    			(int)(frame.centerY - frame.height / 2 - 7),
		    			(int)(frame.centerX + frame.width / 2 + 7),
		    			(int)(frame.centerY + frame.height / 2 + 7));
		    	matrix.reset();
		    	matrix.postRotate(frame.getSnappedAngle(), frame.centerX, frame.centerY);
		    	canvas.setMatrix(matrix);
		    	resizeFrame.draw(canvas);
		    	// Resetting the canvas matrix keeps the rotation out of anything drawn on this
		    	// canvas later.
		    	matrix.reset();
		    	canvas.setMatrix(matrix);
		    }
			holder.unlockCanvasAndPost(canvas);		    
		}
	}
	
	public boolean onTouch(View view, MotionEvent event)
	{
		// Every touch goes to the controller, which calls getDraggableObjectAtPoint,
		// getPositionAndScale and setPositionAndScale.
		return multiTouchController.onTouchEvent(event);
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		Log.d(TAG, "surfaceChanged()");
		draw();
	}

	public void surfaceCreated(SurfaceHolder holder)
	{
		Log.d(TAG, "surfaceCreated()");
		surfaceViewWidth = surfaceView.getWidth();
		surfaceViewHeight = surfaceView.getHeight();

		
		// A restored width above zero means there is saved state in bitmap pixels, which is scaled
		// back into surface pixels; otherwise the frame starts centered at three quarters of the
		// surface size.
		if (initialCropWidth > 0)
		{
			float localScale = Math.min(surfaceViewWidth / bitmap.getWidth(),
					surfaceViewHeight / bitmap.getHeight());
			frame = new FrameCore(initialCropCenterX * localScale, initialCropCenterY * localScale,
					initialCropWidth * localScale, initialCropHeight * localScale, initialCropAngle);
		} else
		{
			frame = new FrameCore(surfaceViewWidth / 2, surfaceViewHeight / 2,
					surfaceViewWidth * 3 / 4, surfaceViewHeight * 3 / 4, 0);
		}
		draw();
	}

	public void surfaceDestroyed(SurfaceHolder holder)
	{
	}

	@Override
	public FramePart getDraggableObjectAtPoint(PointInfo touchPoint)
	{
	    // Tests run in order corners, edges, whole frame, so a touch near a corner grabs the
	    // corner even though it is also inside the frame; null means nothing is dragged.
	    float x = touchPoint.getX(), y = touchPoint.getY();
	    return (frame.topleft.containsPoint(x, y))? frame.topleft :
	    		(frame.topright.containsPoint(x, y))? frame.topright :
	    		(frame.bottomleft.containsPoint(x, y))? frame.bottomleft :
	    		(frame.bottomright.containsPoint(x, y))? frame.bottomright :
	    		(frame.left.containsPoint(x, y))? frame.left :
	    		(frame.right.containsPoint(x, y))? frame.right :
	    		(frame.top.containsPoint(x, y))? frame.top :
	    		(frame.bottom.containsPoint(x, y))? frame.bottom :
	    		(frame.containsPoint(x, y))? frame : null;
	}

	@Override
	public void getPositionAndScale(FramePart fp, PositionAndScale objPosAndScaleOut)
	{
        // Gives the controller the part's current center, scale and raw angle, which it then
        // changes by the gesture and sends back to setPositionAndScale.
        objPosAndScaleOut.set(fp.getCenterX(), fp.getCenterY(), fp.getScale(), fp.getAngle());
	}

	@Override
	public boolean setPositionAndScale(FramePart fp,
			PositionAndScale newImgPosAndScale, PointInfo touchPoint)
	{
		// The part updates the frame, and the redraw follows whether or not the move was applied.
		boolean ok = fp.setPos(newImgPosAndScale);
		mCurrTouchPoint.set(touchPoint);
        draw();
        return ok;
	}

	@Override
	public void selectObject(FramePart fp, PointInfo touchPoint)
	{
		mCurrTouchPoint.set(touchPoint);
        draw();
	}
	
	// Kiwi stuff
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The activity's own result handling runs only when Kiwi does not handle the result.
		if (!Kiwi.onActivityResult(this, requestCode, resultCode, data)) {
			onActivityResultCropImageActivity(requestCode, resultCode, data);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Each lifecycle override below runs the activity's own handler first and then the
		// matching Kiwi call.
		onCreateCropImageActivity(savedInstanceState);
		Kiwi.onCreate(this, true);
	}
	
	@Override
	public Dialog onCreateDialog(int id) {
		// Dialogs from Kiwi take priority; the superclass is asked only when Kiwi returns null.
		Dialog d = Kiwi.onCreateDialog(this, id);
		return d != null ? d : super.onCreateDialog(id); 
	}
	
	@Override
	public Dialog onCreateDialog(int id, Bundle args) {
		Dialog d = Kiwi.onCreateDialog(this, id);
		return d != null ? d : super.onCreateDialog(id, args); 
	}
	

	@Override
	public void onDestroy() {
		onDestroyCropImageActivity();
		Kiwi.onDestroy(this);
	}

	@Override
	public void onPause() {
		onPauseCropImageActivity();
		Kiwi.onPause(this);
	}
	
	@Override
	public void onResume() {
		onResumeCropImageActivity();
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
