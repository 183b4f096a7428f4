package com.misatix.android.bothermenotesadfree;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWallpaperManager;

/**
 * The device's wallpaper as the app reads it back: Robolectric keeps the bitmap that is set but
 * gives no drawable of it, and its clear() puts no default wallpaper back.
 */
@Implements(WallpaperManager.class)
public class DeviceWallpaper extends ShadowWallpaperManager {
	/** the system's default wallpaper: a plain one */
	@Implementation
	protected void clear() {
		// A 480x800 bitmap on the system wallpaper stands for the default one that clear() would
		// bring back.
		setBitmap(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888), null, true, WallpaperManager.FLAG_SYSTEM);
	}

	@Implementation
	protected Drawable getDrawable() {
		// Both getters give the same drawable, made from the bitmap that is set.
		return peekDrawable();
	}

	@Implementation
	protected Drawable peekDrawable() {
		Bitmap bitmap = getBitmap(WallpaperManager.FLAG_SYSTEM);
		// Null when no wallpaper has been set, as on a device with nothing to return.
		return bitmap == null ? null : new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), bitmap);
	}
}
