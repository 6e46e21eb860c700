/*
 * Holds what the app shows about one friend's device or one follower, mostly as the text the local
 * database stores. The constructor sets only the identity and contact fields and view. The device,
 * location, status and timing fields stay null until their setters run, and dbId must be set
 * separately. The four bitmaps are transient, kept out of serialization, and are set by callers
 * after construction. Values such as latitude, longitude, accuracy and battery arrive as strings,
 * so readers parse them and must handle null.
 */
package com.renmevia.findfriends.objects;

import android.graphics.Bitmap;

/**
 * One device of a user shown on the main screen (a row of FriendsDatabase), or a follower /
 * following (id is then the user id). dbId = userId + "-" + serialNo. The values are kept as the
 * database stores them, mostly text.
 */
public class Friends {

    private String dbId;
    private String id;
    private String name;
    private String email;
    private String google_uid;
    private String phoneNo;
    /**
     * A primitive boolean, so unlike Favourites.view it can never be null and defaults to false.
     */
    private boolean view;
    private transient Bitmap icon;
    private transient Bitmap offlineIcon;
    private transient Bitmap markerIcon;
    private transient Bitmap offlineMarkerIcon;
    private String serialNo;
    private String device;
    /**
     * Boxed and null until setAppVersion runs. Unboxing getAppVersion() into an int before that
     * throws NullPointerException.
     */
    private Integer appVersion;
    private String details;
    private String distance;
    /**
     * gps and permission are text here even though Devices sends gps and locationPermission as
     * Boolean; they hold whatever the stored row contains.
     */
    private String gps;
    private String permission;
    private String serviceTime;
    private String battery;
    private String fcmToken;
    private String update;
    private String favour;
    private String title;
    /**
     * Latitude and longitude are strings. Double.parseDouble on a null value, as left by the
     * constructor, throws NullPointerException, and on an empty string throws
     * NumberFormatException.
     */
    private String latitude;
    private String longitude;
    private String accuracy;
    private String location;
    /**
     * time, serviceTime, tempTime and tempSTime are all strings; nothing in this class converts or
     * compares them.
     */
    private String time;
    private String appOPen;
    private String otherSaw;
    private String status;
    private String tempTime;
    private String tempSTime;

    /**
     * dbId is not derived from id and serialNo here; it stays null until setDbId is called.
     */
    public Friends(String id, String name, String email, String google_uid, String phoneNo, boolean view) {
        this.id = id;
        this.name = name;
        this.email = email;
        this.google_uid = google_uid;
        this.phoneNo = phoneNo;
        this.view = view;
    }

    public String getDbId() {
        return dbId;
    }

    public void setDbId(String dbId) {
        this.dbId = dbId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public String getPhoneNo() {
        return phoneNo;
    }

    public void setPhoneNo(String phoneNo) {
        this.phoneNo = phoneNo;
    }

    public boolean isView() {
        return view;
    }

    public void setView(boolean view) {
        this.view = view;
    }

    /**
     * Returns null until setIcon runs, including after an object is deserialized, since the field
     * is transient.
     */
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

    public Bitmap getMarkerIcon() {
        return markerIcon;
    }

    public void setMarkerIcon(Bitmap markerIcon) {
        this.markerIcon = markerIcon;
    }

    public Bitmap getOfflineMarkerIcon() {
        return offlineMarkerIcon;
    }

    public void setOfflineMarkerIcon(Bitmap offlineMarkerIcon) {
        this.offlineMarkerIcon = offlineMarkerIcon;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public Integer getAppVersion() {
        return appVersion;
    }

    /**
     * Takes an int and boxes it, so once set, appVersion cannot be cleared back to null through
     * this class.
     */
    public void setAppVersion(int appVersion) {
        this.appVersion = appVersion;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getGps() {
        return gps;
    }

    public void setGps(String gps) {
        this.gps = gps;
    }

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    public String getServiceTime() {
        return serviceTime;
    }

    public void setServiceTime(String serviceTime) {
        this.serviceTime = serviceTime;
    }

    public String getBattery() {
        return battery;
    }

    public void setBattery(String battery) {
        this.battery = battery;
    }

    public String getFcmToken() {
        return fcmToken;
    }

    public void setFcmToken(String fcmToken) {
        this.fcmToken = fcmToken;
    }

    public String getUpdate() {
        return update;
    }

    public void setUpdate(String update) {
        this.update = update;
    }

    public String getFavour() {
        return favour;
    }

    public void setFavour(String favour) {
        this.favour = favour;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(String accuracy) {
        this.accuracy = accuracy;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getAppOPen() {
        return appOPen;
    }

    public void setAppOPen(String appOPen) {
        this.appOPen = appOPen;
    }

    public String getOtherSaw() {
        return otherSaw;
    }

    public void setOtherSaw(String otherSaw) {
        this.otherSaw = otherSaw;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTempTime() {
        return tempTime;
    }

    public void setTempTime(String tempTime) {
        this.tempTime = tempTime;
    }

    public String getTempSTime() {
        return tempSTime;
    }

    public void setTempSTime(String tempSTime) {
        this.tempSTime = tempSTime;
    }
}
