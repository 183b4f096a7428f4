package com.misatix.android.bothermenotesadfree;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {
    private static final String TAG = "BootReceiver";
    /**
     * Action sent by AlarmManager at bothermenote alarm items.
     */
    public static final String WAKEUP_NOTE = "com.misatix.android.bothermenotesadfree.WAKEUP_NOTE";
    
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "onReceive()");
		boolean onWakeupNote = false;
		if (intent != null && intent.getAction().equals(WAKEUP_NOTE))
			onWakeupNote = true;
		// The data is expected as six characters of prefix then "id,alarmType[,sound]"; e.g. a
		// remainder "12,3" gives note 12, type 3. Any parse failure, as on boot, keeps -1, 0 and
		// null, which add no extras below.
		Uri myUri = intent.getData();
		int typeOfAlarmTriggered = 0;
		long whichNoteTriggered = -1;
		String filespec = null;
		try {
			// in case of boot it is null or whatever, so just ignore boot intent
			String myUriSchemeSpecific = myUri.toString().substring(6);
			String[] strArr = myUriSchemeSpecific.split(",");
			whichNoteTriggered = Integer.parseInt(strArr[0]);
			typeOfAlarmTriggered = Integer.parseInt(strArr[1]);
			if (strArr.length > 2) {
				filespec = strArr[2];
			}
		} catch (Exception e) {
			Log.d(TAG, ": " + e);
		}
		
		// check if we have botherme note to show
		boolean showBMNs = false;
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
    	
    	// The database is scanned for a due alarm only when neither display option is on and this
    	// is no wakeup; otherwise the service starts anyway.
    	if (!prefs.getBoolean("showBotherMeNoteOnUnlock", true)
    			&& !prefs.getBoolean("showBotherMeNoteOnScreenOn", false)
    			&& !onWakeupNote) {
    		// check if there are alarms
    		DataAdapter dataAdapter = new DataAdapter();
    		dataAdapter.open(true);
    		Cursor cursor = dataAdapter.fetchAllBotherMeNotes();
    		cursor.moveToFirst();
    		long timeNow = System.currentTimeMillis();
    		while (cursor.isAfterLast() == false) {
    			DataAdapter.BotherMeNoteInfo note = DataAdapter.createBotherMeNoteInfoFromCursor(cursor);
    			// Due means an alarm type above zero and an alarm time not after now.
    			if (note != null && note.getAlarmType() > 0 && note.getAlarmTime() <= timeNow) {
    				showBMNs = true;
    				break;
    			}
    			cursor.moveToNext();
    		}
    		cursor.close();
    		dataAdapter.close();
    	}
    	String idlist = prefs.getString("showBotherMeNotesOntop", "");
    	if (onWakeupNote
    		|| prefs.getBoolean("showBotherMeNoteOnScreenOn", false)
       		|| prefs.getBoolean("showBotherMeNoteOnUnlock", true)
       		|| idlist.length() > 0
       		|| showBMNs) {
            // we have some reason to start the NotificationService
    		Log.d(TAG, "we have some reason to start NotificationService");
    		Intent i = null;
    		if (onWakeupNote) {
    			i = new Intent(NotificationService.ACTION_ALERT, null, context, NotificationService.class);
    		} else {
    			// don't make it determine if can boot or not, as i need to start it for all reasons above
    			i = new Intent(context, NotificationService.class);
    		}
    		if (whichNoteTriggered != -1) {
    			i.putExtra("EXTRA_ID", whichNoteTriggered);
    		}
			// The sound path is only passed along with a nonzero alarm type.
			if (typeOfAlarmTriggered != 0) {
				i.putExtra("EXTRA_ALARM_TYPE", typeOfAlarmTriggered);
				if (filespec != null) {
					i.putExtra("EXTRA_ALARM_SOUND", filespec);
				}
			}
    		context.startService(i);
    	}
	}
}
