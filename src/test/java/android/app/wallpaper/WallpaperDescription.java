package android.app.wallpaper;

/**
 * Placeholder for an Android 16 (SDK 36) class that Robolectric 4.18.1's ShadowWallpaperManager
 * names in its method signatures; SDK 35's android-all lacks it, so without it WallpaperManager
 * can't be initialised under Robolectric at all.
 */
public final class WallpaperDescription {
}
