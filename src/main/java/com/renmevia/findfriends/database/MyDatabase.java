/*
 * Keeps a small per-user table of icon pairs in a file named from the uid plus "-myManager". Each
 * row holds an id plus an online and an offline Bitmap, stored as blobs through Utility. Writers
 * pass the two Bitmaps directly. Readers either take the first row the query returns for a single
 * icon or walk every row into a list, decoding only the one blob column they need.
 */
package com.renmevia.findfriends.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;

import java.util.ArrayList;

public class MyDatabase extends SQLiteOpenHelper {
    /**
     * For uid "u1" the file is "u1-myManager".
     */
    private static final String dbName = "-myManager";
    private static final int databaseVersion = 1;
    private String databaseName = "";
    private String table_name = "myTable";
    private String key_id = "id";
    private String key_icon = "icon";
    private String key_offlineIcon = "offlineIcon";
    private Context context;

    public MyDatabase(Context context, String uid) {
        super(context, uid + dbName, null, databaseVersion);
        databaseName = uid + dbName;
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String CREATE_TABLE = "create table " + table_name + "("
                + key_id + " text primary key,"
                + key_icon + " blob,"
                + key_offlineIcon + " blob)";
        db.execSQL(CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("drop table if exists " + table_name);
        onCreate(db);
    }

    /**
     * Inserts a new row; if the id is already present, insert returns -1 and the stored icons
     * stay.
     */
    public void addIcon(String id, Bitmap icon, Bitmap offlineIcon) {
        SQLiteDatabase database = getWritableDatabase();
        database.insert(table_name, null, putValues(id, icon, offlineIcon));
    }

    public void updateIcon(String id, Bitmap icon, Bitmap offlineIcon) {
        SQLiteDatabase database = getWritableDatabase();
        // Turns on write-ahead logging for the helper's connection before the update runs.
        database.enableWriteAheadLogging();
        // Replaces both blobs for the matching id; if the id is absent, no row is created.
        database.update(table_name, putValues(id, icon, offlineIcon), key_id + " =?", new String[]{id});
    }

    private ContentValues putValues(String id, Bitmap icon, Bitmap offlineIcon) {
        ContentValues values = new ContentValues();
        values.put(key_id, id);
        values.put(key_icon, Utility.getBytes(icon));
        values.put(key_offlineIcon, Utility.getBytes(offlineIcon));
        return values;
    }

    public void deleteIcon(String id) {
        SQLiteDatabase database = getWritableDatabase();
        database.delete(table_name, key_id + " = ?", new String[]{id});
    }

    /**
     * Returns the online icon of whichever row the unordered select yields first, or null when the
     * table is empty.
     */
    public Bitmap getIcon() {
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database.rawQuery("select * from " + table_name, null);
        if (cursor != null && cursor.moveToFirst()) {
            Bitmap icon = setIconValues(cursor);
            cursor.close();
            return icon;
        } else {
            cursor.close();
            return null;
        }
    }

    /**
     * One Bitmap per row, in query order; an empty table gives an empty list.
     */
    public ArrayList<Bitmap> getAllIcons() {
        ArrayList<Bitmap> bitmapArrayList = new ArrayList<>();
        SQLiteDatabase database = getWritableDatabase();
        Cursor cursor = database.rawQuery("select * from " + table_name, null);
        if (cursor.moveToFirst()) {
            do {
                Bitmap icon = setIconValues(cursor);
                bitmapArrayList.add(icon);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return bitmapArrayList;
    }

    /**
     * Same as getIcon, but decodes the offlineIcon column.
     */
    public Bitmap getOfflineIcon() {
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database.rawQuery("select * from " + table_name, null);
        if (cursor != null && cursor.moveToFirst()) {
            Bitmap offlineIcon = setOfflineValues(cursor);
            cursor.close();
            return offlineIcon;
        } else {
            cursor.close();
            return null;
        }
    }

    public ArrayList<Bitmap> getAllOfflineIcons() {
        ArrayList<Bitmap> bitmapArrayList = new ArrayList<>();
        SQLiteDatabase database = getWritableDatabase();
        Cursor cursor = database.rawQuery("select * from " + table_name, null);
        if (cursor.moveToFirst()) {
            do {
                Bitmap offlineIcon = setOfflineValues(cursor);
                bitmapArrayList.add(offlineIcon);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return bitmapArrayList;
    }

    /**
     * Decodes only the icon blob of the row the cursor is on.
     */
    private Bitmap setIconValues(Cursor cursor) {
        return Utility.getImage(cursor.getBlob(cursor.getColumnIndex(key_icon)));
    }

    private Bitmap setOfflineValues(Cursor cursor) {
        return Utility.getImage(cursor.getBlob(cursor.getColumnIndex(key_offlineIcon)));
    }

    public int getIconsCount() {
        String select = "select * from " + table_name;
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database.rawQuery(select, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Drops and recreates the table while keeping the file and its version.
     */
    public void dropTable() {
        SQLiteDatabase database = getReadableDatabase();
        database.execSQL("drop table if exists " + table_name);
        onCreate(database);
    }

    public void dropDatabase() {
        context.deleteDatabase(databaseName);
    }

}
