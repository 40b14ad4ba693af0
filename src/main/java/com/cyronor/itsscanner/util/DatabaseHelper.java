/*
 * Keeps a local SQLite table of scanned its values, each with its time and miqaat id, and reads
 * and counts them per miqaat id. Callers share one helper from getHelper. insertData writes a row,
 * getData returns a cursor over its and time for one id, and getTotal counts that id's rows.
 */
package com.cyronor.itsscanner.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "local_db.db";
    /**
     * onUpgrade does nothing, so raising VERSION leaves the existing table as it is.
     */
    private static final int VERSION = 1;

    private static DatabaseHelper helper;

    public static DatabaseHelper getHelper(Context ctx) {
        if (helper == null) helper = new DatabaseHelper(ctx);
        return helper;
    }

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, VERSION);


    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // The table has no key or unique constraint, so scanning the same its twice stores two
        // rows.
        sqLiteDatabase.execSQL("create table data (its text, time text, miqaat_id integer)");
    }

    public void insertData(String its, String time, int mId) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("its", its);
        values.put("time", time);
        values.put("miqaat_id", mId);
        db.insert("data", null, values);
    }

    public Cursor getData(int mId) {
        SQLiteDatabase db = getReadableDatabase();
        // The caller owns the returned cursor and must close it; without an ORDER BY, rows come
        // back in no defined order.
        return db.rawQuery("select its,time from data where miqaat_id=" + String.valueOf(mId), null);
    }


    public int getTotal(int mId) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cr = db.rawQuery("select count(*) as total from data where miqaat_id=" + String.valueOf(mId), null);
        // count(*) always yields exactly one row, so this move succeeds even for an id with no
        // rows, and the result is 0.
        cr.moveToNext();
        int val = cr.getInt(0);
        cr.close();
        return val;
    }


    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        helper.close();
    }
}
