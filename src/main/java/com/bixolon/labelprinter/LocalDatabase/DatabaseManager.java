/*
 * Stores one connection setting and one set of image options as single rows, always read and
 * written at idx 1 of the ConnectOption and ImageOption tables. The constructor opens a writable
 * database. If that fails, db stays null and every method skips its work, returning false, -1,
 * null or an empty string. Each insert method counts the rows in its table: it inserts a first row
 * into an empty table and otherwise hands off to the matching update method. The getters each read
 * one column of that row. SQLite errors are logged and turned into the same default results.
 */
package com.bixolon.labelprinter.LocalDatabase;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

public class DatabaseManager {

    private final String TAG = DatabaseManager.class.getSimpleName();
    /**
     * Holds the helper that creates or upgrades the schema when the database is first opened.
     */
    private DatabaseHelper opener;
    /**
     * Public and possibly null; callers use checkDatabaseState to find out whether opening
     * succeeded before they rely on stored values.
     */
    public SQLiteDatabase db;
    private final String TABLE = "ConnectOption";
    private final String TABLE_IMAGE = "ImageOption";

    /**
     * Any exception from opening, not just SQLite ones, is caught and logged, so construction
     * itself does not fail; a failed open shows up only as a null db.
     */
    public DatabaseManager(Context context) {
        try {
            opener = new DatabaseHelper(context);
            db = opener.getWritableDatabase();
        } catch (Exception e) {
            Log.e(TAG, "createDatabase", e);
        }
    }

    /**
     * True only when the constructor got a writable database. With false, every other method
     * returns its default without touching storage.
     */
    public boolean checkDatabaseState() {
        return db != null;
    }

    /**
     * Despite its name, this returns the number of rows in the table. It runs select * and reads
     * the cursor's count, giving 0 for an empty table, a null db or an SQLite error. The table
     * name is joined straight into the query, and the class calls it only with its two table
     * constants.
     */
    public int getColumnCount(String tableName) {
        int count = 0;
        String query;
        if(db != null) {
            try {
                query = "select * from " + tableName + ";";
                Cursor cursor = db.rawQuery(query, null);

                if(cursor != null) {
                    count = cursor.getCount();
                    cursor.close();
                }
            } catch (SQLiteException e) {
                Log.e(TAG, "getColumnCount:" + e);
            }
        }

        return count;
    }

    /**
     * Saves the connection settings. On an empty table it inserts the row, and otherwise it
     * delegates to updateConnectionInfo. It returns true only when a row was written.
     */
    public boolean insertConnectionInfo(int inter, int type,
                                        String address, int port) {

        boolean bReturn = false;
        String sqlUpdate = "";
        if(db != null) {
            try {
                int count = getColumnCount(TABLE);

                // If rows exist but none has idx 1, the update finds nothing to change and this
                // returns false.
                if(count > 0) {
                    bReturn = updateConnectionInfo(inter, type, address, port);
                } else {

                    String insert = "insert into " + TABLE + " ("
                            + "Interface,"

                            + "PrinterType,"
                            + "PrinterAddress,"
                            + "PrinterPort" + ")" + "VALUES(";

                    // The integers are written as quoted literals, which the table's integer
                    // columns convert back to numbers, while the address is bound to ? so it is
                    // stored exactly as given. Example: inter 1, type 2, port 9100 produce
                    // VALUES('1','2',?,'9100') with the address supplied as the bound argument.
                    sqlUpdate = insert + "'" + inter + "','"
                            + type + "',"
                            + "?,'"
                            + port + "');";
                    db.execSQL(sqlUpdate, new Object[] { address });
                    bReturn = true;
                }

            } catch (SQLiteException e) {
                Log.e(TAG, "insertDatabase:" + e);
            }
        }
        return bReturn;
    }

