/*
 * Stores notes as rows of one SQLite table, and keeps each note's binary files either in the app's
 * files directory or in a folder on a mounted card. The static initializer parses `mount` output
 * to find card paths. A constructor then picks the table and data folder, and reInit checks that
 * folder by opening and closing the database once. Callers must call open before any create,
 * update, fetch or delete call, because these use the db field that open sets, and should call
 * close afterwards. BotherMeNoteInfo carries one row and converts it to and from key=value text,
 * while DatabaseHelper creates the table or upgrades older schemas one column at a time.
 */
package com.misatix.android.bothermenotesadfree;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class DataAdapter {
    /**
     * File name handed to SQLiteOpenHelper. reInit also looks for a file of this name under the
     * internal card's bothermenotesadfree folder, and prefers that folder when the file exists.
     */
    static final String DB_NAME = "data.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade, whose last step goes from 17 to 18, so a
     * new version needs a matching step there and the same column in onCreate.
     */
    private static final int DB_VERSION = 18;
    public static final String KEY_ROWID = "_id";
    /**
     * These column names also serve as ContentValues keys in create and update and as lookup names
     * in createBotherMeNoteInfoFromCursor, so renaming one changes the schema that all three rely
     * on.
     */
    public static final String EXTRA_TYPE = "type";
    public static final String EXTRA_TEXT = "text";
    /**
     * This column packs two values: the hue in the low 9 bits and the sheet type from bit 9
     * upward.
     */
    public static final String EXTRA_COLOR = "color";
    public static final String EXTRA_SOLID_COLOR = "hasSolidColor";
    public static final String EXTRA_PAINT_COLOR = "paintColor";
    public static final String EXTRA_FONT_TYPE = "fontType";
    public static final String EXTRA_FONT_SIZE = "fontSize";
    public static final String EXTRA_FONT_ALIGN = "fontAlign";
    public static final String EXTRA_CREATION_TIME = "creationTime";
    public static final String EXTRA_EXPIRATION_TIME = "expirationTime";
    public static final String EXTRA_AUTODELETE_TIME = "autoDeleteTime";
    public static final String EXTRA_RECEIVE_TIME = "receiveTime";
    public static final String EXTRA_SENT_TIME = "sentTime";
    public static final String EXTRA_ALARM_TYPE = "alarmType";
    public static final String EXTRA_ALARM_TIME = "alarmTime";
    public static final String EXTRA_ALARM_SOUND = "alarmSound";
    public static final String EXTRA_ALARM_EVENTID = "alarmEventId";
    public static final String EXTRA_SNOOZE_INTERVAL = "snoozeInterval";
    public static final String EXTRA_BUGME_MODE = "bugMeMode";
    public static final String EXTRA_MSG_FROM = "msgFrom";
    public static final String EXTRA_MSG_TO = "msgTo";
    public static final String EXTRA_MSG_GROUP = "msgGroup";
    public static final String EXTRA_SEND_STATE = "sendState";
    public static final String EXTRA_FONT_PATH = "fontPath";
    public static final String EXTRA_IDENT = "ident";
    public static final String EXTRA_PHOTO_CENTERX = "photoCenterX";
    public static final String EXTRA_PHOTO_CENTERY = "photoCenterY";
    public static final String EXTRA_PHOTO_SCALE = "photoScale";
    public static final String EXTRA_PHOTO_ANGLE = "photoAngle";

    /**
     * Each note's files are named prefix plus the row id in lower-case hex plus ".dat", so row 26
     * gives photo_1a.dat and row 255 gives drawing_ff.dat.
     */
    private static final String PHOTO_PREFIX = "photo_";
    private static final String DRAWING_PREFIX = "drawing_";
    private static final String PREVIEW_PREFIX = "preview_";
    private static final String SHEET_PREFIX = "sheet_";
    private static final String RESULT_PREFIX = "result_";

    /**
     * Filled in by ParseMountPoints. Being static, they are shared by every adapter in the process
     * and are only searched for again while still null.
     */
    public static String internalSdcard = null;
    public static String externalSdcard = null;

    /**
     * Runs the mount command, gathers its whole output and scans each line that mentions vfat,
     * exfat, sdcardfs or fuse. A vold block device whose mount point lacks sdcard0 becomes the
     * external card. A fuse device, an sdcardfs type or a vold sdcard0 mount becomes the internal
     * card. Each field is only set while still null, so the first matching line wins and later
     * calls never overwrite a found path.
     */
    static void ParseMountPoints() {

        // The mount table is read only when primary external storage reports mounted. Otherwise
        // only the final replacement step runs, and with no card found it changes nothing.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String buf = "";
            try {
                ProcessBuilder pb = new ProcessBuilder().command("mount").redirectErrorStream(true);
                Process process = pb.start();
                process.waitFor();
                java.io.InputStream is = process.getInputStream(); // Read the output
                byte[] bytes = new byte[1024];
                // Reads 1024-byte chunks until read returns -1, decoding each chunk with the
                // default charset and appending it to buf.
                for (int n; (n = is.read(bytes)) >= 0; ) {
                    buf += new String(bytes, 0, n);
                }
                is.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // each mount line reads: <device> <mount point> <filesystem type> <options> ...
            String[] lines = buf.split("\n");
            for (int i = 0; i < lines.length; i++) {
                if (lines[i].indexOf("vfat") != -1 || lines[i].indexOf("exfat") != -1 || lines[i].indexOf("sdcardfs") != -1 || lines[i].indexOf("fuse") != -1) {
                    // Splitting on single whitespace characters gives device, mount point and type
                    // as cols[0], cols[1] and cols[2]. For example, "/dev/block/vold/179:65
                    // /storage/sdcard1 vfat rw" contains block/vold and its mount point lacks
                    // sdcard0, so while externalSdcard is null it becomes /storage/sdcard1.
                    String[] cols = lines[i].split("\\s");
                    if (cols[0].indexOf("block/vold") != -1 && externalSdcard == null && !cols[1].contains("sdcard0")) {
                        externalSdcard = cols[1];
                    } else if (
                            (cols[0].indexOf("dev/fuse") != -1 ||
                            cols[2].equals("sdcardfs") ||
                            (cols[0].contains("block/vold") && cols[1].contains("sdcard0")))
                                    && internalSdcard == null) {
                        internalSdcard = cols[1];
                    }
                }
            }
        }
        // a found internal card is replaced by the standard external storage directory
        String someSdcard = Environment.getExternalStorageDirectory().getPath();
        // The swap only happens when the standard directory differs from the external card. If the
        // platform's external storage directory is the removable card itself, internalSdcard keeps
        // the parsed mount point.
        if (internalSdcard != null && !someSdcard.equals(externalSdcard)) {
            internalSdcard = someSdcard;
        }
    }

    /**
     * Parses again lazily while no external card is known, so on a device without one every call
     * reruns the mount command.
     */
    public static String getExternalSdcard() {
        if (externalSdcard == null)
            ParseMountPoints();
        return externalSdcard;
    }

    private static final String TAG = "DataAdapter";
    /**
     * A new helper is created on every open call. close works through this field, so calling close
     * before any open throws NullPointerException.
     */
    private DatabaseHelper dbHelper;
    /**
     * Handle used by every query, insert, update and delete. It stays null until the first
     * successful open.
     */
    private SQLiteDatabase db;
    /**
     * Either bothermenotesadfree or allnotes, set by the constructor. DatabaseHelper reads it when
     * creating or altering the table.
     */
    private String DB_TABLE;
    /**
     * Together with sdPath this decides getDataPath. It can be switched off again by reInit when
     * the card cannot be opened.
     */
    private boolean storeOnSD = false;
    private String sdPath;


    static {
        // Runs once when the class loads, so the card fields are already set before any
        // constructor checks them.
        ParseMountPoints();
    }

    /**
     * Uses the main notes table and applies the storeDataOnSD preference through reInit.
     */
    public DataAdapter() {
        DB_TABLE = "bothermenotesadfree";
        reInit();
    }

    /**
     * With forExImport true, uses the allnotes table in an allnotes folder on the internal card,
     * without reading preferences or test-opening the database. If no internal card is found,
     * storeOnSD stays false and files go to the app's own files directory. With false it behaves
     * like the no-argument constructor.
     */
    public DataAdapter(boolean forExImport) {
        if (forExImport) {
            DB_TABLE = "allnotes";
            if (internalSdcard == null) {
                ParseMountPoints();
            }
            if (internalSdcard != null) {
                sdPath = internalSdcard + File.separator + "allnotes";
                storeOnSD = true;
            }
        } else {
            DB_TABLE = "bothermenotesadfree";
            reInit();
        }
    }

    /**
     * Reads storeDataOnSD and, when it is set, chooses the external card but switches to the
     * internal card when a database file already exists there. One open and close checks the
     * chosen folder, and any exception turns the preference off. In every case where storeOnSD
     * ends up false, the internal database is then opened once, which runs onCreate or onUpgrade
     * before real use.
     */
    public void reInit() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
        storeOnSD = prefs.getBoolean("storeDataOnSD", false);
        if (storeOnSD) {
            if (externalSdcard == null) {
                ParseMountPoints();
            }
            if (externalSdcard == null && internalSdcard == null) {
                // no chance to store data on sd-card
                prefs.edit().putBoolean("storeDataOnSD", false).commit();
                storeOnSD = false;
            } else {
                sdPath = (externalSdcard != null ? externalSdcard : internalSdcard) + File.separator + "bothermenotesadfree";
                if (internalSdcard != null) {
                    // With an internal card at /storage/emulated/0, this checks
                    // /storage/emulated/0/bothermenotesadfree/data.db. An existing file there
                    // takes priority over the external card.
                    File f = new File(internalSdcard + File.separator + "bothermenotesadfree" + File.separator + DB_NAME);
                    if (f.exists()) {
                        sdPath = internalSdcard + File.separator + "bothermenotesadfree";
                    }
                }
                try {
                    // storeOnSD is still true at this point, so a failing open rethrows instead of
                    // ending the process. That lets the catch below fall back to internal storage.
                    this.open(true);
                    this.close();
                } catch (Exception e) {
                    prefs.edit().putBoolean("storeDataOnSD", false).commit();
                    storeOnSD = false;
                }
            }
        }
        // Also reached after the card check above failed, so the fallback database is opened and
        // prepared in the same call.
        if (!storeOnSD) {
            try {
                this.open(true);
                this.close();
            } catch (Exception e) {
                Log.d(TAG, "database error");
            }
        }
    }

    public boolean storesOnSD() {
        return storeOnSD;
    }

    /**
     * Creates a new helper and stores a readable or writable handle in db, returning this so calls
     * chain, for example new DataAdapter().open(false). On SQLiteException it rethrows for the
     * allnotes table or for card storage. Otherwise it waits 666 ms and kills its own process, so
     * nothing after the call runs.
     */
    public DataAdapter open(boolean readOnly) {
        dbHelper = new DatabaseHelper(App.getContext(), this);
        try {
            if (readOnly) {
                db = dbHelper.getReadableDatabase();
            } else {
                db = dbHelper.getWritableDatabase();
            }
        } catch (SQLiteException e) {
            Log.i(TAG, "Cant handle too new database version => exit: " + e);
            if (DB_TABLE.equals("allnotes") || storeOnSD) { // in case of export, or of the card that reInit falls back from, just rethrow
                throw e;
            }
            try {
                Thread.sleep(666);
            } catch (Exception ignored) {
            }
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        return this;
    }

    /**
     * Closes the helper and with it the handle in db. db keeps its reference but cannot be used
     * until the next open.
     */
    public void close() {
        dbHelper.close();
    }

    /**
     * Maps every field to its column, storing empty strings as NULL so they read back as null. It
     * needs a writable open. It returns the new row id and also writes it into info.
     * SQLiteDatabase.insert returns -1 instead of throwing on failure, in which case info's id
     * stays as it was.
     */
    public long createBotherMeNote(BotherMeNoteInfo info) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(EXTRA_TYPE, info.type);
        if (info.text != null && info.text.length() != 0) {
            initialValues.put(EXTRA_TEXT, info.text);
        } else {
            initialValues.putNull(EXTRA_TEXT);
        }
        // Packs hue and sheet type into one integer. With hue 200 and sheetType 3 this gives 200 |
        // 1536 = 1736. The hue must stay within 0..511, since larger values overlap the sheet-type
        // bits.
        initialValues.put(EXTRA_COLOR, info.hueValue | (info.sheetType << 9));
        initialValues.put(EXTRA_SOLID_COLOR, info.hasSolidColor ? 1 : 0);
        initialValues.put(EXTRA_PAINT_COLOR, info.paintColor);
        initialValues.put(EXTRA_FONT_TYPE, info.fontType);
        initialValues.put(EXTRA_FONT_SIZE, info.fontSize);
        initialValues.put(EXTRA_FONT_ALIGN, info.fontAlign);
        initialValues.put(EXTRA_CREATION_TIME, info.creationTime);
        initialValues.put(EXTRA_EXPIRATION_TIME, info.expirationTime);
        initialValues.put(EXTRA_AUTODELETE_TIME, info.autoDeleteTime);
        initialValues.put(EXTRA_RECEIVE_TIME, info.receiveTime);
        initialValues.put(EXTRA_SENT_TIME, info.sentTime);
        initialValues.put(EXTRA_ALARM_TYPE, info.alarmType);
        initialValues.put(EXTRA_ALARM_TIME, info.alarmTime);
        initialValues.put(EXTRA_ALARM_SOUND, info.alarmSound);
        initialValues.put(EXTRA_ALARM_EVENTID, info.alarmEventId);
        initialValues.put(EXTRA_SNOOZE_INTERVAL, info.snoozeInterval);
        initialValues.put(EXTRA_BUGME_MODE, info.bugMeMode);
        initialValues.put(EXTRA_SEND_STATE, info.sendState);
        if (info.msgFrom != null && info.msgFrom.length() != 0) {
            initialValues.put(EXTRA_MSG_FROM, info.msgFrom);
        } else {
            initialValues.putNull(EXTRA_MSG_FROM);
        }
        if (info.msgTo != null && info.msgTo.length() != 0) {
            initialValues.put(EXTRA_MSG_TO, info.msgTo);
        } else {
            initialValues.putNull(EXTRA_MSG_TO);
        }
        if (info.msgGroup != null && info.msgGroup.length() != 0) {
            initialValues.put(EXTRA_MSG_GROUP, info.msgGroup);
        } else {
            initialValues.putNull(EXTRA_MSG_GROUP);
        }
        if (info.fontPath != null && info.fontPath.length() != 0) {
            initialValues.put(EXTRA_FONT_PATH, info.fontPath);
        } else {
            initialValues.putNull(EXTRA_FONT_PATH);
        }
        if (info.ident != null && info.ident.length() != 0) {
            initialValues.put(EXTRA_IDENT, info.ident);
        } else {
            initialValues.putNull(EXTRA_IDENT);
        }
        initialValues.put(EXTRA_PHOTO_CENTERX, info.photoCenterX);
        initialValues.put(EXTRA_PHOTO_CENTERY, info.photoCenterY);
        initialValues.put(EXTRA_PHOTO_SCALE, info.photoScale);
        initialValues.put(EXTRA_PHOTO_ANGLE, info.photoAngle);

        long ret = db.insert(DB_TABLE, null, initialValues);
        if (ret != -1) {
            info.setId(ret);
        }
        return ret;
    }

    /**
     * Writes the same column mapping as createBotherMeNote to the row with info's id. It returns
     * true only when a row changed, so it returns false for a note whose id is not in the table,
     * such as 0 for a note never inserted.
     */
    public boolean updateBotherMeNote(BotherMeNoteInfo info) {
        ContentValues updateValues = new ContentValues();
        updateValues.put(EXTRA_TYPE, info.type);
        if (info.text != null && info.text.length() != 0) {
            updateValues.put(EXTRA_TEXT, info.text);
        } else {
            updateValues.putNull(EXTRA_TEXT);
        }
        updateValues.put(EXTRA_COLOR, info.hueValue | (info.sheetType << 9));
        updateValues.put(EXTRA_SOLID_COLOR, info.hasSolidColor ? 1 : 0);
        updateValues.put(EXTRA_PAINT_COLOR, info.paintColor);
        updateValues.put(EXTRA_FONT_TYPE, info.fontType);
        updateValues.put(EXTRA_FONT_SIZE, info.fontSize);
        updateValues.put(EXTRA_FONT_ALIGN, info.fontAlign);
        updateValues.put(EXTRA_CREATION_TIME, info.creationTime);
        updateValues.put(EXTRA_EXPIRATION_TIME, info.expirationTime);
        updateValues.put(EXTRA_AUTODELETE_TIME, info.autoDeleteTime);
        updateValues.put(EXTRA_RECEIVE_TIME, info.receiveTime);
        updateValues.put(EXTRA_SENT_TIME, info.sentTime);
        updateValues.put(EXTRA_ALARM_TYPE, info.alarmType);
        updateValues.put(EXTRA_ALARM_TIME, info.alarmTime);
        updateValues.put(EXTRA_ALARM_SOUND, info.alarmSound);
        updateValues.put(EXTRA_ALARM_EVENTID, info.alarmEventId);
        updateValues.put(EXTRA_SNOOZE_INTERVAL, info.snoozeInterval);
        updateValues.put(EXTRA_BUGME_MODE, info.bugMeMode);
        updateValues.put(EXTRA_SEND_STATE, info.sendState);
        if (info.msgFrom != null && info.msgFrom.length() != 0) {
            updateValues.put(EXTRA_MSG_FROM, info.msgFrom);
        } else {
            updateValues.putNull(EXTRA_MSG_FROM);
        }
        if (info.msgTo != null && info.msgTo.length() != 0) {
            updateValues.put(EXTRA_MSG_TO, info.msgTo);
        } else {
            updateValues.putNull(EXTRA_MSG_TO);
        }
        if (info.msgGroup != null && info.msgGroup.length() != 0) {
            updateValues.put(EXTRA_MSG_GROUP, info.msgGroup);
        } else {
            updateValues.putNull(EXTRA_MSG_GROUP);
        }
        if (info.fontPath != null && info.fontPath.length() != 0) {
            updateValues.put(EXTRA_FONT_PATH, info.fontPath);
        } else {
            updateValues.putNull(EXTRA_FONT_PATH);
        }
        if (info.ident != null && info.ident.length() != 0) {
            updateValues.put(EXTRA_IDENT, info.ident);
        } else {
            updateValues.putNull(EXTRA_IDENT);
        }
        updateValues.put(EXTRA_PHOTO_CENTERX, info.photoCenterX);
        updateValues.put(EXTRA_PHOTO_CENTERY, info.photoCenterY);
        updateValues.put(EXTRA_PHOTO_SCALE, info.photoScale);
        updateValues.put(EXTRA_PHOTO_ANGLE, info.photoAngle);
        // The where clause is built from the numeric id and matches at most one row, because _id
        // is the primary key.
        return db.update(DB_TABLE, updateValues, KEY_ROWID + "=" + info.getId(), null) != 0;
    }

    /**
     * Removes only the database row. The note's files stay on disk, unlike in deleteAll. Errors
     * are logged and reported as false.
     */
    public boolean deleteBotherMeNote(long rowId) {
        boolean ret = false;
        try {
            ret = db.delete(DB_TABLE, KEY_ROWID + "=" + rowId, null) != 0;
        } catch (Exception e) {
            Log.d(TAG, "deleteBotherMeNote(): " + e);
        }
        return ret;
    }

    /**
     * Works in two phases. First it walks every row and deletes that note's preview, sheet and
     * result files, plus its drawing and photo files when the type bits say it has them. Then it
     * deletes every row. A failure in the first phase is logged, and the row deletion still runs.
     * Returns true when at least one row was removed, so false for an empty table.
     */
    public boolean deleteAll() {
        boolean ret = false;
        try {
            Cursor cursor = fetchAllBotherMeNotes();
            if (cursor != null) {
                cursor.moveToFirst();
                while (cursor.isAfterLast() == false) {
                    DataAdapter.BotherMeNoteInfo info = DataAdapter.createBotherMeNoteInfoFromCursor(cursor);
                    // File.delete returns false for a missing file without throwing, so notes that
                    // lack some of these files are handled.
                    getFileStreamPath(getPreviewFileName(info.getId())).delete();
                    if (info.hasDrawing()) {
                        getFileStreamPath(getDrawingFileName(info.getId())).delete();
                    }
                    if (info.hasPhoto()) {
                        getFileStreamPath(getPhotoFileName(info.getId())).delete();
                    }
                    getFileStreamPath(getSheetFileName(info.getId())).delete();
                    getFileStreamPath(getResultFileName(info.getId())).delete();
                    cursor.moveToNext();
                }
                cursor.close();
            }
        } catch (Exception e) {
            Log.d(TAG, "deleteAll1(): " + e);
        }
        try {
            // _id is the primary key and never NULL, so this condition matches every row.
            ret = db.delete(DB_TABLE, KEY_ROWID + " is not NULL", null) != 0;
        } catch (Exception e) {
            Log.d(TAG, "deleteAll2(): " + e);
        }
        return ret;
    }

    /**
     * Queries the single row with this id and converts it. For an id with no row the cursor is
     * empty, and createBotherMeNoteInfoFromCursor returns null.
     */
    public BotherMeNoteInfo fetchBotherMeNote(long rowId) {
        Cursor cursor = db.query(DB_TABLE, new String[] { KEY_ROWID, EXTRA_TYPE, EXTRA_TEXT, EXTRA_COLOR, EXTRA_SOLID_COLOR, EXTRA_PAINT_COLOR, EXTRA_FONT_TYPE, EXTRA_FONT_SIZE, EXTRA_FONT_ALIGN, EXTRA_FONT_PATH, EXTRA_CREATION_TIME,
                EXTRA_EXPIRATION_TIME, EXTRA_AUTODELETE_TIME, EXTRA_RECEIVE_TIME, EXTRA_SENT_TIME, EXTRA_ALARM_TYPE, EXTRA_ALARM_TIME, EXTRA_ALARM_SOUND, EXTRA_ALARM_EVENTID, EXTRA_SNOOZE_INTERVAL, EXTRA_BUGME_MODE, EXTRA_MSG_FROM,
                EXTRA_MSG_TO, EXTRA_MSG_GROUP, EXTRA_SEND_STATE, EXTRA_IDENT, EXTRA_PHOTO_CENTERX, EXTRA_PHOTO_CENTERY, EXTRA_PHOTO_SCALE, EXTRA_PHOTO_ANGLE }, KEY_ROWID + "=" + rowId, null, null, null, null);
        BotherMeNoteInfo ret = null;
        if (cursor != null) {
            cursor.moveToFirst();
            ret = DataAdapter.createBotherMeNoteInfoFromCursor(cursor);
            cursor.close();
        }
        return ret;
    }

    /**
     * Same as the id lookup but takes a raw SQL where clause. When several rows match, only the
     * first row of the cursor is returned.
     */
    public BotherMeNoteInfo fetchBotherMeNote(String where) {
        Cursor cursor = db.query(DB_TABLE, new String[] { KEY_ROWID, EXTRA_TYPE, EXTRA_TEXT, EXTRA_COLOR, EXTRA_SOLID_COLOR, EXTRA_PAINT_COLOR, EXTRA_FONT_TYPE, EXTRA_FONT_SIZE, EXTRA_FONT_ALIGN, EXTRA_FONT_PATH, EXTRA_CREATION_TIME,
                EXTRA_EXPIRATION_TIME, EXTRA_AUTODELETE_TIME, EXTRA_RECEIVE_TIME, EXTRA_SENT_TIME, EXTRA_ALARM_TYPE, EXTRA_ALARM_TIME, EXTRA_ALARM_SOUND, EXTRA_ALARM_EVENTID, EXTRA_SNOOZE_INTERVAL, EXTRA_BUGME_MODE, EXTRA_MSG_FROM,
                EXTRA_MSG_TO, EXTRA_MSG_GROUP, EXTRA_SEND_STATE, EXTRA_IDENT, EXTRA_PHOTO_CENTERX, EXTRA_PHOTO_CENTERY, EXTRA_PHOTO_SCALE, EXTRA_PHOTO_ANGLE }, where, null, null, null, null);
        BotherMeNoteInfo ret = null;
        if (cursor != null) {
            cursor.moveToFirst();
            ret = DataAdapter.createBotherMeNoteInfoFromCursor(cursor);
            cursor.close();
        }
        return ret;
    }

    /**
     * Every file helper below builds its path from this. Changing storeOnSD therefore changes
     * where all note files are read and written.
     */
    public String getDataPath() {
        return storeOnSD ? sdPath : App.getContext().getFilesDir().getPath();
    }

    /**
     * The five name helpers differ only in their prefix. They return bare names, which the
     * instance methods join to getDataPath.
     */
    public static String getPreviewFileName(long rowId) {
        return getDataFileName(rowId, PREVIEW_PREFIX);
    }

    public static String getDrawingFileName(long rowId) {
        return getDataFileName(rowId, DRAWING_PREFIX);
    }

    public static String getPhotoFileName(long rowId) {
        return getDataFileName(rowId, PHOTO_PREFIX);
    }

    public static String getSheetFileName(long rowId) {
        return getDataFileName(rowId, SHEET_PREFIX);
    }

    public static String getResultFileName(long rowId) {
        return getDataFileName(rowId, RESULT_PREFIX);
    }

    /**
     * Formats the row id in lower-case hex with %x. Row 255 with "drawing_" gives drawing_ff.dat,
     * and a null prefix gives the bare ff.dat.
     */
    private static String getDataFileName(long rowId, String prefixString) {
        return prefixString != null ? String.format("%s%x.dat", prefixString, rowId) : String.format("%x.dat", rowId);
    }

    /**
     * All five input helpers read from getDataPath and throw FileNotFoundException when the note
     * has no such file.
     */
    public FileInputStream openPreviewFileInput(long rowId) throws FileNotFoundException {
        return openFileInput(getPreviewFileName(rowId));
    }

    public FileInputStream openDrawingFileInput(long rowId) throws FileNotFoundException {
        return openFileInput(getDrawingFileName(rowId));
    }

    public FileInputStream openPhotoFileInput(long rowId) throws FileNotFoundException {
        return openFileInput(getPhotoFileName(rowId));
    }

    public FileInputStream openSheetFileInput(long rowId) throws FileNotFoundException {
        return openFileInput(getSheetFileName(rowId));
    }

    public FileInputStream openResultFileInput(long rowId) throws FileNotFoundException {
        return openFileInput(getResultFileName(rowId));
    }

    /**
     * Always opens by full path, even for internal storage, where getDataPath is the same files
     * directory that Context.openFileOutput writes into.
     */
    public FileInputStream openFileInput(String name) throws FileNotFoundException {
        return new FileInputStream(getDataPath() + File.separator + name);
    }

    /**
     * These only build File objects and do not touch the disk. A missing file shows up as exists()
     * false or length() 0, not as the declared exception.
     */
    public File getDrawingFile(long rowId) throws FileNotFoundException {
        return new File(getDataPath() + File.separator + getDrawingFileName(rowId));
    }

    public File getPhotoFile(long rowId) throws FileNotFoundException {
        return new File(getDataPath() + File.separator + getPhotoFileName(rowId));
    }

    public File getSheetFile(long rowId) throws FileNotFoundException {
        return new File(getDataPath() + File.separator + getSheetFileName(rowId));
    }

    /**
     * The output helpers go through openFileOutput below, so the storage and mode choice is made
     * there in one place.
     */
    public FileOutputStream openPreviewFileOutput(long rowId) throws FileNotFoundException {
        return openFileOutput(getPreviewFileName(rowId));
    }

    public FileOutputStream openDrawingFileOutput(long rowId) throws FileNotFoundException {
        return openFileOutput(getDrawingFileName(rowId));
    }

    public FileOutputStream openPhotoFileOutput(long rowId) throws FileNotFoundException {
        return openFileOutput(getPhotoFileName(rowId));
    }

    public FileOutputStream openSheetFileOutput(long rowId) throws FileNotFoundException {
        return openFileOutput(getSheetFileName(rowId));
    }

    public FileOutputStream openResultFileOutput(long rowId) throws FileNotFoundException {
        return openFileOutput(getResultFileName(rowId));
    }

    /**
     * Writes the binary form that getPathsFromDrawingFile reads back, big-endian as ByteBuffer
     * defaults. Each path gets a 20-byte header: color as an 8-byte long, stroke width as a 4-byte
     * float and line count as an 8-byte long. Each line then takes 16 bytes: x0, y0, x1 and y1 as
     * floats. One path with two lines gives 20 + 2*16 = 52 bytes. The file is only opened after
     * everything has been encoded in memory.
     */
    public boolean putPathsToDrawingFile(long rowId, ArrayList paths) throws Exception {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        ByteBuffer bb = ByteBuffer.allocate(4 * 5);
        ByteBuffer bb2 = ByteBuffer.allocate(4 * 4);
        for (int i = 0; i < paths.size(); i++) {
            DrawingHelpers.DrawingPath path = (DrawingHelpers.DrawingPath) paths.get(i);
            Long numLines = (long) path.lines.size();
            ((Buffer) bb).clear();
            // getColor returns an int, which is sign-extended to a long here. An opaque color with
            // the top bit set is therefore stored as a negative long, and the reader's cast back
            // to int restores it.
            bb.putLong(path.paint.getColor());
            bb.putFloat(path.paint.getStrokeWidth());
            bb.putLong(numLines);
            // array() returns the whole backing array. Each header fills it exactly, so the clear
            // before each path is enough to reuse it.
            stream.write(bb.array());
            for (int y = 0; y < path.lines.size(); y++) {
                DrawingHelpers.Line line = path.lines.get(y);
                ((Buffer) bb2).clear();
                bb2.putFloat(line.x0);
                bb2.putFloat(line.y0);
                bb2.putFloat(line.x1);
                bb2.putFloat(line.y1);
                stream.write(bb2.array());
            }
        }
        stream.close();
        // Opening the output replaces any earlier drawing file for this row instead of appending
        // to it.
        FileOutputStream fileStream = openDrawingFileOutput(rowId);
        fileStream.write(stream.toByteArray());
        fileStream.close();
        // Always true. Any failure reaches the caller as an exception instead.
        return true;
    }

    /**
     * Reads the whole file and chooses a format. If the bytes contain "java.util.ArrayList", the
     * file is a Java-serialized list and is read through an ObjectInputStream that resolves only
     * classes accepted by isDrawingClassName. Otherwise the binary layout of putPathsToDrawingFile
     * is parsed path by path until the buffer position reaches the file size.
     */
    public ArrayList getPathsFromDrawingFile(long rowId) throws Exception {
        ArrayList paths = null;
        // File.length returns 0 for a missing file, but the open on the next line then throws
        // FileNotFoundException.
        int fileSize = (int) getDrawingFile(rowId).length();
        byte[] fileBuffer = new byte[fileSize];
        FileInputStream fis = openDrawingFileInput(rowId);
        try {
            fis.read(fileBuffer);
        } finally {
            fis.close();
        }
        ByteBuffer bb = ByteBuffer.wrap(fileBuffer);
        // Decoded only for the substring test. A serialized stream stores class names as plain
        // bytes, so an ArrayList stream contains this name literally.
        String fileText = new String(bb.array());
        boolean readAsObject = fileText.contains("java.util.ArrayList");
        if (readAsObject) {
            // The object branch opens the file a second time, so the stream starts from the first
            // byte again.
            ObjectInputStream in = new ObjectInputStream(openDrawingFileInput(rowId)) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    // Rejecting a name here makes readObject fail with InvalidClassException
                    // before that class is loaded.
                    if (!isDrawingClassName(desc.getName())) {
                        throw new InvalidClassException(desc.getName(), "unexpected class in drawing file");
                    }
                    return super.resolveClass(desc);
                }
            };
            try {
                paths = (ArrayList) in.readObject();
            } finally {
                in.close();
            }
        } else {
            paths = new ArrayList();
            int fileOffset = 0;
            // A file that ends inside a record makes the next get call throw
            // BufferUnderflowException, which reaches the caller.
            while (fileOffset < fileSize) {
                // Reverses the sign-extended putLong of the color by keeping the low 32 bits.
                int color = (int) bb.getLong();
                Float lineWidth = bb.getFloat();
                DrawingHelpers.DrawingPath path = new DrawingHelpers.DrawingPath();
                // The paint starts from DrawingHelpers' defaults. Only color and stroke width come
                // from the file.
                path.paint = DrawingHelpers.getDefaultPaint();
                path.paint.setColor(color);
                path.paint.setStrokeWidth(lineWidth);
                Long numLines = bb.getLong();
                for (int y = 0; y < numLines; y++) {
                    Float x0 = bb.getFloat();
                    Float y0 = bb.getFloat();
                    Float x1 = bb.getFloat();
                    Float y1 = bb.getFloat();
                    DrawingHelpers.Line line = new DrawingHelpers.Line(x0, y0, x1, y1);
                    path.lines.add(line);
                }
                paths.add(path);
                fileOffset = bb.position();
            }
        }
        return paths;
    }

    /**
     * Accepts DrawingHelpers, its nested classes (name plus "$"), arrays of it ("[L" prefix),
     * primitive arrays such as "[F", whose names are two characters starting with '[', and the
     * listed boxed, String and ArrayList classes. So DrawingHelpers$Line passes, while
     * java.util.HashMap is rejected.
     */
    private static boolean isDrawingClassName(String name) {
        String drawing = DrawingHelpers.class.getName();
        if (name.equals(drawing) || name.startsWith(drawing + "$") || name.startsWith("[L" + drawing)) {
            return true;
        }
        if (name.length() == 2 && name.charAt(0) == '[') {
            return true; // primitive arrays
        }
        return Arrays.asList("java.util.ArrayList", "java.lang.Number", "java.lang.Float", "java.lang.Double", "java.lang.Integer",
                "java.lang.Long", "java.lang.Short", "java.lang.Byte", "java.lang.Boolean", "java.lang.String").contains(name);
    }

    // only the renders are readable by other apps: the home screen shows them in widgets, the Twitter app posts them
    @SuppressLint("WorldReadableFiles")
    public FileOutputStream openFileOutput(String name)
            throws FileNotFoundException {
        // render is true for result_ files and for UpdateService.NOTE_FILE_NAME. On a card a plain
        // FileOutputStream is used and the mode choice does not apply.
        boolean render = name.startsWith(RESULT_PREFIX) || name.equals(UpdateService.NOTE_FILE_NAME);
        return storeOnSD ? new FileOutputStream(getDataPath() + File.separator + name)
                : App.getContext().openFileOutput(name, render ? Context.MODE_WORLD_READABLE : Context.MODE_PRIVATE);
    }

    /**
     * Uses the same path rule as openFileInput. deleteAll relies on it to remove a note's files.
     */
    public File getFileStreamPath(String name) {
        return new File(getDataPath() + File.separator + name);
    }

    /**
     * Reads the current row by column name, so the cursor must contain every column listed in the
     * fetch queries and be positioned on a row. A null or empty cursor gives null. Any exception,
     * such as a missing column whose index is -1, is logged and also gives null. The cursor is
     * neither moved nor closed.
     */
    public static BotherMeNoteInfo createBotherMeNoteInfoFromCursor(Cursor cursor) {
        BotherMeNoteInfo info = null;
        if (cursor != null && cursor.getCount() != 0) {
            try {
                long id = cursor.getLong(cursor.getColumnIndex(DataAdapter.KEY_ROWID));
                int type = cursor.getInt(cursor.getColumnIndex(DataAdapter.EXTRA_TYPE));
                // Nullable text columns are checked with isNull first, so SQL NULL becomes Java
                // null.
                String text = cursor.isNull(cursor.getColumnIndex(DataAdapter.EXTRA_TEXT)) ? null : cursor.getString(cursor.getColumnIndex(DataAdapter.EXTRA_TEXT));
                int hueAndSheetType = cursor.getInt(cursor.getColumnIndex(DataAdapter.EXTRA_COLOR));
                boolean hasSolidColor = cursor.getShort(cursor.getColumnIndex(DataAdapter.EXTRA_SOLID_COLOR)) == 1;
                int paintColor = cursor.getInt(cursor.getColumnIndex(DataAdapter.EXTRA_PAINT_COLOR));
                int fontType = cursor.getInt(cursor.getColumnIndex(DataAdapter.EXTRA_FONT_TYPE));
                int fontSize = cursor.getInt(cursor.getColumnIndex(DataAdapter.EXTRA_FONT_SIZE));
                int fontAlign = cursor.getInt(cursor.getColumnIndex(DataAdapter.EXTRA_FONT_ALIGN));
                long creationTime = cursor.getLong(cursor.getColumnIndex(DataAdapter.EXTRA_CREATION_TIME));
                long expirationTime = cursor.getLong(cursor.getColumnIndex(DataAdapter.EXTRA_EXPIRATION_TIME));
                long autoDeleteTime = cursor.getLong(cursor.getColumnIndex(DataAdapter.EXTRA_AUTODELETE_TIME));
                long receiveTime = cursor.getLong(cursor.getColumnIndex(DataAdapter.EXTRA_RECEIVE_TIME));
                long sentTime = cursor.getLong(cursor.getColumnIndex(DataAdapter.EXTRA_SENT_TIME));
                int alarmType = cursor.getInt(cursor.getColumnIndex(DataAdapter.EXTRA_ALARM_TYPE));
                long alarmTime = cursor.getLong(cursor.getColumnIndex(DataAdapter.EXTRA_ALARM_TIME));
                // alarmSound is read without an isNull check. For a NULL value, getString returns
                // null, so the result is the same.
                String alarmSound = cursor.getString(cursor.getColumnIndex(DataAdapter.EXTRA_ALARM_SOUND));
                long alarmEventId = cursor.getLong(cursor.getColumnIndex(DataAdapter.EXTRA_ALARM_EVENTID));
                int snoozeInterval = cursor.getInt(cursor.getColumnIndex(DataAdapter.EXTRA_SNOOZE_INTERVAL));
                int bugMeMode = cursor.getShort(cursor.getColumnIndex(DataAdapter.EXTRA_BUGME_MODE));
                int sendState = cursor.getShort(cursor.getColumnIndex(DataAdapter.EXTRA_SEND_STATE));
                String msgFrom = cursor.isNull(cursor.getColumnIndex(DataAdapter.EXTRA_MSG_FROM)) ? null : cursor.getString(cursor.getColumnIndex(DataAdapter.EXTRA_MSG_FROM));
                String msgTo = cursor.isNull(cursor.getColumnIndex(DataAdapter.EXTRA_MSG_TO)) ? null : cursor.getString(cursor.getColumnIndex(DataAdapter.EXTRA_MSG_TO));
                String msgGroup = cursor.isNull(cursor.getColumnIndex(DataAdapter.EXTRA_MSG_GROUP)) ? null : cursor.getString(cursor.getColumnIndex(DataAdapter.EXTRA_MSG_GROUP));
                String fontPath = cursor.isNull(cursor.getColumnIndex(DataAdapter.EXTRA_FONT_PATH)) ? null : cursor.getString(cursor.getColumnIndex(DataAdapter.EXTRA_FONT_PATH));
                String ident = cursor.isNull(cursor.getColumnIndex(DataAdapter.EXTRA_IDENT)) ? null : cursor.getString(cursor.getColumnIndex(DataAdapter.EXTRA_IDENT));
                int photoCenterX = cursor.getInt(cursor.getColumnIndex(DataAdapter.EXTRA_PHOTO_CENTERX));
                int photoCenterY = cursor.getInt(cursor.getColumnIndex(DataAdapter.EXTRA_PHOTO_CENTERY));
                float photoScale = cursor.getFloat(cursor.getColumnIndex(DataAdapter.EXTRA_PHOTO_SCALE));
                int photoAngle = cursor.getInt(cursor.getColumnIndex(DataAdapter.EXTRA_PHOTO_ANGLE));
                // hueAndSheetType is passed still packed, and the constructor splits it back into
                // hue and sheet type.
                info = new BotherMeNoteInfo(id, type, text, hueAndSheetType, hasSolidColor, paintColor, fontType, fontSize, fontAlign, fontPath, creationTime, expirationTime,
                        autoDeleteTime, receiveTime, sentTime, alarmType, alarmTime, alarmSound, alarmEventId, snoozeInterval, bugMeMode, msgFrom, msgTo, msgGroup,
                        sendState, ident, photoCenterX, photoCenterY, photoScale, photoAngle);
            } catch (Exception e) {
                Log.d(TAG, "createBotherMeNoteInfoFromCursor() failed: " + e);
            }
        }
        return info;
    }

    /**
     * Returns the last row of the unordered query, or null when the table is empty, because
     * moveToLast then returns false.
     */
    public BotherMeNoteInfo getLastBotherMeNote() {
        BotherMeNoteInfo ret = null;
        Cursor cursor = fetchAllBotherMeNotes();
        if (cursor != null) {
            if (cursor.moveToLast()) {
                ret = createBotherMeNoteInfoFromCursor(cursor);
            }
            cursor.close();
        }
        return ret;
    }

    /**
     * Returns an open cursor over all columns that the caller must close. where and order are raw
     * SQL fragments inserted as given.
     */
    public Cursor fetchAllBotherMeNotes(String where, String order) {
        return db.query(DB_TABLE, new String[] { KEY_ROWID, EXTRA_TYPE, EXTRA_TEXT, EXTRA_COLOR, EXTRA_SOLID_COLOR, EXTRA_PAINT_COLOR, EXTRA_FONT_TYPE, EXTRA_FONT_SIZE, EXTRA_FONT_ALIGN, EXTRA_FONT_PATH, EXTRA_CREATION_TIME,
                EXTRA_EXPIRATION_TIME, EXTRA_AUTODELETE_TIME, EXTRA_RECEIVE_TIME, EXTRA_SENT_TIME, EXTRA_ALARM_TYPE, EXTRA_ALARM_TIME, EXTRA_ALARM_SOUND, EXTRA_ALARM_EVENTID, EXTRA_SNOOZE_INTERVAL, EXTRA_BUGME_MODE, EXTRA_MSG_FROM,
                EXTRA_MSG_TO, EXTRA_MSG_GROUP, EXTRA_SEND_STATE, EXTRA_IDENT, EXTRA_PHOTO_CENTERX, EXTRA_PHOTO_CENTERY, EXTRA_PHOTO_SCALE, EXTRA_PHOTO_ANGLE }, where, null, null, null, order);
    }

    /**
     * Distinct msgGroup values. A single NULL entry appears when any note has no group.
     */
    public Cursor fetchAllGroups() {
        return db.query(true, DB_TABLE, new String[] { EXTRA_MSG_GROUP }, null, null, null, null, null, null);
    }

    public Cursor fetchAllBotherMeNotes() {
        return fetchAllBotherMeNotes(null, null);
    }

    public Cursor fetchAllBotherMeNotesWhere(String where) {
        return fetchAllBotherMeNotes(where, null);
    }

    /**
     * Lists only notes without a group. NULLIF turns an alarm time of 0 into NULL and IFNULL then
     * replaces it with 9999999999999, so notes without an alarm sort after every alarm. Alarms 0,
     * 5000 and 3000 come out as 3000, 5000, 0, and equal times put the higher id first.
     */
    public Cursor fetchAllBotherMeNotesSorted() {
        return fetchAllBotherMeNotes(EXTRA_MSG_GROUP + " is null", "IFNULL(NULLIF(" + EXTRA_ALARM_TIME + ", 0), 9999999999999), _id DESC");
    }

    /**
     * Holds one note in memory. type is a bit set of HAS_DRAWING, HAS_PHOTO and IS_SCALED_PHOTO,
     * where HAS_TEXT, being 0, means no bits are set. id stays 0 until createBotherMeNote assigns
     * the row id. ValueMap converts the note to and from key=value text for transfer.
     */
    public static class BotherMeNoteInfo {
        public BotherMeNoteInfo() {
        }

        public BotherMeNoteInfo(long rowId, int type, String text, int hueAndSheetType, boolean hasSolidColor, int paintColor, int fontType, int fontSize, int fontAlign,
                String fontPath, long creationTime, long expirationTime, long autoDeleteTime, long receiveTime, long sentTime, int alarmType, long alarmTime,
                String alarmSound, long alarmEventId, int snoozeInterval, int bugMeMode, String msgFrom, String msgTo, String msgGroup, int sendState, String ident,
                int photoCenterX, int photoCenterY, float photoScale, int photoAngle) {
            this.id = rowId;
            this.type = type;
            this.text = text;
            // 511 masks the low 9 bits, and the shift takes the rest. A packed 1736 gives hue 200
            // and sheet type 3.
            this.hueValue = hueAndSheetType & 511;
            this.sheetType = hueAndSheetType >> 9;
            this.hasSolidColor = hasSolidColor;
            this.paintColor = paintColor;
            this.fontType = fontType;
            this.fontSize = fontSize;
            this.fontAlign = fontAlign;
            this.creationTime = creationTime;
            this.expirationTime = expirationTime;
            this.autoDeleteTime = autoDeleteTime;
            this.receiveTime = receiveTime;
            this.sentTime = sentTime;
            this.alarmType = alarmType;
            this.alarmTime = alarmTime;
            this.alarmSound = alarmSound;
            this.alarmEventId = alarmEventId;
            this.snoozeInterval = snoozeInterval;
            this.bugMeMode = bugMeMode;
            this.msgFrom = msgFrom;
            this.msgTo = msgTo;
            this.msgGroup = msgGroup;
            this.fontPath = fontPath;
            this.sendState = sendState;
            this.ident = ident;
            this.photoCenterX = photoCenterX;
            this.photoCenterY = photoCenterY;
            this.photoScale = photoScale;
            this.photoAngle = photoAngle;
        }

        /**
         * Builds a new note with defaults: black paint, font type 1 when sheetType is above 0 and
         * 0 otherwise, alignment 1 and photo scale 1. The font size of 30 is replaced by the
         * width-based choice below.
         */
        public BotherMeNoteInfo(int type, long creationTime, long expirationTime, int sheetType) {
            this(0, type, null, (sheetType << 9) | TemplateManager.getHueValue(sheetType), false, Color.BLACK, sheetType > 0 ? 1 : 0, 30, 1, null, creationTime,
                    expirationTime, 0, 0, 0, 0, 0, null, 0, 0, 0, null, null, null, 0, null, 0, 0, 1, 0);
            // adapt fontsize
            int sheetWidth = TemplateManager.getSheetWidth(sheetType);
            // Moves forward while the next size times 15 is still below the sheet width and stops
            // at the first size that is not. With sizes {20, 30, 40} and width 500, 30*15 = 450
            // moves to index 1 and 40*15 = 600 stops there, giving 30. If even the second size is
            // too wide, the first size is kept.
            int i = 0;
            while (i + 1 < ChooseFontActivity.fontSizes.length && ChooseFontActivity.fontSizes[i + 1] * 15 < sheetWidth) {
                i++;
            }
            this.fontSize = ChooseFontActivity.fontSizes[i];
        }

        /**
         * Builds a text note with the given text. All times are 0, and the font size is chosen by
         * the same width rule as the other constructor.
         */
        public BotherMeNoteInfo(String text, int sheetType) {
            this(0, BotherMeNoteInfo.HAS_TEXT, text, (sheetType << 9) | TemplateManager.getHueValue(sheetType), false, Color.BLACK, sheetType > 0 ? 1 : 0, 30, 1, null, 0, 0, 0, 0, 0, 0, 0, null, 0, 0, 0,
                    null, null, null, 0, null, 0, 0, 1, 0);
            // adapt fontsize
            int sheetWidth = TemplateManager.getSheetWidth(sheetType);
            int i = 0;
            while (i + 1 < ChooseFontActivity.fontSizes.length && ChooseFontActivity.fontSizes[i + 1] * 15 < sheetWidth) {
                i++;
            }
            this.fontSize = ChooseFontActivity.fontSizes[i];
        }

        private long id;
        private int type;
        private String text;
        /**
         * Must stay within 0..511 to fit the 9 bits it gets in the color column.
         */
        private int hueValue;
        private int sheetType;
        private boolean hasSolidColor;
        private int paintColor;
        private int fontType;
        private int fontSize;
        private int fontAlign;
        private long creationTime;
        private long expirationTime;
        private long autoDeleteTime;
        private long receiveTime;
        private long sentTime;
        private int alarmType;
        private long alarmTime;
        private String alarmSound;
        private long alarmEventId;
        private int snoozeInterval;
        private int bugMeMode;
        private String msgFrom;
        private String msgTo;
        private String msgGroup;
        private String fontPath;
        private int sendState;
        private String ident;
        private int photoCenterX;
        private int photoCenterY;
        private float photoScale;
        private int photoAngle;

        final static public int HAS_TEXT = 0;
        final static public int HAS_DRAWING = 1 << 0;
        final static public int HAS_PHOTO = 1 << 1;
        final static public int IS_SCALED_PHOTO = 1 << 4;

        /**
         * Frames the text form as a 4-byte big-endian length followed by the bytes in the default
         * charset. A 120-byte text is preceded by 00 00 00 78. An IOException is only logged, so
         * the caller cannot tell that the write failed.
         */
        public void WriteToStream(OutputStream stream) {
            try {
                byte[] msg = WriteToX().getBytes();
                ByteBuffer bb = ByteBuffer.allocate(4);
                bb.putInt(msg.length);
                stream.write(bb.array());
                stream.write(msg);
            } catch (IOException e) {
                Log.d(TAG, "IOException: " + e.toString());
            }
        }

        /**
         * Reads the 4-byte length, then exactly that many bytes, and parses them with ReadFromX.
         * If the stream ends early, read returns -1, the loops stop and the missing bytes stay
         * zero, which are then parsed as text.
         */
        public void ReadFromStream(InputStream stream) throws IOException {
            ReadableByteChannel chan = Channels.newChannel(stream);
            ByteBuffer bb = ByteBuffer.allocate(4);
            try {
                // a stream such as Bluetooth's may deliver fewer bytes a read than asked for
                while (bb.hasRemaining() && chan.read(bb) >= 0);
                ((Buffer) bb).position(0);
                // The length is used as sent. A negative value makes ByteBuffer.allocate throw
                // IllegalArgumentException, which is not an IOException and so skips the catch.
                int length = bb.getInt();
                bb = ByteBuffer.allocate(length);
                while (bb.hasRemaining() && chan.read(bb) >= 0);
                ((Buffer) bb).position(0);
            } catch (IOException e) {
                Log.d(TAG, "IOException: " + e.toString());
                throw e;
            }
            ReadFromX(new String(bb.array()));
        }

        /**
         * Gives the same text bytes without the length prefix, so whoever carries the buffer must
         * keep its size.
         */
        public byte[] WriteToBuffer() {
            return WriteToX().getBytes();
        }

        public void ReadFromBuffer(byte[] bb) {
            ReadFromX(new String(bb));
        }

        // serializes the note as "key=value" lines
        public String WriteToX() {
            BotherMeNoteInfo.ValueMap map = new BotherMeNoteInfo.ValueMap();
            map.addLong(EXTRA_ROWID, id);
            map.addInt(EXTRA_TYPE, type);
            map.addInt(EXTRA_SHEETTYPE, sheetType);
            map.addInt(EXTRA_HUEVALUE, hueValue);
            map.addInt(EXTRA_SOLIDCOLOR, hasSolidColor ? 1 : 0);
            map.addInt(EXTRA_PAINTCOLOR, paintColor);
            map.addInt(EXTRA_FONTTYPE, fontType);
            map.addInt(EXTRA_FONTSIZE, fontSize);
            map.addInt(EXTRA_FONTALIGN, fontAlign);
            map.addLong(EXTRA_CREATIONTIME, creationTime);
            map.addLong(EXTRA_EXPIRATIONTIME, expirationTime);
            map.addLong(EXTRA_AUTODELETETIME, autoDeleteTime);
            map.addLong(EXTRA_SENTTIME, sentTime);
            map.addInt(EXTRA_ALARMTYPE, alarmType);
            map.addLong(EXTRA_ALARMTIME, alarmTime);
            map.addInt(EXTRA_SENDSTATE, sendState);
            if (text != null && text.length() > 0) {
                try {
                    map.addString(EXTRA_TEXT, URLEncoder.encode(text, "UTF-8"));
                } catch (UnsupportedEncodingException ignored) {
                }
            }
            if (msgFrom != null && msgFrom.length() > 0) {
                try {
                    map.addString(EXTRA_MSGFROM, URLEncoder.encode(msgFrom, "UTF-8"));
                } catch (UnsupportedEncodingException ignored) {
                }
            }
            if (msgTo != null && msgTo.length() > 0) {
                try {
                    map.addString(EXTRA_MSGTO, URLEncoder.encode(msgTo, "UTF-8"));
                } catch (UnsupportedEncodingException ignored) {
                }
            }
            if (msgGroup != null && msgGroup.length() > 0) {
                try {
                    map.addString(EXTRA_MSGGROUP, URLEncoder.encode(msgGroup, "UTF-8"));
                } catch (UnsupportedEncodingException ignored) {
                }
            }
            if (ident != null && ident.length() > 0) {
                try {
                    map.addString(EXTRA_IDENT, URLEncoder.encode(ident, "UTF-8"));
                } catch (UnsupportedEncodingException ignored) {
                }
            }
            // add app version
            try {
                // When the package lookup fails, the appVersion key is simply left out, and
                // ReadFromX does not read it in any case.
                PackageInfo pi = App.getContext().getPackageManager().getPackageInfo(App.getContext().getPackageName(), 0);
                int appVersion = pi.versionCode;
                map.addInt(EXTRA_APPVERSION, appVersion);
            } catch (PackageManager.NameNotFoundException ignored) {
            }
            return map.writeString();
        }

        /**
         * Each missing key falls back to a default, and id becomes -1 when absent. alarmEventId is
         * reset to 0. receiveTime, alarmSound, snoozeInterval, bugMeMode, fontPath and the photo
         * fields keep whatever this object held before. A malformed number throws
         * NumberFormatException from ValueMap.
         */
        public void ReadFromX(String x) {
            BotherMeNoteInfo.ValueMap map = new BotherMeNoteInfo.ValueMap(x);
            id = map.getLong(EXTRA_ROWID, -1);
            type = map.getInt(EXTRA_TYPE, 0);
            // The default sheet type is 1 when the app_id string resource starts with the given
            // prefix, and 0 otherwise.
            sheetType = map.getInt(EXTRA_SHEETTYPE, App.getContext().getResources().getString(R.string.app_id).startsWith("30303097980193") ? 1 : 0);
            // The hue default depends on the sheetType just read, so these two lines must stay in
            // this order.
            hueValue = map.getInt(EXTRA_HUEVALUE, TemplateManager.getHueValue(sheetType));
            hasSolidColor = map.getInt(EXTRA_SOLIDCOLOR, 0) == 1;
            paintColor = map.getInt(EXTRA_PAINTCOLOR, Color.BLACK);
            fontType = map.getInt(EXTRA_FONTTYPE, 0);
            fontSize = map.getInt(EXTRA_FONTSIZE, 30);
            fontAlign = map.getInt(EXTRA_FONTALIGN, 1);
            creationTime = map.getLong(EXTRA_CREATIONTIME, 0);
            expirationTime = map.getLong(EXTRA_EXPIRATIONTIME, 0);
            autoDeleteTime = map.getLong(EXTRA_AUTODELETETIME, 0);
            sentTime = map.getLong(EXTRA_SENTTIME, 0);
            alarmType = map.getInt(EXTRA_ALARMTYPE, 0);
            alarmTime = map.getLong(EXTRA_ALARMTIME, 0);
            alarmEventId = 0;
            sendState = map.getInt(EXTRA_SENDSTATE, 0);
            // URLDecoder turns '+' back into a space, matching URLEncoder, which writes spaces as
            // '+'.
            text = map.getString(EXTRA_TEXT, null);
            if (text != null) {
                try {
                    text = URLDecoder.decode(text, "UTF-8");
                } catch (UnsupportedEncodingException ignored) {
                }
            }
            msgFrom = map.getString(EXTRA_MSGFROM, null);
            if (msgFrom != null) {
                try {
                    msgFrom = URLDecoder.decode(msgFrom, "UTF-8");
                } catch (UnsupportedEncodingException ignored) {
                }
            }
            msgTo = map.getString(EXTRA_MSGTO, null);
            if (msgTo != null) {
                try {
                    msgTo = URLDecoder.decode(msgTo, "UTF-8");
                } catch (UnsupportedEncodingException ignored) {
                }
            }
            msgGroup = map.getString(EXTRA_MSGGROUP, null);
            if (msgGroup != null) {
                try {
                    msgGroup = URLDecoder.decode(msgGroup, "UTF-8");
                } catch (UnsupportedEncodingException ignored) {
                }
            }
            ident = map.getString(EXTRA_IDENT, null);
            if (ident != null) {
                try {
                    ident = URLDecoder.decode(ident, "UTF-8");
                } catch (UnsupportedEncodingException ignored) {
                }
            }
        }

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        /**
         * Both checks test a single bit, so a type with only IS_SCALED_PHOTO set counts as neither
         * a drawing nor a photo.
         */
        public boolean hasDrawing() {
            return (type & HAS_DRAWING) > 0;
        }

        public boolean hasPhoto() {
            return (type & HAS_PHOTO) > 0;
        }

        /**
         * XOR with all ones gives the complement of the bit, so the AND clears only HAS_DRAWING
         * before it is set again on request. Type 3 with false becomes 2.
         */
        public void setHasDrawing(boolean hasDrawing) {
            type &= 0xffffffff ^ HAS_DRAWING;
            if (hasDrawing) {
                type |= HAS_DRAWING;
            }
        }

        /**
         * Sets the flag and stores the values. setPhotoNoScaling clears only the flag and keeps
         * these values in the fields.
         */
        public void setPhotoScaling(int photoCenterX, int photoCenterY, float photoScale, int photoAngle) {
            this.type |= IS_SCALED_PHOTO;
            this.photoCenterX = photoCenterX;
            this.photoCenterY = photoCenterY;
            this.photoScale = photoScale;
            this.photoAngle = photoAngle;
        }

        public void setPhotoNoScaling() {
            this.type &= 0xffffffff ^ IS_SCALED_PHOTO;
        }

        public boolean hasScaledPhoto() {
            return (this.type & IS_SCALED_PHOTO) != 0;
        }

        public int getPhotoCenterX() {
            return this.photoCenterX;
        }

        public int getPhotoCenterY() {
            return this.photoCenterY;
        }

        public float getPhotoScale() {
            return this.photoScale;
        }

        public int getPhotoAngle() {
            return this.photoAngle;
        }

        /**
         * Returns "" for null, so callers cannot tell the two apart. createBotherMeNote and
         * updateBotherMeNote store both as NULL anyway.
         */
        public String getText() {
            return text == null ? "" : text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public int getHueValue() {
            return hueValue;
        }

        public void setHueValue(int hueValue) {
            this.hueValue = hueValue;
        }

        public int getSheetType() {
            return sheetType;
        }

        /**
         * Also resets the hue to the template's value for the new sheet type, so a custom hue has
         * to be set again afterwards.
         */
        public void setSheetType(int sheetType) {
            this.sheetType = sheetType;
            this.hueValue = TemplateManager.getHueValue(sheetType);
        }

        public int getPaintColor() {
            return paintColor;
        }

        public void setPaintColor(int paintColor) {
            this.paintColor = paintColor;
        }

        public int getFontType() {
            return fontType;
        }

        public void setFontType(int fontType) {
            this.fontType = fontType;
        }

        public int getFontSize() {
            return fontSize;
        }

        public void setFontSize(int fontSize) {
            this.fontSize = fontSize;
        }

        public int getFontAlign() {
            return fontAlign;
        }

        public void setFontAlign(int fontAlign) {
            this.fontAlign = fontAlign;
        }

        public long getCreationTime() {
            return creationTime;
        }

        public void setCreationTime(long creationTime) {
            this.creationTime = creationTime;
        }

        public long getExpirationTime() {
            return expirationTime;
        }

        public void setExpirationTime(long expirationTime) {
            this.expirationTime = expirationTime;
        }

        /**
         * Age is the number of days since expiration plus 7, clamped to 0..7, and 0 when no
         * expiration is set. Expiring in 2 days gives 5. Expired 3 days ago gives 10, which clamps
         * to 7. Expiring in 10 days gives -3, which clamps to 0. So the value climbs from 0 to 7
         * over the week before expiration.
         */
        public float getAgeInDays() { // 0-7
            float ageInDays = 0;
            if (expirationTime != 0) {
                long now = System.currentTimeMillis();
                // 1000*60*60*24 is 86,400,000 ms per day. The float cast keeps fractions of a day.
                ageInDays = ((float) (now - expirationTime)) / (1000 * 60 * 60 * 24) + 7;
                if (ageInDays > 7) {
                    ageInDays = 7;
                }
                if (ageInDays < 0) {
                    ageInDays = 0;
                }
            }
            return ageInDays;
        }

        public int getAlarmType() {
            return alarmType;
        }

        public void setAlarmType(int alarmType) {
            this.alarmType = alarmType;
        }

        public long getAlarmTime() {
            return alarmTime;
        }

        public void setAlarmTime(long alarmTime) {
            this.alarmTime = alarmTime;
        }

        public String getAlarmSound() {
            return alarmSound;
        }

        public void setAlarmSound(String alarmSound) {
            this.alarmSound = alarmSound;
        }

        public long getAlarmEventId() {
            return alarmEventId;
        }

        public void setAlarmEventId(long alarmEventId) {
            this.alarmEventId = alarmEventId;
        }

        public int getSnoozeInterval() {
            return snoozeInterval;
        }

        public void setSnoozeInterval(int snoozeInterval) {
            this.snoozeInterval = snoozeInterval;
        }

        public boolean hasSolidColor() {
            return hasSolidColor;
        }

        public void setSolidColor(boolean solidColors) {
            this.hasSolidColor = solidColors;
        }

        public int getBugMeMode() {
            return bugMeMode;
        }

        public void setBugMeMode(int bugMeMode) {
            this.bugMeMode = bugMeMode;
        }

        public String getMsgFrom() {
            return msgFrom;
        }

        public void setMsgFrom(String msgFrom) {
            this.msgFrom = msgFrom;
        }

        public String getMsgTo() {
            return msgTo;
        }

        public void setMsgTo(String msgTo) {
            this.msgTo = msgTo;
        }

        public String getMsgGroup() {
            return msgGroup;
        }

        public void setMsgGroup(String msgGroup) {
            this.msgGroup = msgGroup;
        }

        public String getFontPath() {
            return fontPath;
        }

        public void setFontPath(String fontPath) {
            this.fontPath = fontPath;
        }

        public void setAutoDeleteTime(long autoDeleteTime) {
            this.autoDeleteTime = autoDeleteTime;
        }

        public long getAutoDeleteTime() {
            return autoDeleteTime;
        }

        public void setReceiveTime(long receiveTime) {
            this.receiveTime = receiveTime;
        }

        public long getReceiveTime() {
            return receiveTime;
        }

        public void setSentTime(long sentTime) {
            this.sentTime = sentTime;
        }

        public long getSentTime() {
            return sentTime;
        }

        public void setSendState(int state) {
            this.sendState = state;
        }

        public int getSendState() {
            return sendState;
        }

        public void setIdent(String ident) {
            this.ident = ident;
        }

        public String getIdent() {
            return ident;
        }

        /**
         * These keys make up the text format read by ReadFromX. Renaming one makes the reading
         * side fall back to that field's default. Several of them differ from the column names,
         * such as "id" for the row id and "solidColor".
         */
        private static final String EXTRA_ROWID = "id";
        private static final String EXTRA_SHEETTYPE = "sheetType";
        private static final String EXTRA_HUEVALUE = "hueValue";
        private static final String EXTRA_APPVERSION = "appVersion";
        private static final String EXTRA_SOLIDCOLOR = "solidColor";
        private static final String EXTRA_PAINTCOLOR = "paintColor";
        private static final String EXTRA_FONTTYPE = "fontType";
        private static final String EXTRA_FONTSIZE = "fontSize";
        private static final String EXTRA_FONTALIGN = "fontAlign";
        private static final String EXTRA_CREATIONTIME = "creationTime";
        private static final String EXTRA_EXPIRATIONTIME = "expirationTime";
        private static final String EXTRA_AUTODELETETIME = "autoDeleteTime";
        private static final String EXTRA_SENTTIME = "sentTime";
        private static final String EXTRA_ALARMTYPE = "alarmType";
        private static final String EXTRA_ALARMTIME = "alarmTime";
        private static final String EXTRA_SENDSTATE = "sendState";
        private static final String EXTRA_TEXT = "text";
        private static final String EXTRA_MSGFROM = "msgFrom";
        private static final String EXTRA_MSGTO = "msgTo";
        private static final String EXTRA_MSGGROUP = "msgGroup";
        private static final String EXTRA_IDENT = "ident";

        /**
         * A HashMap of string keys to string values. As a non-static inner class it needs a
         * BotherMeNoteInfo instance, which WriteToX and ReadFromX provide.
         */
        public class ValueMap extends HashMap<String, String> {
            public ValueMap() {
            }

            /**
             * Splits the text into lines, and each line into a key and a value at '='. Only the
             * part before a second '=' is kept, which the URL encoding of strings avoids. An empty
             * input yields one empty line, and any line without '=' makes entry[1] throw
             * ArrayIndexOutOfBoundsException.
             */
            public ValueMap(String x) {
                String[] lines = x.split("\n");
                for (String line : lines) {
                    String[] entry = line.split("=");
                    super.put(entry[0], entry[1]);
                }
            }

            /**
             * Ends every entry with "\n". Entry order follows HashMap iteration and is not fixed.
             */
            String writeString() {
                StringBuilder sb = new StringBuilder();
                for (Map.Entry<String, String> pair : super.entrySet()) {
                    sb.append(pair.getKey() + "=" + pair.getValue() + "\n");
                }
                return sb.toString();
            }

            /**
             * A present but non-numeric value throws NumberFormatException instead of returning
             * the default.
             */
            public long getLong(String k, long defaultValue) {
                long ret = defaultValue;
                String v = super.get(k);
                if (v != null) {
                    ret = Long.parseLong(v);
                }
                return ret;
            }

            public int getInt(String k, int defaultValue) {
                int ret = defaultValue;
                String v = super.get(k);
                if (v != null) {
                    ret = Integer.parseInt(v);
                }
                return ret;
            }

            public String getString(String k, String defaultValue) {
                String ret = defaultValue;
                String v = super.get(k);
                if (v != null) {
                    ret = v;
                }
                return ret;
            }

            public void addLong(String k, long value) {
                super.put(k, "" + value);
            }

            public void addInt(String k, int value) {
                super.put(k, "" + value);
            }

            public void addString(String k, String value) {
                super.put(k, value);
            }
        }
    }

    /**
     * Opens DB_NAME at DB_VERSION through a DatabaseContext built from the app context and this
     * adapter. Because it is an inner class, DB_TABLE comes from the adapter that created it, so
     * the allnotes and bothermenotesadfree tables each get the same schema.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {
        private static final String TAG = "DatabaseHelper";

        DatabaseHelper(Context context, DataAdapter dataAdapter) {
            super(new DatabaseContext(context, dataAdapter), DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.d(TAG, "onCreate()");
            // Builds the full version-18 schema in one statement, so a new database needs no
            // upgrade steps. It must include every column that the fetch queries name.
            String DB_CREATE = "create table " + DB_TABLE + " (" + KEY_ROWID + " integer primary key autoincrement, " + EXTRA_TYPE + " integer not null, " + EXTRA_TEXT + " text, " + EXTRA_COLOR
                    + " integer not null, " + EXTRA_SOLID_COLOR + " short not null," + EXTRA_PAINT_COLOR + " integer not null, " + EXTRA_FONT_TYPE + " integer not null, " + EXTRA_FONT_SIZE
                    + " integer not null, " + EXTRA_FONT_ALIGN + " integer not null, " + EXTRA_FONT_PATH + " text, " + EXTRA_CREATION_TIME + " integer not null," + EXTRA_EXPIRATION_TIME
                    + " integer not null," + EXTRA_AUTODELETE_TIME + " integer not null," + EXTRA_RECEIVE_TIME + " integer not null," + EXTRA_SENT_TIME + " integer not null," + EXTRA_ALARM_TYPE
                    + " integer not null," + EXTRA_ALARM_TIME + " integer not null," + EXTRA_ALARM_SOUND + " text," + EXTRA_ALARM_EVENTID + " integer not null," + EXTRA_SNOOZE_INTERVAL
                    + " integer not null," + EXTRA_BUGME_MODE + " short not null," + EXTRA_MSG_FROM + " text," + EXTRA_MSG_TO + " text," + EXTRA_MSG_GROUP + " text," + EXTRA_SEND_STATE
                    + " integer not null," + EXTRA_IDENT + " text," + EXTRA_PHOTO_CENTERX + " integer not null," + EXTRA_PHOTO_CENTERY + " integer not null," + EXTRA_PHOTO_SCALE + " real not null,"
                    + EXTRA_PHOTO_ANGLE + " integer not null" + ");";
            db.execSQL(DB_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.d(TAG, "onUpgrade()");
            // Each step runs when oldVersion is at or below its starting version and newVersion
            // reaches its target, so an old database receives every later step in order. Upgrading
            // from 12 to 18 runs the steps 12→13 through 17→18. Those add snoozeInterval,
            // autoDeleteTime, receiveTime, sentTime, sendState, ident and the four photo columns.
            if (oldVersion == 1 && 2 <= newVersion) {
                String DB_ALTER = "ALTER TABLE " + DB_TABLE + " ADD COLUMN " + EXTRA_PAINT_COLOR + " INTEGER DEFAULT 4278190080";
                db.execSQL(DB_ALTER);
            }
            if (oldVersion <= 2 && 3 <= newVersion) {
                String DB_ALTER = "ALTER TABLE " + DB_TABLE + " ADD COLUMN " + EXTRA_FONT_TYPE + " INTEGER DEFAULT 0";
                db.execSQL(DB_ALTER);
                DB_ALTER = "ALTER TABLE " + DB_TABLE + " ADD COLUMN " + EXTRA_FONT_SIZE + " INTEGER DEFAULT 30";
                db.execSQL(DB_ALTER);
            }
            if (oldVersion <= 3 && 4 <= newVersion) {
                String DB_ALTER = "ALTER TABLE " + DB_TABLE + " ADD COLUMN " + EXTRA_FONT_ALIGN + " INTEGER DEFAULT 1";
                db.execSQL(DB_ALTER);
            }
            if (oldVersion <= 4 && 5 <= newVersion) {
                String DB_ALTER = "ALTER TABLE " + DB_TABLE + " ADD COLUMN " + EXTRA_ALARM_TIME + " INTEGER DEFAULT 0";
                db.execSQL(DB_ALTER);
            }
            if (oldVersion <= 5 && 6 <= newVersion) {
                String DB_ALTER = "ALTER TABLE " + DB_TABLE + " ADD COLUMN " + EXTRA_ALARM_TYPE + " INTEGER DEFAULT 0";
                db.execSQL(DB_ALTER);
            }
            if (oldVersion <= 6 && 7 <= newVersion) {
                String DB_ALTER = "ALTER TABLE " + DB_TABLE + " ADD COLUMN " + EXTRA_ALARM_SOUND + " TEXT";
                db.execSQL(DB_ALTER);
            }
            if (oldVersion <= 7 && 8 <= newVersion) {
                String DB_ALTER = "ALTER TABLE " + DB_TABLE + " ADD COLUMN " + EXTRA_SOLID_COLOR + " SHORT DEFAULT 0";
                db.execSQL(DB_ALTER);
            }
            if (oldVersion <= 8 && 9 <= newVersion) {
                String DB_ALTER = "ALTER TABLE " + DB_TABLE + " ADD COLUMN " + EXTRA_BUGME_MODE + " SHORT DEFAULT 0";
                db.execSQL(DB_ALTER);
            }
            if (oldVersion <= 9 && 10 <= newVersion) {
                String DB_ALTER = "ALTER TABLE " + DB_TABLE + " ADD COLUMN " + EXTRA_MSG_FROM + " TEXT";
                db.execSQL(DB_ALTER);
                DB_ALTER = "ALTER TABLE " + DB_TABLE + " ADD COLUMN " + EXTRA_MSG_TO + " TEXT";
                db.execSQL(DB_ALTER);
                DB_ALTER = "ALTER TABLE " + DB_TABLE + " ADD COLUMN " + EXTRA_MSG_GROUP + " TEXT";
                db.execSQL(DB_ALTER);
            }
            if (oldVersion <= 10 && 11 <= newVersion) {
                String DB_ALTER = "ALTER TABLE " + DB_TABLE + " ADD COLUMN " + EXTRA_FONT_PATH + " TEXT";
                db.execSQL(DB_ALTER);
            }
            if (oldVersion <= 11 && 12 <= newVersion) {
                String DB_ALTER = "ALTER TABLE " + DB_TABLE + " ADD COLUMN " + EXTRA_ALARM_EVENTID + " INTEGER DEFAULT 0";
                db.execSQL(DB_ALTER);
            }
            if (oldVersion <= 12 && 13 <= newVersion) {
                // Rows that existed before this step get a snooze interval of 10, while the
                // new-note constructors use 0.
                String DB_ALTER = "ALTER TABLE " + DB_TABLE + " ADD COLUMN " + EXTRA_SNOOZE_INTERVAL + " INTEGER DEFAULT 10";
                db.execSQL(DB_ALTER);
            }
            if (oldVersion <= 13 && 14 <= newVersion) {
                String DB_ALTER = "ALTER TABLE " + DB_TABLE + " ADD COLUMN " + EXTRA_AUTODELETE_TIME + " INTEGER DEFAULT 0";
                db.execSQL(DB_ALTER);
                DB_ALTER = "ALTER TABLE " + DB_TABLE + " ADD COLUMN " + EXTRA_RECEIVE_TIME + " INTEGER DEFAULT 0";
                db.execSQL(DB_ALTER);
            }
            if (oldVersion <= 14 && 15 <= newVersion) {
                String DB_ALTER = "ALTER TABLE " + DB_TABLE + " ADD COLUMN " + EXTRA_SENT_TIME + " INTEGER DEFAULT 0";
                db.execSQL(DB_ALTER);
            }
            if (oldVersion <= 15 && 16 <= newVersion) {
                String DB_ALTER = "ALTER TABLE " + DB_TABLE + " ADD COLUMN " + EXTRA_SEND_STATE + " INTEGER DEFAULT 0";
                db.execSQL(DB_ALTER);
            }
            if (oldVersion <= 16 && 17 <= newVersion) {
                String DB_ALTER = "ALTER TABLE " + DB_TABLE + " ADD COLUMN " + EXTRA_IDENT + " TEXT";
                db.execSQL(DB_ALTER);
            }
            if (oldVersion <= 17 && 18 <= newVersion) {
                // The defaults 0, 0, 1 and 0 match the photo values used by the new-note
                // constructors, so older rows read back as unscaled at scale 1.
                String DB_ALTER = "ALTER TABLE " + DB_TABLE + " ADD COLUMN " + EXTRA_PHOTO_CENTERX + " INTEGER DEFAULT 0";
                db.execSQL(DB_ALTER);
                DB_ALTER = "ALTER TABLE " + DB_TABLE + " ADD COLUMN " + EXTRA_PHOTO_CENTERY + " INTEGER DEFAULT 0";
                db.execSQL(DB_ALTER);
                DB_ALTER = "ALTER TABLE " + DB_TABLE + " ADD COLUMN " + EXTRA_PHOTO_SCALE + " REAL DEFAULT 1";
                db.execSQL(DB_ALTER);
                DB_ALTER = "ALTER TABLE " + DB_TABLE + " ADD COLUMN " + EXTRA_PHOTO_ANGLE + " INTEGER DEFAULT 0";
                db.execSQL(DB_ALTER);
            }
        }
    }

}
