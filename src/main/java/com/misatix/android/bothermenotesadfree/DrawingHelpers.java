/*
 * Renders notes into bitmaps and keeps the home-screen wallpaper in step with them.
 * renderBotherMeNote recolours, ages, photo-fills or frames up to three template sheets through
 * getSheetBitmap and stacks them with a compounding tilt. It then draws the top note's strokes and
 * wrapped text through the same matrix. renderAndSaveNoteAndPreview writes that bitmap and a small
 * preview as PNGs, and calls checkWallpaperCompetence to drop wallpaper settings whose pixel
 * fingerprint no longer matches. It then regenerates the wallpaper with generateWallpaper when the
 * saved settings involve this note. Line and DrawingPath give stored strokes a hand-written serial
 * layout that readObject must match field for field.
 */
package com.misatix.android.bothermenotesadfree;

import android.annotation.SuppressLint;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.misatix.android.bothermenotesadfree.DataAdapter.BotherMeNoteInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

@SuppressLint("ServiceCast")
public class DrawingHelpers {

	private static String TAG = "DrawingHelpers";

	public static final int defaultStrokeColor = Color.BLACK;
	/**
	 * Also the width given to strokes read back in the old format, which stored no width.
	 */
	public static final float defaultStrokeWidth = 8.0f;

	/**
	 * Returns a new Paint on each call, so callers may change it freely; round joins and caps make
	 * the zero-length segments that drawPaths hands to drawPoint come out as round dots.
	 */
	public static Paint getDefaultPaint() {
		Paint p = new Paint();
		p.setDither(true);
		p.setColor(defaultStrokeColor);
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(defaultStrokeWidth);
		p.setStrokeJoin(Paint.Join.ROUND);
		p.setStrokeCap(Paint.Cap.ROUND);
		return p;
	}

	/**
	 * One straight stroke segment from (x0,y0) to (x1,y1), in sheet coordinates before any
	 * stacking transform is applied.
	 */
	public static class Line implements Serializable {
		/**
		 * The serialized form is just the four floats written by writeObject, so this UID and the
		 * float order in writeObject and readObject must stay unchanged or stored drawings stop
		 * loading.
		 */
		private static final long serialVersionUID = 0l;

		public float x0;
		public float y0;
		public float x1;
		public float y1;

		public Line(float x0, float y0, float x1, float y1) {
			this.x0 = x0;
			this.y0 = y0;
			this.x1 = x1;
			this.y1 = y1;
		}

		/**
		 * Writes only the raw floats, without defaultWriteObject, in the order x0, y0, x1, y1;
		 * readObject reads them back in exactly this order.
		 */
		private void writeObject(ObjectOutputStream out) throws IOException {
			out.writeFloat(x0);
			out.writeFloat(y0);
			out.writeFloat(x1);
			out.writeFloat(y1);
		}

		private void readObject(ObjectInputStream in) throws IOException,
				ClassNotFoundException {
			x0 = in.readFloat();
			y0 = in.readFloat();
			x1 = in.readFloat();
			y1 = in.readFloat();
		}

	}

	/**
	 * One stroke: its segments plus the paint they are drawn with. Only the colour and stroke
	 * width of the paint survive serialization; every other paint setting comes back from
	 * getDefaultPaint.
	 */
	public static class DrawingPath implements Serializable {
		private static final long serialVersionUID = 0l;

		public ArrayList<Line> lines = new ArrayList<Line>();

		/**
		 * Must be non-null when the path is serialized, since writeObject reads its colour and
		 * width.
		 */
		public Paint paint;

		/**
		 * Layout is the line list as one object, then the format marker 1, the ARGB colour and the
		 * stroke width. The marker's top byte is 0, so readObject cannot mistake it for an
		 * old-format opaque colour, whose top byte is 0xff.
		 */
		private void writeObject(ObjectOutputStream out) throws IOException {

			out.writeObject(lines);
			out.writeInt(1);
			out.writeInt(paint.getColor());
			out.writeFloat(paint.getStrokeWidth());
		}

		@SuppressWarnings("unchecked")
		private void readObject(ObjectInputStream in) throws IOException,
				ClassNotFoundException {
			// The list comes first, matching the write order.
			lines = (ArrayList<Line>) in.readObject();

			// Starting from the default paint makes join, cap, style and dither match freshly
			// drawn strokes; only colour and width are overwritten below.
			paint = getDefaultPaint();

			// older paths stored only an opaque color, newer ones a marker of 1 followed by color and width
			int potentialColor = in.readInt();
			// Example: 0xff3366cc has alpha byte 0xff and is taken as an old colour with width 8,
			// while the value 1 selects the newer layout. Any other value leaves the default black
			// paint of width 8.
			if ((potentialColor & 0xff000000) == 0xff000000) {
				paint.setColor(potentialColor);
				paint.setStrokeWidth(defaultStrokeWidth);
			} else if (potentialColor == 1) {
				paint.setColor(in.readInt());
				paint.setStrokeWidth(in.readFloat());
			} else {
				Log.d(TAG, "severe error in DrawingPath.readObject()");
			}
		}
	}

	/**
	 * Draws every segment of every path in list order, so later paths cover earlier ones. Elements
	 * must be DrawingPath objects or the cast fails. Each path gets a copy of its paint, so
	 * anti-aliasing and the aged colour never alter the stored paint.
	 */
	public static void drawPaths(Canvas canvas, ArrayList drawingPaths,
			float ageInDays, boolean aa) {

		Iterator paths = drawingPaths.iterator();
		while (paths.hasNext()) {
			DrawingPath path = (DrawingPath) paths.next();

			Paint tmpPaint = new Paint(path.paint);
			if (aa)
				tmpPaint.setAntiAlias(true);
			// Zero age skips the colour change; any other value goes through getAgedColor.
			if (ageInDays != 0.0f)
				tmpPaint.setColor(getAgedColor(path.paint.getColor(), ageInDays));

			Iterator lines = path.lines.iterator();
			while (lines.hasNext()) {
				Line line = (Line) lines.next();

				float xDiff = line.x0 - line.x1;
				float yDiff = line.y0 - line.y1;
				// A segment shorter than one pixel, such as (10,10)-(10.5,10.3) of length about
				// 0.58, is drawn as a single point at its start.
				float length = (float) Math.sqrt((xDiff * xDiff) + (yDiff * yDiff));
				if (length < 1.0f) {
					canvas.drawPoint(line.x0, line.y0, tmpPaint);
				} else {
					canvas.drawLine(line.x0, line.y0, line.x1, line.y1, tmpPaint);
				}
			}
		}
	}

	/**
	 * Fades a colour with age: alpha shrinks by 1.43% per day and each RGB channel moves toward
	 * 255 by 3.57% per day, truncated by the int casts. Example at 10 days: opaque black becomes
	 * alpha 218 (255*85.7/100) and each channel 91 (255 - 255*64.3/100), giving 0xda5b5b5b.
	 */
	public static int getAgedColor(int originalColor, float ageInDays) {
		int alpha = (originalColor >> 24) & 0xFF;
		int red   = (originalColor >> 16) & 0xFF;
		int green = (originalColor >> 8) & 0xFF;
		int blue  =  (originalColor) & 0xFF;

		alpha = (int) (((double) alpha) * (100.0 - 1.43 * ageInDays) / 100.0);
		red   = (int) (255.0 - ((255 - red  ) * (100.0 - 3.57 * ageInDays) / 100.0));
		green = (int) (255.0 - ((255 - green) * (100.0 - 3.57 * ageInDays) / 100.0));
		blue  = (int) (255.0 - ((255 - blue ) * (100.0 - 3.57 * ageInDays) / 100.0));

		return ((alpha << 24) | (red << 16) | (green << 8) | blue);
	}

