/*
 * Keeps followers as Friends objects in a per-prefix SQLite file, one row per id. putValues fills
 * every column except icon, and icon is written only by updateFollowerIcon.
 * updateFollowerViewandOthers touches just google_uid, phoneNo and view. Each partial write
 * therefore leaves the other columns as stored. setValues reads every column, both icons included,
 * back into a Friends object, and a version change drops and recreates the table.
 */
package com.renmevia.findfriends.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.renmevia.findfriends.objects.Friends;

import java.util.ArrayList;

public class FollowersDatabase extends SQLiteOpenHelper {
    /**
     * With a prefix "abc" the file becomes "abc-followersManager".
     */
    private static final String dbName = "-followersManager";
    private String databaseName = "";
    /**
     * Raising this runs onUpgrade on existing files and discards all stored followers.
     */
    private static final int databaseVersion = 1;

    private String table_name = "followers";
    private String key_id = "id";
    private String key_name = "name";
    private String key_email = "email";
    private String key_google_uid = "google_uid";
    private String key_phoneNo ="phoneNo";
    private String key_view = "view";
    private String key_icon = "icon";
    private String key_offlineIcon = "offlineIcon";

    private Context context;

    public FollowersDatabase(Context context, String databaseName){
        super(context, databaseName+dbName, null, databaseVersion);
        // Kept per instance, so dropDatabase deletes this instance's own file.
        this.databaseName = databaseName+dbName;
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // id is the primary key. view is an integer column with no default, holding the 1 or 0
        // written from the boolean.
        db.execSQL("create table "+table_name+"("
                +key_id+" text primary key,"
                +key_name+" text,"
                +key_email+" text,"
                +key_google_uid+" text,"
                +key_phoneNo+" text,"
                +key_view+" integer,"
                +key_icon+" blob,"
                +key_offlineIcon+" blob)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("drop table if exists "+table_name);
        onCreate(db);
    }

    public void addFollower(Friends follower){
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = putValues(follower);

        // The icon column stays unset after this insert, so a caller that wants the icon stored
        // must follow with updateFollowerIcon. An id already present makes insert add nothing and
        // return -1.
        db.insert(table_name,null,values);
    }

    public void updateFollower(Friends follower){
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = putValues(follower);
        // Because putValues leaves out icon, a full update keeps whatever icon is already stored
        // for this id.
        db.update(table_name,values,key_id+" =?",new String[]{follower.getId()});
    }

    public void updateFollowerViewandOthers(Friends follower){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues valuesToUpdate = new ContentValues();

        valuesToUpdate.put(key_google_uid,follower.getGoogle_uid());
        valuesToUpdate.put(key_phoneNo,follower.getPhoneNo());
        // Only these three columns change; name, email and both icons keep their stored values.
        valuesToUpdate.put(key_view, follower.isView());

        db.update(table_name, valuesToUpdate,key_id+" = ?", new String[]{String.valueOf(follower.getId())});

    }

    public void updateFollowerIcon(Friends follower){
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues valuestoupdate = new ContentValues();

        // This is the only method that writes the icon column, as bytes from Utility.getBytes.
        valuestoupdate.put(key_icon,Utility.getBytes(follower.getIcon()));

        db.update(table_name,valuestoupdate,key_id+" = ?",new String[]{String.valueOf(follower.getId())});

    }

    private ContentValues putValues(Friends follower){
        ContentValues values = new ContentValues();
        values.put(key_id,follower.getId());
        values.put(key_name,follower.getName());
        values.put(key_email,follower.getEmail());
        values.put(key_google_uid,follower.getGoogle_uid());
        values.put(key_phoneNo,follower.getPhoneNo());
        // The boolean is stored as 1 or 0, and setValues turns it back by comparing with 1.
        values.put(key_view,follower.isView());
        // Only offlineIcon is written here; icon has its own method.
        values.put(key_offlineIcon, Utility.getBytes(follower.getOfflineIcon()));
        return values;
    }

    public void deleteFollower(Friends follower){
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(table_name,key_id + " = ?",new String[]{follower.getId()});
    }

    public Friends getFollower(String id){
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from "+table_name+" where "+key_id+" = ?",new String[]{id});

        if (cursor != null){
            // Expects a stored id. With no match, moveToFirst leaves no current row, and setValues
            // cannot read the cursor.
            cursor.moveToFirst();
        }

        Friends follower = setValues(cursor);
        cursor.close();
        return follower;
    }

    public ArrayList<Friends> getAllFollowers(){
        ArrayList<Friends> followersList = new ArrayList<>();
        SQLiteDatabase db = this.getWritableDatabase();
        String selectQuery = "select * from "+table_name;

        Cursor cursor = db.rawQuery(selectQuery,null);
        // An empty table skips the loop and returns an empty list.
        if (cursor.moveToFirst()){
            do {
                followersList.add(setValues(cursor));
            }while (cursor.moveToNext());
        }
        cursor.close();
        return followersList;
    }

    private Friends setValues(Cursor cursor){
        // Arguments follow the constructor order: id, name, email, google_uid, phoneNo, view. Both
        // icons are set afterwards through setters.
        Friends follower = new Friends(
                cursor.getString(cursor.getColumnIndex(key_id)),
                cursor.getString(cursor.getColumnIndex(key_name)),
                cursor.getString(cursor.getColumnIndex(key_email)),
                cursor.getString(cursor.getColumnIndex(key_google_uid)),
                cursor.getString(cursor.getColumnIndex(key_phoneNo)),
                cursor.getInt(cursor.getColumnIndex(key_view)) == 1
                );
        follower.setIcon(Utility.getImage(cursor.getBlob(cursor.getColumnIndex(key_icon))));
        follower.setOfflineIcon(Utility.getImage(cursor.getBlob(cursor.getColumnIndex(key_offlineIcon))));
        return follower;
    }

    public int getFollowersCount(){
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "select * from "+table_name;
        Cursor cursor = db.rawQuery(selectQuery,null);
        // The count comes from loading all rows and taking the cursor's size.
        int count = cursor.getCount();
        cursor.close();

        return count;
    }

    public void dropTable(){
        SQLiteDatabase db = this.getReadableDatabase();
        db.execSQL("drop table if exists "+table_name);
        // The table is recreated immediately, so the helper stays usable with no rows.
        this.onCreate(db);
    }

    public void dropDatabase(){
        // Deletes the whole file named in the constructor.
        context.deleteDatabase(databaseName);
    }
}
