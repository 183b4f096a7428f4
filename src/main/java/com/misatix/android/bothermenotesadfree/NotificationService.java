/*
 * Runs a sticky background service that posts the app's status notification and turns alert
 * requests into a wake-up alert activity plus sound. It holds alerts back while the phone rings or
 * a call is active, and shows saved notes as floating overlay windows that can be dragged, resized
 * and drawn on. Callers start it with intents, and onStartCommand rebroadcasts alert and overlay
 * requests under PERMISSION_ALERT to the nested Receiver, which also hears unlock and screen-on.
 * Most state is static and shared, and onCreate must run first because it sets service, rand and
 * the overlay lists.
 */
package com.misatix.android.bothermenotesadfree;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * Fields are mostly static so the static Receiver and the Runnables can reach them without an
 * instance; service holds the live instance for the one place that needs it, creating
 * PlaySoundTask.
 */
public class NotificationService extends Service
{
    private static final String TAG = "NotificationService";    

    /**
     * Start-command action that posts the status notification from EXTRA_TEXT and
     * EXTRA_TICKER_TEXT; both extras must be present or only an error is logged.
     */
    public static final String ACTION_UPDATE =
            "com.misatix.android.bothermenotesadfree.ACTION_UPDATE";
    
    /**
     * Used both as a start-command action and as the broadcast action the Receiver listens for;
     * onStartCommand turns the first into the second.
     */
    public static final String ACTION_ALERT =
            "com.misatix.android.bothermenotesadfree.ACTION_ALERT";
    
    public static final String EXTRA_TEXT = "EXTRA_TEXT";

    public static final String EXTRA_TICKER_TEXT = "EXTRA_TICKER_TEXT";

    /**
     * Start-command and broadcast action for the overlay windows: the command syncs the saved id
     * list, the broadcast rebuilds the views in the Receiver.
     */
    public static final String ACTION_OVERLAY = "com.misatix.android.bothermenotesadfree.ACTION_OVERLAY";
    
    /**
     * When true on an ACTION_OVERLAY command, overlays whose ids are no longer in the saved list
     * are taken off screen before the rebuild.
     */
    public static final String EXTRA_REMOVE_OVERLAY = "EXTRA_REMOVE_OVERLAY";
    
    /**
     * When true on an ACTION_ALERT command, the receiver is re-registered instead of an alert
     * being broadcast.
     */
    public static final String EXTRA_REREGISTER_RECEIVERS = "EXTRA_REREGISTER_RECEIVERS";

    // held by this app alone (signature): the alert and overlay broadcasts are sent and taken with it
    static final String PERMISSION_ALERT = "com.misatix.android.bothermenotesadfree.permission.ALERT";

    /**
     * Id of the status notification; reusing it replaces the previous one, and onDestroy cancels
     * it.
     */
    static final int normalNoticeId = 13372342;

    /**
     * Separate id for the alarm-during-call notice so fireDelayedAlarms can cancel it without
     * touching the status notification.
     */
    static final int alarmNoticeId = 13372343;

    /**
     * Largest overlay width in pixels, set in updateCrackScreenViews so the window fits in 60% of
     * screen width and its 458:407 height fits in 60% of screen height; onTouch uses it as the
     * growth limit.
     */
    static int bigWidth;

    /**
     * Smallest width onTouch lets a screen edge squeeze an overlay to; never larger than bigWidth.
     */
    static int smallWidth;

    /**
     * Picks the random start position of each overlay; created in onCreate, so overlays can only
     * be built after it.
     */
    private static Random rand;

    /**
     * One receiver instance serves all four broadcast filters and is also the touch and click
     * listener of every overlay view.
     */
    private Receiver receiver;

    /**
     * Set in onCreate and cleared in onDestroy; the static Receiver needs it to create the inner
     * PlaySoundTask.
     */
    private static NotificationService service = null;

    /**
     * Registers the shared receiver for four actions; called from onCreate and again on a
     * re-register request after the old registration is dropped.
     */
    void myRegisterReceiver()
    {
        // the intents are only sent dynamically
        IntentFilter intentFilter  = new IntentFilter(ACTION_ALERT);
        // The app's own actions need the sender to hold PERMISSION_ALERT; the two screen actions
        // below come from the system and are registered without one.
        registerReceiver(receiver, intentFilter, PERMISSION_ALERT, null);
        intentFilter  = new IntentFilter(ACTION_OVERLAY);
        registerReceiver(receiver, intentFilter, PERMISSION_ALERT, null);
        intentFilter  = new IntentFilter(Intent.ACTION_USER_PRESENT);
        registerReceiver(receiver, intentFilter);
        intentFilter  = new IntentFilter(Intent.ACTION_SCREEN_ON);
        registerReceiver(receiver, intentFilter);
    }
    
