/*
 * Carries one device's push token for the backend, tied to userId, serialNo and email, along with
 * an endpointArn. It is filled only through setters and has no getters.
 */
package com.renmevia.findfriends.objects;

/**
 * A push token of one device, as sent to putGcmToken / deleteGcmToken.
 */
public class Fcm {

    private String userId;
    private String serialNo;
    private String email;
    private String token;
    private String endpointArn;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setEndpointArn(String endpointArn) {
        this.endpointArn = endpointArn;
    }
}
