package com.renmevia.findfriends.objects;

import android.graphics.Bitmap;

/**
 * A phone contact. phoneNo holds the digits with the country calling code, no "+". When the
 * number belongs to a user of the app, userId, acName (the account's name), email and google_uid
 * are set.
 */
public class Contacts {

    private String id;
    private String userId;
    private String name;
    private String phoneNo;
    private String acName;
    private String email;
    private String google_uid;
    private transient Bitmap icon;

    public Contacts(String id, String userId, String name, String phoneNo, String acName, String email, String google_uid, Bitmap icon) {
        this.id = id;
        this.userId = userId;
        this.name = name;
        this.phoneNo = phoneNo;
        this.acName = acName;
        this.email = email;
        this.google_uid = google_uid;
        this.icon = icon;
    }

    public String getId() {
        return id;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public String getPhoneNo() {
        return phoneNo;
    }

    public String getAcName() {
        return acName;
    }

    public void setAcName(String acName) {
        this.acName = acName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getGoogle_uid() {
        return google_uid;
    }

    public void setGoogle_uid(String google_uid) {
        this.google_uid = google_uid;
    }

    public Bitmap getIcon() {
        return icon;
    }
}