    /**
     * Sets up the static state the rest of the class relies on, then requests an update and starts
     * listening to call state.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        
        Log.d(TAG, "onCreate()");
        
        // The Receiver reads this to start PlaySoundTask on this instance.
        service = this;

        rand = new Random();

        receiver = new Receiver();
        myRegisterReceiver();
        
        // The static lists are created once per process; onDestroy empties aots through
        // removeCrackScreenView, so the loop below refills it from the saved ids.
        if (alwaysOnTopIds == null) {
            alwaysOnTopIds = new NoteManagerActivity.NoteIdList(this);
            aots = new ArrayList<>();
        }
        alwaysOnTopIds.retrieveFromPreferences();
        for (long id : alwaysOnTopIds.m_list) {
            aots.add(new AlwaysOnTopNote(id));
        }
        // The overlay broadcast makes the Receiver inflate and add a window for every saved id.
        if (!aots.isEmpty()) {
            sendBroadcast(new Intent(ACTION_OVERLAY), PERMISSION_ALERT);
        }
        
        // Asks UpdateService for an update right away; the same request is sent on screen-on and
        // after a drawing is saved.
        startService(new Intent(
                UpdateService.ACTION_UPDATE, null,
                this, UpdateService.class));

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Call-state changes drive isRinging, isCalling and first5minOfCall, which decide whether
        // alerts are delayed.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }
    
    /**
     * Undoes onCreate: removes the notification, the receiver, every overlay window and the call
     * listener.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        Log.d(TAG, "onDestroy()");

        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                .cancel(normalNoticeId);
        
        unregisterReceiver(receiver);

        // A negative id makes removeCrackScreenView remove every overlay rather than one.
        aotIdToRemove = -1;
        removeCrackScreenView();

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        
        service = null;
    }

    /**
     * Dispatches by action; a null intent, possible after a sticky restart, or an unknown action
     * does nothing but return START_STICKY.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = (intent != null) ? intent.getAction() : null;
        
        Log.d(TAG, String.format("onStartCommand() - intent: %s", action));
        
        if (action != null) {
            if (action.equals(ACTION_UPDATE)) {
                SharedPreferences prefs =
                        PreferenceManager.getDefaultSharedPreferences(App.getContext());
                // The notification is skipped entirely when the user turned notifications off.
                if (!prefs.getBoolean("disableNotifications", false)) {
                    String text = intent.getStringExtra(EXTRA_TEXT);
                    String tickerText = intent.getStringExtra(EXTRA_TICKER_TEXT);
                    if (text != null && tickerText != null) {
                        showNotification(text, tickerText, normalNoticeId);
                    } else {
                        Log.e(TAG, "One or more extras are missing.");
                    }
                }
            } else if (action.equals(ACTION_ALERT)) {
                // Unregistering first drops all four current filters of the receiver before the
                // same four are registered again.
                if (intent.getBooleanExtra(EXTRA_REREGISTER_RECEIVERS, false)) {
                    unregisterReceiver(receiver);
                    myRegisterReceiver();
                } else {
                    // Copies the five alert extras onto a broadcast, with type 0, id -1 and false
                    // flags when missing, so the Receiver treats alerts from commands like those
                    // replayed by fireDelayedAlarms.
                    Intent alertIntent = new Intent(ACTION_ALERT);
                    alertIntent.putExtra("EXTRA_ALARM_TYPE", intent.getIntExtra("EXTRA_ALARM_TYPE", 0));
                    alertIntent.putExtra("EXTRA_ALARM_SOUND", intent.getStringExtra("EXTRA_ALARM_SOUND"));
                    alertIntent.putExtra("EXTRA_ID", intent.getLongExtra("EXTRA_ID", -1));
                    alertIntent.putExtra("EXTRA_LIKE_BUGME", intent.getBooleanExtra("EXTRA_LIKE_BUGME",  false));
                    alertIntent.putExtra("EXTRA_ENFORCE_BUGME", intent.getBooleanExtra("EXTRA_ENFORCE_BUGME", false));
                    sendBroadcast(alertIntent, PERMISSION_ALERT);
                }
            } else if (action.equals(ACTION_OVERLAY)) {
                // Reloads the id list from preferences so removals made elsewhere in the app are
                // seen here.
                alwaysOnTopIds.retrieveFromPreferences();
                if (intent.getBooleanExtra(EXTRA_REMOVE_OVERLAY, false)) {
                    // Iterator.remove lets entries be dropped while walking the list; an entry
                    // that never got a view is dropped without touching the window manager.
                    Iterator<AlwaysOnTopNote> itr = aots.iterator();
                    while (itr.hasNext()) {
                        AlwaysOnTopNote aot = itr.next();
                        if (!alwaysOnTopIds.containsId(aot.id)) {
                            if (aot.crackScreenView != null) {
                                wm.removeView(aot.crackScreenView);
                            }
                            itr.remove();
                        }
                    }
                }
                // Rebuilding happens in the Receiver through updateCrackScreenViews, which removes
                // and re-adds each remaining window.
                if (!alwaysOnTopIds.isEmpty()) {
                    sendBroadcast(new Intent(ACTION_OVERLAY), PERMISSION_ALERT);
                }
            }
        }
        
        // START_STICKY asks the system to recreate the service after it is killed, in which case
        // onStartCommand may get a null intent.
        return START_STICKY;
    }

    /**
     * The service is only started, never bound, so no binder is returned.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
    
    /**
     * Static so the Receiver and the Runnables can post without an instance; every resource and
     * service comes from App.getContext().
     */
    public static void showNotification(String text, String tickerText, int noticeId)
    {
        Log.d(TAG, String.format("showNotification: text=\"%s\", tickerText=\"%s\"", text, tickerText));

        Intent notificationIntent = new Intent(App.getContext(), NoteManagerActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with request code 0, so each
        // notification opens NoteManagerActivity with a fresh intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(App.getContext(), 0,
            notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        NotificationCompat.Builder notiBuild = new NotificationCompat.Builder(App.getContext());
        // The title is the app name and the body is tickerText; auto-cancel removes the
        // notification once it is tapped.
        notiBuild.setContentIntent(pendingIntent)
        .setSmallIcon(R.drawable.notestackplus)
        .setLargeIcon(BitmapFactory.decodeResource(App.getContext().getResources(), R.drawable.notestackplus))
        .setWhen(System.currentTimeMillis())
        .setAutoCancel(true)
        .setContentTitle(App.getContext().getResources().getString(R.string.app_name))
        .setContentText(tickerText);

        final Notification notice = notiBuild.getNotification();

        NotificationManager manager = (NotificationManager)App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Errors from posting are only logged, so a caller in a receiver or Runnable keeps going.
        try {
            manager.notify(noticeId, notice);
        }
        catch (Exception e) {
            Log.d(TAG, "showNotification(): " + e);
        }
    }    

    /**
     * Handles the alert, overlay, unlock and screen-on broadcasts and serves as touch and click
     * listener for every overlay view; being static, all its state lives in static fields.
     */
    private static class Receiver extends BroadcastReceiver implements View.OnTouchListener,
            View.OnClickListener
    {
        private static final String TAG = "NotificationService$Receiver";

        /**
         * Last touch position and time, shared across all overlays; onTouch compares against them
         * to tell a continuing drag or stroke from a new one.
         */
        static float lastX = 0f;
        static float lastY = 0f;
        static long lastTime = 0;
        /**
         * Overlay picked by the latest touch gesture; kept between events so a fast drag that
         * leaves the window's bounds still moves the same one.
         */
        static AlwaysOnTopNote aot = null;

        /**
         * Decides whether to open NoteAlert: for unlock or screen-on a preference or a pending
         * note decides, and for ACTION_ALERT the note must still exist and call state can delay
         * it; ACTION_OVERLAY instead rebuilds the overlay windows.
         */
        @SuppressLint({ "InlinedApi", "Wakelock" })
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            Log.d(TAG, String.format("onReceive() - intent: %s", action));

            boolean botherUserExtraWithNote = false;

            SharedPreferences prefs =
                    PreferenceManager.getDefaultSharedPreferences(App.getContext());

            // On unlock the database is scanned for any note that should bother the user now,
            // which forces the alert even when the unlock preference is off.
            if (action.equals(Intent.ACTION_USER_PRESENT)) {
                DataAdapter das = new DataAdapter();
                das.open(true);
                Cursor cursor = das.fetchAllBotherMeNotes();
                cursor.moveToFirst();
                long now = System.currentTimeMillis();
                while (!cursor.isAfterLast()) {
                    DataAdapter.BotherMeNoteInfo note = DataAdapter.createBotherMeNoteInfoFromCursor(cursor);
                    if (note != null) {
                        // && binds before ||: a note qualifies when its low three alarm-type bits
                        // are 1 or 2 and its alarm time has passed, or when its bug-me mode is 1
                        // whatever the time; one match ends the scan.
                        if (((note.getAlarmType() & 7) == 1
                        ||   (note.getAlarmType() & 7) == 2
                        ) && note.getAlarmTime() <= now
                        || note.getBugMeMode() == 1) {
                            botherUserExtraWithNote = true;
                            break;
                        }
                    }
                    cursor.moveToNext();
                }
                cursor.close();
                das.close();
            }
            
            // Screen-on also requests an update from UpdateService, whether or not an alert
            // follows.
            if (action.equals(Intent.ACTION_SCREEN_ON)) {
                App.getContext().startService(new Intent(UpdateService.ACTION_UPDATE,
                        null, App.getContext(), UpdateService.class));                
            }

            if (
                 action.equals(Intent.ACTION_USER_PRESENT) && prefs.getBoolean("showBotherMeNoteOnUnlock", true)
                 ||
                 action.equals(Intent.ACTION_SCREEN_ON) && prefs.getBoolean("showBotherMeNoteOnScreenOn", false)
                 ||
                 action.equals(ACTION_ALERT)
                 ||
                 botherUserExtraWithNote
               ) {
                // Unlock and screen-on broadcasts carry no EXTRA_ID, so id stays -1 for them.
                long id = intent.getLongExtra("EXTRA_ID", -1);
                DataAdapter.BotherMeNoteInfo note = null;
                // For an alert the note is re-read; if it was deleted since the alarm was set, the
                // broadcast is ignored.
                if (action.equals(ACTION_ALERT)) {
                    DataAdapter da = new DataAdapter();
                    da.open(true);
                    note = da.fetchBotherMeNote(id);
                    da.close();
                    
                    if (note == null) {
                        return;
                    }
                }
                
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);  
                // The wake lock turns the screen on dimmed for the alert and releases itself after
                // 7000 ms, so no release call is needed.
                PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK |
                        PowerManager.ACQUIRE_CAUSES_WAKEUP,
                    "KEEPONTOSHOWNOTE");
                wl.acquire(7000);

                Intent alertIntent = new Intent(context.getApplicationContext(), NoteAlert.class);
                alertIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                
                // Unlock and screen-on alerts are shown in bug-me style; an ACTION_ALERT only when
                // its extra says so.
                boolean likeBugMe = (action.equals(Intent.ACTION_USER_PRESENT)) ||
                                    (action.equals(Intent.ACTION_SCREEN_ON)) ||
                                    (intent.getBooleanExtra("EXTRA_LIKE_BUGME", false));

                boolean enforceBugMe = intent.getBooleanExtra("EXTRA_ENFORCE_BUGME", false);

                // Only plain alerts are held back by calls; bug-me and enforced alerts skip this
                // block.
                if (action.equals(ACTION_ALERT) && !likeBugMe && !enforceBugMe) {
                    // While ringing or calling, the alert's id is queued in delayedAlarms and the
                    // alert slot is freed; fireDelayedAlarms replays the queue after the call and
                    // ringForDelayedAlarms during it.
                    if (isRinging || isCalling) {
                        if (alarmAlertNoteId == -1) {
                            alarmAlertNoteId = id;
                        }
                        if (alarmAlertNoteId != -1) {
                            Log.d(TAG, "remember alarm");
                            if (delayedAlarms == null) {
                                delayedAlarms = new ArrayList<>();
                            }
                            delayedAlarms.add(Long.valueOf(id));
                            alarmAlertNoteId = -1;
                        }
                        // Posted under alarmNoticeId so the user sees the held-back alarm;
                        // fireDelayedAlarms cancels this notice.
                        if (!prefs.getBoolean("disableNotifications", false)) {
                            String text = App.getContext().getResources().getString(R.string.app_name);
                            String tickerText = "alarm during ring/call: " + note.getText();
                            if (text != null && tickerText != null) {
                                showNotification(text, tickerText, alarmNoticeId);
                            }
                        }
                    }
                
                    // During ringing nothing more happens: no sound and no activity.
                    if (isRinging) {
                        return;
                    }
                
                    // With no call the sound plays; during a call it plays only once
                    // first5minOfCall has been cleared by ringForDelayedAlarms.
                    if (!isCalling || !first5minOfCall) {
                        App.startAsyncTask(service.new PlaySoundTask(context, intent));
                    }

                    // The alert activity is not opened during a call; the alert was queued above.
                    if (isCalling) {
                        return;
                    }
                }
                
                // alarmAlertNoteId is a single slot where -1 means free; each broadcast reaching
                // this point schedules allowNextAlerts to free it 5 s later, and while it is taken
                // no further NoteAlert is started.
                myHandler.postDelayed(allowNextAlerts, 5*1000);
                // Example: an alarm for note 7 arrives with the slot free and no call, so the slot
                // becomes 7 and NoteAlert opens for note 7; a second alarm 2 s later finds the
                // slot taken and opens nothing.
                if (alarmAlertNoteId == -1 && !isCalling && !isRinging) {
                    alarmAlertNoteId = id;
                    // After unlock or screen-on id is -1, so the activity starts without EXTRA_ID.
                    if (alarmAlertNoteId != -1) {
                        alertIntent.putExtra("EXTRA_ID", alarmAlertNoteId);
                        alertIntent.putExtra("EXTRA_ALARM_TYPE", intent.getIntExtra("EXTRA_ALARM_TYPE", 0));
                    }
                    if (likeBugMe) {
                        alertIntent.putExtra("EXTRA_LIKE_BUGME", true);
                        // -2 keeps the slot taken for a bug-me alert until allowNextAlerts frees
                        // it.
                        alarmAlertNoteId = -2;
                    }
                    if (enforceBugMe) {
                        alertIntent.putExtra("EXTRA_ENFORCE_BUGME", true);
                    }
                    context.startActivity(alertIntent);
                }
            }
            else if (action.equals(ACTION_OVERLAY)) {
                // Rebuilds every overlay window with this receiver as its listener.
                updateCrackScreenViews(context, this);
            }
        }

        /**
         * For each saved id, finds or creates its overlay entry and, when the note's result file
         * exists, inflates the glass layout again and adds it as a phone-type window; the cast
         * requires context to be a NotificationService, since new entries are inner objects of it.
         */
        @SuppressLint("NewApi")
        static void updateCrackScreenViews(Context context, Receiver receiver) {
            DataAdapter da = new DataAdapter();
            for (long id : alwaysOnTopIds.m_list) {
                AlwaysOnTopNote aot = null;
                for (AlwaysOnTopNote aotIt : aots) {
                    if (aotIt.id == id) {
                        aot = aotIt;
                        break;
                    }
                }
                if (aot == null) {
                    aot = ((NotificationService) context).new AlwaysOnTopNote(id);
                    aots.add(aot);
                }
                // A note without a result file gets an entry but no window.
                File file = da.getFileStreamPath(DataAdapter.getResultFileName(id));
                if (file.exists()) {
                    wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                    int maxX;
                    int maxY;
                    // Display.getSize exists from API 13; older versions read width and height
                    // directly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                        Point size = new Point();
                        wm.getDefaultDisplay().getSize(size);
                        maxX = size.x;
                        maxY = size.y;
                    }
                    else {
                        maxX = wm.getDefaultDisplay().getWidth();
                        maxY = wm.getDefaultDisplay().getHeight();
                    }
                    // Example on a 1080x1920 screen: 916 exceeds 60% of 1080, so bigWidth is 648,
                    // whose height 648*407/458 = 575 fits in 1152; on 1920x1080, 916 fits the
                    // width but its height 814 exceeds 648, so bigWidth becomes 648*458/407 = 729.
                    bigWidth = 916;
                    if (bigWidth > maxX * 6/10) {
                        bigWidth = maxX * 6 / 10;
                    }
                    if (bigWidth * 407/458 > maxY * 6/10) {
                        bigWidth = (maxY * 6 / 10) * 458 / 407;
                    }
                    // smallWidth grows with density and screen size: density 3 gives 200, and 230
                    // needs both pixel dimensions at least 800 dp.
                    smallWidth = 160;
                    DisplayMetrics dm = context.getResources().getDisplayMetrics();
                    if (dm.density > 2f) {
                        smallWidth = 200;
                    }
                    if (dm.widthPixels >= 800 * dm.density
                            && dm.heightPixels >= 800 * dm.density) {
                        smallWidth = 230;
                    }
                    if (smallWidth > bigWidth) {
                        smallWidth = bigWidth;
                    }
                    // A first build makes full-size parameters, bigWidth by its 458:407 height;
                    // later builds keep the user's position and size and remove the old view
                    // first, since the new one is added with the same parameters.
                    if (aot.layParams == null) {
                        aot.layParams = new WindowManager.LayoutParams(
                                bigWidth, bigWidth * 407/458,
                                WindowManager.LayoutParams.TYPE_PHONE,
                                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                                PixelFormat.TRANSLUCENT);
                        aot.layParams.gravity = Gravity.TOP | Gravity.LEFT;
                        aot.layParams.setTitle("BotherMe Note");
                    }
                    else {
                        wm.removeView(aot.crackScreenView);
                    }
                    // A new entry or a changed screen width gets a random position while its size
                    // stays as it was; bigWidth is at most 60% of each dimension, so both nextInt
                    // bounds stay positive, e.g. 1080 - 648 gives x in 0..431.
                    if (aot.oldMaxX != maxX) {
                        aot.oldMaxX = maxX;
                        aot.layParams.x = rand.nextInt(maxX - bigWidth);
                        aot.layParams.y = rand.nextInt(maxY - bigWidth * 407/458);
                    }
                    aot.crackScreenView =
                        LayoutInflater.from(context).inflate(R.layout.glass, null, false);
                    // Touches anywhere on the view go to the receiver for dragging, resizing and
                    // drawing.
                    aot.crackScreenView.setOnTouchListener(receiver);
                    ImageView iv =
                        (ImageView) aot.crackScreenView.findViewById(R.id.glassView);
                    iv.setImageURI(Uri.fromFile(file));
                    ImageView closeButton =
                        (ImageView) aot.crackScreenView.findViewById(R.id.closeButton);
                    // ImageView.setAlpha(int) takes image alpha on the 0-255 scale, so 212 leaves
                    // the buttons slightly see-through.
                    closeButton.setAlpha(212);
                    closeButton.setOnClickListener(receiver);

                    // The open and edit buttons show only while DetectHomeScreen.areWeRunning() is
                    // false and the window is wider than midway between smallWidth and bigWidth,
                    // e.g. above 424 for 200 and 648; onTouch repeats this test after each resize.
                    boolean showExtraButtons = false;
                    boolean appRunning = DetectHomeScreen.areWeRunning();
                    if (   appRunning == false
                        && aot.layParams.width > (bigWidth+smallWidth)/2) {
                        showExtraButtons = true;
                    }

                    aot.openOrDiscardButton = (ImageView) aot.crackScreenView.findViewById(R.id.openOrDiscardButton);
                    aot.openOrDiscardButton.setAlpha(212);
                    aot.openOrDiscardButton.setVisibility(showExtraButtons ? View.VISIBLE : View.INVISIBLE);
                    aot.openOrDiscardButton.setOnClickListener(receiver);

                    // Holds the three line-width buttons; the edit button shows and hides it.
                    aot.lineWidthList = (LinearLayout) aot.crackScreenView.findViewById(R.id.lineWidthList);

                    ImageView line3Button =
                        (ImageView) aot.crackScreenView.findViewById(R.id.line3black);
                    line3Button.setOnClickListener(receiver);
                    ImageView line5Button =
                        (ImageView) aot.crackScreenView.findViewById(R.id.line5black);
                    line5Button.setOnClickListener(receiver);
                    ImageView line8Button =
                        (ImageView) aot.crackScreenView.findViewById(R.id.line8black);
                    line8Button.setOnClickListener(receiver);

                    aot.editOrSaveButton = (ImageView) aot.crackScreenView.findViewById(R.id.editOrSaveButton);
                    aot.editOrSaveButton.setVisibility(showExtraButtons ? View.VISIBLE : View.INVISIBLE);
                    aot.editOrSaveButton.setOnClickListener(receiver);
                    aot.editOrSaveButton.setAlpha(212);

                    // Adding with the stored parameters puts the window back where the user last
                    // left it.
                    wm.addView(aot.crackScreenView, aot.layParams);
                }
            }
        }
        
        /**
         * Raw screen coordinates are used so motion stays consistent while the window itself
         * moves; a gap of 100 ms or more starts a new gesture and re-picks the overlay under the
         * finger, faster events keep the previous one.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            float x = event.getRawX();
            float y = event.getRawY();
            long t = System.currentTimeMillis();

            if (t - lastTime >= 100) {
                // When overlays overlap, the last one in aots that contains the point wins, since
                // the loop doesn't stop at the first match.
                for (AlwaysOnTopNote aotIt : aots) {
                    if (aotIt.layParams != null &&
                        x >= aotIt.layParams.x && y >= aotIt.layParams.y &&
                        x <= aotIt.layParams.x + aotIt.layParams.width &&
                        y <= aotIt.layParams.y + aotIt.layParams.height) {
                        aot = aotIt;
                    }
                }
            }

            // No overlay has been hit yet, so false lets the event pass on.
            if (aot == null) {
                return false;
            }

            if (aot.paintMode) {
                float dx = x - lastX;
                float dy = y - lastY;

                if (aot.paths == null) {
                    aot.paths = new ArrayList();
                }

                // A point within 100 px on both axes and 200 ms of the last one extends the
                // current stroke, otherwise a new path starts with a zero-length line; points are
                // made relative to the window and divided by scale, so a full window spans about
                // 458 by 407 stored units.
                if (Math.abs(dx) < 100 && Math.abs(dy) < 100 && t - lastTime < 200) {
                    // The new segment reuses the start point of the path's last line and ends at
                    // the touch.
                    DrawingHelpers.Line line = aot.currentPath.lines.get(aot.currentPath.lines.size()-1);
                    aot.currentPath.lines.add(new DrawingHelpers.Line(line.x1, line.y1,
                            (x - aot.layParams.x)/aot.scale, (y - aot.layParams.y)/aot.scale));
                } else {
                    aot.currentPath = new DrawingHelpers.DrawingPath();
                    aot.currentPath.paint = DrawingHelpers.getDefaultPaint();
                    aot.currentPath.paint.setColor(aot.paintColor);
                    aot.currentPath.paint.setStrokeWidth(aot.paintWidth);
                    aot.currentPath.lines.add(new DrawingHelpers.Line((x - aot.layParams.x)/aot.scale, (y - aot.layParams.y)/aot.scale, (x - aot.layParams.x)/aot.scale, (y - aot.layParams.y)/aot.scale));
                    aot.paths.add(aot.currentPath);
                }

                // The scale matrix maps stored units back to window pixels when the paths are
                // drawn onto the bitmap.
                Canvas tempCanvas = new Canvas(aot.drawBitmap);
                Matrix matrix = new Matrix();
                matrix.postScale(aot.scale, aot.scale);
                tempCanvas.setMatrix(matrix);
                DrawingHelpers.drawPaths(tempCanvas, aot.paths, 0, false);

                ImageView drawView = (ImageView) aot.crackScreenView.findViewById(R.id.drawing);
                drawView.setImageBitmap(aot.drawBitmap);
            } else {
                // Outside paint mode, an event within 100 ms of the last moves the window by the
                // finger's delta; lastX + lastY > 0 skips the first touch, when both are still 0.
                if (lastX + lastY > 0 && t - lastTime < 100) {
                    int maxY = wm.getDefaultDisplay().getHeight();
                    int maxX = wm.getDefaultDisplay().getWidth();
                    if (aot.layParams != null) {
                        aot.layParams.x = aot.layParams.x + (int)(x - lastX);
                        aot.layParams.y = aot.layParams.y + (int)(y - lastY);
                        // shrinked records that an edge was hit in this event, which turns off
                        // growing back and the aspect widening below.
                        boolean shrinked = false;
                        // Past the left edge the overshoot is taken off the width instead of
                        // moving off screen: x 100 dragged left by 150 gives x -50, so width 648
                        // becomes 598 at x 0; it never drops below smallWidth.
                        if (aot.layParams.x <= 0) {
                            aot.layParams.width += aot.layParams.x;
                            aot.layParams.x = 0;
                            if (aot.layParams.width < smallWidth) {
                                aot.layParams.width = smallWidth;
                            }
                            shrinked = true;
                        }
                        else if (aot.layParams.x + aot.layParams.width >= maxX) {
                            // Past the right edge at least smallWidth stays on screen, and the
                            // width is cut so the window ends exactly at maxX.
                            if (aot.layParams.x > maxX - smallWidth) {
                                aot.layParams.x = maxX - smallWidth;
                            }
                            aot.layParams.width = maxX - aot.layParams.x;
                            shrinked = true;
                        }
                        // The top and bottom edges work like the left and right ones, with
                        // smallWidth*407/458 as the least height.
                        if (aot.layParams.y <= 0) {
                            aot.layParams.height += aot.layParams.y;
                            aot.layParams.y = 0;
                            if (aot.layParams.height < smallWidth * 407/458) {
                                aot.layParams.height = smallWidth * 407/458;
                            }
                            shrinked = true;
                        }
                        else if (aot.layParams.y + aot.layParams.height >= maxY) {
                            if (aot.layParams.y -1 > maxY - smallWidth * 407/458) {
                                aot.layParams.y = maxY - smallWidth * 407/458;
                            }
                            aot.layParams.height = maxY - aot.layParams.y;
                            shrinked = true;
                        }
                        // A window narrower than bigWidth and away from the edges grows back while
                        // dragged: xBigger is the leftward motion, capped so the width ends at
                        // most at bigWidth; a negative xBigger, finger moving right, also widens
                        // it, extending to the left.
                        if (aot.layParams.width < bigWidth && !shrinked) {
                            int xBigger = (int)(lastX - x);
                            if (aot.layParams.width + xBigger > bigWidth) {
                                xBigger = bigWidth - aot.layParams.width;
                            }
                            else if (aot.layParams.width - xBigger > bigWidth) {
                                xBigger = aot.layParams.width - bigWidth;
                            }
                            // If extending left would pass the screen edge, only the room to the
                            // left is added and x becomes 0.
                            if (aot.layParams.x + xBigger < 0) {
                                aot.layParams.width += aot.layParams.x;
                                aot.layParams.x = 0;
                            }
                            else if (xBigger < 0){
                                aot.layParams.width -= xBigger;
                                aot.layParams.x += xBigger;
                            }
                            else if (aot.layParams.width + xBigger < maxX) {
                                // Otherwise width grows by xBigger, or is set so the window
                                // reaches maxX.
                                aot.layParams.width += xBigger;
                            }
                            else {
                                aot.layParams.width = maxX - aot.layParams.x;
                            }
                        }
                        // Height follows the same rules as width, with bigWidth*407/458 as its
                        // limit.
                        if (aot.layParams.height < bigWidth * 407/458 && !shrinked) {
                            int yBigger = (int)(lastY - y);
                            if (aot.layParams.height + yBigger > bigWidth * 407/458) {
                                yBigger = bigWidth * 407/458 - aot.layParams.height;
                            }
                            else if (aot.layParams.height - yBigger > bigWidth * 407/458) {
                                yBigger = aot.layParams.height - bigWidth * 407/458;
                            }
                            if (aot.layParams.y + yBigger < 0) {
                                aot.layParams.height += aot.layParams.y;
                                aot.layParams.y = 0;
                            }
                            else if (yBigger < 0){
                                aot.layParams.height -= yBigger;
                                aot.layParams.y += yBigger;
                            }
                            else if (aot.layParams.height + yBigger < maxY) {
                                aot.layParams.height += yBigger;
                            }
                            else {
                                aot.layParams.height = maxY - aot.layParams.y;
                            }
                        }
                        // With no edge hit, the short side is grown back to the 458:407 shape
                        // around the centre; e.g. width 400 and height 400 at x 300 on a 1080
                        // screen give newWidth 400*458/407 = 450, so x becomes 275 and width 450.
                        if (!shrinked) {
                            if (aot.layParams.height > aot.layParams.width * 407/458 + 1) {
                                float newWidth = aot.layParams.height * 458/407;
                                // Growth is limited to twice the room on each side, so the window
                                // stays centred on the same point and on screen.
                                if (aot.layParams.x < (newWidth - aot.layParams.width)/2) {
                                    newWidth = aot.layParams.width + aot.layParams.x * 2;
                                }
                                if (aot.layParams.x + aot.layParams.width + (newWidth - aot.layParams.width)/2 > maxX) {
                                     newWidth = aot.layParams.width + (maxX - aot.layParams.x - aot.layParams.width) * 2;
                                }
                                aot.layParams.x -= (int)(newWidth - aot.layParams.width)/2;
                                aot.layParams.width = (int)newWidth;
                            } else if (aot.layParams.width > aot.layParams.height * 458/407 + 1) {
                                float newHeight = aot.layParams.width * 407/458;
                                if (aot.layParams.y < (newHeight - aot.layParams.height)/2) {
                                    newHeight = aot.layParams.height + aot.layParams.y * 2;
                                }
                                if (aot.layParams.y + aot.layParams.height + (newHeight - aot.layParams.height)/2 > maxY) {
                                    newHeight = aot.layParams.height + (maxY - aot.layParams.y - aot.layParams.height) * 2;
                                }
                                aot.layParams.y -= (int)(newHeight - aot.layParams.height)/2;
                                aot.layParams.height = (int)newHeight;
                            }
                        }
                        // Whichever side exceeds the 458:407 shape by more than 2 px is cut,
                        // moving half the excess to keep it centred; after the left-edge example,
                        // height 575 exceeds 598*407/458 = 531, so height becomes 531 and y moves
                        // down 22.
                        if (aot.layParams.height - 2 > aot.layParams.width * 407/458) {
                            int ydiff = aot.layParams.height - aot.layParams.width * 407/458;
                            aot.layParams.height -= ydiff;
                            aot.layParams.y += ydiff/2;
                        }
                        else if (aot.layParams.width - 2 > aot.layParams.height * 458/407) {
                            int xdiff = aot.layParams.width - aot.layParams.height * 458/407;
                            aot.layParams.width -= xdiff;
                            aot.layParams.x += xdiff/2;
                        }

                        boolean showExtraButtons = false;
                        boolean appRunning = DetectHomeScreen.areWeRunning();
                        if (   appRunning == false
                            && aot.layParams.width > (bigWidth+smallWidth)/2) {
                            showExtraButtons = true;
                        }
                        aot.openOrDiscardButton.setVisibility(showExtraButtons ? View.VISIBLE : View.INVISIBLE);
                        aot.editOrSaveButton.setVisibility(showExtraButtons ? View.VISIBLE : View.INVISIBLE);

                        // A failed layout update is only logged; the stored parameters keep the
                        // new values.
                        try {
                            wm.updateViewLayout(aot.crackScreenView, aot.layParams);
                        }
                        catch (Exception e) {
                            Log.d(TAG, "onTouch(): " + e);
                        }
                    }
                }
            }

            // Stored last so the next event's timing and distance tests compare against this one.
            lastX = x;
            lastY = y;
            lastTime = t;
            
            return true;
        }

        /**
         * Finds the overlay owning the clicked view, then acts by view id; every click is ignored
         * while a drawing is being saved, so no button can change an overlay mid-save.
         */
        @Override
        public void onClick(View v)
        {
            Log.d(TAG, "onClick()");

            // Buttons sit inside nested LinearLayouts, so the walk climbs past them to the
            // inflated root, which is matched against each overlay's view.
            View p = (View) v.getParent();
            while (p instanceof LinearLayout) {
                p = (View) p.getParent();
            }
            AlwaysOnTopNote aot = null;
            for (AlwaysOnTopNote aotIt : aots) {
                if (p == aotIt.crackScreenView) {
                    aot = aotIt;
                    break;
                }
            }
            if (aot == null || savingInProgress) {
                return;
            }

            if (v.getId() == R.id.closeButton) {
                // Any pending removal is cancelled first; the id is taken out of the saved list
                // and the window removal runs later through myHandler.
                myHandler.removeCallbacks(removeCrackScreenNote);
                aotIdToRemove = aot.id;
                alwaysOnTopIds.removeId(aotIdToRemove);
                myHandler.post(removeCrackScreenNote);
            }

            if (v.getId() == R.id.editOrSaveButton) {

                // Outside paint mode the edit button only toggles the width list: XOR with
                // INVISIBLE flips between VISIBLE (0) and INVISIBLE (4).
                if (!aot.paintMode) {
                    aot.lineWidthList.setVisibility(aot.lineWidthList.getVisibility() ^ View.INVISIBLE);
                } else {
                    // In paint mode it saves: the buttons are hidden and savingInProgress blocks
                    // clicks until finishSaving runs after CommitChangesTask.
                    aot.paintMode = false;
                    savingInProgress = true;
                    aot.openOrDiscardButton.setVisibility(View.INVISIBLE);
                    aot.lineWidthList.setVisibility(View.INVISIBLE);
                    aot.editOrSaveButton.setVisibility(View.INVISIBLE);

                    CommitChangesTask commitChangesTask = new CommitChangesTask(aot);
                    App.startAsyncTask(commitChangesTask);

                    ImageView drawView = (ImageView) aot.crackScreenView.findViewById(R.id.drawing);
                    drawView.setVisibility(View.INVISIBLE);
                }
            }

            // Close and edit clicks also reach this switch and go to the default branch.
            switch (v.getId()) {
                case R.id.line3black:
                case R.id.line5black:
                case R.id.line8black:
                    // Choosing a width enters paint mode; the bitmap is made once at the current
                    // window size and kept until save or discard, while scale is recomputed, e.g.
                    // 648 by 575 gives min(1.415, 1.413) = 1.413.
                    aot.paintMode = true;
                    switch (v.getId()) {
                        case R.id.line3black: aot.paintWidth = 3f; break;
                        case R.id.line5black: aot.paintWidth = 5f; break;
                        case R.id.line8black: aot.paintWidth = 8f; break;
                    }
                    aot.lineWidthList.setVisibility(View.INVISIBLE);
                    ImageView drawView = (ImageView) aot.crackScreenView.findViewById(R.id.drawing);
                    drawView.setVisibility(View.VISIBLE);

                    if (aot.drawBitmap == null) {
                        aot.drawBitmap = Bitmap.createBitmap(aot.layParams.width, aot.layParams.height,
                                Bitmap.Config.ARGB_8888);
                    }
                    aot.scale = Math.min((float)aot.layParams.width/458f, (float)aot.layParams.height/407f);

                    drawView.setImageBitmap(aot.drawBitmap);

                    aot.openOrDiscardButton.setImageResource(R.drawable.discard);
                    aot.editOrSaveButton.setImageResource(R.drawable.save);
                    break;
                case R.id.openOrDiscardButton:
                    // Discarding drops the unsaved strokes and bitmap and puts back the open and
                    // draw icons.
                    if (aot.paintMode) {
                        aot.paintMode = false;
                        aot.paths = null;
                        aot.drawBitmap = null;

                        aot.openOrDiscardButton.setImageResource(R.drawable.open);
                        aot.lineWidthList.setVisibility(View.INVISIBLE);
                        aot.editOrSaveButton.setImageResource(R.drawable.draw2);

                        ImageView drawView2 = (ImageView) aot.crackScreenView.findViewById(R.id.drawing);
                        drawView2.setVisibility(View.INVISIBLE);

                        break;
                    }
                    // fall through to open
                default:
                // Reached by the open button outside paint mode and by close and edit clicks;
                // those others bring the manager forward only while NoteManagerActivity.isPaused
                // is false.
                if (v.getId() == R.id.openOrDiscardButton || !NoteManagerActivity.isPaused) {
                    Intent managerIntent = new Intent(App.getContext(), NoteManagerActivity.class);
                    managerIntent.addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_SINGLE_TOP |
                            Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    App.getContext().startActivity(managerIntent);
                    break;
                }
            }
        }

        /**
         * Saves an overlay's strokes off the main thread, then posts finishSaving to refresh the
         * overlay and re-enable clicks.
         */
        private class CommitChangesTask extends AsyncTask<Void, Void, Boolean> {

            AlwaysOnTopNote aot;

            public CommitChangesTask(AlwaysOnTopNote aot) {
                this.aot = aot;
            }

            @Override
            protected void onPreExecute () {
            }

            @Override
            protected Boolean doInBackground(Void... params) {

                // With no strokes nothing is written, but finishing still runs so the buttons come
                // back.
                if (aot.paths != null && aot.paths.size() > 0) {

                    DataAdapter da = new DataAdapter();
                    da.open(false);
                    DataAdapter.BotherMeNoteInfo note = da.fetchBotherMeNote(aot.id);
                    // For a note that already has a drawing, the saved paths are loaded and the
                    // new ones appended, so the file holds old and new strokes together; if
                    // loading fails only the new strokes are kept.
                    if (note.hasDrawing()) {
                        try {
                            ArrayList oldPaths = da.getPathsFromDrawingFile(aot.id);
                            if (oldPaths != null) {
                                oldPaths.addAll(aot.paths);
                                aot.paths = oldPaths;
                            }
                        }
                        catch (Exception e) {
                            Log.d(TAG, "onClick1(): " + e);
                        }
                    }
                    // The flag is stored in the database before the path file is written.
                    note.setHasDrawing(true);
                    da.updateBotherMeNote(note);
                    da.close();
                    try {
                        da.putPathsToDrawingFile(aot.id, aot.paths);
                    }
                    catch (Exception e) {
                        Log.d(TAG, "onClick2(): " + e);
                    }
                    
                    DrawingHelpers.renderAndSaveNoteAndPreview(App.getContext(), da, note);

                    // When the sheet template has a bitmap, a PNG of the sheet with all paths
                    // drawn over it, aged by the note's age in days, is written to the note's
                    // sheet file.
                    int sheetType = note.getSheetType();
                    Bitmap resourceBitmap =
                            TemplateManager.getSheetBitmap(App.getContext(), sheetType);
                    if (resourceBitmap != null) {
                        Bitmap maskBitmap =
                            TemplateManager.getMaskBitmap(App.getContext(), sheetType);
                        Bitmap sheetBitmap = DrawingHelpers.getSheetBitmap(da, resourceBitmap,
                            maskBitmap, note);

                        Bitmap bitmap = Bitmap.createBitmap(
                            sheetBitmap.getWidth(),
                            sheetBitmap.getHeight(),
                            Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bitmap);
                        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
                        Matrix matrix = new Matrix();
                        canvas.drawBitmap(sheetBitmap, matrix, paint);
                        DrawingHelpers.drawPaths(canvas, aot.paths, note.getAgeInDays(), true);

                        try {
                            FileOutputStream f = da.openSheetFileOutput(aot.id);
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, f);
                            f.close();
                        }
                        catch (Exception e) {
                            Log.d(TAG, "doInBackground(): " + e);
                        }
                    }

                    // UpdateService is asked to refresh once the files are written.
                    App.getContext().startService(new Intent(UpdateService.ACTION_UPDATE,
                            null, App.getContext(), UpdateService.class));
         }

                // The overlay is handed to finishSaving through a static field, so only one save
                // can be in flight; savingInProgress keeps a second from starting.
                finishSavingAot = aot;
                return true;
            }

            @Override
            protected void onPostExecute(Boolean valid) {
                myHandler.post(finishSaving);
            }
        }
    }

    /**
     * Overlay entries, one per saved id once updateCrackScreenViews has run; walked by the touch,
     * click and removal code.
     */
    private static List<AlwaysOnTopNote> aots;

    /**
     * Per-overlay state: window parameters, inflated view and buttons, and the drawing in
     * progress; an inner class, so creating one needs a NotificationService instance.
     */
    class AlwaysOnTopNote {
        /**
         * Null until the first build; then kept across rebuilds so position and size persist.
         */
        WindowManager.LayoutParams layParams = null;
        long id;
        View crackScreenView = null;
        LinearLayout lineWidthList;

        ImageView openOrDiscardButton;
        ImageView editOrSaveButton;

        boolean paintMode = false;
        /**
         * Strokes in window-relative units divided by scale, drawn since paint mode began; null
         * outside a drawing session.
         */
        ArrayList paths;
        /**
         * Window-sized ARGB bitmap the strokes are drawn onto for display.
         */
        Bitmap drawBitmap;
        DrawingHelpers.DrawingPath currentPath;
        int paintColor = Color.BLACK;
        float paintWidth = 8f;
        /**
         * Pixels per stored unit, min(width/458, height/407), set when paint mode starts.
         */
        float scale = 1f;

        /**
         * Screen width at the last placement; a different width triggers a new random position.
         */
        int oldMaxX = 0;

        AlwaysOnTopNote(long id) {
            this.id = id;
        }
    }

    /**
     * Call-state flags written by phoneStateListener and read by onReceive.
     */
    private static boolean isRinging = false;
    private static boolean isCalling = false;
    /**
     * True from the start of a call until ringForDelayedAlarms runs; alert sounds are withheld
     * meanwhile.
     */
    private static boolean first5minOfCall = false;
    /**
     * Polled every 100 ms by PlaySoundTask, so clearing it stops the sound; each new task sets it
     * back to true.
     */
    public static boolean keepPlaying = true;
    /**
     * Runs the delayed work: freeing the alert slot, removing overlays, replaying alarms and
     * finishing saves.
     */
    private static Handler myHandler = new Handler();
    /**
     * Alert slot: -1 free, a note id or -2 after an alert activity starts, until allowNextAlerts
     * frees it 5 s later.
     */
    private static long alarmAlertNoteId = -1;
    /**
     * Set on the first overlay build; the removal and touch code use it afterwards.
     */
    private static WindowManager wm = null;
    /**
     * Ids of alerts held back during ringing or a call; null when none are queued.
     */
    private static ArrayList<Long> delayedAlarms;

    /**
     * Saved overlay ids, shared through preferences with NoteManagerActivity; created in onCreate.
     */
    private static NoteManagerActivity.NoteIdList alwaysOnTopIds = null;
    /**
     * Id for removeCrackScreenView; negative means remove all.
     */
    static long aotIdToRemove = -1;
    /**
     * The overlay whose save just finished, passed from CommitChangesTask to finishSaving.
     */
    static AlwaysOnTopNote finishSavingAot;

    /**
     * Instance field registered in onCreate and removed in onDestroy; its callbacks only touch
     * static state.
     */
    PhoneStateListener phoneStateListener =
        new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                Log.d(TAG, "onCallStateChanged(): state=" + state + ", #=" + incomingNumber);

                if (state == TelephonyManager.CALL_STATE_RINGING) {
                    // phone is ringing
                    isRinging = true;
                    isCalling = false;
                    first5minOfCall = false;
                } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                    // not on call: fire delayed alarms, if any
                    isRinging = false;
                    isCalling = false;
                    first5minOfCall = false;
                    if (delayedAlarms != null) {
                        // After 5 s of idle the queued alerts are replayed.
                        myHandler.postDelayed(fireDelayedAlarms, 5000);
                    }
                } else {
                    // A call is dialing, active or on hold
                    isRinging = false;
                    isCalling = true;
                    first5minOfCall = true;
                    if (delayedAlarms != null) {
                        // Five minutes into the call the queued alerts are rebroadcast and
                        // first5minOfCall is cleared.
                        myHandler.postDelayed(ringForDelayedAlarms, 300*1000);
                    }
                }
            }
        };

    /**
     * Wraps removeCrackScreenView so onClick can schedule it on myHandler and cancel a pending
     * one.
     */
    private static Runnable removeCrackScreenNote = new Runnable()
    {
        @Override
        public void run()
        {
            removeCrackScreenView();
        }
    };

    /**
     * Removes the window and entry for aotIdToRemove, or every entry when it is negative; an
     * exception is logged and ends the pass, leaving later entries in place.
     */
    static void removeCrackScreenView() {
        try {
            Iterator<AlwaysOnTopNote> itr = aots.iterator();
            while (itr.hasNext()) {
                AlwaysOnTopNote aot = itr.next();
                if (aotIdToRemove < 0 || aot.id == aotIdToRemove) {
                    if (aot.crackScreenView != null) {
                        wm.removeView(aot.crackScreenView);
                    }
                    itr.remove();
                }
            }
        }
        catch (Exception e) {
            Log.d(TAG, "removeCrackScreenView(): " + e);
        }
    }

    /**
     * Plays the alert sound on a background thread and stays there until it ends or keepPlaying is
     * cleared; an inner class, so it is created through the service instance.
     */
    private class PlaySoundTask extends AsyncTask<Void, Void, Boolean> {

        Context context;
        Intent intent;

        public PlaySoundTask(Context context, Intent intent) {
            this.context = context;
            this.intent = intent;
            keepPlaying = true;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // Type 2 in the low three bits plays the note's own sound URI; a missing extra counts
            // as type 1, which uses the default notification sound.
            int alarmType = intent.getIntExtra("EXTRA_ALARM_TYPE", 1);

            if ((alarmType & 7) == 2) {
                String sound = intent.getStringExtra("EXTRA_ALARM_SOUND");
                if (sound != null) {
                    // MediaPlayer.create returns null when the URI can't be played; that case and
                    // a null sound fall through to the notification sound.
                    MediaPlayer mp = MediaPlayer.create(context, Uri.parse(sound));
                    if (mp != null) {
                        mp.start();
                        // Polling every 100 ms lets keepPlaying stop playback; an interrupt only
                        // cuts one sleep short.
                        while (mp.isPlaying() && keepPlaying) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                            }
                        }
                        mp.stop();
                        mp.release();
                        return true;
                    }
               }
            }
            Uri notification =
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone ringtone = RingtoneManager.getRingtone(context, notification);
            if (ringtone != null) {
                ringtone.play();
                while (ringtone.isPlaying() && keepPlaying) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                }
                ringtone.stop();
            }

            return true;
       }
    }

    /**
     * Replays each queued alert as an ACTION_ALERT broadcast built from current note data, skips
     * deleted notes, removes the during-call notice, then empties the queue; the replays pass
     * through onReceive like fresh plain alerts.
     */
    private static Runnable fireDelayedAlarms = new Runnable() {
        @Override
        public void run() {
            if (delayedAlarms != null) {
                ((NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE))
                    .cancel(alarmNoticeId);
                DataAdapter da = new DataAdapter();
                da.open(true);
                for (int i = 0; i < delayedAlarms.size(); i++) {
                    DataAdapter.BotherMeNoteInfo note = da.fetchBotherMeNote(delayedAlarms.get(i));
                    if (note == null) { // deleted during the call
                        continue;
                    }
                    Intent alertIntent = new Intent(ACTION_ALERT);
                    alertIntent.putExtra("EXTRA_ID", note.getId());
                    alertIntent.putExtra("EXTRA_ALARM_TYPE", note.getAlarmType());
                    // The sound URI is added only for type 2, the type PlaySoundTask plays it for.
                    if ((note.getAlarmType() & 7) == 2
                    && note.getAlarmSound() != null) {
                        alertIntent.putExtra("EXTRA_ALARM_SOUND", note.getAlarmSound());
                    }
                    App.getContext().sendBroadcast(alertIntent, PERMISSION_ALERT);
                }
                da.close();
                delayedAlarms = null;
            }
        }
     };
     
     /**
      * Like fireDelayedAlarms but run during a call: it rebroadcasts each queued alert and posts
      * the during-call notice for it, keeping the queue.
      */
     private static Runnable ringForDelayedAlarms = new Runnable() {
        @Override
        public void run() {
            if (delayedAlarms != null) {
                DataAdapter da = new DataAdapter();
                da.open(true);
                for (int i = 0; i < delayedAlarms.size(); i++) {
                    DataAdapter.BotherMeNoteInfo note = da.fetchBotherMeNote(delayedAlarms.get(i));
                    if (note == null) { // deleted during the call
                        continue;
                    }
                    Intent alertIntent = new Intent(ACTION_ALERT);
                    alertIntent.putExtra("EXTRA_ID", note.getId());
                    alertIntent.putExtra("EXTRA_ALARM_TYPE", note.getAlarmType());
                    if ((note.getAlarmType() & 7) == 2
                    && note.getAlarmSound() != null) {
                        alertIntent.putExtra("EXTRA_ALARM_SOUND", note.getAlarmSound());
                    }
                    App.getContext().sendBroadcast(alertIntent, PERMISSION_ALERT);
                    SharedPreferences prefs =
                            PreferenceManager.getDefaultSharedPreferences(App.getContext());
                    if (!prefs.getBoolean("disableNotifications", false)) {
                        String text = App.getContext().getResources().getString(R.string.app_name);
                        String tickerText = "alarm during ringing: " + note.getText();
                        if (text != null && tickerText != null) {
                            showNotification(text, tickerText, alarmNoticeId);
                        }
                    }
                }
                da.close();
            }
            // do not delete delayed alarms: maybe ringing or calling still continues 
            first5minOfCall = false;
        }
    };

    /**
     * Frees the alert slot; posted 5 s after each alert that reaches the slot check.
     */
    private static Runnable allowNextAlerts = new Runnable() {
        @Override
        public void run()
        {
            alarmAlertNoteId = -1;
        }
    };

    /**
     * Runs on myHandler after CommitChangesTask: reloads the overlay image from the newly rendered
     * result file, drops the strokes and bitmap, brings back the open and draw buttons and
     * re-enables clicks.
     */
    static private Runnable finishSaving = new Runnable() {
        @Override
        public void run()
        {
            DataAdapter da = new DataAdapter();
            File file = da.getFileStreamPath(DataAdapter.getResultFileName(finishSavingAot.id));
            ImageView iv =
                    (ImageView) finishSavingAot.crackScreenView.findViewById(R.id.glassView);
            // Setting null first makes the ImageView reload, since setting the same URI again does
            // not reread the file.
            iv.setImageURI(null);
            iv.setImageURI(Uri.fromFile(file));
            finishSavingAot.paths = null;
            finishSavingAot.drawBitmap = null;
            finishSavingAot.openOrDiscardButton.setVisibility(View.VISIBLE);
            finishSavingAot.openOrDiscardButton.setImageResource(R.drawable.open);
            finishSavingAot.editOrSaveButton.setVisibility(View.VISIBLE);
            finishSavingAot.editOrSaveButton.setImageResource(R.drawable.draw2);
            savingInProgress = false;
        }
    };
    
    /**
     * True from a save click until finishSaving; onClick ignores every click meanwhile.
     */
    static boolean savingInProgress = false;
}