    /**
     * Rewrites the idx 1 row of ConnectOption one column at a time, and only if that row already
     * exists; otherwise it returns false without inserting anything.
     */
    public boolean updateConnectionInfo(int inter, int type, String address, int port) {
        boolean bReturn = false;
        String sqlUpdate = "";

        if(db != null) {
            try {
                String Query = "select * from " + TABLE + " WHERE idx" + " = 1;";
                String sInter = Integer.toString(inter);
                String sType = Integer.toString(type);
                String sPort = Integer.toString(port);

                Cursor cursor = db.rawQuery(Query, null);

                // The select only checks that row idx 1 exists; its values are never read.
                if(cursor != null && cursor.getCount() > 0) {
                    // Each column is updated by its own statement, with no surrounding
                    // transaction, so an SQLite error part of the way through leaves the earlier
                    // columns already changed and the method returns false.
                    sqlUpdate = "update " + TABLE + " set " + "Interface" + "='" + sInter + "' " + "WHERE " + "idx = 1" + ";";
                    db.execSQL(sqlUpdate);

                    sqlUpdate = "update " + TABLE + " set " + "PrinterType" + "='" + sType + "' " + "WHERE " + "idx = 1" + ";";
                    db.execSQL(sqlUpdate);

                    // The address is bound rather than joined into the SQL, so quotes or other
                    // special characters in it reach the column unchanged.
                    sqlUpdate = "update " + TABLE + " set " + "PrinterAddress" + "=? " + "WHERE " + "idx = 1" + ";";
                    db.execSQL(sqlUpdate, new Object[] { address });

                    sqlUpdate = "update " + TABLE + " set " + "PrinterPort" + "='" + sPort + "' " + "WHERE " + "idx = 1" + ";";
                    db.execSQL(sqlUpdate);
                    bReturn = true;
                }
                // Closed on both the found and not-found paths; if an exception is thrown after
                // rawQuery, this line is not reached.
                if(cursor != null) cursor.close();
            } catch (SQLiteException e) {
                Log.e(TAG, "updateDatabase:" + e);
            }
        }

        return bReturn;
    }

    /**
     * Returns the Interface column of row idx 1. It returns -1 when db is null, when the row is
     * missing or when the query fails, so -1 cannot be told apart from a stored -1.
     */
    public int getInterfaceType() {
        int iReturn = -1;

        if(db != null) {
            try {
                String Query = "select Interface from " + TABLE + " WHERE idx" + " = 1;";
                Cursor cursor = db.rawQuery(Query, null);

                // moveToFirst is needed because a new cursor sits before the first row; getInt(0)
                // then reads the single selected column.
                if(cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    iReturn = cursor.getInt(0);
                }
                if(cursor != null) cursor.close();

            } catch (SQLiteException e) {
                Log.e(TAG, "selectDatabase:" + e);
            }
        }
        return iReturn;
    }

    /**
     * Same pattern as getInterfaceType, reading PrinterType and returning -1 for no database, no
     * idx 1 row or an SQLite error.
     */
    public int getPrinterType() {
        int iReturn = -1;
        if(db != null) {
            try {
                String Query = "select PrinterType from " + TABLE + " WHERE idx" + " = 1;";
                Cursor cursor = db.rawQuery(Query, null);

                if(cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    iReturn = cursor.getInt(0);
                }
                if(cursor != null) cursor.close();

            } catch (SQLiteException e) {
                Log.e(TAG, "selectDatabase:" + e);
            }
        }

        return iReturn;
    }

    /**
     * Returns the stored address. Unlike the image path getter, it defaults to null when there is
     * no database, no row or an error.
     */
    public String getPrinterAddress() {
        String sReturn = null;
        if(db != null) {
            try {
                String Query = "select PrinterAddress from " + TABLE + " WHERE idx" + " = 1;";
                Cursor cursor = db.rawQuery(Query, null);

                if(cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    sReturn = cursor.getString(0);
                }
                if(cursor != null) cursor.close();

            } catch (SQLiteException e) {
                Log.e(TAG, "selectDatabase:" + e);
            }
        }

        return sReturn;
    }

    /**
     * Reads PrinterPort from row idx 1, with -1 as the result for every failure case.
     */
    public int getPrinterPort() {
        int iReturn = -1;
        if(db != null) {
            try {
                String Query = "select PrinterPort from " + TABLE + " WHERE idx" + " = 1;";
                Cursor cursor = db.rawQuery(Query, null);

                if(cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    iReturn = cursor.getInt(0);
                }
                if(cursor != null) cursor.close();

            } catch (SQLiteException e) {
                Log.e(TAG, "selectDatabase:" + e);
            }
        }

        return iReturn;
    }

    /**
     * Saves the image options the same way insertConnectionInfo saves connection settings. An
     * empty ImageOption table gets a new row, and otherwise the nine-argument updateConnectionInfo
     * overload rewrites row idx 1.
     */
    public boolean insertImageInfo(int cmd, String path, int align, int width, int dither, int rotate, int brightness, int splitcount, int threshold) {
        boolean bReturn = false;
        String sqlUpdate = "";
        if(db != null) {
            try {
                int count = getColumnCount(TABLE_IMAGE);

                if(count > 0) {
                    // This overload writes ImageOption, not ConnectOption; it is chosen by its
                    // nine-parameter signature.
                    bReturn = updateConnectionInfo(cmd, path, align, width, dither, rotate, brightness, splitcount, threshold);
                } else {

                    String insert = "insert into " + TABLE_IMAGE + " ("
                            + "command,"

                            + "path,"
                            + "alignment,"
                            + "width,"
                            + "dither,"
                            + "rotate,"
                            + "brightness,"
                            + "splitcount,"
                            + "threshold" + ")" + "VALUES(";

                    // Only path is bound as a parameter. The eight integers are joined in as
                    // quoted literals in column order, so cmd 0, align 1, width 384 start the list
                    // as VALUES('0',?,'1','384',...).
                    sqlUpdate = insert + "'" + cmd + "',"
                            + "?,'"
                            + align + "','"
                            + width + "','"
                            + dither + "','"
                            + rotate + "','"
                            + brightness + "','"
                            + splitcount + "','"
                            + threshold + "');";
                    db.execSQL(sqlUpdate, new Object[] { path });
                    bReturn = true;
                }

            } catch (SQLiteException e) {
                Log.e(TAG, "insertDatabase:" + e);
            }
        }
        return bReturn;
    }

