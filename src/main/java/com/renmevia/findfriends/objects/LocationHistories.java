/*
 * Carries one location fix of a device as boxed values. They stay null until set, and the class
 * has only setters.
 */
package com.renmevia.findfriends.objects;

/**
 * One location fix of a device, as sent to putLocationHistory.
 */
public class LocationHistories {

    private String userId;
    /**
     * LocationServiceTest checks that deviceId carries Build.SERIAL, the same serial used as
     * Devices.serialNo.
     */
    private String deviceId;
    private Double lat;
    private Double lng;
    private Float accuracy;
    private String location;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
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
}
