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
    private Long user_time;
    private Long serviceTime;
    private String battery;
    private Boolean gps;
    private Boolean locationPermission;
    private Boolean appOpen;
    private Boolean otherSaw;
    private Boolean deviceAvailable;
    private Integer locationUpdateTime;
    private Long joiningDate;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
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

    public Long getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(long appVersion) {
        this.appVersion = appVersion;
    }

    public Double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public Double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public Float getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public Long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public Long getUser_time() {
        return user_time;
    }

    public void setUser_time(long user_time) {
        this.user_time = user_time;
    }

    public Long getServiceTime() {
        return serviceTime;
    }

    public void setServiceTime(long serviceTime) {
        this.serviceTime = serviceTime;
    }

    public String getBattery() {
        return battery;
    }

    public void setBattery(String battery) {
        this.battery = battery;
    }

    public boolean isGps() {
        return gps != null && gps;
    }

    public void setGps(boolean gps) {
        this.gps = gps;
    }

    public boolean isLocationPermission() {
        return locationPermission != null && locationPermission;
    }

    public void setLocationPermission(boolean locationPermission) {
        this.locationPermission = locationPermission;
    }

    public boolean isAppOpen() {
        return appOpen != null && appOpen;
    }

    public void setAppOpen(boolean appOpen) {
        this.appOpen = appOpen;
    }

    public boolean isOtherSaw() {
        return otherSaw != null && otherSaw;
    }

    public void setOtherSaw(boolean otherSaw) {
        this.otherSaw = otherSaw;
    }

    public boolean isDeviceAvailable() {
        return deviceAvailable != null && deviceAvailable;
    }

    public void setDeviceAvailable(boolean deviceAvailable) {
        this.deviceAvailable = deviceAvailable;
    }

    public Integer getLocationUpdateTime() {
        return locationUpdateTime;
    }

    public void setLocationUpdateTime(int locationUpdateTime) {
        this.locationUpdateTime = locationUpdateTime;
    }

    public Long getJoiningDate() {
        return joiningDate;
    }

    public void setJoiningDate(long joiningDate) {
        this.joiningDate = joiningDate;
    }
}
