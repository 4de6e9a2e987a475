/*
 * Opens the SQLite file IFTool.db at schema version 1 and creates its two settings tables:
 * ConnectOption for connection values and ImageOption for image print options. Each table has an
 * autoincrement idx key. DatabaseManager reads and writes the row at idx 1.
 */
package com.bixolon.labelprinter.LocalDatabase;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * used TAG on debugging
     */
    private static final String TAG = DatabaseHelper.class.getSimpleName();

    public DatabaseHelper(Context context) {
        // A null cursor factory gives the default cursors; because the version is 1, onUpgrade
        // runs only once this number is raised.
        super(context, "IFTool.db", null, 1);
    }

    /**
     * call database create query
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Both statements share one try block, so if the first fails the second is skipped; the
        // error is only logged and is not passed back to the caller that opened the database.
        try {
            String createSQL = "create table if not exists ConnectOption ("
                    + "idx integer primary key autoincrement, " + "Interface integer, "
                    + "PrinterType integer, " + "PrinterAddress text, "
                    + "PrinterPort integer)";

            db.execSQL(createSQL);

            createSQL = "create table if not exists ImageOption (" + "idx integer primary key autoincrement, "
                    + "command integer, " + "path text, " + "alignment integer, "
                    + "width integer, " + "dither integer, "
                    + "rotate integer, " + "brightness integer, "
                    + "splitcount integer, " + "threshold integer)";

            db.execSQL(createSQL);
        } catch (SQLiteException e) {
            Log.e(TAG, "onCreate:" + e);
        }
    }

    /**
     * call database upgrade query
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Runs the same create-if-missing statements as onCreate, so an upgrade leaves existing
        // tables and their rows as they are and only adds a table that is absent; changed column
        // lists are not applied.
        try {
            String upgradeSQL = "create table if not exists ConnectOption (" +
                    "idx integer primary key autoincrement, " + "Interface integer, "
                    + "PrinterType integer, " + "PrinterAddress text, "
                    + "PrinterPort integer)";

            db.execSQL(upgradeSQL);
            upgradeSQL = "create table if not exists ImageOption (" + "idx integer primary key autoincrement, "
                    + "command integer, " + "path text, " + "alignment integer, "
                    + "width integer, " + "dither integer, "
                    + "rotate integer, " + "brightness integer, "
                    + "splitcount integer, " + "threshold integer)";

            db.execSQL(upgradeSQL);
        } catch (SQLiteException e) {
            Log.e(TAG, "onUpgrade:" + e);
        }
    }
}
