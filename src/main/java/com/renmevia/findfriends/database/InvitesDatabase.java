/*
 * Stores a per-user cache of invites in an SQLite table keyed by the invite id, in a file named
 * from the uid plus "-invitesManager". addInvite and updateInvite write whole rows built by
 * putValues, while updateInviteIcon writes only the icon blob. setValues rebuilds an Invites
 * object from the current cursor row for both getInvite and getAllInvites. A higher
 * databaseVersion makes onUpgrade discard the table along with its rows.
 */
package com.renmevia.findfriends.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.renmevia.findfriends.objects.Invites;

import java.util.ArrayList;

public class InvitesDatabase extends SQLiteOpenHelper {
    /**
     * For uid "u1" the file is "u1-invitesManager", separate from the friends and icon files of
     * the same user.
     */
    private static final String dbName = "-invitesManager";
    private static final int databaseVersion = 2;
    private String databaseName = "";
    private String table_name = "invites";
    private String key_id = "id";
    private String key_from = "inviteFrom";
    private String key_to = "inviteTo";
    private String key_senderName = "senderName";
    private String key_receiverName = "receiverName";
    private String key_senderId = "senderId";
    private String key_receiverId = "receiverId";
    private String key_senderGoogle_Id = "senderGoogle_Id";
    private String key_receiverGoogle_Id = "receiverGoogle_Id";
    private String key_senderNo = "senderNo";
    private String key_receiverNo = "receiverNo";
    private String key_status = "status";
    private String key_view = "view";
    private String key_f_view = "f_view";
    private String key_icon = "icon";
    private String key_offlineIcon = "offlineIcon";
    private Context context;

