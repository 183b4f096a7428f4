package com.misatix.android.bothermenotesadfree;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class DetectHomeScreen {
    private static final String TAG = "DetectHomeScreen";

    /**
     * cached list of installed launcher apps.
     */
    private static List<String> homePackageNamesCache = null;

    /**
     * Check which launcher apps are installed.
     *
     * @return list of launcher apps packageNames
     */
    public static List<String> homePackageNames() {
        // Which homescreens are we finding
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);

        // Each call queries the package manager again and bypasses the cache.
        final List<ResolveInfo> homescreenApps = App.getContext().getPackageManager().
                queryIntentActivities(intent, 0);

        final List<String> homeNames = new ArrayList<String>(homescreenApps.size());
        for (int i = 0; i< homescreenApps.size(); i++) {
            Log.d(TAG, "homescreenApp++ = " + homescreenApps.get(i).activityInfo.packageName);
            homeNames.add(homescreenApps.get(i).activityInfo.packageName);
        }
        return homeNames;
    }

    /**
     * Check to see if we have a launcher app
     *
     * @return true if any launcher apps installed
     */
    public static boolean hasHome() {
        // An empty list or the Kindle launcher both make this false.
        if (homePackageNamesCache == null)
            homePackageNamesCache = homePackageNames();

        // ignore devices with the Kindle launcher
        return (! homePackageNamesCache.isEmpty()
            && ! homePackageNamesCache.contains("com.amazon.kindle.otter"));
    }

    public static boolean hasThatHome(String justThisPackageName) {
        if (homePackageNamesCache == null)
            homePackageNamesCache = homePackageNames();
        return homePackageNamesCache.contains(justThisPackageName);
    }

    /**
     * Check if we have one of the supported launchers
     *
     * @return boolean of main launchers
     */
    public static boolean hasSupportedHome() {
        if (homePackageNamesCache == null)
            homePackageNamesCache = homePackageNames();

            // ignore devices with the Kindle launcher
        return ((homePackageNamesCache.contains("com.sec.android.app.twlauncher")
                || homePackageNamesCache.contains("com.sec.android.app.launcher")
                || homePackageNamesCache.contains("com.android.launcher")
                || homePackageNamesCache.contains("com.motorola.blur.home"))
            && ! homePackageNamesCache.contains("com.amazon.kindle.otter"));
    }

    /**
     * Check to see if an installed launcher app is the top task in the ActivityManager.
     *
     * @return true if home is 'foreground' app
     */
    public static boolean isHomeRunning() {
        if (homePackageNamesCache == null)
            homePackageNamesCache = homePackageNames();
        return isHomeRunning(homePackageNamesCache);
    }

    public static boolean areWeRunning() {
        List<String> ourPackageName = new ArrayList<String>(1);
        // This compares against the Java package of this class, which only matches when it equals
        // the app's package name.
        ourPackageName.add(DetectHomeScreen.class.getPackage().getName());
        return isHomeRunning(ourPackageName);
    }

    /**
     * Check if one of the passed package names is the top application
     *
     * @param appNames list of package names
     * @return true if one of the passed names is the top app
     */
    public static boolean isHomeRunning(List<String> appNames) {
        String realtopapp = "";
        boolean result = false;
        try {
            // Only the single top task is read. Any failure, including an empty task list, leaves
            // the result false.
            realtopapp = ((ActivityManager) App.getContext().getSystemService(Context.ACTIVITY_SERVICE)).
                getRunningTasks(1).get(0).topActivity.getPackageName();
            result = appNames.contains(realtopapp);
        } catch ( Exception e ) { }
        return result;
    }

}
