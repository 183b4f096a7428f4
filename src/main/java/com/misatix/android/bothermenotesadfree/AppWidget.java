/*
 * Home-screen widget provider that opens NoteManagerActivity when a click broadcast arrives, and
 * passes each update request on to UpdateService with the widget ids. If the click carries extras,
 * the activity is asked to edit one note. Any other action goes to the AppWidgetProvider base
 * class, which dispatches the lifecycle callbacks such as onUpdate.
 */
package com.misatix.android.bothermenotesadfree;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class AppWidget extends AppWidgetProvider {
	
	public static final String ACTION_CLICK = "ACTION_CLICK";
    private static final String TAG = "AppWidget";
    
	@Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
		Log.d(TAG, String.format("onReceive() - intent: %s", action));
        
        if (action.equals(ACTION_CLICK)) {
        	Intent nmaIntent = new Intent(context, NoteManagerActivity.class);
        	Bundle b = intent.getExtras();
        	// Any extras at all switch the launch to ACTION_EDITNOTE with the note id, falling
        	// back to -1 if EXTRA_ID is absent. Without extras the activity starts with no action
        	// set.
        	if (b != null) {
        		nmaIntent.setAction("ACTION_EDITNOTE");
                long id = b.getLong("EXTRA_ID", -1);
                nmaIntent.putExtra("EXTRA_ID", id);
	        }
        	// NEW_TASK is required to start an activity from a receiver context. REORDER_TO_FRONT
        	// brings a running instance forward instead of stacking a second one.
        	nmaIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT |
        					   Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(nmaIntent);
        } else {
        	super.onReceive(context, intent);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d(TAG, "onUpdate(): #=" + appWidgetIds.length);
        if (appWidgetIds != null && appWidgetIds.length > 0) {
	        for (int i = 0; i < appWidgetIds.length; ++i) {
	            Log.d(TAG, "onUpdate(): id=" + appWidgetIds[i]);
	        }            
        }
        // Rendering is left to UpdateService. The ids travel under the standard AppWidgetManager
        // extra key, unchanged from the callback.
        Intent intent = new Intent(UpdateService.ACTION_UPDATE, null, context, UpdateService.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        context.startService(intent);
    }

}