    public InvitesDatabase(Context context, String uid) {
        super(context, uid + dbName, null, databaseVersion);
        databaseName = uid + dbName;
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // view and f_view are integer columns holding booleans; icon and offlineIcon are blobs
        // holding Bitmaps encoded through Utility.
        String CREATE_TABLE = "create table " + table_name + "("
                + key_id + " text primary key,"
                + key_from + " text,"
                + key_to + " text,"
                + key_senderName + " text,"
                + key_receiverName + " text,"
                + key_senderId + " text,"
                + key_receiverId + " text,"
                + key_senderGoogle_Id + " text,"
                + key_receiverGoogle_Id + " text,"
                + key_senderNo + " text,"
                + key_receiverNo + " text,"
                + key_status + " text,"
                + key_view + " integer,"
                + key_f_view + " integer,"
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
     * A duplicate id makes insert return -1 and keeps the existing row. A new row's icon column
     * stays empty, since putValues leaves that column out.
     */
    public void addInvite(Invites invites) {
        SQLiteDatabase database = getWritableDatabase();
        database.insert(table_name, null, putValues(invites));
    }

    /**
     * The stored icon is kept, because putValues omits that column; only updateInviteIcon writes
     * it.
     */
    public void updateInvite(Invites invites) {
        SQLiteDatabase database = getWritableDatabase();
        database.update(table_name, putValues(invites), key_id + " =?", new String[]{invites.getId()});
    }

    public void updateInviteIcon(Invites invites) {
        SQLiteDatabase database = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(key_icon, Utility.getBytes(invites.getIcon()));
        database.update(table_name, values, key_id + " = ?", new String[]{String.valueOf(invites.getId())});
    }

    /**
     * Builds the row from the Invites fields, turning the offline icon Bitmap into bytes through
     * Utility.getBytes; the icon column is not part of it.
     */
    private ContentValues putValues(Invites invites) {
        ContentValues values = new ContentValues();
        values.put(key_id, invites.getId());
        values.put(key_from, invites.getFrom());
        values.put(key_to, invites.getTo());
        values.put(key_senderName, invites.getSenderName());
        values.put(key_receiverName, invites.getReceiverName());
        values.put(key_senderId, invites.getSenderId());
        values.put(key_receiverId, invites.getReceiverId());
        values.put(key_senderGoogle_Id, invites.getSenderGoogle_Id());
        values.put(key_receiverGoogle_Id, invites.getReceiverGoogle_Id());
        values.put(key_senderNo, invites.getSenderNo());
        values.put(key_receiverNo, invites.getReceiverNo());
        values.put(key_status, invites.getStatus());
        // Both booleans go into integer columns and are read back as getInt(...) == 1.
        values.put(key_view, invites.isView());
        values.put(key_f_view, invites.isF_view());
        values.put(key_offlineIcon, Utility.getBytes(invites.getOfflineIcon()));
        return values;
    }

    public void deleteInvite(Invites invites) {
        SQLiteDatabase database = getWritableDatabase();
        database.delete(table_name, key_id + " = ?", new String[]{invites.getId()});
    }

    /**
     * The id must exist, since setValues reads from the row moveToFirst positions the cursor on.
     */
    public Invites getInvite(String id) {
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database.rawQuery("select * from " + table_name + " where " + key_id + " = ?", new String[]{String.valueOf(id)});
        if (cursor != null) {
            cursor.moveToFirst();
        }
        Invites invite = setValues(cursor);
        cursor.close();
        return invite;
    }

    /**
     * Returns every invite in query order; an empty table gives an empty list.
     */
    public ArrayList<Invites> getAllInvites() {
        ArrayList<Invites> invitesArrayList = new ArrayList<>();
        SQLiteDatabase database = getWritableDatabase();
        Cursor cursor = database.rawQuery("select * from " + table_name, null);
        if (cursor.moveToFirst()) {
            do {
                Invites invite = setValues(cursor);
                invitesArrayList.add(invite);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return invitesArrayList;
    }

    /**
     * The constructor takes the thirteen fields from inviteFrom through f_view, and the id and
     * both icons are set afterwards. A stored 1 maps to true for view and f_view, and any other
     * integer maps to false.
     */
    private Invites setValues(Cursor cursor) {
        Invites invite = new Invites(cursor.getString(cursor.getColumnIndex(key_from)),
                cursor.getString(cursor.getColumnIndex(key_to)),
                cursor.getString(cursor.getColumnIndex(key_senderName)),
                cursor.getString(cursor.getColumnIndex(key_receiverName)),
                cursor.getString(cursor.getColumnIndex(key_senderId)),
                cursor.getString(cursor.getColumnIndex(key_receiverId)),
                cursor.getString(cursor.getColumnIndex(key_senderGoogle_Id)),
                cursor.getString(cursor.getColumnIndex(key_receiverGoogle_Id)),
                cursor.getString(cursor.getColumnIndex(key_senderNo)),
                cursor.getString(cursor.getColumnIndex(key_receiverNo)),
                cursor.getString(cursor.getColumnIndex(key_status)),
                cursor.getInt(cursor.getColumnIndex(key_view)) == 1,
                cursor.getInt(cursor.getColumnIndex(key_f_view)) == 1);
        invite.setId(cursor.getString(cursor.getColumnIndex(key_id)));
        invite.setIcon(Utility.getImage(cursor.getBlob(cursor.getColumnIndex(key_icon))));
        invite.setOfflineIcon(Utility.getImage(cursor.getBlob(cursor.getColumnIndex(key_offlineIcon))));
        return invite;
    }

    /**
     * Counts rows by reading getCount on a select-all cursor.
     */
    public int getInvitesCount() {
        String select = "select * from " + table_name;
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = database.rawQuery(select, null);
        int count = cursor.getCount();
        cursor.close();

        return count;
    }

    /**
     * Drops and recreates the table inside the same file, keeping the stored version.
     */
    public void dropTable() {
        SQLiteDatabase database = getReadableDatabase();
        database.execSQL("drop table if exists " + table_name);
        onCreate(database);
    }

    /**
     * Removes the database file itself through the Context.
     */
    public void dropDatabase() {
        context.deleteDatabase(databaseName);
    }
}
