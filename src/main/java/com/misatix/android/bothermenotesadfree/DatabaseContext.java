/*
 * Wraps a Context so databases open at files under DataAdapter.getDataPath(): getDatabasePath
 * builds the file and creates its missing parent directories, and openOrCreateDatabase opens that
 * file.
 */
package com.misatix.android.bothermenotesadfree;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;

/**
 * Relocating the database to a custom location.
 */
class DatabaseContext extends ContextWrapper {

    private static final String TAG = "DatabaseContext";
    private DataAdapter dataAdapter;

    public DatabaseContext(Context base, DataAdapter dataAdapter) {
        super(base);
        this.dataAdapter = dataAdapter;
    }

    @Override
    public File getDatabasePath(String name) {
        // Joins the data path and name, so a data path "/d" and name "n.db" give "/d/n.db".
        File result = new File(dataAdapter.getDataPath() + File.separator + name);

        // make sure the target directory exists
        if (!result.getParentFile().exists()) {
            result.getParentFile().mkdirs();
        }
        return result;
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory,
                                               DatabaseErrorHandler errorHandler) {
        SQLiteDatabase result = null;
        try {
            // The mode, factory and error handler arguments are not passed on.
            result = SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name), null);
        } catch (Exception e) {
            Log.d(TAG, "openOrCreateDatabase(" + name + "): " + e);
        }
        // Null if opening threw; the exception is only logged.
        return result;
    }
}