    /**
     * Updates all nine ImageOption columns of row idx 1 with separate statements. It returns true
     * only if that row exists and every statement ran, and it never inserts.
     */
    public boolean updateConnectionInfo(int cmd, String path, int align, int width, int dither, int rotate, int brightness, int splitcount, int threshold) {
        boolean bReturn = false;
        String sqlUpdate = "";

        if(db != null) {
            try {
                String Query = "select * from " + TABLE_IMAGE + " WHERE idx" + " = 1;";

                String sCmd = Integer.toString(cmd);
                String sAlign = Integer.toString(align);
                String sWidth = Integer.toString(width);
                String sDither = Integer.toString(dither);
                String sRotate = Integer.toString(rotate);
                String sBrightness = Integer.toString(brightness);
                String sSplitCount = Integer.toString(splitcount);
                String sThreshold = Integer.toString(threshold);

                Cursor cursor = db.rawQuery(Query, null);

                // Same guard as the connection update: without row idx 1 nothing is written and
                // the result stays false.
                if(cursor != null && cursor.getCount() > 0) {
                    sqlUpdate = "update " + TABLE_IMAGE + " set " + "command" + "='" + sCmd + "' " + "WHERE " + "idx = 1" + ";";
                    db.execSQL(sqlUpdate);

                    // The path is bound as a parameter, so file paths with quotes or other special
                    // characters are stored as given.
                    sqlUpdate = "update " + TABLE_IMAGE + " set " + "path" + "=? " + "WHERE " + "idx = 1" + ";";
                    db.execSQL(sqlUpdate, new Object[] { path });

                    sqlUpdate = "update " + TABLE_IMAGE + " set " + "alignment" + "='" + sAlign + "' " + "WHERE " + "idx = 1" + ";";
                    db.execSQL(sqlUpdate);

                    sqlUpdate = "update " + TABLE_IMAGE + " set " + "width" + "='" + sWidth + "' " + "WHERE " + "idx = 1" + ";";
                    db.execSQL(sqlUpdate);

                    sqlUpdate = "update " + TABLE_IMAGE + " set " + "dither" + "='" + sDither + "' " + "WHERE " + "idx = 1" + ";";
                    db.execSQL(sqlUpdate);

                    sqlUpdate = "update " + TABLE_IMAGE + " set " + "rotate" + "='" + sRotate + "' " + "WHERE " + "idx = 1" + ";";
                    db.execSQL(sqlUpdate);

                    sqlUpdate = "update " + TABLE_IMAGE + " set " + "brightness" + "='" + sBrightness + "' " + "WHERE " + "idx = 1" + ";";
                    db.execSQL(sqlUpdate);

                    sqlUpdate = "update " + TABLE_IMAGE + " set " + "splitcount" + "='" + sSplitCount + "' " + "WHERE " + "idx = 1" + ";";
                    db.execSQL(sqlUpdate);

                    sqlUpdate = "update " + TABLE_IMAGE + " set " + "threshold" + "='" + sThreshold + "' " + "WHERE " + "idx = 1" + ";";
                    db.execSQL(sqlUpdate);

                    bReturn = true;
                }
                if(cursor != null) cursor.close();
            } catch (SQLiteException e) {
                Log.e(TAG, "updateDatabase:" + e);
            }
        }

        return bReturn;
    }

    /**
     * Reads the command column of row idx 1, or returns -1 when there is no database, no row or an
     * SQLite error.
     */
    public int getImageCommand() {
        int iReturn = -1;

        if(db != null) {
            try {
                String Query = "select command from " + TABLE_IMAGE + " WHERE idx" + " = 1;";
                Cursor cursor = db.rawQuery(Query, null);

                if(cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    iReturn = cursor.getInt(0);
                }
                if(cursor != null) cursor.close();

            } catch (SQLiteException e) {
                Log.e(TAG, "selectDatabase:" + e);
            }
        }
        return iReturn;
    }

