/*
 * Keeps a per-user SQLite cache of friend records, one row per friend keyed by dbId, in a database
 * file named from the user id passed to the constructor. Whole rows are written through putValues
 * for inserts and full updates, while the smaller update methods build their own ContentValues
 * that touch only a few columns. Reads go through setValues, which rebuilds a Friends object from
 * the current cursor row and can skip decoding the four icon blobs when a caller needs only the
 * text fields. Icon Bitmaps are turned into bytes by Utility on the way in and back into Bitmaps
 * on the way out. Raising databaseVersion makes onUpgrade drop and recreate the table, so every
 * cached friend is lost and must be written again.
 */
package com.renmevia.findfriends.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;

import com.renmevia.findfriends.objects.Friends;

import java.util.ArrayList;

public class FriendsDatabase extends SQLiteOpenHelper {

    /**
     * Suffix appended to the user id: for uid "u1" the file is named "u1-friendsManager", so each
     * user gets a separate database file.
     */
    private static final String dbName = "-friendsManager";
    /**
     * Passed to SQLiteOpenHelper; a device holding a lower stored version runs onUpgrade on the
     * next open, which drops the table.
     */
    private static final int databaseVersion = 3;
    /**
     * Kept so dropDatabase deletes the same file name the helper opened.
     */
    private String databaseName = "";
    private String table_name = "friends";
    /**
     * Primary key of the table; every single-row update, delete and lookup in this class matches
     * on this column, not on key_id.
     */
    private String key_dbId = "dbId";
    private String key_id = "id";
    private String key_name = "name";
    private String key_email = "email";
    private String key_google_uid = "google_uid";
    private String key_phoneNo = "phoneNo";
    private String key_view = "view";
    private String key_serialNo = "serialNo";
    private String key_device = "device";
    private String key_details = "details";
    private String key_distance = "distance";
    private String key_gps = "gps";
    private String key_permission = "permission";
    private String key_serviceTime = "serviceTime";
    private String key_battery = "battery";
    private String key_fcmToken = "fcmToken";
    private String key_update = "updat";
    private String key_favour = "favour";
    private String key_icon = "icon";
    private String key_offlineIcon = "offlineIcon";
    private String key_index = "inde";
    private String key_title = "title";
    private String key_latitude = "latitude";
    private String key_longitude = "longitude";
    private String key_accuracy = "accuracy";
    private String key_location = "location";
    private String key_time = "time";
    private String key_markerIcon = "markerIcon";
    private String key_offlineMarkerIcon = "offlineMarkerIcon";
    private String key_appVersion = "appVersion";
    private String key_appOPen = "appOPen";
    private String key_otherSaw = "otherSaw";
    private String key_status = "status";
    private String key_tTime = "tTime";
    private String key_sTime = "sTime";
    private Context context;

