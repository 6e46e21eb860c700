/*
 * Holds one friend device that this user picked for the main screen, plus the contact details
 * shown with it. The full constructor builds id from myId and dId; the no-arg constructor leaves
 * every field null. The two bitmaps are transient, so they are kept out of serialization and must
 * be set again after an object is restored.
 */
package com.renmevia.findfriends.objects;

import android.graphics.Bitmap;

/**
 * A friend's device as chosen for the main screen; myId is this user, dId the device's dbId
 * (userId + "-" + serialNo), id = myId + "-" + dId. view: the device is shown.
 */
public class Favourites {

    private String id;
    private String myId;
    private String dId;
    private String name;
    private String device;
    private String serialNo;
    private String email;
    private String phoneNo;
    private Boolean view;
    private transient Bitmap icon;
    private transient Bitmap offlineIcon;

    public Favourites() {
    }

    public Favourites(String myId, String dId, String name, String device, String serialNo, String email, String phoneNo, boolean view) {
        // Example: myId "u1" and dId "u2-S9" give id "u1-u2-S9". Later calls to setMyId and setdId
        // do not rebuild id.
        this.id = myId + "-" + dId;
        this.myId = myId;
        this.dId = dId;
        this.name = name;
        this.device = device;
        this.serialNo = serialNo;
        this.email = email;
        this.phoneNo = phoneNo;
        this.view = view;
    }

    public String getId() {
        return id;
    }

    public String getMyId() {
        return myId;
    }

    public void setMyId(String myId) {
        this.myId = myId;
    }

    public String getdId() {
        return dId;
    }

    public void setdId(String dId) {
        this.dId = dId;
    }

    public String getName() {
        return name;
    }

    public String getDevice() {
        return device;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public String getEmail() {
        return email;
    }

    public String getPhoneNo() {
        return phoneNo;
    }

    public boolean isView() {
        // A null view, as the no-arg constructor leaves it, reads as not shown.
        return view != null && view;
    }

    public void setView(boolean view) {
        this.view = view;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public void setIcon(Bitmap icon) {
        this.icon = icon;
    }

    public Bitmap getOfflineIcon() {
        return offlineIcon;
    }

    public void setOfflineIcon(Bitmap offlineIcon) {
        this.offlineIcon = offlineIcon;
    }
}