	/**
	 * Width and height taken as the size of one note when generateWallpaper lays out tiles of the
	 * most recent notes.
	 */
	static final int masterSize[] = {458, 407};
	/**
	 * Each row holds seven ints, and rows without a mask have 0 in the second column.
	 * numOfSheetTypes is the row count, so inserting or removing a row shifts the position of
	 * every later row.
	 */
	static final int templates[][] = {
		// for each: sheet bitmap, mask bitmap, hue, then the area x,y,w,h
		{R.drawable.note, 0, 58, 11, 14, 408, 364},
		{R.drawable.lovenote1, 0, 314, 66, 92, 332, 157},
		{0, 0, 355, 23, 69, 411, 241},
		{0, 0, 33, 24, 137, 382, 205},
		{0, 0, 199, 65, 38, 334, 331},
		{0, 0, 32, 103, 56, 258, 288},
		{0, 0, 333, 145, 28, 297, 201},
		{0, 0, 340, 10, 13, 307, 363},
		{0, 0, 15, 167, 87, 187, 170},
		{0, 0, 198, 12, 4, 434, 385},
		{0, 0, 113, 78, 179, 295, 118},
		{0, 0, 354, 33, 208, 277, 132},
		{0, 0, 355, 18, 111, 430, 238},
		{0, 0, 40, 19, 136, 419, 205},
		{0, 0, 0, 14, 14, 422, 365},
		{0, 0, 349, 87, 123, 281, 146},
		{0, 0, 342, 12, 10, 430, 311},
		{R.drawable.note2, 0, 107, 6, 5, 445, 384},
		{R.drawable.note3, 0, 48, 8, 45, 436, 343},
		{R.drawable.note4, 0, 360, 11, 6, 436, 385},
		{0, 0, 291, 68, 67, 323, 220},
		{0, 0, 292, 84, 92, 296, 169},
		{0, 0, 349, 101, 79, 242, 234},
		{0, 0, 343, 77, 71, 304, 255},
		{0, 0, 42, 62, 99, 332, 148},
		{R.drawable.note5, 0, 42, 13, 8, 432, 383},
		{R.drawable.note6, 0, 205, 19, 47, 420, 334},
		{R.drawable.note7, 0, 44, 15, 153, 415, 224},
		{R.drawable.note8, 0, 53, 17, 142, 416, 234},
		{0, 0, 0, 130, 86, 203, 192},
		{R.drawable.note9, 0, 195, 21, 12, 418, 229},
		{0, 0, 357, 63, 141, 335, 162},
		{0, 0, 359, 15, 64, 425, 212},
		{0, 0, 0, 18, 64, 425, 319},
		{0, 0, 331, 58, 129, 352, 184},
		{0, 0, 41, 179, 116, 261, 265},
		{0, 0, 212, 15, 145, 428, 241},
		{0, 0, 0, 210, 120, 221, 253},
		{0, 0, 0, 57, 152, 255, 201},
		{R.drawable.design10, 0, 0, 20, 69, 420, 281},
		{R.drawable.design11, 0, 24, 27, 89, 407, 290},
		{R.drawable.design12, 0, 77, 49, 94, 378, 257},
		{R.drawable.design13, 0, 0, 94, 83, 293, 294},
		{R.drawable.design14, 0, 64, 73, 132, 305, 210},
		{0, 0, 199, 192, 131, 246, 246},
		{0, 0, 357, 107, 49, 261, 303},
		{R.drawable.frame1, R.drawable.frame1_mask, 0, 84, 90, 288, 222},
		{R.drawable.frame2, R.drawable.frame2_mask, 44, 83, 57, 293, 293},
		{R.drawable.frame3, R.drawable.frame3_mask, 0, 83, 95, 291, 212},
		{R.drawable.frame4, R.drawable.frame4_mask, 31, 91, 83, 275, 237},
		{R.drawable.frame5, R.drawable.frame5_mask, 33, 66, 65, 324, 274},
		{R.drawable.frame6, R.drawable.frame6_mask, 0, 29, 24, 407, 358},
		{0, 0, 49, 82, 72, 299, 261},
		{0, 0, 44, 117, 140, 226, 193},
		{0, 0, 105, 96, 178, 285, 139},
		{0, 0, 294, 103, 110, 243, 210},
		{0, 0, 313, 118, 165, 312, 200},
		{0, 0, 55, 131, 152, 242, 111},
		{0, 0, 205, 130, 107, 221, 245},
		{0, 0, 52, 84, 110, 277, 202},
		{0, 0, 207, 192, 93, 222, 218},
		{0, 0, 0, 129, 95, 194, 228},
		{0, 0, 311, 108, 134, 257, 131},
		{0, 0, 311, 23, 94, 413, 290},
		{0, 0, 215, 14, 130, 435, 262},
		{0, 0, 44, 17, 146, 370, 245},
		{0, 0, 45, 41, 66, 225, 322},
		{0, 0, 62, 39, 122, 268, 235},
		{0, 0, 286, 145, 94, 242, 144},
		{0, 0, 28, 128, 132, 204, 178},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 38, 14, 8, 290, 339},
		{0, 0, 80, 14, 168, 432, 225},
		{0, 0, 352, 11, 64, 290, 324},
		{0, 0, 188, 12, 53, 433, 336},
		{0, 0, 75, 129, 54, 318, 225},
		{0, 0, 28, 143, 61, 295, 218},
		{0, 0, 360, 17, 124, 429, 266},
		{0, 0, 360, 15, 107, 340, 246},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 0, 19, 129, 425, 258},
		{0, 0, 0, 29, 86, 412, 192},
		{0, 0, 38, 21, 133, 417, 253},
		{0, 0, 16, 61, 116, 346, 230},
		{0, 0, 359, 187, 78, 254, 307},
		{0, 0, 213, 6, 5, 444, 209},
		{0, 0, 30, 71, 169, 314, 191},
		{0, 0, 47, 16, 46, 422, 241},
		{0, 0, 207, 105, 140, 335, 242},
		{0, 0, 42, 18, 129, 420, 189},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 220, 25, 61, 411, 317},
		{0, 0, 48, 20, 18, 395, 351},
		{0, 0, 187, 64, 103, 336, 139},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 332, 11, 142, 436, 251},
		{0, 0, 360, 22, 44, 419, 336},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 203, 19, 63, 419, 324},
		{R.drawable.todo_brown_paper, 0, 43, 33, 76, 394, 302},
		{0, 0, 325, 85, 18, 225, 377},
		{R.drawable.palm_tree_frame, R.drawable.palm_tree_frame_mask, 28, 29, 49, 306, 295},
		{R.drawable.vacation_travel, R.drawable.vacation_travel_mask, 38, 197, 38, 234, 347},
		{R.drawable.sun, R.drawable.sun_mask, 44, 156, 124, 155, 147},
		{R.drawable.beach_frame, R.drawable.beach_frame_mask, 360, 83, 53, 271, 319},
		{0, 0, 110, 21, 23, 395, 348},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 77, 12, 8, 376, 383},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 315, 20, 70, 419, 311},
		{0, 0, 7, 103, 105, 327, 214},
		{0, 0, 176, 57, 14, 381, 372},
		{0, 0, 61, 57, 14, 381, 372},
		{0, 0, 45, 57, 14, 381, 372},
		{0, 0, 292, 57, 14, 381, 372},
		{0, 0, 229, 57, 14, 381, 372},
		{0, 0, 29, 57, 14, 381, 372},
		{0, 0, 314, 57, 14, 381, 372},
		{0, 0, 158, 57, 14, 381, 372},
		{0, 0, 270, 57, 14, 381, 372},
		{0, 0, 79, 57, 14, 381, 372},
		{0, 0, 129, 57, 14, 381, 372},
		{0, 0, 198, 57, 14, 381, 372},
		{0, 0, 360, 0, 0, 0, 0},
		{R.drawable.wishing_you_were_here, R.drawable.wishing_you_were_here_mask, 360, 26, 60, 405, 323},
		{R.drawable.heart_frame, R.drawable.heart_frame_mask, 351, 115, 103, 232, 163},
		{0, 0, 31, 28, 128, 403, 249},
		{0, 0, 352, 92, 77, 236, 210},
		{R.drawable.frame_with_hearts, R.drawable.frame_with_hearts_mask, 353, 89, 76, 241, 212},
		{0, 0, 0, 93, 120, 353, 272},
		{R.drawable.maple_leaf, 0, 16, 117, 196, 230, 134},
		{R.drawable.leaf, 0, 9, 65, 67, 290, 272},
		{R.drawable.leaf2, 0, 13, 137, 149, 196, 130},
		{R.drawable.leaf3, 0, 108, 93, 138, 248, 196},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{R.drawable.keep_calm, 0, 13, 21, 263, 415, 122},
		{0, 0, 202, 14, 180, 430, 212},
		{0, 0, 312, 62, 167, 380, 222},
		{0, 0, 94, 148, 53, 293, 333},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 0, 20, 51, 422, 334},
		{0, 0, 328, 19, 121, 424, 266},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 5, 19, 134, 424, 207},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 107, 255, 231, 123},
		{R.drawable.marriage, 0, 360, 107, 255, 231, 123},
		{0, 0, 360, 17, 177, 422, 212},
		{R.drawable.bacon3, 0, 360, 17, 177, 422, 212},
		{0, 0, 204, 16, 65, 426, 255},
		{R.drawable.humor_unicorn, 0, 204, 16, 65, 426, 255},
		{0, 0, 360, 129, 125, 313, 266},
		{R.drawable.humor_wine, 0, 360, 129, 125, 313, 266},
		{R.drawable.infinite, 0, 360, 17, 98, 421, 196},
		{0, 0, 360, 17, 98, 421, 196},
		{R.drawable.lemons, 0, 360, 12, 101, 433, 291},
		{0, 0, 360, 12, 101, 433, 291},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 24, 157, 412, 226},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 161, 65, 277, 236},
		{0, 0, 360, 70, 125, 327, 209},
		{0, 0, 360, 125, 189, 228, 204},
		{0, 0, 360, 21, 126, 418, 261},
		{0, 0, 360, 191, 159, 249, 229},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 27, 62, 146, 337, 194},
		{0, 0, 18, 107, 75, 328, 233},
		{0, 0, 360, 57, 111, 325, 171},
		{0, 0, 31, 18, 60, 417, 325},
		{0, 0, 30, 75, 136, 191, 169},
		{0, 0, 25, 13, 8, 257, 383},
		{0, 0, 32, 96, 183, 341, 206},
		{0, 0, 50, 162, 172, 275, 220},
		{0, 0, 22, 145, 91, 235, 295},
		{0, 0, 33, 15, 63, 427, 113},
		{0, 0, 37, 71, 125, 350, 178},
		{0, 0, 2, 18, 66, 422, 323},
		{0, 0, 50, 67, 130, 285, 171},
		{0, 0, 19, 56, 53, 389, 338},
		{0, 0, 360, 15, 64, 423, 235},
		{0, 0, 360, 0, 0, 0, 0},
		{R.drawable.first, 0, 360, 0, 0, 0, 0},
		/* now for the promo reduced backgrounds */
		{R.drawable.birthday_promo, 0, 332, 11, 142, 436, 251},
		{R.drawable.thanksgiving_promo, 0, 19, 56, 53, 389, 338},
		{R.drawable.christmas_promo, 0, 198, 12, 4, 434, 385},
		{R.drawable.love_promo, 0, 340, 10, 13, 307, 363},
		{R.drawable.love_promo2, 0, 357, 107, 49, 261, 303},
		{0, 0, 359, 235, 116, 198, 267},
		{0, 0, 91, 20, 114, 420, 136},
		{0, 0, 0, 21, 63, 314, 319},
		{0, 0, 27, 147, 160, 235, 177},
		{0, 0, 360, 229, 112, 215, 280},
		{0, 0, 19, 57, 81, 346, 274},
		{0, 0, 360, 68, 69, 323, 273},
		{0, 0, 57, 216, 138, 220, 242},
		{0, 0, 10, 232, 123, 157, 224},
		{0, 0, 18, 117, 22, 274, 272},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 38, 1, 1, 456, 405},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 23, 51, 179, 356, 199},
		{0, 0, 33, 122, 27, 220, 185},
		{0, 0, 21, 19, 84, 421, 305},
		{0, 0, 31, 240, 37, 181, 335},
		{0, 0, 35, 35, 133, 387, 239},
		{0, 0, 27, 101, 92, 204, 195},
		{0, 0, 23, 86, 193, 290, 125},
		{0, 0, 360, 60, 197, 306, 146},
		{0, 0, 12, 75, 31, 214, 360},
		{0, 0, 9, 17, 63, 270, 255},
		{0, 0, 360, 221, 100, 223, 195},
		{0, 0, 360, 77, 54, 276, 63},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 360, 17, 7, 424, 117},
		{0, 0, 250, 14, 83, 427, 177},
		{0, 0, 360, 99, 175, 249, 142},
		{0, 0, 360, 23, 59, 269, 329},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 0, 117, 122, 218, 217},
		{0, 0, 212, 23, 97, 411, 284},
		{0, 0, 211, 15, 124, 427, 263},
		{0, 0, 360, 44, 270, 387, 92},
		{0, 0, 360, 102, 72, 265, 274},
		{0, 0, 360, 35, 11, 211, 379},
		{0, 0, 85, 219, 24, 217, 345},
		{0, 0, 360, 230, 298, 219, 96},
		{0, 0, 360, 15, 14, 428, 204},
		{0, 0, 360, 17, 14, 427, 191},
		{0, 0, 360, 14, 13, 431, 160},
		{0, 0, 360, 15, 12, 426, 137},
		{0, 0, 208, 48, 136, 363, 193},
		{0, 0, 360, 20, 47, 419, 332},
		{0, 0, 352, 63, 53, 374, 299},
		{0, 0, 200, 138, 170, 168, 66},
		{0, 0, 360, 194, 54, 249, 330},
		{0, 0, 360, 127, 146, 195, 162},
		{0, 0, 191, 131, 151, 231, 156},
		{0, 0, 360, 0, 0, 0, 0},
		{0, 0, 298, 23, 139, 210, 248},
		{0, 0, 43, 21, 98, 416, 261},
		{0, 0, 15, 27, 124, 400, 252},
	};
	/**
	 * Equals templates.length, so it grows and shrinks with the table.
	 */
	public static final int numOfSheetTypes = templates.length;

	/**
	 * Index 0 is null, so the paint keeps its default typeface. renderBotherMeNote treats any font
	 * index at or beyond this length as a font loaded from the note's own file path. typeFace,
	 * fontName, lineSpaceMult and lineSpaceAdd each hold 15 entries that correspond by position.
	 */
	static final String typeFace[] = {
		null, // system default, no override
		"fonts/segoepr.ttf", // Segoe Print
		"fonts/lcallig.ttf", // Lucida Calligraphy
		"fonts/erasmd.ttf", // Eras Medium
		"fonts/black_jack.ttf",
		"fonts/Caudex-Regular.ttf",
		"fonts/Coda-Heavy.ttf",
		"fonts/DEVROYE_.ttf",
		"fonts/Michroma.ttf",
		"fonts/SF_Burlington_Script.ttf",
		"fonts/umbrage2.ttf",
		"fonts/20db.otf",
		"fonts/AMERIKA_.ttf",
		"fonts/Capture_it.ttf",
		"fonts/Days.otf",
	};
	/**
	 * Display names matching typeFace entry for entry.
	 */
	static final String fontName[] = {
		"system default",
		"Segoe Print",
		"Lucida Calligraphy",
		"Eras Medium",
		"BlackJack",
		"Caudex",
		"Coda",
		"Devroye",
		"Michroma",
		"SF Burlington Script",
		"Umbrage",
		"20db",
		"Amerika",
		"Capture it",
		"Days",
	};
	// line spacing multipliers and vertical offsets, per typeFace index
	static final float lineSpaceMult[] = {
		0.95f, 0.70f, 0.96f, 0.96f, 0.90f, 0.88f, 0.64f, 0.96f, 0.74f, 1.15f, 0.78f, 0.86f, 0.92f, 0.80f, 0.84f
	};
	/**
	 * Values are for a font size of 30; renderBotherMeNote scales them by fontSize/30 and lifts
	 * the text block by the result. Example: index 8 at size 45 gives 17*45/30 = 25 pixels after
	 * integer division.
	 */
	static final int lineSpaceAdd[] = {
		6, 11, 1, 5, 2, 6, 9, 3, 17, 6, 5, 6, 4, 4, 6
	};

	/**
	 * Scans a sheet bitmap and only logs the bounding box, centre of mass and dominant hue of its
	 * selected pixels, in the x,y,w,h and hue form of a templates row. It returns nothing and
	 * changes no state.
	 */
	static void CreateSheetFromFile(Bitmap sheetBmp) {
		int width = sheetBmp.getWidth();
		int height = sheetBmp.getHeight();
		int x_min = width;
		int x_max = 0;
		int y_min = height;
		int y_max = 0;
		int p_count = 0;
		double x_sum = 0;
		double y_sum = 0;
		// a list of hues in 0-359 range
		int hue_count[] = new int[360];
		// the most common hue is found by summing each hue with its two neighbours on either side
		int hue_max_count = 0;
		// Stays -1 when no pixel is selected.
		int hue_max = -1;
		for (int i = 0; i < width; i++) {
			for (int j = 0; j < height; j++) {
				int pix = sheetBmp.getPixel(i,j);
				// The shift is signed, so a equals the alpha byte below 128 and is negative for
				// alpha 128 to 255. The test a < 5 therefore selects alpha 0 to 4 and 128 to 255,
				// and skips only alpha 5 to 127.
				int a = pix >> 24;
				if (a < 5) {
					if (i > x_max) x_max = i;
					if (i < x_min) x_min = i;
					if (j > y_max) y_max = j;
					if (j < y_min) y_min = j;
					x_sum += i;
					y_sum += j;
					p_count++;
					int r = pix >> 16  &  0xff;
					int g = pix >> 8  &  0xff;
					int b = pix  &  0xff;
					int h;
					if ((r >= g) && (r >= b)) {
						if (b <= g) {
							// Integer hue with +1 in each divisor so grey pixels cannot divide by
							// zero; r=255, g=128, b=0 gives 60*128/256 = 30, and any grey gives 0.
							h = 60 * (g-b)/(r-b+1)+0;
						} else {
							h = 60 * (r-b)/(r-g+1)+300;
						}
					} else if ((g >= r) && (g >= b)) {
						if (b <= r) {
							h = 60 * (g-r)/(g-b+1)+60;
						} else {
							h = 60 * (b-r)/(g-r+1)+120;
						}
					} else {
						if (r <= g) {
							h = 60 * (b-g)/(b-r+1)+180;
						} else {
							h = 60 * (r-g)/(b-g+1)+240;
						}
					}
					h %= 360;
					hue_count[h]++;
				}
			}
		}
		// Averaging only when pixels were selected avoids a division by zero; the log truncates
		// the centre to ints.
		if (p_count > 0) {
			x_sum /= p_count;
			y_sum /= p_count;
		}
		for (int i = 0; i < 360; i++) {
			// Adds the counts of the two hues on each side, wrapping at 0 and 359 so that both
			// ends reinforce each other. The strict > lets the lowest hue win a tie.
			int hue_soft = hue_count[(i+358)%360] + hue_count[(i+359)%360] + hue_count[i] + hue_count[(i+1)%360] + hue_count[(i+2)%360];
			if (hue_soft > hue_max_count) {
				hue_max_count = hue_soft;
				hue_max = i;
			}
		}
		Log.d(TAG, "input: "+width+"*"+height+", used: "+p_count+" pixels in {"+x_min+","+y_min+","+(x_max-x_min+1)+","+(y_max-y_min+1)+"}"+", center: "+(int)x_sum+","+(int)y_sum+", hue: "+hue_max);
	}

	/**
	 * Replaces the system wallpaper with a note bitmap. id -1 tiles up to tiles of the most recent
	 * notes, and any other id shows that single note fitted to the screen. alpha sets how opaque
	 * the notes are over an otherwise transparent bitmap. Afterwards the pixel at (299,299) of the
	 * new wallpaper is saved under ourWallPaperPix as a fingerprint for checkWallpaperCompetence.
	 * Any Throwable is logged and swallowed.
	 */
	@SuppressLint({"ServiceCast", "NewApi"})
	public static void generateWallpaper(Context context, long id, int alpha, int tiles) {
		try {
			WallpaperManager wpm = WallpaperManager.getInstance(context);
			// Clearing happens before the tiles check, so tiles below 1 leaves the cleared
			// wallpaper in place, and getDrawable below reads the wallpaper as it is after
			// clearing.
			wpm.clear();
			if (tiles >= 1) {
				WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
				int screenW;
				int screenH;
				// API 13 and later use getSize; older releases use the display's width and height
				// getters.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
					Point size = new Point();
					wm.getDefaultDisplay().getSize(size);
					screenW = size.x;
					screenH = size.y;
				} else {
					screenW = wm.getDefaultDisplay().getWidth();
					screenH = wm.getDefaultDisplay().getHeight();
				}
				Drawable currDrawable = wpm.getDrawable();
				// The output size follows the current wallpaper drawable's minimum size, which can
				// differ from the screen size.
				int w = currDrawable.getMinimumWidth();
				int h = currDrawable.getMinimumHeight();
				// When DetectHomeScreen.hasThatHome reports this launcher package, the bitmap
				// takes the screen size instead and that size is requested from the
				// WallpaperManager.
				if (DetectHomeScreen.hasThatHome("com.sec.android.app.twlauncher")) {
					w = screenW;
					h = screenH;
					wpm.suggestDesiredDimensions(w, h);
				}
				Bitmap finalBmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				finalBmp.setDensity(DisplayMetrics.DENSITY_HIGH);
				Canvas finalCanvas = new Canvas(finalBmp);
				Matrix finalMatrix = new Matrix();
				// Bitmap filtering smooths the scaled notes, and the alpha set here applies to
				// every note drawn with this paint.
				Paint finalPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
				finalPaint.setAlpha(alpha);
				DataAdapter da = new DataAdapter();
				if (id == -1) {
					// tile the most recent notes over the screen
					if (screenH > screenW) {
						// In portrait, 60 pixels of height are left out of the tile layout.
						screenH -= 60;
					}
					// Picks floor(sqrt(tiles/aspect)) columns or one more, whichever allows the
					// larger scale. Example: a 720x1280 screen (layout height 1220) with 4 tiles
					// gives aspectFactor about 1.91 and xMin 1. One column needs 4 rows at scale
					// 0.749, and two columns need 2 rows at scale 0.786, so the 2x2 grid at 0.786
					// wins.
					float xFactor = (float) screenW / masterSize[0];
					float aspectFactor = (float) screenH / masterSize[1] / xFactor;
					float xCandidate = (float) Math.sqrt(tiles / aspectFactor);
					int xMin = (int) xCandidate;
					if (xMin < 1) xMin = 1;
					int yMax = (tiles + xMin - 1) / xMin;
					int xMax = xMin + 1;
					int yMin = (tiles + xMax - 1) / xMax;
					float factor = Math.min((float) screenW / masterSize[0] / xMin, (float) screenH / masterSize[1] / yMax);
					float factor2 = Math.min((float) screenW / masterSize[0] / xMax, (float) screenH / masterSize[1] / yMin);
					if (factor2 > factor) {
						factor = factor2;
						yMax = yMin;
					} else {
						xMax = xMin;
					}
					finalMatrix.setScale(factor, factor);
					// Centres the chosen grid inside the output bitmap, whose size may differ from
					// the screen.
					finalMatrix.postTranslate((w - masterSize[0] * factor * xMax) / 2.0f, (h - masterSize[1] * factor * yMax) / 2.0f);
					da.open(true);
					Cursor cursor = da.fetchAllBotherMeNotes();
					// Starts at the last cursor row and walks backwards, filling the grid left to
					// right and then top to bottom.
					cursor.moveToLast();
					for (int i = 0; i < tiles; i++) {
						// Each tile decodes the note's saved result file, so the notes must
						// already have been rendered and saved.
						Bitmap noteBmp = BitmapFactory.decodeFile(da.getFileStreamPath(DataAdapter.getResultFileName(DataAdapter.createBotherMeNoteInfoFromCursor(cursor).getId())).getAbsolutePath());
						finalCanvas.drawBitmap(noteBmp, finalMatrix, finalPaint);
						// Moves one scaled note width right per tile, and after the last column
						// moves back xMax widths and down one scaled height. postTranslate works
						// in output pixels, so the scale is not applied twice.
						finalMatrix.postTranslate(noteBmp.getWidth() * factor, 0.0f);
						if (i % xMax == xMax - 1) {
							finalMatrix.postTranslate(-xMax * noteBmp.getWidth() * factor, noteBmp.getHeight() * factor);
						}
						// Ends early when there are fewer notes than tiles, leaving the remaining
						// grid cells empty.
						if (cursor.isFirst()) {
							break;
						}
						cursor.moveToPrevious();
					}
					cursor.close();
					da.close();
				} else {
					Bitmap noteBmp = BitmapFactory.decodeFile(da.getFileStreamPath(DataAdapter.getResultFileName(id)).getAbsolutePath());
					// Fits the whole note, e.g. a 458x407 note on a 720x1280 screen scales by
					// min(1.572, 3.145) = 1.572 and is centred vertically; the 60-pixel reduction
					// belongs only to the tiled branch.
					float factor = Math.min((float) screenW / noteBmp.getWidth(), (float) screenH / noteBmp.getHeight());
					finalMatrix.setScale(factor, factor);
					finalMatrix.postTranslate((w - noteBmp.getWidth() * factor) / 2.0f, (h - noteBmp.getHeight() * factor) / 2.0f);
					finalCanvas.drawBitmap(noteBmp, finalMatrix, finalPaint);
				}
				wpm.setBitmap(finalBmp);
				// Reads back what the system now holds rather than finalBmp. With no drawable, or
				// one not larger than 299 pixels in both directions, the fingerprint stays opaque
				// black.
				BitmapDrawable wallpaperDrawable = (BitmapDrawable) wpm.peekDrawable();
				int ourPix = 0xff000000;
				if (wallpaperDrawable != null) {
					Bitmap currWallPaperBmp = wallpaperDrawable.getBitmap();
					if (currWallPaperBmp != null && currWallPaperBmp.getHeight() > 299 && currWallPaperBmp.getWidth() > 299) {
						ourPix = currWallPaperBmp.getPixel(299, 299);
					}
				}
				Log.d(TAG, "generateWallpaper(): ourPix="+Integer.toHexString(ourPix));
				// checkWallpaperCompetence compares against this stored value later.
				PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("ourWallPaperPix", ourPix).commit();
			}
		} catch (Throwable e) {
			Log.d(TAG, "generateWallpaper(): "+e);
		}
	}

	/**
	 * Clears the saved wallpaper settings when the current wallpaper no longer looks like the one
	 * generateWallpaper set. It does nothing while the saved tile count is 0 or less.
	 */
	static void checkWallpaperCompetence() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
		int wallpaperTiles = prefs.getInt(WallpaperActivity.WALLPAPER_TILES, 0);
		if (wallpaperTiles > 0) {
			WallpaperManager wpm = (WallpaperManager) App.getContext().getSystemService(Context.WALLPAPER_SERVICE);
			BitmapDrawable wallpaperDrawable = (BitmapDrawable) wpm.peekDrawable();
			// This default differs from the 0xff000000 used for currPix, so a missing stored value
			// cannot match the case with no usable bitmap.
			int ourPix = prefs.getInt("ourWallPaperPix", 0xfe000000);
			int currPix = 0xff000000;
			if (wallpaperDrawable != null) {
				Bitmap currWallPaperBmp = wallpaperDrawable.getBitmap();
				if (currWallPaperBmp != null && currWallPaperBmp.getHeight() > 299 && currWallPaperBmp.getWidth() > 299) {
					currPix = currWallPaperBmp.getPixel(299, 299);
				}
			}
			Log.d(TAG, "checkWallpaperCompetence(): ourPix="+Integer.toHexString(ourPix)+", currentPix="+Integer.toHexString(currPix));
			WallpaperInfo wi = wpm.getWallpaperInfo();
			// the wallpaper is no longer ours: stop regenerating it
			if (ourPix != 0xffffff && (wi != null || wallpaperDrawable == null || currPix != ourPix) ) {
				prefs.edit().putLong(WallpaperActivity.WALLPAPER_ID, -1).putInt(WallpaperActivity.WALLPAPER_TILES, 0).commit();
			}
		}
	}

	/**
	 * Renders one note, writes it as a PNG result file and a scaled PNG preview, then refreshes
	 * the wallpaper if it shows this note. Returns the preview, or null when rendering or either
	 * write fails.
	 */
	public static Bitmap renderAndSaveNoteAndPreview(Context context, DataAdapter da, BotherMeNoteInfo info) {
		BotherMeNoteInfo[] infos = new BotherMeNoteInfo[] {info};
		Bitmap finalBmp = renderBotherMeNote(context, da, infos, false);
		Bitmap finalBmpPreview;
		if (finalBmp == null) {
			Log.d(TAG, "renderAndSaveNoteAndPreview(): renderBotherMeNote failed");
			finalBmpPreview = null;
		} else {
			FileOutputStream out = null;
			try {
				// save PNG
				out = da.openResultFileOutput(info.getId());
				// A failed write returns null before any preview or wallpaper work.
				finalBmp.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
			} catch (Exception e) {
				Log.d(TAG, "renderAndSaveNoteAndPreview1(): "+e);
				return null;
			}
			// preview of 96*85 dp
			finalBmpPreview = Bitmap.createScaledBitmap(finalBmp, (int)(96*context.getResources().getDisplayMetrics().density), (int)(85*context.getResources().getDisplayMetrics().density), false);
			// save PNG
			try {
				out = da.openPreviewFileOutput(info.getId());
				finalBmpPreview.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.close();
			} catch (Exception e) {
				Log.d(TAG, "renderAndSaveNoteAndPreview2(): "+e);
				return null;
			}

			// Runs before the settings are read, so settings cleared because the wallpaper was
			// replaced are seen and that wallpaper is not overwritten.
			checkWallpaperCompetence();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			long savedWallpaperId = prefs.getLong(WallpaperActivity.WALLPAPER_ID, -1);
			int savedWallpaperAlpha = prefs.getInt(WallpaperActivity.WALLPAPER_ALPHA, 128);
			int savedWallpaperTiles = prefs.getInt(WallpaperActivity.WALLPAPER_TILES, 0);
			// Regenerates when several recent notes are tiled, when this note is the single
			// wallpaper note, or when one tile of the most recent note is shown.
			if (savedWallpaperTiles > 1 ||
				savedWallpaperId == info.getId() ||
				(savedWallpaperTiles == 1 && savedWallpaperId == -1))
			{
				generateWallpaper(context, savedWallpaperId, savedWallpaperAlpha, savedWallpaperTiles);
			}
		}
		return finalBmpPreview;
	}

	/**
	 * Same as the four-argument form without a white background.
	 */
	public static Bitmap renderBotherMeNote(Context context, DataAdapter da, BotherMeNoteInfo[] infos) {
		return renderBotherMeNote(context, da, infos, false);
	}

	/**
	 * Recolours a sheet pixel by pixel in an integer HSV form and applies ageing, returning a new
	 * bitmap. If an error occurs while filling, the partly filled new bitmap is returned, and if
	 * allocation fails the source is.
	 */
	public static Bitmap getColoredBitmap(Bitmap srcBmp, int hueValue, boolean solidColors, float ageInDays) {
		// Hue 0 without solid colors on a note that has not aged means no change, so the source
		// itself is returned and no copy is made.
		if (srcBmp == null || (hueValue == 0 && !solidColors && ageInDays == 0)) {
			return srcBmp;
		} else {
			Bitmap dstBmp = srcBmp;
			try {
				int width = srcBmp.getWidth();
				int height = srcBmp.getHeight();
				dstBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				for (int i = 0; i < width; i++) {
					for (int j = 0; j < height; j++) {
						int pix = srcBmp.getPixel(i,j);
						// Same signed alpha shift as in CreateSheetFromFile; a is passed on
						// unchanged to getColorFromHSV.
						int a = pix >> 24;
						int r = pix >> 16  &  0xff;
						int g = pix >> 8  &  0xff;
						int b = pix  &  0xff;
						int h, s, v;
						if ((r >= g) && (r >= b)) {
							if (b <= g) {
								h = 60 * (g-b)/(r-b+1)+0;
								v = r;
								// s is 255 exactly when the smallest channel is 0 and falls toward
								// 0 as the channels even out; white gives 0. Example r=200, g=100,
								// b=50 gives h = 3000/151 = 19 and s = 255 - 12800/201 = 192.
								s = 255-b*256/(v+1);
							} else {
								h = 60 * (r-b)/(r-g+1)+300;
								v = r;
								s = 255-g*256/(v+1);
							}
						} else if ((g >= r) && (g >= b)) {
							if (b <= r) {
								h = 60 * (g-r)/(g-b+1)+60;
								v = g;
								s = 255-b*256/(v+1);
							} else {
								h = 60 * (b-r)/(g-r+1)+120;
								v = g;
								s = 255-r*256/(v+1);
							}
						} else {
							if (r <= g) {
								h = 60 * (b-g)/(b-r+1)+180;
								v = b;
								s = 255-r*256/(v+1);
							} else {
								h = 60 * (r-g)/(b-g+1)+240;
								v = b;
								s = 255-g*256/(v+1);
							}
						}

						// recolour the coloured pixels of the sheet
						if (a < 5 && s != 255) {
							// Solid colour sets a fixed hue with saturation 224 and full value,
							// discarding the pixel's own shading apart from the ageing below.
							if (solidColors) {
								h = hueValue;
								s = 224;
								v = 255;
							} else {
								// Shifts hue by hueValue rounded to the nearest multiple of 15,
								// with 360 added to keep the sum non-negative down to -368.
								// hueValue 22 gives 390, i.e. +30 after the modulo, and 20 gives
								// 375, i.e. +15.
								h += (hueValue + (368))/15*15;
								h %= 360;
							}
						}
						// Ageing applies to every pixel, recoloured or not: at 2 days s is scaled
						// by 120/130 and v by 247/255.
						s = (int) (s * (130.0f - 5.0f*ageInDays) / 130.0f);
						v = (int) (v * (255.0f - 4.0f*ageInDays) / 255.0f);
						dstBmp.setPixel(i,j, ChooseSheetColorActivity.getColorFromHSV(h, s, v, a));
					}
				}
			} catch (Throwable e) {
				Log.d(TAG, "getColoredBitmap(): "+e);
			}
			return dstBmp;
		}
	}

	/**
	 * Gives the sheet's recolourable pixels the photo's colour, with the photo cropped to the
	 * sheet's aspect and centred. Each pixel keeps a trace of the sheet's own saturation and
	 * value.
	 */
	public static Bitmap getPhotoedBitmap(Bitmap srcBmp, Bitmap photoBmp, float ageInDays) {
		if (srcBmp == null || photoBmp == null) {
			return srcBmp;
		} else {
			Bitmap dstBmp = srcBmp;
			try {
				int width = srcBmp.getWidth();
				int height = srcBmp.getHeight();

				// Example: a 458x407 sheet and a 1000x1000 photo give factor min(2.183, 2.457) =
				// 2.183, shiftX 0 and shiftY (1000 - 888.6)/2 = 55. Sheet pixel (i,j) then samples
				// the photo at (2.183i, 2.183j + 55).
				double factor = Math.min((double)photoBmp.getWidth() / width, (double)photoBmp.getHeight() / height);
				int shiftX = (int) (photoBmp.getWidth() - width*factor) / 2;
				int shiftY = (int) (photoBmp.getHeight() - height*factor) / 2;

				dstBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				for (int i = 0; i < width; i++) {
					for (int j = 0; j < height; j++) {
						int pix = srcBmp.getPixel(i,j);
						int a = pix >> 24;
						int r = pix >> 16  &  0xff;
						int g = pix >> 8  &  0xff;
						int b = pix  &  0xff;
						int h, s, v;
						if ((r >= g) && (r >= b)) {
							if (b <= g) {
								h = 60 * (g-b)/(r-b+1)+0;
								v = r;
								s = 255-b*256/(v+1);
							} else {
								h = 60 * (r-b)/(r-g+1)+300;
								v = r;
								s = 255-g*256/(v+1);
							}
						} else if ((g >= r) && (g >= b)) {
							if (b <= r) {
								h = 60 * (g-r)/(g-b+1)+60;
								v = g;
								s = 255-b*256/(v+1);
							} else {
								h = 60 * (b-r)/(g-r+1)+120;
								v = g;
								s = 255-r*256/(v+1);
							}
						} else {
							if (r <= g) {
								h = 60 * (b-g)/(b-r+1)+180;
								v = b;
								s = 255-r*256/(v+1);
							} else {
								h = 60 * (r-g)/(b-g+1)+240;
								v = b;
								s = 255-g*256/(v+1);
							}
						}
						// The sheet's own s and v, kept to blend back in below.
						int s1 = s;
						int v1 = v;

						// the coloured pixels of the sheet take the photo's colour
						if (a < 5 && s != 255) {
							int fotoPix = photoBmp.getPixel((int) (i*factor+shiftX), (int) (j*factor+shiftY));
							int r2 = fotoPix >> 16  &  0xff;
							int g2 = fotoPix >> 8  &  0xff;
							int b2 = fotoPix  &  0xff;
							if ((r2 >= g2) && (r2 >= b2)) {
								if (b2 <= g2) {
									h = 60 * (g2-b2)/(r2-b2+1)+0;
									v = r2;
									s = 255-b2*256/(v+1);
								} else {
									h = 60 * (r2-b2)/(r2-g2+1)+300;
									v = r2;
									s = 255-g2*256/(v+1);
								}
							} else if ((g2 >= r2) && (g2 >= b2)) {
								if (b2 <= r2) {
									h = 60 * (g2-r2)/(g2-b2+1)+60;
									v = g2;
									s = 255-b2*256/(v+1);
								} else {
									h = 60 * (b2-r2)/(g2-r2+1)+120;
									v = g2;
									s = 255-r2*256/(v+1);
								}
							} else {
								if (r2 <= g2) {
									h = 60 * (b2-g2)/(b2-r2+1)+180;
									v = b2;
									s = 255-r2*256/(v+1);
								} else {
									h = 60 * (r2-g2)/(b2-g2+1)+240;
									v = b2;
									s = 255-g2*256/(v+1);
								}
							}
						}
						// Adds one eighth of the sheet's own value minus 32, clamped to 0..255. A
						// white sheet pixel (s1 0, v1 255) lowers the photo's saturation by 32 and
						// its value by 1. Pixels that kept the sheet colour get the same shift
						// applied to their own values.
						s += s1/8-32;
						if (s > 255) s = 255;
						if (s < 0) s = 0;
						v += v1/8-32;
						if (v > 255) v = 255;
						if (v < 0) v = 0;
						dstBmp.setPixel(i,j, ChooseSheetColorActivity.getColorFromHSV(h, s, v, a));
					}
				}
			} catch (Throwable e) {
				Log.d(TAG, "getPhotoedBitmap(): "+e);
			}
			return dstBmp;
		}
	}

	/**
	 * Draws the sheet unchanged and then the photo over it, rotated by the note's photo angle in
	 * degrees, centred on the note's photo centre and scaled about that centre. No hue change or
	 * ageing is applied.
	 */
	public static Bitmap getBitmapWithScaledPhoto(Bitmap srcBmp, Bitmap photoBmp, BotherMeNoteInfo info) {
		if (srcBmp == null || photoBmp == null) {
			return srcBmp;
		} else {
			Bitmap dstBmp = srcBmp;
			try {
				int w = srcBmp.getWidth();
				int h = srcBmp.getHeight();

				dstBmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				Canvas finalCanvas = new Canvas(dstBmp);
				Paint finalPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
				Matrix finalMatrix = new Matrix();
				finalCanvas.drawBitmap(srcBmp, finalMatrix, finalPaint);
				// rotate the photo around its center, move it to its place and scale it there
				finalMatrix.setTranslate(- photoBmp.getWidth() / 2, - photoBmp.getHeight() / 2);
				finalMatrix.postRotate(info.getPhotoAngle());
				finalMatrix.postTranslate(info.getPhotoCenterX(), info.getPhotoCenterY());
				finalMatrix.postScale(info.getPhotoScale(), info.getPhotoScale(), info.getPhotoCenterX(), info.getPhotoCenterY());
				finalCanvas.drawBitmap(photoBmp, finalMatrix, finalPaint);
			} catch (Throwable e) {
				Log.d(TAG, "getBitmapWithScaledPhoto(): "+e);
			}
			return dstBmp;
		}
	}

	/**
	 * Fills the region where the mask is visible: it finds the box of non-zero mask alpha and
	 * fills it with the photo cropped to that box's aspect, or with white when there is no photo.
	 * Each pixel takes the mask's alpha, and the result is drawn over the sheet. mskBmp must not
	 * be null; it may have a different resolution from the sheet.
	 */
	public static Bitmap getFramedBitmap(Bitmap srcBmp, Bitmap mskBmp, Bitmap photoBmp) {
		if (srcBmp == null) {
			return srcBmp;
		} else {
			int w = srcBmp.getWidth();
			int h = srcBmp.getHeight();
			int minInX = mskBmp.getWidth();
			int minInY = mskBmp.getHeight();
			int maxInX = 0;
			int maxInY = 0;
			// bounds of the visible part of the mask
			for (int i = 0; i < mskBmp.getWidth(); i++) {
				for (int j = 0; j < mskBmp.getHeight(); j++) {
					int pixMsk = mskBmp.getPixel(i,j);
					int m = pixMsk >> 24  &  0xff;
					if (m > 0) {
						if (i < minInX) minInX = i;
						else if (i > maxInX) maxInX = i;
						if (j < minInY) minInY = j;
						else if (j > maxInY) maxInY = j;
					}
				}
			}
			int innerW = maxInX - minInX + 1;
			int innerH = maxInY - minInY + 1;
			// Mask pixels per sheet pixel along x, also used for y; a 916-wide mask over a
			// 458-wide sheet gives 2.
			double mskFactor = ((double)mskBmp.getWidth()) / srcBmp.getWidth();

			Bitmap dstBmp = srcBmp;
			try {
				dstBmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				Canvas finalCanvas = new Canvas(dstBmp);
				Paint finalPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
				Matrix finalMatrix = new Matrix();

				finalCanvas.drawBitmap(srcBmp, finalMatrix, finalPaint);
				double factor = 1.0;
				int photoShiftX = 0;
				int photoShiftY = 0;
				if (photoBmp != null) {
					// Fits the photo to the box measured in mask pixels: a 400x300 box and a
					// 1200x1200 photo give factor 3 and shiftY (1200 - 900)/2 = 150.
					factor = Math.min((double)photoBmp.getWidth() / innerW, (double)photoBmp.getHeight() / innerH);
					photoShiftX = (int) (photoBmp.getWidth() - innerW*factor) / 2;
					photoShiftY = (int) (photoBmp.getHeight() - innerH*factor) / 2;
				}
				// the photo (or white) cut out by the mask
				Bitmap framedBmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				// Loops over the box in sheet pixels; with mskFactor 2 a 400x300 mask box covers
				// 200x150 sheet pixels starting at (minInX/2, minInY/2).
				for (int i = 0; i < (int)(innerW/mskFactor); i++) {
					for (int j = 0; j < (int)(innerH/mskFactor); j++) {
						int fotoPix = 0xffffff;
						if (photoBmp != null) {
							fotoPix = photoBmp.getPixel((int) (factor*mskFactor*i+photoShiftX), (int) (factor*mskFactor*j+photoShiftY));
						}
						int pixMsk = mskBmp.getPixel((int)(minInX+i*mskFactor), (int)(minInY+j*mskFactor));
						int m = pixMsk >> 24  &  0xff;
						// Alpha comes from the mask and RGB from the photo; outside the box
						// framedBmp stays transparent, so only that region is painted over the
						// sheet.
						framedBmp.setPixel((int)(minInX/mskFactor)+i, (int)(minInY/mskFactor)+j, (m<<24)|(fotoPix&0xffffff));
					}
				}
				finalCanvas.drawBitmap(framedBmp, finalMatrix, finalPaint);
			} catch (Throwable e) {
				Log.d(TAG, "getFramedBitmap(): "+e);
			}
			return dstBmp;
		}
	}

	/**
	 * Builds one sheet layer for a note: it recolours and ages first, then applies the photo in
	 * one of three ways, or applies a white mask region when there is no photo. A failure while
	 * reading the photo leaves the recoloured sheet.
	 */
	public static Bitmap getSheetBitmap(DataAdapter da, Bitmap resSheetBmp, Bitmap mskBmp, BotherMeNoteInfo info) {
		boolean solidColors = info.hasSolidColor();
		// With solid colours the note's hue is the target; otherwise the shift is relative to the
		// template. A note hue of 120 over a TemplateManager.getHueValue of 58 passes 62, which
		// getColoredBitmap rounds to 60.
		Bitmap sheetBmp = getColoredBitmap(resSheetBmp, solidColors? info.getHueValue() : info.getHueValue()-TemplateManager.getHueValue(info.getSheetType()), solidColors, info.getAgeInDays());
		if (info.hasPhoto()) {
			try {
				File photoFile = da.getPhotoFile(info.getId());
				// Reads the whole file with one read into a buffer of its length before decoding.
				byte[] buf = new byte[(int)photoFile.length()];
				FileInputStream fis = da.openPhotoFileInput(info.getId());
				fis.read(buf);
				fis.close();
				ByteArrayInputStream bais = new ByteArrayInputStream(buf);
				Bitmap photoBmp = BitmapFactory.decodeStream(bais);
				if (info.hasScaledPhoto()) {
					sheetBmp = getBitmapWithScaledPhoto(resSheetBmp, photoBmp, info); // this resets bkg too
				} else {
					if (mskBmp == null) {
						// Starts from the uncoloured resource sheet, since the photo supplies the
						// colour of the recolourable pixels.
						sheetBmp = getPhotoedBitmap(resSheetBmp, photoBmp, info.getAgeInDays());
					} else {
						// Framing works on the recoloured sheet, so the frame keeps the note's hue
						// and age.
						sheetBmp = getFramedBitmap(sheetBmp, mskBmp, photoBmp);
					}
				}
			} catch (Throwable e) {
				Log.d(TAG, "getSheetBitmap(): "+e);
			}
		} else if (mskBmp != null) {
			sheetBmp = getFramedBitmap(sheetBmp, mskBmp, null);
		}
		return sheetBmp;
	}

	/**
	 * Composes up to three note sheets into a new bitmap of the bottom sheet's size, then draws
	 * the top note's strokes and text. Only the first three entries get a sheet drawn, while
	 * content always comes from the last entry. Returns null if a template bitmap cannot be loaded
	 * or the output cannot be allocated.
	 */
	public static Bitmap renderBotherMeNote(Context context, DataAdapter da, BotherMeNoteInfo[] infos, boolean whiteBackground) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inTargetDensity = DisplayMetrics.DENSITY_HIGH;
		int masterType = 0;
		int type = 0;
		int topIndex = 0;
		if (infos != null) {
			// infos[0] is the bottom sheet and infos[topIndex] the top one. Its text, drawing and
			// writable area are used for the content.
			topIndex = infos.length - 1;
			// The writable area and text width come from this type, while the output size comes
			// from the bottom sheet's type.
			masterType = infos[topIndex].getSheetType();
			type = infos[0].getSheetType();
		}
		Bitmap srcBmp = TemplateManager.getSheetBitmap(context, type, true);

		if (srcBmp == null) {
			Log.d(TAG, "renderBotherMeNote(): getSheetBitmap failed");
			return null;
		}

		Bitmap dstBmp = srcBmp;

		try {
			int w = srcBmp.getWidth();
			int h = srcBmp.getHeight();
			// The new bitmap starts fully transparent unless whiteBackground fills it.
			dstBmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		} catch (Throwable e) {
			Log.d(TAG, "renderBotherMeNote(): "+e);
			return null;
		}

		Canvas finalCanvas = new Canvas(dstBmp);
		Paint finalPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
		Matrix finalMatrix = new Matrix();

		if (whiteBackground) {
			finalCanvas.drawColor(0xffffffff);
		}

		int thisType = infos[0].getSheetType();
		Bitmap mskBmp = TemplateManager.getMaskBitmap(context, thisType);
		Bitmap sheetBmp = srcBmp;
		if (infos != null) {
			sheetBmp = getSheetBitmap(da, srcBmp, mskBmp, infos[0]);
		}
		finalCanvas.drawBitmap(sheetBmp, finalMatrix, finalPaint);

		// further notes are stacked slightly shifted and rotated
		if (infos.length >= 2) {
			thisType = infos[1].getSheetType();
			// A sheet of the same type as the one below reuses that template and mask bitmap
			// instead of loading them again.
			if (thisType != infos[0].getSheetType()) {
				srcBmp = TemplateManager.getSheetBitmap(context, thisType);
				if (srcBmp == null) {
					return null;
				}
				mskBmp = TemplateManager.getMaskBitmap(context, thisType);
			}
			sheetBmp = getSheetBitmap(da, srcBmp, mskBmp, infos[1]);
			// The second sheet is shifted by (18,3), turned 3 degrees about the origin and shrunk
			// to 95%.
			finalMatrix.setTranslate(18, 3);
			finalMatrix.postRotate(3.0f);
			finalMatrix.postScale(.95f, .95f);
			finalCanvas.drawBitmap(sheetBmp, finalMatrix, finalPaint);
		}
		if (infos.length >= 3) {
			thisType = infos[2].getSheetType();
			if (thisType != infos[1].getSheetType()) {
				srcBmp = TemplateManager.getSheetBitmap(context, thisType);
				if (srcBmp == null) {
					return null;
				}
				mskBmp = TemplateManager.getMaskBitmap(context, thisType);
			}
			sheetBmp = getSheetBitmap(da, srcBmp, mskBmp, infos[2]);
			// These are post-concatenated onto the second sheet's matrix, so the offsets add up
			// and the third sheet ends at a net -3 degrees and 90.25% size.
			finalMatrix.postTranslate(8, 16);
			finalMatrix.postRotate(-6.0f);
			finalMatrix.postScale(.95f, .95f);
			finalCanvas.drawBitmap(sheetBmp, finalMatrix, finalPaint);
		}

		// Text shown when infos is null.
		String text = context.getResources().getString(R.string.tapToCreateNote);
		int fontColor = Color.BLACK;

		ArrayList paths = null;
		boolean noteError = false;
		if (infos != null) {
			try {
				text = infos[topIndex].getText();
				fontColor = infos[topIndex].getPaintColor();
				// A drawing file that cannot be read, a note with no drawing, photo or text, or an
				// exception marks the note as an error, and its text becomes the error string.
				if (infos[topIndex].hasDrawing()) {
					paths = da.getPathsFromDrawingFile(infos[topIndex].getId());
					if (paths == null) {
						noteError = true;
					}
				} else if (infos[topIndex].hasPhoto()) {
					// a photo note needs no text
				} else if (text != null) {
					// a text note
				} else {
					noteError = true;
				}
			} catch (Exception e) {
				noteError = true;
			}
			if (noteError) {
				text = context.getResources().getString(R.string.error);
			}
		}

		// From here the canvas uses the top sheet's transform, which is the identity for a single
		// note, so strokes and text tilt with that sheet.
		finalCanvas.setMatrix(finalMatrix);
		if (infos != null) {
			if (infos[topIndex].hasDrawing()) {
				if (paths != null) {
					drawPaths(finalCanvas, paths, infos[topIndex].getAgeInDays(), true);
				}
			}
		}

		if (text != null) {
			final TextPaint noteContentsPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG | Paint.DEV_KERN_TEXT_FLAG);
			noteContentsPaint.setColor(fontColor);
			int font = infos[topIndex].getFontType();
			int fontSize = infos[topIndex].getFontSize();
			int fontAlign = infos[topIndex].getFontAlign();
			noteContentsPaint.setTextSize(fontSize);

			int writeableTextWidth = TemplateManager.getWritableAreaWidth(masterType);

			// font types beyond the bundled faces are loaded from the note's font path
			if (font >= typeFace.length) {
				String ttfPath = infos[topIndex].getFontPath();
				if (ttfPath != null) {
					try {
						Typeface tf = Typeface.createFromFile(ttfPath);
						noteContentsPaint.setTypeface(tf);
					} catch (Exception e) {
						// Falling back to 0 also selects the spacing values of index 0 below,
						// while the typeface stays the default.
						font = 0;
					}
				} else {
					font = 0;
				}
			} else {
				if (typeFace[font] != null) {
					Typeface tf = Typeface.createFromAsset(context.getAssets(),
						typeFace[font]);
					noteContentsPaint.setTypeface(tf);
				}
			}

			Layout.Alignment txtAlign;
			// Code 1 centres, code 3 aligns to the start, and any other value aligns to the
			// opposite edge.
			if (fontAlign == 1) txtAlign = Layout.Alignment.ALIGN_CENTER;
			else if (fontAlign == 3) txtAlign = Layout.Alignment.ALIGN_NORMAL;
			else txtAlign = Layout.Alignment.ALIGN_OPPOSITE;

			// Wraps at the top template's writable width, using the font's spacing multiplier (1.0
			// for fonts loaded from a file) and including font padding.
			StaticLayout contentLayoutWrapper = new StaticLayout(text, noteContentsPaint, writeableTextWidth, txtAlign, font < lineSpaceMult.length? lineSpaceMult[font] : 1.0f, 0.0f, true);
			// preTranslate applies in sheet coordinates before the stacking transform, so the text
			// block starts at the template's writable area, lifted by the font's scaled
			// lineSpaceAdd.
			finalMatrix.preTranslate(TemplateManager.getWritableAreaX(masterType), TemplateManager.getWritableAreaY(masterType) - (font < lineSpaceAdd.length? lineSpaceAdd[font] : 0)*fontSize/30);
			finalCanvas.setMatrix(finalMatrix);
			contentLayoutWrapper.draw(finalCanvas);

		}
		return dstBmp;
	}

}