    public FriendsDatabase(Context context, String uid) {
        // The helper only records the name and version here; the file is created or upgraded on
        // the first getWritableDatabase or getReadableDatabase call.
        super(context, uid + dbName, null, databaseVersion);
        databaseName = uid + dbName;
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column types decide how setValues reads each column: view and appVersion are integers
        // read with getInt, the four icon columns are blobs read with getBlob, and the rest are
        // text read with getString.
        String CREATE_TABLE = "create table " + table_name + "("
                + key_dbId + " text primary key," + key_id + " text,"
                + key_name + " text," + key_email + " text,"
                + key_google_uid + " text," + key_phoneNo + " text,"
                + key_view + " integer,"
                + key_icon + " blob," + key_offlineIcon + " blob,"
                + key_markerIcon + " blob," + key_offlineMarkerIcon + " blob,"
                + key_serialNo + " text," + key_device + " text,"
                + key_details + " text," + key_distance + " text,"
                + key_gps + " text," + key_fcmToken + " text,"
                + key_permission + " text," + key_serviceTime + " text,"
                + key_battery + " text," + key_update + " text,"
                + key_favour + " text," + key_appVersion + " integer,"
                + key_index + " text," + key_title + " text,"
                + key_latitude + " text," + key_longitude + " text,"
                + key_accuracy + " text," + key_location + " text,"
                + key_time + " text," + key_appOPen + " text,"
                + key_otherSaw + " text,"
                + key_tTime + " text,"
                + key_sTime + " text,"
                + key_status + " text)";
        db.execSQL(CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Nothing is migrated: the old table and all its rows are discarded, and onCreate builds
        // the current layout.
        db.execSQL("drop table if exists " + table_name);
        onCreate(db);
    }

    /**
     * A dbId already in the table violates the primary key; SQLiteDatabase.insert reports that by
     * returning -1 rather than throwing, so the existing row stays as it was and updateFriend is
     * the way to change it.
     */
    public void addFriend(Friends friend) {
        SQLiteDatabase database = getWritableDatabase();
        database.insert(table_name, null, putValues(friend));
    }


    /**
     * Rewrites every column from putValues on the row whose dbId matches; if no row matches,
     * nothing is inserted and the call has no effect.
     */
    public void updateFriend(Friends friends) {
        SQLiteDatabase database = getWritableDatabase();
        database.update(table_name, putValues(friends), key_dbId + " = ?", new String[]{friends.getDbId()});
    }

    /**
     * Writes only the location column; the rest of the row keeps its stored values.
     */
    public void updateFriendLocation(String dbId, String nLocation) {
        SQLiteDatabase database = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(key_location, nLocation);
        database.update(table_name, values, key_dbId + " = ?", new String[]{String.valueOf(dbId)});
    }

    /**
     * Writes only the column named by key_update for the matching dbId.
     */
    public void updateFriendUpdate(String dbId, String update) {
        SQLiteDatabase database = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(key_update, update);
        database.update(table_name, values, key_dbId + " = ?", new String[]{String.valueOf(dbId)});
    }

    /**
     * Partial update of four columns (distance, the two temp times and details); the other
     * columns, icons included, keep what is stored.
     */
    public void updateFriendDetails(Friends friend) {
        SQLiteDatabase database = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(key_distance, friend.getDistance());
        values.put(key_tTime, friend.getTempTime());
        values.put(key_sTime, friend.getTempSTime());
        values.put(key_details, friend.getDetails());
        database.update(table_name, values, key_dbId + " = ?", new String[]{String.valueOf(friend.getDbId())});
    }

    /**
     * Partial update of just the appOPen and otherSaw columns.
     */
    public void updateFriendAppOPenAndOtherSaw(Friends friend) {
        SQLiteDatabase database = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(key_appOPen, friend.getAppOPen());
        values.put(key_otherSaw, friend.getOtherSaw());
        database.update(table_name, values, key_dbId + " = ?", new String[]{String.valueOf(friend.getDbId())});
    }


    public void updateFriendFavour(Friends friends) {
        SQLiteDatabase database = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(key_favour, friends.getFavour());
        database.update(table_name, values, key_dbId + " = ?", new String[]{String.valueOf(friends.getDbId())});
    }

    /**
     * The boolean from isView lands in the integer view column; setValues turns it back into a
     * boolean with getInt(...) == 1.
     */
    public void updateFriendView(Friends friend) {
        SQLiteDatabase database = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(key_view, friend.isView());
        database.update(table_name, values, key_dbId + " = ?", new String[]{String.valueOf(friend.getDbId())});
    }

    /**
     * Re-encodes icon and markerIcon through Utility.getBytes; the two offline variants are left
     * as stored.
     */
    public void updateFriendIcons(Friends friend) {
        SQLiteDatabase database = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(key_icon, Utility.getBytes(friend.getIcon()));
        values.put(key_markerIcon, Utility.getBytes(friend.getMarkerIcon()));
        database.update(table_name, values, key_dbId + " = ?", new String[]{String.valueOf(friend.getDbId())});
    }

    /**
     * Builds the whole-row ContentValues shared by addFriend and updateFriend, so a column added
     * to the schema is only written by these two methods once it is added here too. It includes
     * dbId itself, so updateFriend rewrites the key with the same value it matched on.
     */
    private ContentValues putValues(Friends friends) {
        ContentValues values = new ContentValues();
        values.put(key_dbId, friends.getDbId());
        values.put(key_id, friends.getId());
        values.put(key_name, friends.getName());
        values.put(key_email, friends.getEmail());
        values.put(key_google_uid, friends.getGoogle_uid());
        values.put(key_phoneNo, friends.getPhoneNo());
        values.put(key_serialNo, friends.getSerialNo());
        values.put(key_device, friends.getDevice());
        values.put(key_appVersion, friends.getAppVersion());
        values.put(key_details, friends.getDetails());
        values.put(key_distance, friends.getDistance());
        values.put(key_gps, friends.getGps());
        values.put(key_permission, friends.getPermission());
        values.put(key_serviceTime, friends.getServiceTime());
        // Same boolean-to-integer storage as in updateFriendView.
        values.put(key_view, friends.isView());
        values.put(key_battery, friends.getBattery());
        values.put(key_update, friends.getUpdate());
        values.put(key_favour, friends.getFavour());
        // The Bitmaps become byte arrays here for the blob columns; setValues decodes them again
        // with Utility.getImage.
        values.put(key_icon, Utility.getBytes(friends.getIcon()));
        values.put(key_offlineIcon, Utility.getBytes(friends.getOfflineIcon()));
        values.put(key_title, friends.getTitle());
        values.put(key_latitude, friends.getLatitude());
        values.put(key_longitude, friends.getLongitude());
        values.put(key_accuracy, friends.getAccuracy());
        values.put(key_location, friends.getLocation());
        values.put(key_time, friends.getTime());
        values.put(key_appOPen, friends.getAppOPen());
        values.put(key_otherSaw, friends.getOtherSaw());
        values.put(key_status, friends.getStatus());
        values.put(key_tTime, friends.getTempTime());
        values.put(key_sTime, friends.getTempSTime());
        values.put(key_fcmToken, friends.getFcmToken());
        values.put(key_markerIcon, Utility.getBytes(friends.getMarkerIcon()));
        values.put(key_offlineMarkerIcon, Utility.getBytes(friends.getOfflineMarkerIcon()));
        return values;
    }

    /**
     * Deletes by dbId alone; the other fields of the passed object play no part.
     */
    public void deleteFriend(Friends friends) {
        SQLiteDatabase database = getWritableDatabase();
        database.delete(table_name, key_dbId + " = ?", new String[]{friends.getDbId()});
    }

    /**
     * The caller must pass a dbId that exists, because setValues reads from whatever row
     * moveToFirst leaves the cursor on. The returned object has all four icons decoded.
     */
    public Friends getFriend(String dbId) {
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database.rawQuery("select * from " + table_name + " where " + key_dbId + " = ?", new String[]{String.valueOf(dbId)});
        if (cursor != null) {
            cursor.moveToFirst();
        }
        Friends friend = setValues(cursor, true);
        cursor.close();
        return friend;
    }

    /**
     * Selects every column but decodes only the icon blob; it has the same precondition as
     * getFriend, a row with this dbId must exist.
     */
    public Bitmap getFriendIcon(String dbId) {
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database.rawQuery("select * from " + table_name + " where " + key_dbId + " = ?", new String[]{String.valueOf(dbId)});
        if (cursor != null) {
            cursor.moveToFirst();
        }
        Bitmap icon = Utility.getImage(cursor.getBlob(cursor.getColumnIndex(key_icon)));
        cursor.close();
        return icon;
    }

    /**
     * Same lookup as getFriendIcon, reading the markerIcon blob instead.
     */
    public Bitmap getFriendMarkerIcon(String dbId) {
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database.rawQuery("select * from " + table_name + " where " + key_dbId + " = ?", new String[]{String.valueOf(dbId)});
        if (cursor != null) {
            cursor.moveToFirst();
        }
        Bitmap markerIcon = Utility.getImage(cursor.getBlob(cursor.getColumnIndex(key_markerIcon)));
        cursor.close();
        return markerIcon;
    }

    /**
     * Returns every stored friend with icons decoded, in whatever order the unordered select
     * yields. An empty table gives an empty list, because moveToFirst returns false and the loop
     * never runs.
     */
    public ArrayList<Friends> getAllFriends() {
        ArrayList<Friends> friendsArrayList = new ArrayList<>();
        SQLiteDatabase db = getWritableDatabase();
        // When the database is not open, the empty list is returned without any query.
        if (db.isOpen()) {
            Cursor cursor = db.rawQuery("select * from " + table_name, null);
            if (cursor.moveToFirst()) {
                do {
                    Friends friends = setValues(cursor, true);
                    friendsArrayList.add(friends);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return friendsArrayList;
    }

    /**
     * Same traversal as getAllFriends but passes false, so no blob is decoded and the icon fields
     * of each object are left unset, which is cheaper for callers that only need text.
     */
    public ArrayList<Friends> getAllFriendsWithoutIcon() {
        ArrayList<Friends> friendsArrayList = new ArrayList<>();
        SQLiteDatabase db = getWritableDatabase();
        if (db.isOpen()) {
            Cursor cursor = db.rawQuery("select * from " + table_name, null);
            if (cursor.moveToFirst()) {
                do {
                    Friends friends = setValues(cursor, false);
                    friendsArrayList.add(friends);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return friendsArrayList;
    }

    /**
     * withIcons decides whether the four icon blobs are decoded into Bitmaps. The cursor must already
     * sit on a row.
     */
    private Friends setValues(Cursor cursor, boolean withIcons) {
        // Only id, name, email, google_uid, phoneNo and view go through the constructor; every
        // other field is filled by the setters below. A stored view of 1 gives true and any other
        // integer gives false.
        Friends friend = new Friends(cursor.getString(cursor.getColumnIndex(key_id)),
                cursor.getString(cursor.getColumnIndex(key_name)),
                cursor.getString(cursor.getColumnIndex(key_email)),
                cursor.getString(cursor.getColumnIndex(key_google_uid)),
                cursor.getString(cursor.getColumnIndex(key_phoneNo)),
                cursor.getInt(cursor.getColumnIndex(key_view)) == 1);
        // When withIcons is false this block is skipped and the icon fields keep whatever the
        // Friends constructor gave them.
        if (withIcons) {
            friend.setIcon(Utility.getImage(cursor.getBlob(cursor.getColumnIndex(key_icon))));
            friend.setOfflineIcon(Utility.getImage(cursor.getBlob(cursor.getColumnIndex(key_offlineIcon))));
            friend.setMarkerIcon(Utility.getImage(cursor.getBlob(cursor.getColumnIndex(key_markerIcon))));
            friend.setOfflineMarkerIcon(Utility.getImage(cursor.getBlob(cursor.getColumnIndex(key_offlineMarkerIcon))));
        }
        friend.setDbId(cursor.getString(cursor.getColumnIndex(key_dbId)));
        friend.setSerialNo(cursor.getString(cursor.getColumnIndex(key_serialNo)));
        friend.setDevice(cursor.getString(cursor.getColumnIndex(key_device)));
        friend.setAppVersion(cursor.getInt(cursor.getColumnIndex(key_appVersion)));
        friend.setDetails(cursor.getString(cursor.getColumnIndex(key_details)));
        friend.setDistance(cursor.getString(cursor.getColumnIndex(key_distance)));
        friend.setGps(cursor.getString(cursor.getColumnIndex(key_gps)));
        friend.setPermission(cursor.getString(cursor.getColumnIndex(key_permission)));
        friend.setServiceTime(cursor.getString(cursor.getColumnIndex(key_serviceTime)));
        friend.setBattery(cursor.getString(cursor.getColumnIndex(key_battery)));
        friend.setUpdate(cursor.getString(cursor.getColumnIndex(key_update)));
        friend.setFavour(cursor.getString(cursor.getColumnIndex(key_favour)));
        friend.setTitle(cursor.getString(cursor.getColumnIndex(key_title)));
        friend.setLatitude(cursor.getString(cursor.getColumnIndex(key_latitude)));
        friend.setLongitude(cursor.getString(cursor.getColumnIndex(key_longitude)));
        friend.setAccuracy(cursor.getString(cursor.getColumnIndex(key_accuracy)));
        friend.setLocation(cursor.getString(cursor.getColumnIndex(key_location)));
        friend.setTime(cursor.getString(cursor.getColumnIndex(key_time)));
        friend.setAppOPen(cursor.getString(cursor.getColumnIndex(key_appOPen)));
        friend.setOtherSaw(cursor.getString(cursor.getColumnIndex(key_otherSaw)));
        friend.setStatus(cursor.getString(cursor.getColumnIndex(key_status)));
        friend.setTempTime(cursor.getString(cursor.getColumnIndex(key_tTime)));
        friend.setTempSTime(cursor.getString(cursor.getColumnIndex(key_sTime)));
        friend.setFcmToken(cursor.getString(cursor.getColumnIndex(key_fcmToken)));
        return friend;
    }

    /**
     * Counts rows by running a select-all query and reading getCount on the cursor; no row
     * contents are decoded.
     */
    public int getFriendsCount() {
        String select = "select * from " + table_name;
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database.rawQuery(select, null);
        int count = cursor.getCount();
        cursor.close();

        return count;
    }

    /**
     * Empties the cache without deleting the file: the table is dropped and onCreate rebuilds the
     * current schema, while the stored version number stays the same.
     */
    public void dropTable() {
        SQLiteDatabase database = getReadableDatabase();
        database.execSQL("drop table if exists " + table_name);
        onCreate(database);
    }

    /**
     * Deletes the whole database file named by databaseName through the Context, unlike dropTable,
     * which keeps the file.
     */
    public void dropDatabase() {
        context.deleteDatabase(databaseName);
    }
}
