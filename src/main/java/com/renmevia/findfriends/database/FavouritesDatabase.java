/*
 * Keeps favourites in their own SQLite file, named from the caller's prefix plus a fixed suffix,
 * in a table keyed by the text id column. putValues writes every column of a Favourites object,
 * including its view flag and two icons. setValues rebuilds an object from the cursor's current
 * row. Update, delete and single lookup all match on id. A schema version change drops and
 * recreates the table, so stored favourites do not survive it.
 */
package com.renmevia.findfriends.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.renmevia.findfriends.objects.Favourites;

import java.util.ArrayList;

public class FavouritesDatabase extends SQLiteOpenHelper {
    /**
     * With a prefix "abc" the file becomes "abc-favouritesManager".
     */
    private static final String dbName = "-favouritesManager";
    private String databaseName = "";
    /**
     * Raising this version triggers onUpgrade, which empties the table.
     */
    private static final int databaseVersion = 2;

    private String table_name = "favourites";
    private String key_id = "id";
    private String key_myId = "myId";
    private String key_dId = "dId";
    private String key_name = "name";
    private String key_device = "device";
    private String key_serialNo = "serialNo";
    private String key_email = "email";
    private String key_phoneNo ="phoneNo";
    private String key_view = "view";
    private String key_icon = "icon";
    private String key_offlineIcon = "offlineIcon";

    private Context context;

    public FavouritesDatabase(Context context, String databaseName){
        super(context, databaseName+dbName, null, databaseVersion);
        // Kept per instance, so dropDatabase deletes this instance's own file.
        this.databaseName = databaseName+dbName;
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // view defaults to 0, which setValues reads back as false. id is the only unique column.
        db.execSQL("create table "+table_name+"("
                +key_id+" text primary key,"
                +key_name+" text,"
                +key_device+" text,"
                +key_serialNo+" text,"
                +key_email+" text,"
                +key_phoneNo+" text,"
                +key_view+" integer default 0,"
                +key_myId+" text,"
                +key_dId+" text,"
                +key_icon+" blob,"
                +key_offlineIcon+" blob)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("drop table if exists "+table_name);
        onCreate(db);
    }

    public void addFavourite(Favourites favourites){
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = putValues(favourites);

        // An id already in the table breaks the primary key, so insert adds nothing and returns
        // -1. Changes to an existing favourite go through updateFavourite.
        db.insert(table_name,null,values);
    }

    public void updateFavourite(Favourites favourites){
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = putValues(favourites);
        // Every column is rewritten, including id itself, but the target row is the one whose id
        // equals the object's id. That row therefore keeps its key.
        db.update(table_name,values,key_id+" =?",new String[]{favourites.getId()});
    }

    private ContentValues putValues(Favourites favourites){
        ContentValues values = new ContentValues();
        values.put(key_id,favourites.getId());
        values.put(key_myId,favourites.getMyId());
        values.put(key_dId,favourites.getdId());
        values.put(key_name,favourites.getName());
        values.put(key_device,favourites.getDevice());
        values.put(key_serialNo,favourites.getSerialNo());
        values.put(key_email,favourites.getEmail());
        values.put(key_phoneNo,favourites.getPhoneNo());
        // ContentValues stores the boolean in the integer column as 1 or 0, which is why setValues
        // compares the stored value with 1.
        values.put(key_view,favourites.isView());
        values.put(key_icon, Utility.getBytes(favourites.getIcon()));
        // Both icons pass through Utility.getBytes into blob columns and come back through
        // Utility.getImage in setValues.
        values.put(key_offlineIcon, Utility.getBytes(favourites.getOfflineIcon()));
        return values;
    }

    public void deleteFavourite(Favourites favourites){
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(table_name,key_id + " = ?",new String[]{favourites.getId()});
    }

    public Favourites getFavourite(String id){
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from "+table_name+" where "+key_id+" = ?",new String[]{id});

        if (cursor != null){
            // Expects a stored id. If none matches, the cursor has no current row after
            // moveToFirst, and setValues fails reading it.
            cursor.moveToFirst();
        }

        Favourites favourite = setValues(cursor);
        cursor.close();
        return favourite;
    }

    public ArrayList<Favourites> getAllFavourites(){
        ArrayList<Favourites> favouritesList = new ArrayList<>();
        SQLiteDatabase db = this.getWritableDatabase();
        String selectQuery = "select * from "+table_name;

        Cursor cursor = db.rawQuery(selectQuery,null);
        // An empty table makes moveToFirst return false, giving an empty list.
        if (cursor.moveToFirst()){
            do {
                favouritesList.add(setValues(cursor));
            }while (cursor.moveToNext());
        }
        cursor.close();
        return favouritesList;
    }

    private Favourites setValues(Cursor cursor){
        // The constructor takes myId, dId, name, device, serialNo, email, phoneNo and view in that
        // order. The icons have no constructor parameter and are set right after.
        Favourites favourite = new Favourites(
                cursor.getString(cursor.getColumnIndex(key_myId)),
                cursor.getString(cursor.getColumnIndex(key_dId)),
                cursor.getString(cursor.getColumnIndex(key_name)),
                cursor.getString(cursor.getColumnIndex(key_device)),
                cursor.getString(cursor.getColumnIndex(key_serialNo)),
                cursor.getString(cursor.getColumnIndex(key_email)),
                cursor.getString(cursor.getColumnIndex(key_phoneNo)),
                cursor.getInt(cursor.getColumnIndex(key_view)) == 1
                );
        favourite.setIcon(Utility.getImage(cursor.getBlob(cursor.getColumnIndex(key_icon))));
        favourite.setOfflineIcon(Utility.getImage(cursor.getBlob(cursor.getColumnIndex(key_offlineIcon))));
        return favourite;
    }

    public int getFavouritesCount(){
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "select * from "+table_name;
        Cursor cursor = db.rawQuery(selectQuery,null);
        // Fetches every row only to read the cursor's row count.
        int count = cursor.getCount();
        cursor.close();

        return count;
    }

    public void dropTable(){
        SQLiteDatabase db = this.getReadableDatabase();
        db.execSQL("drop table if exists "+table_name);
        // Recreating straight away leaves an empty table with the same columns.
        this.onCreate(db);
    }

    public void dropDatabase(){
        // Deletes the file named in the constructor, removing the data entirely rather than
        // emptying the table.
        context.deleteDatabase(databaseName);
    }
}
