/*
 * Shows the settings screen and reacts to its checkboxes. Toggling storeDataOnSD starts a
 * background move of every note into a newly opened DataAdapter, along with its files and the
 * preferences that point at it. The screen-on and unlock options exclude each other and drive
 * NotificationService. oldDataAdapter is shared state: onPreferenceChange opens it, MoveSDTask
 * reads from it, closes it and replaces it with the adapter it filled. Whether the SD option is
 * enabled comes from comparing getDirectorySize of the internal files directory, plus a tenth,
 * with getFreeSpaceOnSD. Lifecycle callbacks call Kiwi after their own work, while activity
 * results and dialogs offer Kiwi the first chance.
 */
package com.misatix.android.bothermenotesadfree;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StatFs;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.MenuItem;

import com.amazon.android.Kiwi;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * Registered as change listener only on the storeDataOnSD checkbox, so onPreferenceChange handles
 * that key alone.
 */
public class SettingsActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener
{
    private static final String TAG = "SettingsActivity";

    /**
     * Adapter for the notes' current store; MoveSDTask reads every note from it and then points
     * this field at the adapter it copied them into, so the next move starts from there.
     */
    DataAdapter oldDataAdapter;

    //*****************************************************************************
    @SuppressLint("NewApi")
    protected void onCreateSettingsActivity(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        addPreferencesFromResource(R.xml.settings);

        // Created here but not opened; onPreferenceChange opens it before each move.
        oldDataAdapter = new DataAdapter();

        CheckBoxPreference sdPref = (CheckBoxPreference) this.findPreference("storeDataOnSD");
        sdPref.setOnPreferenceChangeListener(this);

        // The estimate counts each file of the internal files directory rounded up to whole blocks
        // (see getDirectorySize); e.g. 1,000,000 bytes becomes 1,100,000 after the extra tenth.
        long needed = getDirectorySize(new File(App.getContext().getFilesDir().getPath()));
        needed += needed / 10; //extra-space for filesystem
        long freeOnSD = getFreeSpaceOnSD();
        // getFreeSpaceOnSD returns 0 when there is no external location, so any estimate above
        // zero disables the checkbox in that case.
        if (needed > freeOnSD)
            sdPref.setEnabled(false); //disable if there is not enough space on external storage

        // getActionBar exists from Honeycomb on; the home button it shows is handled in
        // onOptionsItemSelected.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    //*****************************************************************************
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's home button closes this screen; every other item goes to the default
        // handling, whose result is returned.
        boolean retVal = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
        }
        return retVal;
    }

    //*****************************************************************************
    protected void onPauseSettingsActivity()
    {
        super.onPause();
        Log.d(TAG, "onPause");

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        //run the service if notes are shown on screen-on or unlock,
        // otherwise stop it when notifications are disabled

        Intent notificationIntent = new Intent(this, NotificationService.class);
        // These defaults (screen-on off, unlock on) match onPreferenceTreeClick, so settings never
        // touched count as showing notes on unlock and start the service. With both off and
        // disableNotifications false, the service is neither started nor stopped.
        if (preferences.getBoolean("showBotherMeNoteOnScreenOn", false) || preferences.getBoolean("showBotherMeNoteOnUnlock", true)) {
            startService(notificationIntent);
        } else if (preferences.getBoolean("disableNotifications",  false)) {
            stopService(notificationIntent);
        }
    }

    //*****************************************************************************
    public static void copyFile(FileInputStream fromFile, FileOutputStream toFile) throws IOException
    {
        FileChannel fromChannel = fromFile.getChannel();
        FileChannel toChannel = toFile.getChannel();
        try {
            // Transfers the whole source, from position 0 up to its current size, in one
            // transferTo call. Both channels are closed in the finally block whether or not it
            // fails, and the IOException is rethrown so MoveSDTask's outer handler sees it.
            fromChannel.transferTo(0, fromChannel.size(), toChannel);
        } catch (IOException e) {
            Log.d(TAG, "copyFile(): IOException: " + e);
            throw e;
        } finally {
            fromChannel.close();
            toChannel.close();
        }
    }

    //*****************************************************************************
    private class MoveSDTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * The storeDataOnSD checkbox; it stays disabled from onPreExecute to onPostExecute, so it
         * cannot be toggled again while a move runs.
         */
        private Preference preference;

        public MoveSDTask(Preference preference) {
            this.preference = preference;
        }

        @Override
        protected void onPreExecute() {
            preference.setEnabled(false);
        }

        @Override
        protected void onPostExecute(Boolean valid) {
            // Re-enabled whatever the result; the Boolean is not looked at.
            preference.setEnabled(true);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this);

            DataAdapter newDataAdapter = new DataAdapter();
            // Opened after onPreferenceChange has committed the new storeDataOnSD value; notes are
            // copied into this adapter from oldDataAdapter.
            newDataAdapter.open(false);

            // Walks every row of the old store; a row whose info cannot be built is only logged
            // and is neither copied nor deleted.
            Cursor cursor = oldDataAdapter.fetchAllBotherMeNotes();
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
            {
                DataAdapter.BotherMeNoteInfo info = DataAdapter.createBotherMeNoteInfoFromCursor(cursor);
                if (info != null)
                {
                    long oldId = info.getId();
                    // The new store hands out its own id, so oldId and newId can differ; every
                    // file and preference that refers to the note is remapped from one to the
                    // other below.
                    long newId = newDataAdapter.createBotherMeNote(info);
                    // The old row is deleted before its files are copied. A missing file is
                    // skipped; a copy that fails keeps its original and the note's remaining files.
                    oldDataAdapter.deleteBotherMeNote(oldId);

                    // Each file step catches only FileNotFoundException; any other IOException
                    // from copyFile jumps to the outer catch, which also skips the always-on-top,
                    // wallpaper and widget remapping for this note.
                    try {
                        try {
                            SettingsActivity.copyFile(
                                    oldDataAdapter.openPreviewFileInput(oldId),
                                    newDataAdapter.openPreviewFileOutput(newId));
                            oldDataAdapter.getFileStreamPath(DataAdapter.getPreviewFileName(oldId)).delete();
                        } catch (FileNotFoundException e) {
                            Log.d(TAG, "FileNotFoundException: " + e);
                        }

                        // Drawing and photo files are copied only when the note info reports them;
                        // preview, sheet and result files are always attempted.
                        if (info.hasDrawing())
                        {
                            try {
                                SettingsActivity.copyFile(
                                        oldDataAdapter.openDrawingFileInput(oldId),
                                        newDataAdapter.openDrawingFileOutput(newId));
                                oldDataAdapter.getFileStreamPath(DataAdapter.getDrawingFileName(oldId)).delete();
                            } catch (FileNotFoundException e) {
                                Log.d(TAG, "FileNotFoundException: " + e);
                            }
                        }

                        if (info.hasPhoto())
                        {
                            try {
                                SettingsActivity.copyFile(
                                        oldDataAdapter.openPhotoFileInput(oldId),
                                        newDataAdapter.openPhotoFileOutput(newId));
                                oldDataAdapter.getFileStreamPath(DataAdapter.getPhotoFileName(oldId)).delete();
                            } catch (FileNotFoundException e) {
                                Log.d(TAG, "FileNotFoundException: " + e);
                            }
                        }

                        try {
                            SettingsActivity.copyFile(
                                    oldDataAdapter.openSheetFileInput(oldId),
                                    newDataAdapter.openSheetFileOutput(newId));
                            oldDataAdapter.getFileStreamPath(DataAdapter.getSheetFileName(oldId)).delete();
                        } catch (FileNotFoundException e) {
                            Log.d(TAG, "FileNotFoundException: " + e);
                        }

                        try {
                            SettingsActivity.copyFile(
                                    oldDataAdapter.openResultFileInput(oldId),
                                    newDataAdapter.openResultFileOutput(newId));
                            oldDataAdapter.getFileStreamPath(DataAdapter.getResultFileName(oldId)).delete();
                        } catch (FileNotFoundException e) {
                            Log.d(TAG, "FileNotFoundException: " + e);
                        }

                        // If the note was in the always-on-top list, its old id is replaced by the
                        // new one and NotificationService is asked to remove the overlay.
                        NoteManagerActivity.NoteIdList alwaysOnTopIds = new NoteManagerActivity.NoteIdList(SettingsActivity.this);
                        alwaysOnTopIds.retrieveFromPreferences();
                        if (alwaysOnTopIds.containsId(oldId)) {
                            alwaysOnTopIds.removeId(oldId);
                            alwaysOnTopIds.addId(newId);

                            Intent intent = new Intent(NotificationService.ACTION_OVERLAY, null, SettingsActivity.this, NotificationService.class);
                            intent.putExtra(NotificationService.EXTRA_REMOVE_OVERLAY, true);
                            startService(intent);
                        }

                        // The wallpaper preference holds a note id (-1 when unset) and is
                        // repointed only when it names the moved note.
                        if (preferences.getLong(WallpaperActivity.WALLPAPER_ID, -1) == oldId)
                            preferences.edit().putLong(WallpaperActivity.WALLPAPER_ID, newId).commit();

                        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(SettingsActivity.this);

                        // mark moved widget references below -1 (-1 is the stack) so they are not matched again
                        ComponentName thisAppWidget = new ComponentName(getPackageName(), AppWidget.class.getName());
                        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
                        for (int i = 0; i < appWidgetIds.length; i++)
                        {
                            // Keys are "widget" plus the widget id. Example: newId 5 is stored as
                            // -6, so a later note whose oldId is 5 no longer matches this widget.
                            if (preferences.getLong("widget" + appWidgetIds[i], 0) == oldId) {
                                preferences.edit().putLong("widget" + appWidgetIds[i], -newId - 1).commit();
                            }
                        }

                        // Same remapping for the second widget provider.
                        thisAppWidget = new ComponentName(getPackageName(), AppWidget2.class.getName());
                        appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
                        for (int i = 0; i < appWidgetIds.length; i++)
                        {
                            if (preferences.getLong("widget" + appWidgetIds[i], 0) == oldId) {
                                preferences.edit().putLong("widget" + appWidgetIds[i], -newId - 1).commit();
                            }
                        }

                    } catch (IOException e) {
                        Log.d(TAG, "IOException: " + e);
                    }
                } else {
                    Log.d(TAG, "dramatic error while moving: no new note created");
                }
            }
            // The cursor and both adapters are closed once every row is handled.
            cursor.close();
            newDataAdapter.close();
            oldDataAdapter.close();

            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(SettingsActivity.this);

            ComponentName thisAppWidget = new ComponentName(getPackageName(), AppWidget.class.getName());
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
            for (int i = 0; i < appWidgetIds.length; i++)
            {
                // After all notes are moved, the marks are turned back into positive ids.
                long noteId = preferences.getLong("widget" + appWidgetIds[i], 0);
                // Example: -6 becomes 5 again; -1 (the stack) and values of 0 or above are left as
                // they are.
                if (noteId < -1) {
                    preferences.edit().putLong("widget" + appWidgetIds[i], -noteId - 1).commit();
                }
            }

            thisAppWidget = new ComponentName(getPackageName(), AppWidget2.class.getName());
            appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
            for (int i = 0; i < appWidgetIds.length; i++)
            {
                long noteId = preferences.getLong("widget" + appWidgetIds[i], 0);
                if (noteId < -1) {
                    preferences.edit().putLong("widget" + appWidgetIds[i], -noteId - 1).commit();
                }
            }

            // UpdateService is asked to update only after every widget id is final.
            startService(new Intent(UpdateService.ACTION_UPDATE, null, SettingsActivity.this, UpdateService.class));

            //delete the old BotherMeNote.png file if existing
            File defaultAlertImgFile = oldDataAdapter.getFileStreamPath(UpdateService.NOTE_FILE_NAME);
            defaultAlertImgFile.delete();

            //now delete the old data.db, because all notes are moved from it
            DatabaseContext dbHelper = new DatabaseContext(SettingsActivity.this, oldDataAdapter);
            oldDataAdapter.close();
            // The old database path is resolved through a DatabaseContext built on the old
            // adapter, and that file is deleted.
            File oldDatabaseFile = dbHelper.getDatabasePath(DataAdapter.DB_NAME);
            oldDatabaseFile.delete();

            // From here the field holds the adapter the notes were moved into; it is closed, and
            // onPreferenceChange opens it before the next move.
            oldDataAdapter = newDataAdapter;

            return true;
        }
    }

    //*****************************************************************************
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        long currentWatch = System.currentTimeMillis();
        boolean doRestart = false;

        // The checks below read the stored preferences, which already hold the state this click
        // set, so a checked box means it was just turned on.
        if (preference.getKey().equals("disableNotifications")) {
            if (((CheckBoxPreference) preference).isChecked()) {
                // Turning disableNotifications on cancels both of NotificationService's notice
                // ids; turning it off starts an UpdateService update.
                NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                nm.cancel(NotificationService.normalNoticeId);
                nm.cancel(NotificationService.alarmNoticeId);
            } else {
                Intent intent = new Intent(UpdateService.ACTION_UPDATE, null, this, UpdateService.class);
                startService(intent);
            }
        } else if (preference.getKey().equals("showBotherMeNoteOnScreenOn") && preferences.getBoolean("showBotherMeNoteOnScreenOn", false)) {
            // Screen-on and unlock exclude each other: turning one on clears the other and
            // rebuilds the screen, so the other checkbox shows its changed value.
            if (preferences.getBoolean("showBotherMeNoteOnUnlock", true)) {
                preferences.edit().putBoolean("showBotherMeNoteOnUnlock", false).commit();
                doRestart = true;
            }
            // Removing lastBugMeDisableTime means the next switch-off of both options, in the last
            // branch, starts from zero and cannot raise the level.
            preferences.edit().remove("lastBugMeDisableTime").commit();
            Intent intent = new Intent(NotificationService.ACTION_ALERT, null, this, NotificationService.class);
            intent.putExtra(NotificationService.EXTRA_REREGISTER_RECEIVERS, true);
            startService(intent);
        } else if (preference.getKey().equals("showBotherMeNoteOnUnlock") && preferences.getBoolean("showBotherMeNoteOnUnlock", true)) {
            if (preferences.getBoolean("showBotherMeNoteOnScreenOn", false)) {
                preferences.edit().putBoolean("showBotherMeNoteOnScreenOn", false).commit();
                doRestart = true;
            }
            preferences.edit().remove("lastBugMeDisableTime").commit();
            Intent intent = new Intent(NotificationService.ACTION_ALERT, null, this, NotificationService.class);
            intent.putExtra(NotificationService.EXTRA_REREGISTER_RECEIVERS, true);
            startService(intent);
        } else if ( (preference.getKey().equals("showBotherMeNoteOnScreenOn") || preference.getKey().equals("showBotherMeNoteOnUnlock"))
                && !preferences.getBoolean("showBotherMeNoteOnScreenOn", false) && !preferences.getBoolean("showBotherMeNoteOnUnlock", true)
                )
        {
            // Reached when the click leaves both options off. The level rises by one only if a
            // previous switch-off was recorded and the current one comes later than that time plus
            // the interval for the current level; e.g. at level 0 with a stored time t, a click
            // after t + disabledBugMeInterval[0] gives level 1. The current time is then recorded
            // in every case.
            int disableLevel = preferences.getInt("bugMeDisableLevel", 0);
            long lastBugMeDisableTime = preferences.getLong("lastBugMeDisableTime", 0);
            if (lastBugMeDisableTime > 0 && currentWatch > lastBugMeDisableTime + NoteManagerActivity.disabledBugMeInterval[disableLevel]) {
                preferences.edit().putInt("bugMeDisableLevel", disableLevel + 1).commit();
            }
            preferences.edit().putLong("lastBugMeDisableTime", currentWatch).commit();
        }

        // The activity is restarted with the intent that launched it, so the new instance reads
        // every preference again.
        if (doRestart) {
            Intent intent = getIntent();
            finish();
            startActivity(intent);
        }

        // Returning false lets the framework continue its normal handling of the click.
        return false;
    }

    //*****************************************************************************
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue)
    {
        // The adapter in this field is not open here: it is created unopened in onCreate and
        // closed at the end of each move, so it is opened before being read.
        oldDataAdapter.open(false);

        //store the new value temporarily, because of check for external storage
        preference.getEditor().putBoolean("storeDataOnSD", (Boolean)newValue).commit();

        new DataAdapter();
        // With no external location, the stored value is reset to false, the checkbox disabled,
        // and false returned so the new value is not applied. Otherwise true lets the checkbox
        // keep its new state while MoveSDTask runs.
        if (DataAdapter.externalSdcard == null) {
            //no external storage available
            preference.getEditor().putBoolean("storeDataOnSD", false).commit();
            preference.setEnabled(false);
            oldDataAdapter.close();
            return false;

        } else {
            App.startAsyncTask(new MoveSDTask(preference));
            return true;
        }
    }

    //*****************************************************************************
    @SuppressLint("NewApi")
    public final long getFreeSpaceOnSD()
    {
        long freeSpace = 0;

        String location = DataAdapter.getExternalSdcard();
        // Returns 0 when there is no external location or the path does not exist. Before API 18
        // the int block counts are widened before multiplying, because e.g. 2,000,000 blocks ×
        // 4096 bytes = 8,192,000,000, beyond int range.
        if (location != null) {
            File sdcard = new File(location);
            if (sdcard.exists()) {
                StatFs statFs = new StatFs(location);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                    freeSpace = statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong();
                else
                    freeSpace = (long) statFs.getAvailableBlocks() * (long) statFs.getBlockSize();
            }
        }
        return freeSpace;
    }

    //*****************************************************************************
    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    public long getDirectorySize(File dir)
    {
        // The block size comes from the filesystem holding dir, and every file below is rounded to
        // it.
        StatFs statFs = new StatFs(dir.getAbsolutePath());
        long blockSize;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            blockSize = statFs.getBlockSizeLong();
        else
            blockSize = statFs.getBlockSize();
        return getDirectorySize(dir, blockSize);
    }

    //*****************************************************************************
    public long getDirectorySize(File dir, long blockSize) {
        long result = 0;

        // listFiles returns null for a path that is not a readable directory, which gives 0; each
        // listed directory also adds its own length.
        File[] files = dir.listFiles();
        if (files != null) {
            // iterate all files and directories
            result += dir.length();
            for (File file : files) {
                if (file.isDirectory()) {
                    result += getDirectorySize(file, blockSize);
                } else {
                    // Each file counts as whole blocks plus one: with 4096-byte blocks, 5000 bytes
                    // counts as 8192, exactly 4096 bytes as 8192 and an empty file as 4096.
                    result += (file.length() / blockSize + 1) * blockSize;
                }
            }
        }
        return result;
    }

	/* Activity Lifecycle */
	
	//*********************************************************************
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Kiwi gets the result first; the superclass sees it only when Kiwi returns false.
		if (!Kiwi.onActivityResult(this, requestCode, resultCode, data))
			super.onActivityResult(requestCode, resultCode, data);
	}
	
	//*********************************************************************
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
        // Runs the settings setup, which includes super.onCreate, before Kiwi.onCreate.
        onCreateSettingsActivity(savedInstanceState);
		Kiwi.onCreate(this, true);
	}
	
	//*********************************************************************
	@Override
	public Dialog onCreateDialog(int id) {
		// Kiwi builds the dialog if it knows the id; otherwise the superclass does.
		Dialog dialog = Kiwi.onCreateDialog(this, id);
		if (dialog == null)
			dialog = super.onCreateDialog(id);
		
		return dialog;
	}
	
	//*********************************************************************
	@Override
	public Dialog onCreateDialog (int id, Bundle args) {
        // Same order as the one-argument version, with the arguments passed on to the superclass.
        Dialog dialog = Kiwi.onCreateDialog(this, id);
        if (dialog == null)
            dialog = super.onCreateDialog(id, args);

		return dialog;
	}
	
	//*********************************************************************
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Kiwi.onDestroy(this);
	}
	
	//*********************************************************************
	@Override
	public void onPause()
	{
        // onPauseSettingsActivity already calls super.onPause, so this method does not call it
        // again.
        onPauseSettingsActivity();
		Kiwi.onPause(this);
	}
	
	//*********************************************************************
	@Override
	public void onResume()
	{
		super.onResume();
		Kiwi.onResume(this);
	}
	
	//*********************************************************************
	@Override
	public void onStart()
	{
		super.onStart();
		Kiwi.onStart(this);
	}
	
	//*********************************************************************
	@Override
	public void onStop()
	{
		super.onStop();
		Kiwi.onStop(this);
	}
}
