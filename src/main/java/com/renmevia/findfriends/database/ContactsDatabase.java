/*
 * Stores the contact list in a SQLite table, in a file named from the caller's prefix plus a fixed
 * suffix, so each prefix gets its own database file. putValues turns a Contacts object into a row
 * and setValues turns a row back into one. Every write, delete and single lookup keys on the phone
 * number, which is the table's primary key. A schema version change wipes the table instead of
 * migrating it.
 */
package com.renmevia.findfriends.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.renmevia.findfriends.objects.Contacts;

import java.util.ArrayList;

public class ContactsDatabase extends SQLiteOpenHelper {
    /**
     * Appended to the caller's prefix: a prefix "abc" gives the file "abc-contactsManager".
     */
    private static final String dbName = "-contactsManager";
    private String databaseName = "";
    /**
     * Raising this makes the helper run onUpgrade on an existing file, which drops the table and
     * loses all stored contacts.
     */
    private static final int databaseVersion = 2;

    private String table_name = "contacts";
    private String key_id = "id";
    private String key_userId = "userId";
    private String key_name = "name";
    private String key_acName = "acName";
    private String key_email = "email";
    private String key_phoneNo ="phoneNo";
    private String key_google_uid = "google_uid";
    private String key_icon = "icon";

    private Context context;

    public ContactsDatabase(Context context, String databaseName){
        super(context, databaseName+dbName, null, databaseVersion);
        // Kept per instance, so dropDatabase deletes this instance's own file.
        this.databaseName = databaseName+dbName;
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // phoneNo is the primary key, so there is at most one row per phone number, while id is a
        // plain text column that may repeat.
        db.execSQL("create table "+table_name+"("+key_id+" text,"
                +key_name+" text,"+key_phoneNo+" text primary key,"+key_userId+" text,"+key_acName+" text,"+key_email+" text,"+key_google_uid+" text,"+key_icon+" blob)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("drop table if exists "+table_name);
        onCreate(db);
    }

    public void addContact(Contacts contacts){
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = putValues(contacts);

        // If the phone number is already stored, the primary key is violated, so
        // SQLiteDatabase.insert adds no row and returns -1. An existing contact is changed through
        // updateContact.
        db.insert(table_name,null,values);
    }

    public void updateContact(Contacts contacts){
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = putValues(contacts);
        // The row is found by the phone number the object carries, so an update cannot move a row
        // to a new number. With a changed number no row matches and nothing is written.
        db.update(table_name,values,key_phoneNo+" =?",new String[]{contacts.getPhoneNo()});
    }

    private ContentValues putValues(Contacts contacts){
        ContentValues values = new ContentValues();
        values.put(key_id,contacts.getId());
        values.put(key_userId,contacts.getUserId());
        values.put(key_name,contacts.getName());
        values.put(key_phoneNo,contacts.getPhoneNo());
        values.put(key_acName,contacts.getAcName());
        values.put(key_email,contacts.getEmail());
        values.put(key_google_uid,contacts.getGoogle_uid());
        // The icon goes into a blob column through Utility.getBytes and is rebuilt with
        // Utility.getImage in setValues.
        values.put(key_icon, Utility.getBytes(contacts.getIcon()));
        return values;
    }

    public void deleteContact(Contacts contact){
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(table_name,key_phoneNo + " = ?",new String[]{contact.getPhoneNo()});
    }

    public Contacts getContact(String phone){
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from "+table_name+" where "+key_phoneNo+" = ?",new String[]{phone});

        if (cursor != null){
            // Expects a stored phone number. When nothing matches, moveToFirst leaves no current
            // row, and setValues cannot read from the cursor.
            cursor.moveToFirst();
        }

        Contacts contact = setValues(cursor);
        cursor.close();
        return contact;
    }

    public ArrayList<Contacts> getAllContacts(){
        ArrayList<Contacts> contacts = new ArrayList<>();
        SQLiteDatabase db = this.getWritableDatabase();
        String selectQuery = "select * from "+table_name;

        Cursor cursor = db.rawQuery(selectQuery,null);
        // On an empty table moveToFirst returns false, so the loop is skipped and an empty list is
        // returned.
        if (cursor.moveToFirst()){
            do {
                contacts.add(setValues(cursor));
            }while (cursor.moveToNext());
        }
        cursor.close();
        return contacts;
    }

    private Contacts setValues(Cursor cursor){
        // Columns are looked up by name, so their order in the table does not matter. The
        // arguments must follow the constructor order: id, userId, name, phoneNo, acName, email,
        // google_uid, icon.
        return new Contacts(cursor.getString(cursor.getColumnIndex(key_id)),
                cursor.getString(cursor.getColumnIndex(key_userId)),
                cursor.getString(cursor.getColumnIndex(key_name)),
                cursor.getString(cursor.getColumnIndex(key_phoneNo)),
                cursor.getString(cursor.getColumnIndex(key_acName)),
                cursor.getString(cursor.getColumnIndex(key_email)),
                cursor.getString(cursor.getColumnIndex(key_google_uid)),
                Utility.getImage(cursor.getBlob(cursor.getColumnIndex(key_icon))));
    }

    public int getContactsCount(){
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery = "select * from "+table_name;
        Cursor cursor = db.rawQuery(selectQuery,null);
        // Counts by loading every row into a cursor and taking its size.
        int count = cursor.getCount();
        cursor.close();

        return count;
    }

    public void dropTable(){
        SQLiteDatabase db = this.getReadableDatabase();
        db.execSQL("drop table if exists "+table_name);
        // Recreates the table at once, so later calls find it empty rather than missing.
        this.onCreate(db);
    }

    public void dropDatabase(){
        // Removes the whole file named in the constructor, not just the table.
        context.deleteDatabase(databaseName);
    }

}