    /**
     * Defaults to an empty string rather than null, so callers get "" when the database is
     * missing, the row is absent or the query fails.
     */
    public String getImagePath() {
        String sReturn = "";

        if(db != null) {
            try {
                String Query = "select path from " + TABLE_IMAGE + " WHERE idx" + " = 1;";
                Cursor cursor = db.rawQuery(Query, null);

                if(cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    sReturn = cursor.getString(0);
                }
                if(cursor != null) cursor.close();

            } catch (SQLiteException e) {
                Log.e(TAG, "selectDatabase:" + e);
            }
        }

        return sReturn;
    }

    /**
     * Returns the stored alignment, falling back to -1 in the same cases as the other integer
     * getters.
     */
    public int getImageAlignment() {
        int iReturn = -1;

        if(db != null) {
            try {
                String Query = "select alignment from " + TABLE_IMAGE + " WHERE idx" + " = 1;";
                Cursor cursor = db.rawQuery(Query, null);

                if(cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    iReturn = cursor.getInt(0);
                }
                if(cursor != null) cursor.close();

            } catch (SQLiteException e) {
                Log.e(TAG, "selectDatabase:" + e);
            }
        }

        return iReturn;
    }

    /**
     * Returns the stored width from row idx 1, or -1 if it cannot be read.
     */
    public int getImageWidth() {
        int iReturn = -1;

        if(db != null) {
            try {
                String Query = "select width from " + TABLE_IMAGE + " WHERE idx" + " = 1;";
                Cursor cursor = db.rawQuery(Query, null);

                if(cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    iReturn = cursor.getInt(0);
                }
                if(cursor != null) cursor.close();

            } catch (SQLiteException e) {
                Log.e(TAG, "selectDatabase:" + e);
            }
        }

        return iReturn;
    }

    /**
     * Returns the stored dither value, or -1 when there is no database, no row or an error.
     */
    public int getImageDither() {
        int iReturn = -1;

        if(db != null) {
            try {
                String Query = "select dither from " + TABLE_IMAGE + " WHERE idx" + " = 1;";
                Cursor cursor = db.rawQuery(Query, null);

                if(cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    iReturn = cursor.getInt(0);
                }
                if(cursor != null) cursor.close();

            } catch (SQLiteException e) {
                Log.e(TAG, "selectDatabase:" + e);
            }
        }

        return iReturn;
    }

    /**
     * Returns the stored rotate value from row idx 1, or -1 if the read fails.
     */
    public int getImageRotate() {
        int iReturn = -1;

        if(db != null) {
            try {
                String Query = "select rotate from " + TABLE_IMAGE + " WHERE idx" + " = 1;";
                Cursor cursor = db.rawQuery(Query, null);

                if(cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    iReturn = cursor.getInt(0);
                }
                if(cursor != null) cursor.close();

            } catch (SQLiteException e) {
                Log.e(TAG, "selectDatabase:" + e);
            }
        }

        return iReturn;
    }

    /**
     * Returns the stored brightness, using -1 as the not-found and error result.
     */
    public int getImageBrightness() {
        int iReturn = -1;

        if(db != null) {
            try {
                String Query = "select brightness from " + TABLE_IMAGE + " WHERE idx" + " = 1;";
                Cursor cursor = db.rawQuery(Query, null);

                if(cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    iReturn = cursor.getInt(0);
                }
                if(cursor != null) cursor.close();

            } catch (SQLiteException e) {
                Log.e(TAG, "selectDatabase:" + e);
            }
        }

        return iReturn;
    }

    /**
     * Returns the stored split count, or -1 when row idx 1 cannot be read.
     */
    public int getImageSplitCount() {
        int iReturn = -1;

        if(db != null) {
            try {
                String Query = "select splitcount from " + TABLE_IMAGE + " WHERE idx" + " = 1;";
                Cursor cursor = db.rawQuery(Query, null);

                if(cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    iReturn = cursor.getInt(0);
                }
                if(cursor != null) cursor.close();

            } catch (SQLiteException e) {
                Log.e(TAG, "selectDatabase:" + e);
            }
        }

        return iReturn;
    }

    /**
     * Returns the stored threshold, the last ImageOption column, or -1 in the same failure cases
     * as the other getters.
     */
    public int getImageThreshold() {
        int iReturn = -1;

        if(db != null) {
            try {
                String Query = "select threshold from " + TABLE_IMAGE + " WHERE idx" + " = 1;";
                Cursor cursor = db.rawQuery(Query, null);

                if(cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    iReturn = cursor.getInt(0);
                }
                if(cursor != null) cursor.close();

            } catch (SQLiteException e) {
                Log.e(TAG, "selectDatabase:" + e);
            }
        }

        return iReturn;
    }
}
