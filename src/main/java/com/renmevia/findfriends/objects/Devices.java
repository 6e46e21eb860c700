/*
 * Collects the fields of one device update for the backend, identified by userId and serialNo.
 * Every field is a boxed type, so it stays null until its setter runs. Each setter takes a
 * primitive, so once a field is set it cannot be put back to null through this class. The class
 * has no getters.
 */
package com.renmevia.findfriends.objects;

/**
 * A device record of the backend, keyed by (userId, serialNo). Requests set only the fields they
 * change; unset fields stay null and are left out of the JSON.
 */
public class Devices {

    private String userId;
    private String serialNo;
    private String device;
    private Long appVersion;
    private Double lat;
    private Double lng;
    private Float accuracy;
    private String location;
    private Long time;
    /**
     * user_time keeps its underscore. LocationServiceTest writes it as epoch milliseconds, and
     * checkTime there treats a value 61 s old as drift but one 5 s old as fine.
     */
    private Long user_time;
    private String battery;
    /**
     * gps, locationPermission, appOpen, otherSaw and deviceAvailable are Boolean here, though
     * Friends keeps gps and permission as text.
     */
    private Boolean gps;
    private Boolean locationPermission;
    private Boolean appOpen;
    private Boolean otherSaw;
    private Boolean deviceAvailable;
    private Integer locationUpdateTime;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public void setAppVersion(long appVersion) {
        this.appVersion = appVersion;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setUser_time(long user_time) {
        this.user_time = user_time;
    }

    public void setBattery(String battery) {
        this.battery = battery;
    }

    public void setGps(boolean gps) {
        this.gps = gps;
    }

    public void setLocationPermission(boolean locationPermission) {
        this.locationPermission = locationPermission;
    }

    public void setAppOpen(boolean appOpen) {
        this.appOpen = appOpen;
    }

    public void setOtherSaw(boolean otherSaw) {
        this.otherSaw = otherSaw;
    }

    public void setDeviceAvailable(boolean deviceAvailable) {
        this.deviceAvailable = deviceAvailable;
    }

    public void setLocationUpdateTime(int locationUpdateTime) {
        this.locationUpdateTime = locationUpdateTime;
    }

}
