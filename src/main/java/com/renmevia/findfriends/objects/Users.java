/*
 * Carries one user's profile for the backend, filled field by field through setters, with no
 * getters. All fields are strings, so the region code and the phone digits travel as text. Unset
 * fields stay null.
 */
package com.renmevia.findfriends.objects;

/**
 * A user record of the backend; countryCode is the ISO region ("US"), phoneNo the digits.
 */
public class Users {

    private String userId;
    private String name;
    private String email;
    private String google_uid;
    private String provider;
    private String countryCode;
    private String phoneNo;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setGoogle_uid(String google_uid) {
        this.google_uid = google_uid;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setPhoneNo(String phoneNo) {
        this.phoneNo = phoneNo;
    }
}
